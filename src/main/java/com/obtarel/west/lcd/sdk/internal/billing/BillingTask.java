/*
 * Base for work that needs a ready BillingClient. Subclasses implement execute, and the shared
 * page callback lets handleError answer the page with an error reply.
 */
package com.obtarel.west.lcd.sdk.internal.billing;

import com.obtarel.west.lcd.sdk.LCDError;
import com.obtarel.west.lcd.sdk.internal.web.NativeWebApi;

import java.net.HttpURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 課金サービスの準備完了後に実行するタスク
 */
public abstract class BillingTask {

    final NativeWebApi.ResponseCallback callback;

    protected BillingTask(NativeWebApi.ResponseCallback callback) {
        this.callback = callback;
    }

    public abstract void execute(BillingClient billingClient);

    /**
     * エラーをWebページに返す: {"error":{"type","code","message"}}
     */
    public static void handleError(LCDError error, NativeWebApi.ResponseCallback callback) {
        try {
            // Maps USER_CANCEL to "cancel" and NETWORK_ERROR to "network"; every other type
            // becomes "lcd".
            String type = error.getErrorType() == LCDError.ErrorType.USER_CANCEL ? "cancel"
                    : error.getErrorType() == LCDError.ErrorType.NETWORK_ERROR ? "network" : "lcd";
            JSONObject errorObject = new JSONObject();
            errorObject.put("type", type);
            errorObject.put("code", error.getErrorCode());
            errorObject.put("message", error.getErrorMessage());
            // Errors go out through onSuccess with status 500 so the page receives the JSON body;
            // onError is used only when building that JSON fails.
            callback.onSuccess(HttpURLConnection.HTTP_INTERNAL_ERROR, new JSONObject().put("error", errorObject));
        } catch (JSONException e) {
            callback.onError(e);
        }
    }
}
