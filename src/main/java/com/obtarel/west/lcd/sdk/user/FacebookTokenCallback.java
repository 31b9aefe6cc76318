/*
 * Turns the outcome of a Facebook login into the string callback used by SocialAccount. Success
 * reports a JSON string holding socialAccessToken, failure reports a JSON string holding error,
 * and a null response reports null. With a null callback, both outcomes only log.
 */
package com.obtarel.west.lcd.sdk.user;

import com.obtarel.west.lcd.sdk.internal.logging.Logger;
import com.obtarel.west.lcd.sdk.internal.web.NativeWebApi;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Facebookのトークン取得結果を受け取り、callbackに通知するコールバック。
 */
final class FacebookTokenCallback implements NativeWebApi.ResponseCallback {

    final SocialAccount.ISocialTokenCallback callback;

    FacebookTokenCallback(SocialAccount.ISocialTokenCallback callback) {
        this.callback = callback;
    }

    @Override
    public void onError(Exception exception) {
        exception.printStackTrace();
        JSONObject errorJson = new JSONObject();
        try {
            errorJson = new JSONObject()
                    .put("error", String.valueOf(exception.getMessage()));
            Logger.error(SocialAccount.TAG, errorJson.toString());
            if (callback != null) {
                callback.onComplete(errorJson.toString());
            }
        } catch (JSONException jsone) {
            Logger.error(SocialAccount.TAG, "Failed to create result data for 'JSON format error'");
        }
    }

    @Override
    public void onSuccess(int statusCode, JSONObject response) {
        if (callback != null) {
            if (response != null) {
                JSONObject result = new JSONObject();
                try {
                    result.put(
                            "socialAccessToken", (String) response.get("facebookToken"));
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                callback.onComplete(result.toString());
            } else {
                callback.onComplete(null);
            }
        }
    }
}
