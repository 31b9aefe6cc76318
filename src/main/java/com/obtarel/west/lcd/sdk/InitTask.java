/*
 * Runnable that init() posts to the UI thread. It builds the single LCDSDK instance from the given
 * activity and handler. When the handler is a UnityEventHandler, it then pushes a JSON snapshot of
 * DeviceInfo flags and versions to the handler and calls resume once.
 */
package com.obtarel.west.lcd.sdk;

import android.app.Activity;

import com.obtarel.west.lcd.sdk.internal.device.DeviceInfo;
import com.obtarel.west.lcd.sdk.internal.logging.Logger;
import com.obtarel.west.lcd.sdk.internal.unity.UnityEventHandler;

import org.json.JSONException;
import org.json.JSONObject;

final class InitTask implements Runnable {

    final Activity activity;
    final LCDSDK.EventHandler handler;

    InitTask(Activity activity, LCDSDK.EventHandler handler) {
        this.activity = activity;
        this.handler = handler;
    }

    @Override
    public void run() {
        // Assigned before the capability push, because LCDSDK.resume only reports the session and
        // starts the timer when instance is non-null.
        LCDSDK.instance = new LCDSDK(activity, handler);

        // Unityの場合は、あらかじめCapabilitiesの内容を流しておく
        if (handler instanceof UnityEventHandler) {
            try {
                JSONObject capabilities = new JSONObject();
                capabilities.put("sandbox", DeviceInfo.isSandbox());
                capabilities.put("staging", DeviceInfo.isStaging());
                capabilities.put("debugLog", DeviceInfo.isDebugLog());
                capabilities.put("fullScreen", DeviceInfo.isFullScreen());
                capabilities.put("sdkVersion", DeviceInfo.getSdkVersion());
                capabilities.put("appVersion", DeviceInfo.getAppVersion());
                ((UnityEventHandler) handler).onCapabilitiesUpdate(capabilities);
            } catch (JSONException e) {
                Logger.error(LCDSDK.TAG, e.getMessage());
            }

            // Runs even when building the JSON failed. Handlers that are not for Unity get no
            // automatic resume here.
            LCDSDK.resume(activity);
        }
    }
}
