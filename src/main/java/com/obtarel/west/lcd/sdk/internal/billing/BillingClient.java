/*
 * Wraps one PlayBillingService connection for one activity. startSetup connects and checks billing
 * support for the app's package. It gives the listener either a ready client or an error carrying
 * the store's response code. queryInventory and purchase then use that service, and finish drops
 * the reference to it. A purchase result comes back later through the activity-result handler that
 * purchase installs on SDKWebViewManager before it opens the store's buy screen.
 */
package com.obtarel.west.lcd.sdk.internal.billing;

import android.app.Activity;
import android.content.Intent;

import com.android.vending.billing.PlayBillingService;
import com.obtarel.west.lcd.sdk.LCDError;
import com.obtarel.west.lcd.sdk.internal.billing.util.BillingError;
import com.obtarel.west.lcd.sdk.internal.billing.util.BillingInventory;
import com.obtarel.west.lcd.sdk.internal.billing.util.BillingItem;
import com.obtarel.west.lcd.sdk.internal.billing.util.BillingResult;
import com.obtarel.west.lcd.sdk.internal.logging.Logger;
import com.obtarel.west.lcd.sdk.internal.user.CodedError;
import com.obtarel.west.lcd.sdk.internal.web.SDKWebViewManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Google Playの課金サービスとの接続
 */
public class BillingClient {

    private static final String TAG = BillingClient.class.getSimpleName();

    /** 購入画面のリクエストコード */
    public static final int PURCHASE_REQUEST_CODE = 809;

    public interface BillingListener {
        void onReady(BillingClient billingClient);
        void onError(LCDError error);
    }

    public interface PurchaseCallback {
        void onSuccess(String receipt);
        void onFailure(LCDError error);
    }

    private final Activity activity;
    private PlayBillingService service;

    private BillingClient(Activity activity, PlayBillingService service) {
        this.activity = activity;
        this.service = service;
    }

    /**
     * 課金サービスに接続し、使用可能ならlistener.onReadyを呼び出す
     */
    public static void startSetup(Activity activity, BillingListener listener) {
        PlayBillingService service = PlayBillingService.connect(activity.getApplicationContext());
        // Any response other than RESULT_OK ends setup through onError, and onReady is then never
        // called.
        int response = service.isBillingSupported(activity.getPackageName());
        if (response != PlayBillingService.RESULT_OK) {
            Logger.warn(TAG, "Billing is unavailable: response=" + response);
            // The store's response becomes the error code, so for example response 3 reaches the
            // caller as code 3.
            listener.onError(new CodedError(LCDError.ErrorType.LCD_ERROR, response, "Billing is unavailable"));
            return;
        }
        listener.onReady(new BillingClient(activity, service));
    }

    /**
     * skusの商品情報をストアから取得する
     */
    public BillingInventory queryInventory(boolean querySkuDetails, List<String> skus) throws BillingError {
        BillingInventory inventory = new BillingInventory();
        // With querySkuDetails false the store is never asked, and the empty inventory returns
        // null from getItem for every sku.
        if (!querySkuDetails) {
            return inventory;
        }
        List<PlayBillingService.Product> products = new ArrayList<>();
        // The service fills products and returns a response code; the list is only read when that
        // code is RESULT_OK.
        int response = service.querySkuDetails(activity.getPackageName(), skus, products);
        if (response != PlayBillingService.RESULT_OK) {
            throw new BillingError(new BillingResult(response, "Error querying the store's products"));
        }
        for (PlayBillingService.Product p : products) {
            // The price stays in micros, just turned to text: 990000 becomes "990000", not "0.99".
            inventory.addItem(new BillingItem(p.sku, p.title, p.description,
                    String.valueOf(p.priceAmountMicros), p.priceCurrencyCode));
        }
        return inventory;
    }

    /**
     * ストアの購入画面を開く。結果はSDKWebViewProxyActivity.onActivityResultから届く。
     */
    public void purchase(String sku, PurchaseCallback callback) {
        Intent buyIntent = service.getBuyIntent(activity.getPackageName(), sku);
        // The handler is installed before the activity starts, so it is in place when the store's
        // result is delivered.
        SDKWebViewManager.getInstance().setActivityResultHandler(new PurchaseResultHandler(callback));
        activity.startActivityForResult(buyIntent, PURCHASE_REQUEST_CODE);
    }

    public void finish() {
        service = null;
    }

    private static class PurchaseResultHandler implements SDKWebViewManager.ActivityResultHandler {
        private final PurchaseCallback callback;

        PurchaseResultHandler(PurchaseCallback callback) {
            this.callback = callback;
        }

        @Override
        public void onPostMessageResult(int requestCode, int resultCode, Intent data) {
            // A missing result intent, or one without a response code, counts as a user cancel.
            int response = (data == null) ? PlayBillingService.RESULT_USER_CANCELED
                    : data.getIntExtra(PlayBillingService.EXTRA_RESPONSE_CODE, PlayBillingService.RESULT_USER_CANCELED);
            // A cancelled activity wins over any response code, so RESULT_CANCELED with a
            // RESULT_OK response still reports USER_CANCEL.
            if (resultCode == Activity.RESULT_CANCELED || response == PlayBillingService.RESULT_USER_CANCELED) {
                callback.onFailure(new CodedError(LCDError.ErrorType.USER_CANCEL, PlayBillingService.RESULT_USER_CANCELED, "Purchase cancelled by user"));
            } else if (response != PlayBillingService.RESULT_OK) {
                callback.onFailure(new CodedError(LCDError.ErrorType.LCD_ERROR, response, "Purchase failed"));
            } else {
                // On success the receipt passed on is the intent's EXTRA_PURCHASE_DATA string.
                callback.onSuccess(data.getStringExtra(PlayBillingService.EXTRA_PURCHASE_DATA));
            }
        }
    }
}
