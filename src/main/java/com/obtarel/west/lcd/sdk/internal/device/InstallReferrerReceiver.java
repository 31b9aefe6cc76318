/*
 * Handles the install-referrer broadcast. It first loads device info, then stores the referrer
 * extra, then forwards the same intent to each configured receiver class. A failure to load device
 * info is only logged, so the referrer is still saved. Each forwarded receiver is built by
 * reflection through a no-argument constructor, and a failure in one is logged without stopping
 * the rest.
 */
package com.obtarel.west.lcd.sdk.internal.device;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.obtarel.west.lcd.sdk.internal.logging.Logger;

/**
 * Receives the store's com.android.vending.INSTALL_REFERRER broadcast: saves the referrer and passes
 * the intent on to each receiver that lcd.json lists under referrerReceivers.
 */
public class InstallReferrerReceiver extends BroadcastReceiver {

    private static final String TAG = InstallReferrerReceiver.class.getSimpleName();

    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            DeviceInfo.init(context.getApplicationContext());
        } catch (Exception e) {
            Logger.errorWithThrowable(TAG, "Error reading the device info", e);
        }
        // getStringExtra gives null when the broadcast has no referrer, and that null is passed on
        // unchanged.
        DeviceInfo.saveReferrer(intent.getStringExtra("referrer"));

        for (String receiver : DeviceInfo.getReferrerReceivers()) {
            try {
                ((BroadcastReceiver) Class.forName(receiver).newInstance()).onReceive(context, intent);
            } catch (Exception e) {
                Logger.errorWithThrowable(TAG, "Error passing the referrer to " + receiver, e);
            }
        }
    }
}
