/*
 * Holds a user's profile and starts account operations that report back through the nested
 * callback interfaces. Link, load and invitation share the single SDKWebViewManager request, so
 * only one can run at a time and a busy manager rejects the call. Delink and undelink send a GET
 * request built from the user id and the store user id. Private handlers turn raw JSON results
 * into each callback's arguments, using -1 for user ids on failure.
 */
package com.obtarel.west.lcd.sdk.user;

import android.app.Activity;

import com.obtarel.west.lcd.sdk.LCDError;
import com.obtarel.west.lcd.sdk.internal.device.SessionManager;
import com.obtarel.west.lcd.sdk.internal.logging.Logger;
import com.obtarel.west.lcd.sdk.internal.user.CodedError;
import com.obtarel.west.lcd.sdk.internal.web.SDKWebViewManager;
import com.obtarel.west.lcd.sdk.internal.web.WebRequests;

import java.net.HttpURLConnection;
import java.security.InvalidParameterException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * ユーザ情報を表します。
 */
public class User {
    private static final String TAG = User.class.getSimpleName();

    /**
     * Used as the first id segment in the delink and undelink paths.
     */
    protected long userId;

    protected String country;
    protected String region;
    protected String city;

    protected boolean developer;

    /**
     * May be null; delink then sends "null" as the store user id.
     */
    protected StoreAccount storeAccount;

    /**
     * Protected, so instances come only from subclasses or from this package.
     */
    protected User() {
        // nothing
    }

    public interface LinkAccountCallback {
        /**
         * 外部アカウントのリンク処理が完了した際に通知を受け取るコールバック。
         * LCDErrorで実行結果を返す。
         *
         * @param error 処理中に発生したエラー。発生していない場合はnull。
         */
        void onComplete(LCDError error);
    }

    public interface LoadAccountCallback {
        /**
         * 外部アカウントのロード処理が完了した際に通知を受け取るコールバック。
         *
         * @param newUserId 新しいアカウントのユーザID。
         * @param oldUserId 古いアカウントのユーザID。
         * @param error     アカウントのロードに失敗した場合のエラー情報。失敗しなかった場合は null。
         */
        void onComplete(long newUserId, long oldUserId, LCDError error);
    }

    /**
     * Receives null on success, or the error from the second attempt once the retry has failed.
     */
    public interface OpenInvitationUICallback {
        void onComplete(LCDError error);
    }

    public interface DelinkAccountCallback {
        /**
         * デリンク処理が完了した際に通知を受け取るコールバック。
         *
         * @param newUserId 新しいアカウントのユーザID。
         * @param oldUserId 古いアカウントのユーザID。
         * @param error     失敗した場合のエラー情報。成功した場合は null。
         */
        void onComplete(long newUserId, long oldUserId, LCDError error);
    }

    /**
     * ユーザIDを取得する。
     */
    public long getUserId() {
        return this.userId;
    }

    /**
     * ユーザの居住国を取得する。
     */
    public String getCountry() {
        return country;
    }

    /**
     * ユーザの居住地域を取得する。
     */
    public String getRegion() {
        return region;
    }

    /**
     * ユーザの居住都市を取得する。
     */
    public String getCity() {
        return city;
    }

    /**
     * ユーザが開発者であるかどうかを取得する。
     */
    public boolean isDeveloper() {
        return developer;
    }

    /**
     * ストアに紐付くアカウント情報を取得する。
     */
    public StoreAccount getStoreAccount() {
        return storeAccount;
    }

    /**
     * 標準UIを使用して外部アカウントのリンク処理を開始する。
     *
     * @param activity リンク処理を実行するアクティビティ
     * @param callback リンク処理の完了を通知するコールバック
     */
    public void linkAccount(Activity activity, LinkAccountCallback callback) {
        // Throws InvalidParameterException for a null or finishing activity; openInvitationUI has
        // no such check.
        if (activity == null || activity.isFinishing()) {
            throw new InvalidParameterException();
        }

        // The handler reports only success or the error; the result JSON is ignored.
        SDKWebViewManager.getInstance().open(activity, SDKWebViewManager.RequestType.LINK_ACCOUNT, null /* params */,
                new LinkAccountHandler(callback));
    }

    /**
     * 標準UIを使用して外部アカウントのロード処理を開始する。
     *
     * @param activity ロード処理を実行するアクティビティ
     * @param callback ロード処理の完了を通知するコールバック
     */
    public void loadAccount(Activity activity, LoadAccountCallback callback) {
        if (activity == null || activity.isFinishing()) {
            throw new InvalidParameterException();
        }

        // If the manager is busy, the caller receives -1, -1 and a USER_CANCEL error through the
        // handler.
        SDKWebViewManager.getInstance().open(activity, SDKWebViewManager.RequestType.LOAD_ACCOUNT, null /* params */,
                new LoadAccountHandler(callback));
    }

    /**
     * 標準UIを使用して招待UIの処理を開始する。
     *
     * @param activity 招待処理を実行するアクティビティ
     * @param callback 招待処理の完了を通知するコールバック
     */
    public void openInvitationUI(Activity activity, OpenInvitationUICallback callback) {
        // The handler keeps the activity so it can reopen the UI once after a session update.
        SDKWebViewManager.getInstance().open(activity, SDKWebViewManager.RequestType.INVITATION,
                null /* params */, new OpenInvitationHandler(activity, callback));
    }

