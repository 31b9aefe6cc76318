/*
 * Asks the installed Facebook app for a native single sign-on token and reports the outcome to a
 * response callback as a status code plus JSON reply. The constructor registers a result listener
 * on the shared SDKWebViewManager singleton. login() stores the Facebook intent on that manager
 * and starts SDKWebViewProxyActivity. The listener later receives the activity result and maps its
 * extras to replies: 200 with facebookToken, 401 for backing out or a user refusal, 404 when the
 * app is missing, and onError otherwise.
 */
package com.obtarel.west.lcd.sdk.internal.auth;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.obtarel.west.lcd.sdk.internal.logging.Logger;
import com.obtarel.west.lcd.sdk.internal.web.NativeWebApi;
import com.obtarel.west.lcd.sdk.internal.web.SDKWebViewManager;
import com.obtarel.west.lcd.sdk.internal.web.SDKWebViewProxyActivity;

import org.json.JSONException;
import org.json.JSONObject;

public class FacebookAuth {
	
	private static final String logTag = FacebookAuth.class.getSimpleName();
	
	private Activity activity;
	private String appId;
	private NativeWebApi.ResponseCallback callback;
	
	public FacebookAuth(Activity activity, String appId, NativeWebApi.ResponseCallback callback) {
		this.activity 	= activity;
		this.appId 		= appId;
		this.callback 	= callback;
		SDKWebViewManager.getInstance().setActivityResultHandler(new FacebookResultListener());
	}
    
	public void login() throws JSONException {
		Logger.debug(logTag, "Facebook App Id : " + appId);
		
		JSONObject reply = new JSONObject();
		
		Intent intent = new Intent();
		// The explicit package and class target the Facebook app's proxy auth activity; client_id
		// and requestToken identify this app and the kind of request.
		intent.setClassName( "com.facebook.katana", "com.facebook.katana.ProxyAuth");
		intent.putExtra("client_id", appId);
		intent.putExtra("requestToken", "fb_native_sso");
		
		// A missing app is reported through onSuccess with status 404 and an error field, not
		// through onError, so the caller still gets a status reply.
		if (!NativeWebApi.canResolveIntent(activity.getApplicationContext(), intent)) {
			reply.put("error", "Facebook App is not installed");							
			callback.onSuccess(404, reply);
		} else {
			// The listener is registered again just before the intent is stored, because other
			// auth flows here register their own handlers on the same singleton.
			SDKWebViewManager.getInstance().setActivityResultHandler( new FacebookResultListener() );
			SDKWebViewManager.getInstance().setIntent(intent);

			Intent proxyIntent = new Intent(activity, SDKWebViewProxyActivity.class);
			// The listener never checks this request code.
			proxyIntent.putExtra("requestCode", 1234);
			
			activity.startActivity(proxyIntent);
		}
	}
	
	private class FacebookResultListener implements SDKWebViewManager.ActivityResultHandler{
		@Override
		public void onPostMessageResult(int requestCode, int resultCode, Intent data) {
			Logger.debug(logTag, "requestCode : "+requestCode);
			Logger.debug(logTag, "resultCode : "+resultCode);
			
			JSONObject reply = new JSONObject();
			
			// A null result intent is treated as the user backing out and answered with 401.
			if (data == null) {
				try {
					reply.put("error", "Press buck button");
					callback.onSuccess(401, reply);
				} catch ( JSONException e ) {
					callback.onError(e);
				}
				return;
			}
			
			Bundle extras = data.getExtras();
			if ( extras == null ) {
				callback.onError( new Exception("Extras is null") );
				return;
			}
			
			// Every extra is read with getString and logged.
			for(String key : extras.keySet()) {
				// the access token is not written to the log
				String value = "access_token".equals(key) ? "<hidden>" : extras.getString(key);
				Logger.debug(logTag, key +" : "+ value);
			}

			// The token wins over error_code. Of the error codes, only the string "200" maps to a
			// 401 reply; any other code, or neither key, goes to onError.
			if ( extras.containsKey( "access_token" ) ) {
				String token = extras.getString("access_token");
				
				try {
					reply.put("facebookToken", token);
				} catch ( JSONException e ) {
					callback.onError(e);
				}
				
				callback.onSuccess(200, reply );
			} else if( extras.containsKey("error_code") ){
				if ( "200".equals( extras.get("error_code") ) ) {
					try {
						reply.put("error", "No Authorized by user");
						callback.onSuccess(401, reply
								);
					} catch ( JSONException e ) {
						callback.onError(e);
					}
				} else {
					callback.onError( new Exception("Not user_denied") );
				}
			} else {
				callback.onError( new Exception("No access token") );
			}
		}
	}
}
