/*
 * Singleton that runs one web-view request at a time and holds its state for the tasks that load
 * and destroy the view, the timeout timer and the result callbacks. open stores the caller's
 * callback and posts LoadWebViewTask to the UI thread. A page result, a timeout or a detected
 * suspension all end in handleResult, which resets the shared state to FINISHED before notifying
 * the callback. setProcess passes each state change to the event handler. getInstance returns null
 * until init runs.
 */
package com.obtarel.west.lcd.sdk.internal.web;

import android.app.Activity;
import android.content.Intent;

import com.obtarel.west.lcd.sdk.LCDError;
import com.obtarel.west.lcd.sdk.LCDSDK;
import com.obtarel.west.lcd.sdk.internal.device.DeviceInfo;
import com.obtarel.west.lcd.sdk.internal.logging.Logger;
import com.obtarel.west.lcd.sdk.internal.unity.UnityEventHandler;
import com.obtarel.west.lcd.sdk.internal.user.CodedError;

import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 外部通信用WebViewのライフサイクルを管理するクラス.
 */
public class SDKWebViewManager {
    /** ログ用のタグ */
    static String TAG = SDKWebViewManager.class.getSimpleName();

    /** このクラスの唯一のインスタンス */
    private static SDKWebViewManager instance;

    /** リクエストの種別 */
    public enum RequestType {
        /** セッション作成 */
        CREATE_SESSION,
        /** 外部アカウントのリンク */
        LINK_ACCOUNT,
        /** 外部アカウントのロード */
        LOAD_ACCOUNT,
        /** 購入 */
        PURCHASE,
        /** 招待UI */
        INVITATION;

        /**
         * リクエストのアクション名、またはURLに指定するパスを返す。
         *
         * @param requestType リクエスト種別
         *
         * @return アクション名
         */
        public static String getActionPath(RequestType requestType) {
            // Maps each type to its name. INVITATION alone returns a URL path, which
            // LoadWebViewTask appends to the host instead of passing it as an action parameter.
            return requestType.equals(CREATE_SESSION) ? "createSession" :
                        (requestType.equals(LINK_ACCOUNT)) ? "linkAccount" :
                        (requestType.equals(LOAD_ACCOUNT)) ? "loadAccount" :
                        (requestType.equals(PURCHASE)) ? "purchase" :
                        (requestType.equals(INVITATION)) ? "/invitation/ui/index.html":
                        "";
        }
    }

    /** リクエストコールバック */
    public static interface ResultCallback {
        public void onSuccess(JSONObject result);
        public void onFailure(LCDError error);
    }

    /** アクティビティ結果コールバック */
    public static interface ActivityResultHandler {
        public void onPostMessageResult(int requestCode, int resultCode, Intent data);
    }

    /**サスペンドされたアプリとのデータの受け渡しにIntentを使うため、データを一時保持する */
    private Intent intent;

    /** 購入処理のコールバックを保持する */
    private NativeWebApi.ResponseCallback purchaseRequest;

    /**
     * 外部通信用WebView。同時に一つしか生成されない。
     */
    SDKWebView webView = null;

    /**
     * Set from outside. checkSuspended reads it to decide whether a purchase has lost its
     * activity.
     */
    private SDKWebViewProxyActivity proxyActivity;

    /** WebViewの処理状態 */
    private LCDSDK.SDKWebViewProcess process = LCDSDK.SDKWebViewProcess.FINISHED;

    /** リクエストのコールバック */
    private ResultCallback resultCallback;

    /** インテントを送ったアクティビティの戻り値を受け取るコールバック */
    private ActivityResultHandler activityResultHandler;

    /** イベントコールバック */
    private LCDSDK.EventHandler eventHandler;

    /** WebViewタイムアウトタイマー */
    Timer timer;

    /** WebViewを呼び出したアクティビティ */
    private Activity activity = null;

    /**
     * Type of the current request; checkSuspended only acts when it is PURCHASE.
     */
    private RequestType requestType;

    /** ローディング画面 */
    private LoadingDialog progressDialog;

    /**
     * コンストラクタ
     */
    private SDKWebViewManager(LCDSDK.EventHandler eventHandler) {
        this.eventHandler = eventHandler;
    }

    /**
     * インスタンスの初期化
     */
    public static void init(LCDSDK.EventHandler eventHandler) {
        // Later calls are ignored, so the first event handler stays for the life of the process.
        if (instance == null) {
            instance = new SDKWebViewManager(eventHandler);
        }
    }

