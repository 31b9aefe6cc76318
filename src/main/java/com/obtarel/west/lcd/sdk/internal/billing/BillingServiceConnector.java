package com.obtarel.west.lcd.sdk.internal.billing;

import android.app.Activity;

import com.obtarel.west.lcd.sdk.LCDError;

/**
 * 課金サービスに接続してタスクを実行する
 */
public class BillingServiceConnector {

    public static void connect(Activity activity, final BillingTask task) {
        BillingClient.startSetup(activity, new BillingClient.BillingListener() {
            @Override
            public void onReady(BillingClient billingClient) {
                task.execute(billingClient);
            }

            @Override
            public void onError(LCDError error) {
                BillingTask.handleError(error, task.callback);
            }
        });
    }
}
