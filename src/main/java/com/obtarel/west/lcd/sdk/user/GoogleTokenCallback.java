/*
 * Second stage of the Google token flow; it reports through the ISocialTokenCallback held by its
 * GoogleLoginCallback parent. A token response becomes a JSON string with socialAccessToken.
 * Errors are logged and reported as null, whereas the Facebook path reports the error JSON.
 */
package com.obtarel.west.lcd.sdk.user;

import com.obtarel.west.lcd.sdk.internal.logging.Logger;
import com.obtarel.west.lcd.sdk.internal.web.NativeWebApi;

import org.json.JSONException;
import org.json.JSONObject;

class GoogleTokenCallback implements NativeWebApi.ResponseCallback {

    final GoogleLoginCallback parent;

    GoogleTokenCallback(GoogleLoginCallback parent) {
        this.parent = parent;
    }

    @Override
    public void onError(Exception exception) {
        try {
            JSONObject jsonObject = new JSONObject()
                    .put("error", String.valueOf(exception.getMessage()));
            Logger.error(SocialAccount.TAG, jsonObject.toString());
        } catch (JSONException e) {
            Logger.error(SocialAccount.TAG, e.getMessage());
        }

        // The caller gets null, not the error text logged above.
        if (parent.callback != null) parent.callback.onComplete(null);
    }

    /**
     * GoogleAccountToken取得後のコールバック
     *
     * @param statusCode ステータスコード
     * @param response   GoogleTokenの結果。"token"キーを持つ。
     */
    @Override
    public void onSuccess(int statusCode, JSONObject response) {

        if (parent.callback != null) {
            if (response != null) {
                JSONObject result = new JSONObject();
                try {
                    // A missing token key is caught, and an empty JSON object is still reported.
                    result.put(
                            "socialAccessToken", (String) response.get("token"));
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                parent.callback.onComplete(result.toString());
            } else {
                parent.callback.onComplete(null);
            }
        }
    }
}
