/*
 * Store products keyed by sku; adding a second item with the same sku replaces the first.
 */
package com.obtarel.west.lcd.sdk.internal.billing.util;

import java.util.HashMap;
import java.util.Map;

/**
 * ストアから取得した商品の一覧
 */
public class BillingInventory {
    private final Map<String, BillingItem> items = new HashMap<>();

    public void addItem(BillingItem item) {
        items.put(item.getSku(), item);
    }

    /**
     * @return the item, or null when the store does not know the sku
     */
    public BillingItem getItem(String sku) {
        return items.get(sku);
    }
}
