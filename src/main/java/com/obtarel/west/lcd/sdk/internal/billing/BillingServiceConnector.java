/*
 * Starts billing setup and runs the task with the ready client. If setup fails, the pending
 * purchase request is cleared, the error goes to the task's callback in the page's error form, and
 * the activity that started setup is finished.
 */
package com.obtarel.west.lcd.sdk.internal.billing;

import android.app.Activity;

import com.obtarel.west.lcd.sdk.LCDError;
import com.obtarel.west.lcd.sdk.internal.web.SDKWebViewManager;

/**
 * 課金サービスに接続してタスクを実行する
 */
public class BillingServiceConnector {

    public static void connect(final Activity activity, final BillingTask task) {
        BillingClient.startSetup(activity, new BillingClient.BillingListener() {
            @Override
            public void onReady(BillingClient billingClient) {
                task.execute(billingClient);
            }

            @Override
            public void onError(LCDError error) {
                // Nothing is left pending, and the proxy activity that started the task ends.
                SDKWebViewManager.getInstance().setPurchaseRequest(null);
                BillingTask.handleError(error, task.callback);
                activity.finish();
            }
        });
    }
}
