/*
 * Passes the Facebook token result to Unity as a JSON object; if the text does not parse as one,
 * only a stack trace is printed and Unity receives no reply.
 */
package com.obtarel.west.lcd.sdk.internal.unity;

import com.obtarel.west.lcd.sdk.user.SocialAccount;

import org.json.JSONException;
import org.json.JSONObject;

final class FacebookTokenCallback implements SocialAccount.ISocialTokenCallback {
    final UnityOpenSDKWeb webHandler;

    FacebookTokenCallback(UnityOpenSDKWeb webHandler) {
        this.webHandler = webHandler;
    }

    @Override
    public void onComplete(String message) {
        try {
            JSONObject response = new JSONObject(message);
            webHandler.onSuccess(response);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
