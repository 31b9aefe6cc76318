/*
 * Tracks the player's session: cached guest and session identifiers, the server access token and
 * time spent active between lifecycle events. reportAction is the entry point; with no access
 * token it opens a CREATE_SESSION web flow, otherwise it sends the action and accumulated active
 * time to the /session endpoint. Both paths wrap the caller's callback in SessionCallback, which
 * feeds a successful response through updateSession into the token, CurrentUser and DeviceInfo, or
 * clears the token on a 401. init must run before reportAction, which uses the instance directly.
 */
package com.obtarel.west.lcd.sdk.internal.device;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import com.obtarel.west.lcd.sdk.LCDError;
import com.obtarel.west.lcd.sdk.LCDSDK;
import com.obtarel.west.lcd.sdk.internal.logging.Logger;
import com.obtarel.west.lcd.sdk.internal.unity.UnityEventHandler;
import com.obtarel.west.lcd.sdk.internal.user.CodedError;
import com.obtarel.west.lcd.sdk.internal.user.CurrentUser;
import com.obtarel.west.lcd.sdk.internal.web.SDKWebViewManager;
import com.obtarel.west.lcd.sdk.internal.web.WebRequests;
import com.obtarel.west.lcd.sdk.user.StoreAccount;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class SessionManager {
	private static SessionManager instance;
	private static String TAG = SessionManager.class.getSimpleName();

	/**
	 * START discards any held token to force a new session; PAUSE stops active time from
	 * accumulating until the next action.
	 */
	public static enum SessionAction {
		START, RESUME, UPDATE, PAUSE
	}

	/**
	 * The guest file's nickname takes priority; the session file's nickname is used only when the
	 * guest file has none. The password comes only from the guest file.
	 */
	private SessionManager(Context context) {
		SharedPreferences prefs = context.getSharedPreferences("guest", Context.MODE_PRIVATE);
		if (prefs != null) {
			gamertag = prefs.getString("nickname", null);
			password = prefs.getString("password", null);
			Logger.debug(TAG, "found guestPreferences: mobageGamertag=" + gamertag);
		}

		prefs = context.getSharedPreferences("session", Context.MODE_PRIVATE);
		if (prefs != null) {
			userId = prefs.getString("user_id", null);
			if (gamertag == null) {
				gamertag = prefs.getString("nickname", null);
				Logger.debug(TAG, "mobageGamertag was null, using nickname.");
			}
			facebookId = prefs.getString("facebookId", null);
			Logger.debug(TAG, "sessionPreferences: mobageId=" + userId + " mobageGamertag=" + gamertag + " mobageFacebookId=" + facebookId);
		}
		
		// Only names of accounts whose type is com.google are kept.
		final Account[] accountList = AccountManager.get(context).getAccounts();
		googleAccounts = new ArrayList<String>();
		for (int i = 0; i < accountList.length; i++) {
			if ("com.google".equals(accountList[i].type)) {
				googleAccounts.add(accountList[i].name);
			}
		}
		Logger.debug(TAG, "detected google accounts: " + googleAccounts);
	}

	/**
	 * Only the first call builds the instance; later calls ignore their Context.
	 */
	public static void init(Context context) {
		if (instance == null) {
			instance = new SessionManager(context);
		}
	}

	public static String getUserId() {
		return instance == null ? null : instance.userId;
	}

	public static String getGamertag() {
		return instance == null ? null : instance.gamertag;
	}

	public static String getPassword() {
		return instance == null ? null : instance.password;
	}

	public static String getFacebookId() {
		return instance == null ? null : instance.facebookId;
	}

	public static List<String> getGoogleAccounts() {
		return instance == null ? null : instance.googleAccounts;
	}

	public static void setAccessToken(String accessToken) {
		if (instance != null) {
			instance.accessToken = accessToken;
		}
	}
	
	public static String getAccessToken() {
		return instance == null ? null : instance.accessToken;
	}
	
	public static void setAccessTokenIat(long accessTokenIat) {
		if (instance != null) {
			instance.accessTokenIat = accessTokenIat;
		}
	}
	
	public static void setAccessTokenExp(long accessTokenExp) {
		if (instance != null) {
			instance.accessTokenExp = accessTokenExp;
		}
	}

	/**
	 * Clears both files synchronously; values already loaded into the instance are not cleared.
	 */
	public static void clearPreferences(Context context) {
		context.getSharedPreferences("guest", Context.MODE_PRIVATE).edit().clear().commit();
		context.getSharedPreferences("session", Context.MODE_PRIVATE).edit().clear().commit();
	}
	
	/**
	 * START nulls the token first, so it always goes through createSession; any other action posts
	 * only while a token is held, and falls back to createSession once a 401 has cleared it.
	 */
	public static void reportAction(Activity activity, SessionAction action, SDKWebViewManager.ResultCallback callback) {
		if (SessionAction.START == action) {
			instance.accessToken = null;
		}
		if (getAccessToken() == null) {
			instance.createSession(activity, callback);
		} else {
			instance.postSessionAction(activity, action, callback);
		}
	}

	/**
	 * lastTickTime is the millisecond time of the previous posted action, and activeDuration the
	 * sum of the unpaused intervals since the last reset.
	 */
	private long lastTickTime = 0, activeDuration = 0;
	private boolean paused;

	private String userId;
	private String gamertag;
	private String password;
	private String facebookId;
	private List<String> googleAccounts;
	
	private String accessToken;
	private long accessTokenIat;
	private long accessTokenExp;

	/**
	 * E.g. PAUSE at t=400 sets paused; RESUME at t=1000 adds nothing and clears it; UPDATE at
	 * t=1600 then adds 600 ms to activeDuration.
	 */
	private void postSessionAction(Activity activity, SessionAction action, SDKWebViewManager.ResultCallback callback) {
		// accumulate active time since the last tick, unless paused
		long timestamp = Calendar.getInstance().getTimeInMillis();
		if (!paused) {
			activeDuration += timestamp - lastTickTime;
		}
		lastTickTime = timestamp;

		if (action == SessionAction.PAUSE) {
			paused = true;
		} else {
			paused = false;
		}

		try {
			JSONObject parameters = new JSONObject();
			// Sent as a string: the total active milliseconds since the last reset.
			parameters.put("duration", String.valueOf(activeDuration));
			parameters.put("action", action);

			HashMap<String, String> optionalHeaders = new HashMap<String, String>();
			// The stored push registration ID, when present and non-empty, travels in the
			// X-LCD-DeviceToken header.
			if (DeviceInfo.getRegistrationId() != null && !DeviceInfo.getRegistrationId().isEmpty()) {
				optionalHeaders.put("X-LCD-DeviceToken", DeviceInfo.getRegistrationId());
			}
			WebRequests.sendRequestWithHeaders(activity, optionalHeaders, WebRequests.HttpMethod.GET, "/session", parameters, null, new SessionCallback(callback));
		} catch (JSONException e) {
			Logger.error(TAG, e.getMessage());
		}

	}

	/**
	 * Called when the server reports a new session, so active time counts from now.
	 */
	private void resetTimer() {
		SessionManager.instance.activeDuration = 0;
		SessionManager.instance.lastTickTime = Calendar.getInstance().getTimeInMillis();
	}

	/**
	 * Updates session state and reports errors to the SDK event handler before passing the result
	 * on to the caller's delegate.
	 */
	private class SessionCallback implements SDKWebViewManager.ResultCallback {
		SDKWebViewManager.ResultCallback delegate;
		SessionCallback(SDKWebViewManager.ResultCallback delegate) {
			this.delegate = delegate;
		}
		
		@Override
		public void onSuccess(JSONObject response) {
			// A null response skips the update but still reaches the delegate; a JSONException
			// from a missing field is reported as a 500 session error, and the delegate still gets
			// onSuccess.
			if (response != null) {
				try {
					updateSession(response);
				} catch (JSONException e) {
					SDKWebViewManager.getInstance().getEventHandler().onSessionError(new CodedError(LCDError.ErrorType.LCD_ERROR, 500, e.getMessage()));
					e.printStackTrace();
				}
			}
			
			if (delegate != null) delegate.onSuccess(response);
		}

        @Override
		public void onFailure(LCDError error) {
			// Code 401 - the accessToken was invalid, remove it.
			if (error.getErrorCode() == 401) setAccessToken(null);

			SDKWebViewManager.getInstance().getEventHandler().onSessionError(error);
			
			if (delegate != null) delegate.onFailure(error);
		}
	}

	private void createSession(Activity activity, SDKWebViewManager.ResultCallback cb) {

		// Opens the session web flow only when no other flow is running; otherwise the request is
		// dropped and cb is never called.
		if (SDKWebViewManager.getInstance().getProcess() == LCDSDK.SDKWebViewProcess.FINISHED) {
			SDKWebViewManager.getInstance().open(activity, SDKWebViewManager.RequestType.CREATE_SESSION, null, new SessionCallback(cb));
		}
	}

	/**
	 * accessToken, accessTokenIat, accessTokenExp, userId, developer, storeType and storeUserId
	 * are required, and a missing one throws JSONException. Values set before the failing key stay
	 * set, so an update can be partly applied.
	 */
	public static void updateSession(JSONObject response) throws JSONException {
		SessionManager.setAccessToken(response.getString("accessToken"));
		SessionManager.setAccessTokenIat(response.getLong("accessTokenIat"));
		SessionManager.setAccessTokenExp(response.getLong("accessTokenExp"));

		CurrentUser user = CurrentUser.getInstance();
		user.setUserId(response.getLong("userId"));
		// Absent or JSON-null location fields reset the user's value to null rather than keep the
		// old one.
		if (response.has("country") && !response.isNull("country")) {
			user.setCountry(response.getString("country"));
		} else {
			user.setCountry(null);
		}
		if (response.has("region") && !response.isNull("region")) {
			user.setRegion(response.getString("region"));
		} else {
			user.setRegion(null);
		}
		if (response.has("city") && !response.isNull("city")) {
			user.setCity(response.getString("city"));
		} else {
			user.setCity(null);
		}
		user.setDeveloper(response.getBoolean("developer"));
		// An unrecognised store type becomes null through parseStoreType.
		StoreAccount.StoreType storeType = CurrentUser.parseStoreType(response.getString("storeType"));
		String storeUserId = response.getString("storeUserId");
		String advertisingId = null;
		if (response.has("advertisingId") && !response.isNull("advertisingId")) {
			advertisingId = response.getString("advertisingId");
		}
		String deviceToken = null;
		if (response.has("deviceToken") && !response.isNull("deviceToken")) {
			deviceToken = response.getString("deviceToken");
		}
		user.setStoreAccount(new CurrentUser.StoreAccountData(storeType, storeUserId, advertisingId, deviceToken));

		// Only an explicit true resets the active-time counter.
		if (response.has("newSession") && !response.isNull("newSession")) {
			if (response.getBoolean("newSession")) {
				SessionManager.instance.resetTimer();
			}
		}

		if (response.has("publishedAppVersion") && !response.isNull("publishedAppVersion")) {
			DeviceInfo.setPublishedAppVersion(response.getString("publishedAppVersion"));
		}

		// A Unity handler receives the raw response; any other handler gets the token and the
		// shared CurrentUser.
		LCDSDK.EventHandler eh = SDKWebViewManager.getInstance().getEventHandler();
		if (eh instanceof UnityEventHandler) {
			((UnityEventHandler) eh).onSessionUpdate(response);
		} else {
			eh.onSessionUpdate(SessionManager.getAccessToken(), user);
		}
	}

}