    public static SDKWebViewManager getInstance() {
        return instance;
    }

    public LCDSDK.EventHandler getEventHandler() {
        return eventHandler;
    }

    /**
     * 外部通信用WebViewの処理を開始する。
     * 既に処理中の場合はresultCallbackにエラーを通知する。
     *
     * @param params  パラメータ。不要な場合はnull
     */
    public void open(Activity activity, RequestType requestType,
                       JSONObject params, ResultCallback resultCallback) {
        this.activity = activity;
        // Only one request runs at a time. A live view, or any state other than FINISHED, rejects
        // the call with USER_CANCEL and code -1, and the new callback is not stored. The activity
        // is recorded before this check.
        if (webView != null || process != LCDSDK.SDKWebViewProcess.FINISHED) {
            resultCallback.onFailure(new CodedError(LCDError.ErrorType.USER_CANCEL,
                    -1, "LCD WebView process can't be run multiply."));
            return ;
        }

        this.requestType = requestType;
        this.resultCallback = resultCallback;
        // The view must be built on the UI thread, so open returns before loading starts.
        activity.runOnUiThread(new LoadWebViewTask(this, activity, params, requestType));
    }

    /**
     * openで設定されたresultCallbackに結果を通知する。
     * 通知の前に外部通信用WebViewが破棄される。
     *
     * @param result jsonで表現された外部通信処理結果
     */
    public synchronized void handleResult(JSONObject result) {

        Logger.debug(TAG, "#resetSDKWebView : " + result);
        // Reset runs before the callback, so the timer and dialog are already released and the
        // state is FINISHED when the callback runs.
        reset();

        if (resultCallback == null) {
            return ;
        }

        try {
            // An "error" object becomes a CodedError. "type" is required; a missing code becomes
            // -1 and a missing message becomes null. For example, the timeout result gives type
            // network with code 0.
            if (result != null && result.has("error")) {
                JSONObject errorJson = result.getJSONObject("error");

                String type = errorJson.getString("type");
                int code = (errorJson.has("code")) ? errorJson.getInt("code") : -1;
                String message = (errorJson.has("message")) ? errorJson.getString("message") : null;
                resultCallback.onFailure(new CodedError(type, code, message));
            } else {
                resultCallback.onSuccess(result);
            }

            resultCallback = null;

        } catch (JSONException e) {
            e.printStackTrace();
            throw new IllegalStateException(e);
        }
    }

    /**
     * 外部通信用WebView関連のインスタンスを保持する変数を
     * nullにし、処理状態をFINISHEDにする。タイマーとローディング画面も終了する。
     * WebViewの破棄はActivityが有効な場合のみUIスレッドで行う。
     */
    private void reset() {
        // The ended page's timer and loading dialog go with it (dismiss may run off the UI thread).
        cancelTimeout();
        hideProgress();
        // Destruction is only posted, so the webView field is cleared later on the UI thread.
        // Until then, open still sees a live view and rejects new requests.
        if (activity != null && !activity.isFinishing()) {
            activity.runOnUiThread(new DestroyWebViewTask(this));
        }

        this.activityResultHandler = null;
        this.intent = null;
        this.purchaseRequest = null;
        this.progressDialog = null;
        // This runs last, so the event handler hears FINISHED only after the other fields are
        // cleared.
        setProcess(LCDSDK.SDKWebViewProcess.FINISHED);
    }

    public SDKWebView getWebView() {
        return webView;
    }

    /**
     * 外部通信用Webの実行状況を示すフィールドの更新とイベントハンドラ
     * の呼び出しを行う。
     *
     * @param process 外部通信用Webのステータス
     */
    public void setProcess(LCDSDK.SDKWebViewProcess process) {
        // Setting the current value again notifies nobody, so the handler sees each transition
        // once.
        if (process != this.process) {
            this.process = process;
            eventHandler.onSDKWebViewProcess(this.process);
        }
    }

    public LCDSDK.SDKWebViewProcess getProcess() {
        return process;
    }

    /**
     * 外部通信のタイムアウトタイマーをキャンセルする
     */
    public void cancelTimeout() {
        // A second call finds the timer null and does nothing.
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
    }

    public void setIntent(Intent intent) {
        this.intent = intent;
    }

    public Intent getIntent() {
        return intent;
    }

    public void setPurchaseRequest(NativeWebApi.ResponseCallback purchaseRequest) {
        this.purchaseRequest = purchaseRequest;
    }

