/*
 * Routes the SDK page's lcdsdk calls to native code and answers them through PageResponse.
 * shouldOverrideUrlLoading parses each call URL, ties a callback to the call id, and passes
 * control to dispatch, which picks the handler by the URL's host; other URLs load normally. A
 * page-load failure is remembered in onReceivedError. When that page finishes, onPageFinished then
 * runs the manager's timeout task instead of cancelling the timeout. params is the JSON given to
 * the page on its "params" call.
 */
package com.obtarel.west.lcd.sdk.internal.web;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.obtarel.west.lcd.sdk.internal.billing.BillingClient;
import com.obtarel.west.lcd.sdk.internal.logging.Logger;
import com.obtarel.west.lcd.sdk.internal.user.CurrentUser;

import java.net.HttpURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The SDK page's link to the native side. The page calls by loading
 * {@code lcdsdk://<call>?id=<callId>&args=<URL-encoded JSON>}, and each call is answered by the script
 * {@code LCDNative.onResponse(<callId>, <status>, <JSON>)}.
 */
class SDKWebViewClient extends WebViewClient {

    static final String SCHEME = "lcdsdk";

    final Activity activity;
    final JSONObject params;
    /** The page itself failed to load */
    private boolean failed = false;

    SDKWebViewClient(Activity activity, JSONObject params) {
        this.activity = activity;
        this.params = params;
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        // A page that failed to load ends as its timeout would.
        if (failed) {
            // A new WebViewTimeoutTask is run at once rather than waiting for the timer.
            SDKWebViewManager.getInstance().new WebViewTimeoutTask().run();
        } else {
            SDKWebViewManager.getInstance().cancelTimeout();
        }
    }

    /** Called for the page itself only, not for its subresources. */
    @Override
    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        Logger.error(SDKWebViewManager.TAG, "Page load failed: " + errorCode + " " + description);
        failed = true;
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        Uri uri = Uri.parse(url);
        // Returning false lets the WebView load ordinary URLs itself.
        if (!SCHEME.equals(uri.getScheme())) {
            return false;
        }
        String call = uri.getHost();
        String args = uri.getQueryParameter("args");
        // The callback is built before args is parsed, so malformed args JSON is still answered to
        // the same call id with status 500.
        NativeWebApi.ResponseCallback callback = new PageResponse(view, uri.getQueryParameter("id"));
        Logger.debug(SDKWebViewManager.TAG, "Native call : " + call);
        try {
            // A call without args is treated as having {}.
            dispatch(call, args == null ? new JSONObject() : new JSONObject(args), callback);
        } catch (JSONException e) {
            callback.onError(e);
        }
        // Returns true for every lcdsdk URL, including unknown and failed calls, so the WebView
        // never tries to load it.
        return true;
    }

    private void dispatch(String call, JSONObject args, NativeWebApi.ResponseCallback callback) throws JSONException {
        SDKWebViewManager manager = SDKWebViewManager.getInstance();
        if ("capabilities".equals(call)) {
            NativeWebApi.sendCapabilities(callback);
        } else if ("credentials".equals(call)) {
            NativeWebApi.sendCredentials(callback);
        } else if ("registerDeviceIds".equals(call)) {
            // optString with a null default gives null when googleClientId or googleSenderId is
            // absent.
            NativeWebApi.registerDeviceIds(activity, CurrentUser.parseStoreType(args.optString("storeType")),
                    args.optString("googleClientId", null), args.optString("googleSenderId", null), callback);
        } else if ("setCredentials".equals(call)) {
            NativeWebApi.setCredentials(activity, args, callback);
        } else if ("openUrl".equals(call)) {
            // getString throws when url is missing; the exception reaches
            // shouldOverrideUrlLoading's catch and the page gets a 500.
            NativeWebApi.openUrl(activity, args.getString("url"), callback);
        } else if ("share".equals(call)) {
            NativeWebApi.shareContent(activity, args, callback);
        } else if ("params".equals(call)) {
            callback.onSuccess(HttpURLConnection.HTTP_OK, params == null ? new JSONObject() : params);
        } else if ("purchase".equals(call)) {
            String sku = args.getString("sku");
            // The callback is held as the pending purchase request and is not answered here; the
            // proxy activity receives the request code and sku through its intent extras.
            manager.setPurchaseRequest(callback);
            Intent proxyIntent = new Intent(activity, SDKWebViewProxyActivity.class);
            proxyIntent.putExtra("requestCode", BillingClient.PURCHASE_REQUEST_CODE);
            proxyIntent.putExtra("sku", sku);
            activity.startActivity(proxyIntent);
        } else if ("show".equals(call)) {
            manager.showProgress();
            callback.onSuccess(HttpURLConnection.HTTP_OK, new JSONObject());
        } else if ("hide".equals(call)) {
            manager.hideProgress();
            callback.onSuccess(HttpURLConnection.HTTP_OK, new JSONObject());
        } else if ("result".equals(call)) {
            // The page's result is handed to the manager; no reply is sent to the page from here.
            manager.handleResult(args);
        } else {
            callback.onSuccess(HttpURLConnection.HTTP_NOT_FOUND, new JSONObject().put("error", "Unknown call: " + call));
        }
    }

    /**
     * Answers one call back into the page.
     */
    private static class PageResponse implements NativeWebApi.ResponseCallback {
        final WebView view;
        final String callId;

        PageResponse(WebView view, String callId) {
            this.view = view;
            this.callId = callId;
        }

        @Override
        public void onSuccess(int status, JSONObject data) {
            // JSONObject.quote makes the id a valid script string, so id 1, status 200 and {} give
            // LCDNative.onResponse("1",200,{});.
            view.evaluateJavascript("LCDNative.onResponse(" + JSONObject.quote(callId) + "," + status + ","
                    + (data == null ? "null" : data.toString()) + ");", null);
        }

        @Override
        public void onError(Exception cause) {
            Logger.errorWithThrowable(SDKWebViewManager.TAG, "Native call failed", cause);
            // Failures still answer the call, with status 500 and {"error": message};
            // String.valueOf turns a null message into "null".
            onSuccess(HttpURLConnection.HTTP_INTERNAL_ERROR, errorReply(cause));
        }

        private static JSONObject errorReply(Exception cause) {
            try {
                return new JSONObject().put("error", String.valueOf(cause.getMessage()));
            } catch (JSONException e) {
                // If even the error object cannot be built, the reply is {}.
                return new JSONObject();
            }
        }
    }
}
