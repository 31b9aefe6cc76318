package com.obtarel.west.lcd.sdk.internal.unity;

import com.obtarel.west.lcd.sdk.LCDError;
import com.obtarel.west.lcd.sdk.LCDSDK;
import com.obtarel.west.lcd.sdk.internal.logging.Logger;
import com.obtarel.west.lcd.sdk.user.User;
import com.unity3d.player.UnityPlayer;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The event handler that a Unity game hands to LCDSDK.init: every event reaches the game object
 * gameObjectName as JSON text, under the method of the same name.
 */
public class UnityEventHandler implements LCDSDK.EventHandler {

    private static final String TAG = UnityEventHandler.class.getSimpleName();
    private final String gameObjectName;

    public UnityEventHandler(String gameObjectName) {
        this.gameObjectName = gameObjectName;
    }

    public void onCapabilitiesUpdate(JSONObject capabilities) {
        send("onCapabilitiesUpdate", capabilities);
    }

    public void onSessionUpdate(JSONObject session) {
        send("onSessionUpdate", session);
    }

    @Override
    public void onSDKWebViewProcess(LCDSDK.SDKWebViewProcess process) {
        send("onSDKWebViewProcess", object("process", process.name()));
    }

    @Override
    public void onSessionUpdate(String accessToken, User user) {
        JSONObject session = object("accessToken", accessToken);
        try {
            session.put("userId", user.getUserId());
        } catch (JSONException e) {
            Logger.error(TAG, e.getMessage());
        }
        send("onSessionUpdate", session);
    }

    @Override
    public void onSessionError(LCDError error) {
        JSONObject errorObject = object("type", error.getErrorType().toString());
        try {
            errorObject.put("code", error.getErrorCode());
            errorObject.put("message", error.getErrorMessage());
        } catch (JSONException e) {
            Logger.error(TAG, e.getMessage());
        }
        send("onSessionError", errorObject);
    }

    @Override
    public void onRemoteMessage(String event, String message) {
        JSONObject remoteMessage = object("event", event);
        try {
            remoteMessage.put("message", message);
        } catch (JSONException e) {
            Logger.error(TAG, e.getMessage());
        }
        send("onRemoteMessage", remoteMessage);
    }

    private static JSONObject object(String key, String value) {
        JSONObject json = new JSONObject();
        try {
            json.put(key, value);
        } catch (JSONException e) {
            Logger.error(TAG, e.getMessage());
        }
        return json;
    }

    private void send(String method, JSONObject json) {
        UnityPlayer.UnitySendMessage(gameObjectName, method, json.toString());
    }
}
