/*
 * Adapts a web request result to LCDSDK.ReportEventCallback. Success calls onComplete with null,
 * and failure logs a warning and passes the LCDError through. A null callback is accepted in both
 * cases.
 */
package com.obtarel.west.lcd.sdk;

import com.obtarel.west.lcd.sdk.internal.logging.Logger;
import com.obtarel.west.lcd.sdk.internal.web.SDKWebViewManager;

import org.json.JSONObject;

/**
 * イベント報告の結果をコールバックに転送する。
 * （失敗時はログも記録する）
 */
final class ReportEventForwarder implements SDKWebViewManager.ResultCallback {

    final LCDSDK.ReportEventCallback callback;

    ReportEventForwarder(LCDSDK.ReportEventCallback callback) {
        this.callback = callback;
    }

    @Override
    public void onSuccess(JSONObject json) {
        // コールバックの通知
        if (callback != null) {
            callback.onComplete(null);
        }
    }

    @Override
    public void onFailure(LCDError error) {
        // Logged even without a callback, so failures from the callback-less reportEvent still
        // leave a trace.
        Logger.warn(LCDSDK.TAG, "Error sending analytics: error="+error.getErrorMessage());
        // コールバックの通知
        if (callback != null) {
            callback.onComplete(error);
        }
    }
}
