/*
 * An exception that carries the store's BillingResult; its message is the result's message, and
 * getResult still gives the response code.
 */
package com.obtarel.west.lcd.sdk.internal.billing.util;

/**
 * ストアがエラーを返した
 */
public class BillingError extends Exception {
    private final BillingResult result;

    public BillingError(BillingResult result) {
        super(result.getMessage());
        this.result = result;
    }

    public BillingResult getResult() {
        return result;
    }
}
