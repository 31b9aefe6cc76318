/*
 * Billing task for a single purchase. Once it is given a billing client, it buys the item at path
 * and hands the outcome to PurchaseReceiptCallback, which reports to callback.
 */
package com.obtarel.west.lcd.sdk.internal.web;

import com.obtarel.west.lcd.sdk.internal.billing.BillingClient;
import com.obtarel.west.lcd.sdk.internal.billing.BillingTask;

/**
 * 購入処理タスク
 */
class PurchaseRequestTask extends BillingTask {

    final SDKWebViewProxyActivity activity;
    final String path;
    /**
     * Receives the purchase result. It is separate from the taskCallback handed to the BillingTask
     * superclass.
     */
    final NativeWebApi.ResponseCallback callback;

    PurchaseRequestTask(SDKWebViewProxyActivity activity, NativeWebApi.ResponseCallback taskCallback, String path, NativeWebApi.ResponseCallback callback) {
        super(taskCallback);
        this.activity = activity;
        this.path = path;
        this.callback = callback;
    }

    /**
     * 単品購入　本処理終了後にPurchaseReceiptCallbackが呼び出される。
     */
    @Override
    public void execute(BillingClient billingHelper) {
        billingHelper.purchase(path, new PurchaseReceiptCallback(this, billingHelper));
    }
}
