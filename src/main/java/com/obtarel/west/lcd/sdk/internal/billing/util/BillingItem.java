/*
 * An immutable record of one store product as queryInventory builds it. The price is the store's
 * micros amount kept as text, so 0.99 is held as "990000", along with its currency code. No field
 * is checked or converted.
 */
package com.obtarel.west.lcd.sdk.internal.billing.util;

/**
 * ストアに登録された商品の情報
 */
public class BillingItem {
    private final String sku;
    private final String title;
    private final String description;
    private final String priceAmountMicros;
    private final String priceCurrencyCode;

    public BillingItem(String sku, String title, String description, String priceAmountMicros, String priceCurrencyCode) {
        this.sku = sku;
        this.title = title;
        this.description = description;
        this.priceAmountMicros = priceAmountMicros;
        this.priceCurrencyCode = priceCurrencyCode;
    }

    public String getSku() {
        return sku;
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }

    public String getPriceAmountMicros() {
        return priceAmountMicros;
    }

    public String getPriceCurrencyCode() {
        return priceCurrencyCode;
    }
}
