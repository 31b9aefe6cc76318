/*
 * Holds a single, lazily created user whose setters let session code fill the inherited User
 * fields from server responses; StoreAccountData does the same for StoreAccount.
 */
package com.obtarel.west.lcd.sdk.internal.user;

import com.obtarel.west.lcd.sdk.user.StoreAccount;
import com.obtarel.west.lcd.sdk.user.User;

public class CurrentUser extends User {
	private static CurrentUser instance;

	private CurrentUser() {
	}

	/**
	 * Created on first call; every caller gets the same object, which updateSession changes in
	 * place.
	 */
	public static CurrentUser getInstance() {
		if (instance == null) {
			instance = new CurrentUser();
		}
		return instance;
	}

	public void setUserId(long userId) {
		this.userId = userId;
	}

	public void setCountry(String country) {
		this.country = country;
	}

	public void setRegion(String region) {
		this.region = region;
	}

	public void setCity(String city) {
		this.city = city;
	}

	public void setDeveloper(boolean developer) {
		this.developer = developer;
	}

	public void setStoreAccount(StoreAccount storeAccount) {
		this.storeAccount = storeAccount;
	}

	/**
	 * Exact, case-sensitive match on three names; anything else, including null or "google" in
	 * lower case, returns null.
	 */
	public static StoreAccount.StoreType parseStoreType(String storeType) {
		if ("GOOGLE".equals(storeType)) {
			return StoreAccount.StoreType.GOOGLE;
		} else if ("AMAZON".equals(storeType)) {
			return StoreAccount.StoreType.AMAZON;
		} else if ("UNITY_EDITOR".equals(storeType)) {
			return StoreAccount.StoreType.UNITY_EDITOR;
		}
		return null;
	}
	
	/**
	 * Exists only to fill StoreAccount's fields through a constructor; updateSession passes null
	 * for an absent advertising ID or device token.
	 */
	public static class StoreAccountData extends StoreAccount {
		public StoreAccountData(StoreType storeType, String storeUserId, String advertisingId, String deviceToken) {
			this.storeType = storeType;
			this.storeUserId = storeUserId;
			this.advertisingId = advertisingId;
			this.deviceToken = deviceToken;
		}
	}
}
