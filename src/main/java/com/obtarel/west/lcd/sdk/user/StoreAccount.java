/*
 * Abstract holder of a user's store details, kept in protected fields for subclasses to fill; only
 * the store's user id has a public getter.
 */
package com.obtarel.west.lcd.sdk.user;

/**
 * ユーザーに紐付くストアのアカウント情報を表します。
 */
public abstract class StoreAccount {

    /**
     * ストアの種類
     */
    public enum StoreType {
        GOOGLE, AMAZON, UNITY_EDITOR
    }

    protected StoreType storeType;
    protected String storeUserId;
    protected String advertisingId;
    protected String deviceToken;

    /**
     * ストア上のユーザIDを取得する。
     */
    public String getStoreUserId() {
        return storeUserId;
    }
}