    public NativeWebApi.ResponseCallback getPurchaseRequest() {
        return purchaseRequest;
    }

    public ActivityResultHandler getActivityResultHandler() {
        return activityResultHandler;
    }

    /**
     * インテントを投げるワークフローのアクティビティで使用
     *
     * @param activityResultHandler インテントの戻り値を受け取るハンドラ
     */
    public void setActivityResultHandler(ActivityResultHandler activityResultHandler) {
        this.activityResultHandler = activityResultHandler;
    }

    public void setProxyActivity(SDKWebViewProxyActivity proxyActivity) {
        this.proxyActivity = proxyActivity;
    }

    /**
     *  接続先のホスト名を取得する。
     *
     *  @return ホスト名
     */
    public static String getHost() {
        // The sandbox flag selects the sandbox pair of hosts, and the staging flag picks the
        // staging variant within either pair, giving four hosts in all.
        // lcd.json's "host" takes the place of all four.
        if (DeviceInfo.getHost() != null) {
            return DeviceInfo.getHost();
        }
        boolean isSandbox = DeviceInfo.isSandbox();
        boolean isStaging = DeviceInfo.isStaging();
        return !isSandbox ? !isStaging ? "lcd-prod.appspot.com" : "lcd-prod-staging.appspot.com" : !isStaging ? "lcd-sandbox.appspot.com" : "lcd-sandbox-staging.appspot.com";
    }

    /**
     * activityResultHandlerが設定されていればそれを呼び出す。
     * 設定されていなければ、アプリのサスペンドを検出した場合に
     * resultCallbackへキャンセルを通知する（Unity専用）。
     */
    public synchronized void checkSuspended() {
        // A pending activity result handler takes priority. It is called once with zero codes and
        // no intent, then cleared, and the suspension check is skipped.
        if (activityResultHandler != null) {
            Logger.info(TAG, "Calling ActivityResultHandler!!");
            activityResultHandler.onPostMessageResult(0, 0, null);
            activityResultHandler = null;
            return;
        }

        Logger.info(TAG, "ProxyActivity " + proxyActivity);
        if (proxyActivity != null) {
            Logger.info(TAG, "ProxyActivity is finished? " + proxyActivity.isFinishing());
        }

        // 購入処理中にプロキシActivityが無い、または終了している場合はサスペンドとみなす
        if (process != LCDSDK.SDKWebViewProcess.FINISHED &&
                eventHandler instanceof UnityEventHandler && (requestType == RequestType.PURCHASE &&
                (proxyActivity == null || proxyActivity.isFinishing() && purchaseRequest != null))) {

            JSONObject result = new JSONObject();
            JSONObject errorObject = new JSONObject();
            try {
                errorObject.put("type", "cancel");
                errorObject.put("code", 403);
                errorObject.put("message", "Application is suspended");
                result.put("error", errorObject);
            } catch (JSONException e) {
                e.printStackTrace();
                throw new IllegalStateException(e);
            }
            handleResult(result);
        }
    }

    /**
     * WebViewタイムアウト時の処理
     * 非UIスレッドで処理されることに注意が必要
     */
    class WebViewTimeoutTask extends TimerTask {
        @Override
        public void run() {
            // Cancelling first lets the timer thread end. handleResult is synchronized, so a
            // timeout and a page result cannot notify at the same time.
            cancelTimeout();
            JSONObject result = new JSONObject();
            JSONObject errorObject = new JSONObject();
            try {
                errorObject.put("type", "network");
                errorObject.put("code", 0);
                errorObject.put("message", "Contents loading can't be finished.");
                result.put("error", errorObject);
            } catch (JSONException e) {
                e.printStackTrace();
                throw new IllegalStateException(e);
            }

            handleResult(result);
        }
    }

    public void showProgress() {
        // Shows at most one dialog per request: the APPEARED state blocks a second one, and a
        // missing or finishing activity skips it.
        if (process != LCDSDK.SDKWebViewProcess.APPEARED && activity != null && !activity.isFinishing()) {
            progressDialog = new LoadingDialog(activity);
            progressDialog.show();
            setProcess(LCDSDK.SDKWebViewProcess.APPEARED);
        }
    }

    /**
     * Replaces the activity used for the dialog and for destruction; open also sets it.
     */
    public void setActivity(Activity currentActivity) {
        this.activity = currentActivity;
    }

    public void hideProgress() {
        if (progressDialog != null && progressDialog.isShowing())
            progressDialog.dismiss();
    }
}
