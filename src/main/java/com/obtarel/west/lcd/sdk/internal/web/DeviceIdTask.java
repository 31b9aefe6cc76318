/*
 * Collects the Google advertising ID and a GCM registration ID off the main thread, stores both in
 * DeviceInfo, then reports the device capabilities to the callback. NativeWebApi.registerDeviceIds
 * stores the store type and Google IDs in DeviceInfo before executing it. doInBackground delegates
 * to fetchDeviceIds, and onPostExecute on the main thread calls notifyResult, which builds the
 * capabilities from whatever DeviceInfo now holds.
 */
package com.obtarel.west.lcd.sdk.internal.web;

import android.app.Activity;
import android.os.AsyncTask;

import com.obtarel.west.lcd.sdk.user.StoreAccount;
import com.obtarel.west.lcd.sdk.internal.device.DeviceInfo;
import com.obtarel.west.lcd.sdk.internal.logging.Logger;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.io.IOException;

import org.json.JSONException;

final class DeviceIdTask extends AsyncTask<Void, Void, Void> {

    final StoreAccount.StoreType storeType;
    final Activity activity;
    final NativeWebApi.ResponseCallback callback;
    DeviceIdTask(StoreAccount.StoreType storeType, Activity activity, NativeWebApi.ResponseCallback callback) {
        this.storeType = storeType;
        this.activity = activity;
        this.callback = callback;
    }

    @Override
    protected Void doInBackground(final Void... params) {
        return fetchDeviceIds(params);
    }

    @Override
    protected void onPostExecute(final Void result) {
        notifyResult(result);
    }

    /**
     * Each lookup failure is only logged, so a failed advertising-ID fetch still lets GCM
     * registration run, and the callback is always reached through onPostExecute. The return value
     * is always null.
     */
    protected Void fetchDeviceIds(final Void... params) {
        if ( storeType == StoreAccount.StoreType.GOOGLE ) {
            String advertisingId;
            try {

                AdvertisingIdClient.Info idInfo = AdvertisingIdClient.getAdvertisingIdInfo(activity.getApplicationContext());
                advertisingId = idInfo.getId();
                Logger.debug(NativeWebApi.logTag, "advertisingId : " + advertisingId);
                DeviceInfo.setAdvertisingId(advertisingId);
            } catch (GooglePlayServicesRepairableException ex) {
                Logger.errorWithThrowable(NativeWebApi.logTag, ex.getMessage(), ex);
            } catch (GooglePlayServicesNotAvailableException ex) {
                Logger.errorWithThrowable(NativeWebApi.logTag, ex.getMessage(), ex);
            } catch (IOException ex) {
                Logger.errorWithThrowable(NativeWebApi.logTag, ex.getMessage(), ex);
            }
            GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(activity.getApplicationContext());
            if (gcm != null) {
                try {
                    // Uses the sender ID that registerDeviceIds put into DeviceInfo just before
                    // starting this task.
                    String regid = gcm.register(DeviceInfo.getGoogleSenderId());
                    Logger.debug(NativeWebApi.logTag, "GCM Messaging deviceToken: " + regid);
                    DeviceInfo.saveRegistrationId(regid);
                } catch (IOException ex) {
                    Logger.errorWithThrowable(NativeWebApi.logTag, ex.getMessage(), ex);
                }
            }

        } else {
            // Any store type other than GOOGLE fetches nothing, yet onPostExecute still sends
            // capabilities.
            Logger.warn(NativeWebApi.logTag, "NativeAPIImpl Unknown storeType: "+storeType);
        }
        return null;
    }

    protected void notifyResult(final Void result) {
        try {
            NativeWebApi.sendCapabilities(callback);
        } catch ( JSONException ex ) {
            callback.onError(ex);
        }
    }
}
