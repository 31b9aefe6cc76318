/*
 * Finishes a purchase started by PurchaseRequestTask. On either outcome it clears the manager's
 * pending purchase callback, reports to the task's response callback and finishes the billing
 * client.
 */
package com.obtarel.west.lcd.sdk.internal.web;

import com.obtarel.west.lcd.sdk.LCDError;
import com.obtarel.west.lcd.sdk.internal.billing.BillingClient;
import com.obtarel.west.lcd.sdk.internal.billing.BillingTask;

import java.net.HttpURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * レシートの生成
 */
class PurchaseReceiptCallback implements BillingClient.PurchaseCallback {

    final PurchaseRequestTask parent;
    final BillingClient helper;

    PurchaseReceiptCallback(PurchaseRequestTask parent, BillingClient helper) {
        this.parent = parent;
        this.helper = helper;
    }

    @Override
    public void onSuccess(String receipt) {
        SDKWebViewManager.getInstance().setPurchaseRequest(null);
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("receipt", receipt);
            // A receipt is wrapped as a JSON object under "receipt" and reported with HTTP 200.
            parent.callback.onSuccess(HttpURLConnection.HTTP_OK, jsonObject);
        } catch (JSONException e) {
            parent.callback.onError(e);
        } finally {
            // This sits in finally, so the billing client is finished even when building the JSON
            // fails.
            helper.finish();
        }
    }

    @Override
    public void onFailure(LCDError error) {
        SDKWebViewManager.getInstance().setPurchaseRequest(null);
        BillingTask.handleError(error, parent.callback);
        helper.finish();
    }
}
