/*
 * Turns SDK events into UnitySendMessage calls to one game object, using the event name as the
 * method and JSON text as the argument. Events that already carry JSON are sent whole. For the
 * others, the varargs send builds the object from key/value pairs, so onSessionError yields
 * {"type":…,"code":…,"message":…}. Both onSessionUpdate overloads target the same Unity method, so
 * the game receives either a full session object or just accessToken and userId under that name.
 */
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
        send("onSDKWebViewProcess", "process", process.name());
    }

    @Override
    public void onSessionUpdate(String accessToken, User user) {
        send("onSessionUpdate", "accessToken", accessToken, "userId", user.getUserId());
    }

    @Override
    public void onSessionError(LCDError error) {
        send("onSessionError", "type", error.getErrorType().toString(), "code", error.getErrorCode(),
                "message", error.getErrorMessage());
    }

    @Override
    public void onRemoteMessage(String event, String message) {
        send("onRemoteMessage", "event", event, "message", message);
    }

    /**
     * Sends {key: value, ...} built from the pairs that follow the method.
     */
    private void send(String method, Object... keysAndValues) {
        JSONObject json = new JSONObject();
        try {
            // Arguments are read two at a time: the even index is the key, cast to String, and the
            // odd index is its value.
            for (int i = 0; i < keysAndValues.length; i += 2) {
                json.put((String) keysAndValues[i], keysAndValues[i + 1]);
            }
        } catch (JSONException e) {
            // On a JSONException, such as json.put refusing a non-finite number, the error is
            // logged and the pairs added so far are still sent.
            Logger.error(TAG, e.getMessage());
        }
        send(method, json);
    }

    private void send(String method, JSONObject json) {
        // The game object receives the JSON as text and must parse it itself.
        UnityPlayer.UnitySendMessage(gameObjectName, method, json.toString());
    }
}