    /**
     * delink処理を開始する
     *
     * @param activity delink処理を実行するActivity
     * @param callback delink処理完了を通知するコールバック
     */
    public void delinkAccount(final Activity activity, DelinkAccountCallback callback) {
        // With no store account, the last path segment becomes the text "null", for example
        // /user/delink/42/null.
        final String storeUserId = storeAccount != null ? storeAccount.getStoreUserId() : null;

        final String path = "/user/delink/" + userId + "/" + storeUserId;
        // A GET with no parameters or body; the ids travel in the path.
        WebRequests.sendRequest(activity, WebRequests.HttpMethod.GET, path, null/* urlParameters */, null/* body */,
                new DelinkAccountHandler(callback));
    }

    public void unDelinkAccount(final Activity activity, DelinkAccountCallback callback) {
        final String storeUserId = storeAccount != null ? storeAccount.getStoreUserId() : null;

        // Same request shape as delink, under the undelink path, and it uses the same handler.
        final String path = "/user/undelink/" + userId + "/" + storeUserId;
        WebRequests.sendRequest(activity, WebRequests.HttpMethod.GET, path, null/* urlParameters */, null/* body */,
                new DelinkAccountHandler(callback));
    }

    // region private class

    private class LinkAccountHandler implements SDKWebViewManager.ResultCallback {
        private LinkAccountCallback callback;

        LinkAccountHandler(LinkAccountCallback callback) {
            this.callback = callback;
        }

        @Override
        public void onSuccess(JSONObject result) {
            // A null callback is allowed; the result is then dropped.
            if (callback != null) {
                callback.onComplete(null);
            }
        }

        @Override
        public void onFailure(LCDError error) {
            if (callback != null) {
                callback.onComplete(error);
            }
        }
    }

    private class LoadAccountHandler implements SDKWebViewManager.ResultCallback {
        private LoadAccountCallback callback;

        LoadAccountHandler(LoadAccountCallback callback) {
            this.callback = callback;
        }

        @Override
        public void onSuccess(JSONObject result) {
            if (callback != null) {
                try {
                    // Both ids are required. If either is missing, the caller gets -1, -1 and an
                    // LCD_ERROR with code 500 and the parse message.
                    long newUserId = result.getLong("newUserId");
                    long oldUserId = result.getLong("oldUserId");
                    callback.onComplete(newUserId, oldUserId, null);
                } catch (JSONException e) {
                    CodedError err = new CodedError(LCDError.ErrorType.LCD_ERROR, HttpURLConnection.HTTP_INTERNAL_ERROR, e.getMessage());
                    callback.onComplete(-1, -1, err);
                }
            }
        }

        @Override
        public void onFailure(LCDError error) {
            if (callback != null) {
                callback.onComplete(-1, -1, error);
            }
        }
    }




    /**
     * Package-visible; InvitationSessionCallback reads its activity and callback fields and
     * reopens the UI with this same handler.
     */
    class OpenInvitationHandler implements SDKWebViewManager.ResultCallback {
        Activity activity;
        OpenInvitationUICallback callback;
        /**
         * Allows one session-refresh retry per invitation open. It is set before the update, so a
         * second failure ends the flow.
         */
        boolean retried = false;

        OpenInvitationHandler(Activity activity, OpenInvitationUICallback callback) {
            this.activity = activity;
            this.callback = callback;
        }

        @Override
        public void onSuccess(JSONObject result) {
            if (this.callback != null) {
                // Success on either attempt reports null.
                this.callback.onComplete(null);
            }
        }

        @Override
        public void onFailure(LCDError error) {
            Logger.warn(TAG, "Can't get content, and try to update session!");
            // The first failure refreshes the session and reopens through
            // InvitationSessionCallback; the second reports the error.
            if (retried) {
                if (this.callback != null) {
                    this.callback.onComplete(error);
                }
            }
            else {
                // 一度だけセッションを更新して再試行する
                retried = true;
                SessionManager.reportAction(this.activity, SessionManager.SessionAction.UPDATE, new InvitationSessionCallback(this));
            }
        }

    }

    /**
     * Used by both delink and undelink; on failure it reports -1, -1 and the error.
     */
    private class DelinkAccountHandler implements SDKWebViewManager.ResultCallback {

        private DelinkAccountCallback callback;

        DelinkAccountHandler(DelinkAccountCallback callback) {
            this.callback = callback;
        }

        @Override
        public void onSuccess(JSONObject result) {
            if (callback != null) {
                // Missing or unreadable ids stay -1 and success is still reported, unlike in
                // LoadAccountHandler.
                long newUserId = -1;
                if (result.has("newUserId")) {
                    try {
                        newUserId = result.getLong("newUserId");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                long oldUserId = -1;
                if (result.has("oldUserId")) {
                    try {
                        oldUserId = result.getLong("oldUserId");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                callback.onComplete(newUserId, oldUserId, null);
            }

            // The session is updated from the result even when no callback was given, and only
            // after the callback has run.
            try {
                // A failure here is only printed, after the caller has already been told of
                // success.
                SessionManager.updateSession(result);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onFailure(LCDError error) {
            if (callback != null) {
                callback.onComplete(-1, -1, error);
            }
        }
    }

    // endregion
}
