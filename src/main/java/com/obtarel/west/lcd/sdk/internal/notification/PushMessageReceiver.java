/*
 * Shows each incoming push message as a notification by passing the intent's extras to
 * NotificationHelper; any exception is logged and swallowed, so the broadcast finishes normally.
 */
package com.obtarel.west.lcd.sdk.internal.notification;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.obtarel.west.lcd.sdk.internal.logging.Logger;

/**
 * Receives the push service's messages (com.google.android.c2dm.intent.RECEIVE) and shows them.
 */
public class PushMessageReceiver extends BroadcastReceiver {

    private static final String TAG = PushMessageReceiver.class.getSimpleName();

    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            NotificationHelper.showNotification(context, intent.getExtras());
        } catch (Exception e) {
            Logger.errorWithThrowable(TAG, "Error showing push message", e);
        }
    }
}
