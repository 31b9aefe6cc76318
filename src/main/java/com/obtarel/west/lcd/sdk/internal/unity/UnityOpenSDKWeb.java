/*
 * Delivers SDK results to a Unity game object named at construction, sending JSON text through
 * UnitySendMessage to that object's onSuccess or onFailure method. A non-null requestId is added
 * to every payload so the game side can match each reply to its request.
 */
package com.obtarel.west.lcd.sdk.internal.unity;

import com.obtarel.west.lcd.sdk.LCDError;
import com.obtarel.west.lcd.sdk.internal.logging.Logger;
import com.obtarel.west.lcd.sdk.internal.web.SDKWebViewManager;
import com.unity3d.player.UnityPlayer;

import org.json.JSONException;
import org.json.JSONObject;

public class UnityOpenSDKWeb implements SDKWebViewManager.ResultCallback {

    private static final String TAG = UnityOpenSDKWeb.class.getSimpleName();
    private String gameObjectName = null;
    private String requestId = null;

    public UnityOpenSDKWeb(String className, String requestId) {
        this.gameObjectName = className;
        this.requestId = requestId;
    }

    @Override
    public void onSuccess(JSONObject data) {
        Logger.debug(TAG, "onSuccess : " + data);
        Logger.debug(TAG, "class name : " + gameObjectName);

        // With a requestId and no data, an empty object is created so Unity receives just the
        // requestId; put also overwrites any requestId already in data and changes the caller's
        // object.
        if (requestId != null) {
            if (data == null) {
                data = new JSONObject();
            }
            try {
                data.put("requestId", requestId);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        String message = data.toString();
        UnityPlayer.UnitySendMessage(gameObjectName, "onSuccess", message);
    }

    @Override
    public void onFailure(LCDError error) {
        Logger.debug(TAG, "onFailure : " + error.getErrorType() + " : " + error.getErrorCode() + " : " + error.getErrorMessage());
        Logger.debug(TAG, "class name : " + gameObjectName);

        // Failure payloads carry type, code and message; the wrappers' JSON errors arrive here as
        // code 500 with the exception text.
        JSONObject errorObject = new JSONObject();
        try {
            errorObject.put("type", error.getErrorType().toString());
            errorObject.put("code", error.getErrorCode());
            errorObject.put("message", error.getErrorMessage());
            if (requestId != null) {
                errorObject.put("requestId", requestId);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        String message = errorObject.toString();
        UnityPlayer.UnitySendMessage(gameObjectName, "onFailure", message);
    }

}
