/*
 * Builds the manager's single web view for one request and starts loading it; open posts this task
 * to the UI thread. It creates the view, attaches a client that carries the request parameters,
 * chooses the URL and headers by request type, starts a timeout timer and marks the process
 * STARTED. All of its results go into the manager's shared fields.
 */
package com.obtarel.west.lcd.sdk.internal.web;

import android.app.Activity;

import com.obtarel.west.lcd.sdk.LCDSDK;
import com.obtarel.west.lcd.sdk.internal.device.DeviceInfo;
import com.obtarel.west.lcd.sdk.internal.device.SessionManager;
import com.obtarel.west.lcd.sdk.internal.logging.Logger;

import java.util.HashMap;
import java.util.Locale;
import java.util.Timer;

import org.json.JSONObject;

class LoadWebViewTask implements Runnable {

    final SDKWebViewManager owner;
    final Activity activity;
    final JSONObject params;
    final SDKWebViewManager.RequestType requestType;

    LoadWebViewTask(SDKWebViewManager owner, Activity activity, JSONObject params, SDKWebViewManager.RequestType requestType) {
        this.owner = owner;
        this.activity = activity;
        this.params = params;
        this.requestType = requestType;
    }

    @Override
    public void run() {

        /* 外部通信用WebViewを生成する */
        owner.webView = new SDKWebView(activity);

        /* 外部通信用Webviewにイベントリスナを追加 */
        owner.webView.setWebViewClient(new SDKWebViewClient(activity, params));

        /* リクエストヘッダの作成 */
        HashMap<String, String> headers = new HashMap<>();

        StringBuilder urlBuilder = null;
        // Invitation requests load the path from getActionPath directly under the host and
        // authenticate with the access token and device headers. Every other type loads one fixed
        // page, passes the action name as a query parameter and sends no extra headers.
        if(requestType == SDKWebViewManager.RequestType.INVITATION) {
            // SDKwebViewにinvitationUIをロードさせるとき用
            urlBuilder = new StringBuilder("https://");
            urlBuilder
                    .append(SDKWebViewManager.getHost())
                    .append(SDKWebViewManager.RequestType.getActionPath(requestType))
                    .append("?locale=").append(Locale.getDefault());

            headers.put("Authorization", "Bearer " + SessionManager.getAccessToken()) ;
            headers.put("X-LCD-BundleId", DeviceInfo.getBundleId());
            headers.put("X-LCD-SignatureHash", DeviceInfo.getSignatureHash());
            headers.put("Accept", "*");
        } else {
            // それ以外はLCDWeb.htmlにアクションを指定して読み込む
            urlBuilder = new StringBuilder("https://" + SDKWebViewManager.getHost() + "/LCDWeb.html")
                    .append("?action=").append(SDKWebViewManager.RequestType.getActionPath(requestType))
                    .append("&locale=").append(Locale.getDefault());
        }

        // SDKWebView読み込み開始
        Logger.debug(SDKWebViewManager.TAG, "Web URL : " + urlBuilder.toString());
        owner.webView.loadUrl(urlBuilder.toString(), headers);

        // Each load gets a new timer. WebViewTimeoutTask fires after 10 seconds on the timer's own
        // thread and reports a network error through handleResult, unless cancelTimeout runs
        // first.
        owner.timer = new Timer();
        owner.timer.schedule(owner.new WebViewTimeoutTask(), 10000L);

        owner.setProcess(LCDSDK.SDKWebViewProcess.STARTED);
    }
}
