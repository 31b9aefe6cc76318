/*
 * TimerTask run periodically by the resume timer; it reports a session UPDATE for the activity
 * captured when the timer was created.
 */
package com.obtarel.west.lcd.sdk;

import android.app.Activity;

import com.obtarel.west.lcd.sdk.internal.device.SessionManager;

import java.util.TimerTask;

final class ResumeTimerTask extends TimerTask {

    final Activity activity;

    ResumeTimerTask(Activity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        SessionManager.reportAction(activity, SessionManager.SessionAction.UPDATE, null);
    }
}
