package com.obtarel.west.lcd.sdk.internal.unity;

import com.obtarel.west.lcd.sdk.user.SocialAccount;

import org.json.JSONException;
import org.json.JSONObject;

final class GoogleAccountCallback implements SocialAccount.ISocialTokenCallback {
    final UnityOpenSDKWeb webHandler;

    GoogleAccountCallback(UnityOpenSDKWeb webHandler) {
        this.webHandler = webHandler;
    }

    @Override
    public void onComplete(String message) {
        try {
            // message is JSON object text, or null on failure (the game object then gets only its
            // requestId). If parsing fails, only a stack trace is printed and Unity receives no callback.
            JSONObject response = message == null ? null : new JSONObject(message);
            webHandler.onSuccess(response);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
