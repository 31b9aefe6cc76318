/*
 * Static facade over a single LCDSDK instance. init posts an InitTask to the UI thread, and its
 * constructor sets up DeviceInfo, SessionManager and SDKWebViewManager in that order. After that,
 * resume and pause are called from each Activity's onResume and onPause; they report session
 * actions to SessionManager and start or cancel a daemon timer that reports UPDATE every 180
 * seconds. getAccessToken and getCurrentUser return null until the instance exists. reportEvent
 * builds a JSON analytics event and posts it through WebRequests with a ReportEventForwarder.
 */
package com.obtarel.west.lcd.sdk;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.obtarel.west.lcd.sdk.internal.device.DeviceInfo;
import com.obtarel.west.lcd.sdk.internal.device.SessionManager;
import com.obtarel.west.lcd.sdk.internal.logging.Logger;
import com.obtarel.west.lcd.sdk.internal.notification.NotificationHelper;
import com.obtarel.west.lcd.sdk.internal.user.CodedError;
import com.obtarel.west.lcd.sdk.internal.user.CurrentUser;
import com.obtarel.west.lcd.sdk.internal.web.SDKWebViewManager;
import com.obtarel.west.lcd.sdk.internal.web.WebRequests;
import com.obtarel.west.lcd.sdk.user.User;

