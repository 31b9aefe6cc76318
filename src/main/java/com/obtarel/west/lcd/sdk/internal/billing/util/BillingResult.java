/*
 * Pairs a store response code with a message; queryInventory uses it to build the BillingError it
 * throws when the product query fails.
 */
package com.obtarel.west.lcd.sdk.internal.billing.util;

/**
 * ストアの応答コードとメッセージ
 */
public class BillingResult {
    private final int response;
    private final String message;

    public BillingResult(int response, String message) {
        this.response = response;
        this.message = message;
    }

    public int getResponse() {
        return response;
    }

    public String getMessage() {
        return message;
    }
}
