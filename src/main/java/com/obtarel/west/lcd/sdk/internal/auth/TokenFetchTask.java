/*
 * Fetches a Google token for the owner's account and scope on a background thread, then hands it
 * to the owner's callback on the main thread. The background step builds an intermediate JSON with
 * status, key and value fields. deliverResult turns that into a single {key: value} reply and
 * passes it to onSuccess with the status. When Google needs user consent, no status is written;
 * instead the proxy activity is started with request code 200 and the owner's
 * GoogleTokenResultListener, which calls fetchToken again on RESULT_OK.
 */
package com.obtarel.west.lcd.sdk.internal.auth;

import android.content.Intent;
import android.os.AsyncTask;

import com.obtarel.west.lcd.sdk.internal.logging.Logger;
import com.obtarel.west.lcd.sdk.internal.web.SDKWebViewManager;
import com.obtarel.west.lcd.sdk.internal.web.SDKWebViewProxyActivity;
import com.google.android.gms.auth.GoogleAuthException;
import com.google.android.gms.auth.GoogleAuthUtil;
import com.google.android.gms.auth.UserRecoverableAuthException;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

class TokenFetchTask extends AsyncTask<Void, Void, JSONObject> {

	final GoogleTokenAuth owner;

	TokenFetchTask(GoogleTokenAuth owner) {
		this.owner = owner;
	}

	@Override
	protected JSONObject doInBackground(Void... params) {
		return fetchTokenInBackground(params);
	}

	@Override
	protected void onPostExecute(JSONObject reply) {
		deliverResult(reply);
	}

	protected JSONObject fetchTokenInBackground(Void... params) {
		JSONObject reply = new JSONObject();

		try {
			// Invalidating the previously held token first makes getToken return a fresh one
			// instead of the cached value.
			if (owner.token != null) {
				// token can be stale or invalid. Invalidate
				GoogleAuthUtil.invalidateToken(owner.activity, owner.token);
			}

			String token = GoogleAuthUtil.getToken(owner.activity, owner.accountName, owner.scope);

			// the token itself is not written to the log
			Logger.debug(GoogleTokenAuth.logTag, "token : "+(token != null ? "<hidden>" : null));

			reply.put("status", GoogleTokenAuth.SUCCESS_STATUS );					
			reply.put("key", "token");
			reply.put("value", token );
		} catch ( UserRecoverableAuthException e) {
			e.printStackTrace();

			SDKWebViewManager.getInstance().setActivityResultHandler( owner.new GoogleTokenResultListener() );
			SDKWebViewManager.getInstance().setIntent(e.getIntent());

			Intent proxyIntent = new Intent(owner.activity, SDKWebViewProxyActivity.class);
			proxyIntent.putExtra("requestCode", 200);
			
			owner.activity.startActivity(proxyIntent);
		} catch ( IOException e ) {
			e.printStackTrace();
			try{
				reply.put("status", GoogleTokenAuth.NETWORK_ERROR_STATUS );
				reply.put("key", "error");
				reply.put("value", "Maybe network error.");
			} catch ( JSONException ue ) {
				owner.callback.onError(ue);
			}
		} catch ( GoogleAuthException e ) {
			e.printStackTrace();
			try {
				reply.put("status", GoogleTokenAuth.ERROR_AUTH_STATUS );
				reply.put("key", "error");
				reply.put("value", "Google side doesn't authorize.");
			} catch ( JSONException ue ) {
				owner.callback.onError(ue);
			}
		} catch ( JSONException e ) {
			owner.callback.onError(e);
		}

		return reply;
	}

	protected void deliverResult(JSONObject reply){
		// A reply without a status means either the consent flow is pending or a JSONException was
		// already sent to onError, so nothing more is sent.
		if ( !reply.has("status") ) {
			return;
		}

		JSONObject replyBack = new JSONObject();
		try {
			// For example, {status: 200, key: "token", value: t} becomes onSuccess(200, {"token":
			// t}).
			replyBack.put( reply.getString("key"), reply.getString("value") );
			owner.callback.onSuccess( reply.getInt("status"), replyBack );
		} catch ( JSONException e ) {
			owner.callback.onError(e);
		}
	}
}