import java.lang.reflect.InvocationTargetException;
import java.security.InvalidParameterException;
import java.security.NoSuchAlgorithmException;
import java.util.Calendar;
import java.util.Timer;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * LCDのSDK。
 *
 * ホストアプリからは、初期の {@link #init(Activity, EventHandler)} でインスタンスを生成し、
 * 以降は各 Activity の {@code onResume()} / {@code onPause()} で {@link #resume(Activity)} / {@link #pause(Activity)} を呼び出す。
 *
 *
 */
public class LCDSDK {

    /**
     * イベントハンドラ
     */
    public interface EventHandler {

        /**
         * SDKのWebView処理の進行通知
         * @param process プロセスの状況
         */
        void onSDKWebViewProcess(SDKWebViewProcess process);

        /**
         * セッションの更新通知
         * @param accessToken アクセストークン
         * @param user ユーザー
         */
        void onSessionUpdate(String accessToken, User user);

        /**
         * エラー
         * @param error エラー。
         */
        void onSessionError(LCDError error);

        /**
         * リモートメッセージ
         * @param event イベントの種類
         * @param message MessageData
         */
        void onRemoteMessage(String event, String message);

    }

    /**
     * プロセスの状況
     */
    public enum SDKWebViewProcess {

        /**
         * Webページが開始した
         */
        STARTED,

        /**
         * Webページが表示された
         */
        APPEARED,

        /**
         * Webページが終了した
         */
        FINISHED

    }

    /**
     * 内部タグ
     */
    static String TAG = LCDSDK.class.getSimpleName();

    /**
     * インスタンス
     */
    static LCDSDK instance;

    /**
     * セッション周期のタイマー
     */
    private Timer         resumeTimer;

    /**
     * 再開管理用
     */
    private boolean resumed = false;

    /**
     * コンストラクタ。
     * ユーザーからのインスタンス取得には init() を使用しなければならない。
     * @param activity アクティビティ
     * @param handler イベントハンドラ
     */
    LCDSDK(Activity activity, EventHandler handler) {
        // Checked exceptions from the three init calls are each rethrown as IllegalStateException
        // with a fixed message, so a failed setup surfaces as an unchecked exception from init's
        // task.
        try {
            // 引数のチェック
            if ((handler == null) || (activity == null) || activity.isFinishing()) {

                // 不正な状態
                throw new InvalidParameterException();
            }

            // 初期化開始
            Logger.info(TAG, "LCDSDK.onCreate() is called");

            // Capabilities
            DeviceInfo.init(activity.getApplicationContext());
            Logger.info(TAG, "Finished Capabilities.init()");

            // Credentials
            SessionManager.init(activity.getApplicationContext());

            Logger.info(TAG, "Finished Credentials.init()");

            // SDKWebViewManager
            SDKWebViewManager.init(handler);

            // 初期化完了
            Logger.info(TAG, "Finished SDKWebViewManager.init()");

        } catch (JSONException e) {
            // Because the constructor throws, InitTask never assigns LCDSDK.instance, and it stays
            // null.
            e.printStackTrace();
            throw new IllegalStateException("lcd.json is invalid JSON file.");
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            throw new IllegalStateException("Application is not managed in package manager.");
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
            throw new IllegalStateException("SHA-1 algorithm is not supported.");
        } catch (NoSuchMethodException e) {
            // The four reflection-related exceptions share one message.
            e.printStackTrace();
            throw new IllegalStateException("Failed to reflect the methods in old android version.");
        } catch (IllegalAccessException e) {
            e.printStackTrace();
            throw new IllegalStateException("Failed to reflect the methods in old android version.");
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
            throw new IllegalStateException("Failed to reflect the methods in old android version.");
        } catch (InvocationTargetException e) {
            e.printStackTrace();
            throw new IllegalStateException("Failed to reflect the methods in old android version.");
        }

    }

    /**
     * 初期化
     * @param activity アクティビティ
     * @param handler イベントハンドラ
     */
    public static void init(Activity activity, EventHandler handler) {

        // instance is assigned only when the posted InitTask actually runs, so this check only
        // sees calls made after that point.
        if(instance == null) {
            // runOnUiThread runs the task at once when already on the UI thread, otherwise it
            // queues it.
            activity.runOnUiThread(new InitTask(activity, handler));
        }
    }

    /**
     * resume
     * @param activity アクティビティ
     */
    public static void resume(Activity activity) {
        Logger.info(TAG, "Calling resume()");
        // Runs before the argument check below and regardless of whether instance is set.
        if (SDKWebViewManager.getInstance() != null) {
            SDKWebViewManager.getInstance().checkSuspended();
            SDKWebViewManager.getInstance().setActivity(activity);
        }
        // 引数のチェック
        if ((activity == null) || activity.isFinishing()) {

            // 不正な状態
            throw new InvalidParameterException();

        }

        // セッションを更新
        if (instance != null) {
            // Every resume reports RESUME, even when the timer is already running.
            SessionManager.reportAction(activity, SessionManager.SessionAction.RESUME, null);

            // タイマーの実行
            if (instance.resumeTimer == null) {
                ResumeTimerTask resumeTask = new ResumeTimerTask(activity);
                instance.resumeTimer = new Timer(true);
                // A daemon timer, so it does not keep the process alive. The first UPDATE comes
                // after 180 * 1000 = 180000 ms and then repeats every 180000 ms, always for the
                // activity captured at this resume.
                instance.resumeTimer.schedule(resumeTask, 180 * 1000, 180 * 1000);
            }
        }

        // 初回の呼び出し
        if (instance != null && instance.resumed == false) {

            // 初回時のIntent
            Bundle bundle = activity.getIntent().getExtras();
            // Dispatches only when the extras exist, contain LCDEvent and that value equals
            // Notification; the whole bundle is passed on.
            if (bundle != null && bundle.containsKey("LCDEvent") && bundle.getString("LCDEvent").equals("Notification")) {
                NotificationHelper.dispatchRemoteMessage(bundle);
            }
            instance.resumed = true;
        }
    }


    /**
     * pause
     * @param activity アクティビティ
     */
    public static void pause(Activity activity) {
        Logger.info(TAG, "Calling pause()");
        // A cancelled Timer cannot schedule again, so it is cleared and the next resume creates a
        // new one. Before init, and for a pause without a resume, there is no timer.
        if (instance != null) {
            if (instance.resumeTimer != null) {
                instance.resumeTimer.cancel();
                instance.resumeTimer = null;
            }
            // Like resume, PAUSE is reported only after init.
            SessionManager.reportAction(activity, SessionManager.SessionAction.PAUSE, null);
        }
    }

    /**
     * アクセストークンを取得します。
     * @return アクセストークン
     */
    public static String getAccessToken() {
        String accessToken = null;
        if (instance != null) {
            // Before init the method returns null without asking SessionManager.
            accessToken = SessionManager.getAccessToken();
        }
        return accessToken;
    }

    /**
     * ユーザー。
     * @return ユーザー。初期化前はnull
     */
    public static User getCurrentUser() {
        User user = null;
        if (instance != null) {
            user = CurrentUser.getInstance();
        }
        return user;
    }


    /**
     * SDKのバージョンを返す
     * @return sdkVersion
     */
    public static String getSDKVersion() {
        // Unlike getAccessToken and getCurrentUser, these version and environment getters read
        // DeviceInfo without checking instance.
        return DeviceInfo.getSdkVersion();
    }

    /**
     * 現在のアプリケーションバージョンを返す
     * @return appVersion
     */
    public static String getCurrentAppVersion() {
        return DeviceInfo.getAppVersion();
    }

    /**
     * 公開済みアプリケーションバージョンを返す
     * @return publishedAppVersion 最後に公開されたアプリのバージョン
     */
    public static String getPublishedAppVersion() {
        return DeviceInfo.getPublishedAppVersion();
    }

    /**
     * SDK連携がsandbox向けかを返す
     * @return sandbox SDK連携がsandbox向けか
     */
    public static boolean isSandbox() {
        return DeviceInfo.isSandbox();
    }

    /**
     * SDK連携がstaging向けかを返す
     * @return staging SDK連携がstaging向けか
     */
    public static boolean isStaging() {
        return DeviceInfo.isStaging();
    }

    /**
     * イベント報告
     * @param eventCategory イベントのカテゴリ
     * @param eventId イベントのID
     * @param timestamp タイムスタンプ
     * @param payload ペイロード
     * @param playerState プレイヤーの状態
     */
    public static void reportEvent(String eventCategory, String eventId, Long timestamp, String payload, String playerState) {
        // Delegates with a null callback, so a failure is only logged by ReportEventForwarder.
        reportEvent(eventCategory, eventId, timestamp, payload, playerState, null);
    }

    /**
     * イベント報告
     * @param eventCategory イベントのカテゴリ
     * @param eventId イベントのID
     * @param timestamp タイムスタンプ
     * @param payload ペイロード
     * @param playerState プレイヤーの状態
     * @param callback コールバック
     */
    public static void reportEvent(String eventCategory, String eventId, Long timestamp, String payload, String playerState, final ReportEventCallback callback) {
        Logger.debug(TAG, "reportEvent: eventCategory="+eventCategory+" eventId="+eventId+" timestamp="+timestamp+" payload="+payload+" playerState="+playerState);
        // Two objects go to sendRequest: event holds eventType GAME, and params holds payload,
        // playerState and eventTime.
        JSONObject event = new JSONObject();
        JSONObject params = new JSONObject();
        try {
            // 外側のObject
            event.put("eventType", "GAME");

            // 中央のobject
            if (payload != null) {
                params.put("payload", payload);
            }
            if (playerState != null) {
                params.put("playerState", playerState);
            }
            // timestampは、指定がなければクライアント端末の時間を使う
            if (timestamp == null) {
                // Without a timestamp, the device clock in milliseconds since the epoch is used; a
                // given value is sent unchanged.
                Calendar calendar = Calendar.getInstance();
                timestamp = calendar.getTimeInMillis();
            }
            params.put("eventTime", timestamp);
        } catch (JSONException e) {
            // On a JSON error the request is not sent, and the callback, if any, gets an LCD_ERROR
            // with code 500.
            Logger.errorWithThrowable(TAG, "reportEvent: Analytics data error: ", e);
            if (callback != null) {
                callback.onComplete(new CodedError(LCDError.ErrorType.LCD_ERROR, 500, e.getMessage()));
            }
            return;
        }

        // The path is built by plain concatenation; for example, category battle and id win give
        // /analytics/battle/win. No activity is passed.
        WebRequests.sendRequest(null, WebRequests.HttpMethod.POST , "/analytics/"+eventCategory+"/"+eventId, event, params, new ReportEventForwarder(callback));
    }

    /**
     * イベント報告結果コールバック
     */
    public interface ReportEventCallback {
        /**
         * コールバック
         * @param error エラー
         */
        void onComplete(LCDError error);
    }

}
