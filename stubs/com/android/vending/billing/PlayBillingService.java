// Stand-in for Google Play's billing service (it can't be had here, and no registry serves its client
// library). It answers unpaid: it knows no product and every purchase ends unpaid, unless a test's own
// call lists products (listProduct) and lets the next purchase through (allowNextPurchase).
package com.android.vending.billing;

import android.content.Context;
import android.content.Intent;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public final class PlayBillingService {

    public static final int RESULT_OK = 0;
    public static final int RESULT_USER_CANCELED = 1;
    public static final int RESULT_BILLING_UNAVAILABLE = 3;
    public static final int RESULT_ITEM_UNAVAILABLE = 4;
    public static final int RESULT_PAYMENT_DECLINED = 8;

    /** The store's purchase screen, and the extras of its intent and of its result. */
    public static final String ACTION_PURCHASE = "com.android.vending.billing.PURCHASE";
    public static final String EXTRA_SKU = "sku";
    public static final String EXTRA_RESPONSE_CODE = "RESPONSE_CODE";
    public static final String EXTRA_PURCHASE_DATA = "PURCHASE_DATA";

    public static final class Product {
        public final String sku, title, description, priceCurrencyCode;
        public final long priceAmountMicros;

        Product(String sku, String title, String description, long priceAmountMicros, String priceCurrencyCode) {
            this.sku = sku;
            this.title = title;
            this.description = description;
            this.priceAmountMicros = priceAmountMicros;
            this.priceCurrencyCode = priceCurrencyCode;
        }
    }

    private static final Map<String, Product> products = new LinkedHashMap<>();
    private static boolean available = true;
    private static boolean nextPurchaseAllowed = false;

    /** A test's own call: the store sells this product. */
    public static synchronized void listProduct(String sku, String title, String description, long priceAmountMicros, String currency) {
        products.put(sku, new Product(sku, title, description, priceAmountMicros, currency));
    }

    /** A test's own call: the next purchase is paid. */
    public static synchronized void allowNextPurchase() {
        nextPurchaseAllowed = true;
    }

    /** A test's own call: the store answers every request with an error. */
    public static synchronized void setAvailable(boolean isAvailable) {
        available = isAvailable;
    }

    /** A test's own call: back to the store as it comes. */
    public static synchronized void reset() {
        products.clear();
        available = true;
        nextPurchaseAllowed = false;
    }

    public static PlayBillingService connect(Context context) {
        return new PlayBillingService();
    }

    public int isBillingSupported(String packageName) {
        return available ? RESULT_OK : RESULT_BILLING_UNAVAILABLE;
    }

    /** Adds the products that the store knows among skus to out. */
    public int querySkuDetails(String packageName, List<String> skus, List<Product> out) {
        synchronized (PlayBillingService.class) {
            if (!available) {
                return RESULT_BILLING_UNAVAILABLE;
            }
            for (String sku : skus) {
                if (products.containsKey(sku)) {
                    out.add(products.get(sku));
                }
            }
            return RESULT_OK;
        }
    }

    public Intent getBuyIntent(String packageName, String sku) {
        return new Intent(ACTION_PURCHASE).putExtra(EXTRA_SKU, sku);
    }

    /**
     * What the store's purchase screen started with buyIntent hands back when the user goes through it:
     * paid (with the purchase data) only when a test allowed it, else declined.
     */
    public static synchronized Intent purchaseScreenResult(Intent buyIntent) {
        String sku = buyIntent.getStringExtra(EXTRA_SKU);
        Intent result = new Intent();
        if (!nextPurchaseAllowed || !products.containsKey(sku)) {
            return result.putExtra(EXTRA_RESPONSE_CODE, products.containsKey(sku) ? RESULT_PAYMENT_DECLINED : RESULT_ITEM_UNAVAILABLE);
        }
        nextPurchaseAllowed = false;
        String data = "{\"orderId\":\"" + UUID.randomUUID() + "\",\"productId\":\"" + sku
                + "\",\"purchaseTime\":" + System.currentTimeMillis() + ",\"purchaseToken\":\"" + UUID.randomUUID() + "\"}";
        return result.putExtra(EXTRA_RESPONSE_CODE, RESULT_OK).putExtra(EXTRA_PURCHASE_DATA, data);
    }

}
