package com.obtarel.west.lcd.sdk.internal.auth;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;

import com.obtarel.west.lcd.sdk.internal.device.DeviceInfo;
import com.obtarel.west.lcd.sdk.internal.logging.Logger;
import com.obtarel.west.lcd.sdk.internal.web.NativeWebApi;
import com.obtarel.west.lcd.sdk.internal.web.SDKWebViewManager;

import org.json.JSONException;
import org.json.JSONObject;

public class GoogleTokenAuth {

	static final String logTag = GoogleTokenAuth.class.getSimpleName();
	
	static int 	SUCCESS_STATUS 			= 200,
				ERROR_AUTH_STATUS 		= 401,
				NETWORK_ERROR_STATUS	= 503;

	private static int SERVER_ERROR_STATUS = 505;
	Activity activity;
	String accountName;
	/**
	 * Completed with the client id in the constructor, e.g. "audience:server:client_id:" followed
	 * by the id from DeviceInfo.
	 */
	String scope = "audience:server:client_id:";
	NativeWebApi.ResponseCallback callback;
	String token;

	public GoogleTokenAuth(Activity activity, String accountName, String token, NativeWebApi.ResponseCallback callback) {
		this.activity = activity;
		this.callback = callback;
		this.accountName = accountName;
		this.scope = scope + DeviceInfo.getGoogleClientId();
		// If a previous token is given, it is invalidated before fetching so the same cached token
		// is not handed back.
		this.token = token;
	}

	/**
	 * Starts fetching a Google token in the background. If a recoverable exception has occured,
	 * starts the popup to get user approval for the token to be sent.
	 * If not, denies access to the token.
	 */
	public void start(){
		fetchToken();
	}

	@SuppressLint("MissingPermission")
	private void fetchToken() {
		 new TokenFetchTask(this).execute();
	}

	class GoogleTokenResultListener implements SDKWebViewManager.ActivityResultHandler{

		@Override
		public void onPostMessageResult(int requestCode, int resultCode, Intent intent) {
			Logger.info(logTag, "requestCode : "+requestCode+", resultCode : "+resultCode);
			try {
				// This is set only if the app asks for the popup login.
				if ( requestCode == 200  ) {
					// The user approved, so the fetch is retried in the background.
					if ( resultCode == Activity.RESULT_OK ) {
						fetchToken();
					} else {
						JSONObject reply = new JSONObject();
						reply.put("error", "While getting Google account, an error occus on Google side.");
						callback.onSuccess(SERVER_ERROR_STATUS, reply);
					}
				} else {
					JSONObject reply = new JSONObject();
					reply.put("error", "While getting Google account, application is suspended.");
					callback.onSuccess(SERVER_ERROR_STATUS, reply);
				}
			} catch ( JSONException e ) {
				callback.onError(e);
			}	
		}
	}
}
