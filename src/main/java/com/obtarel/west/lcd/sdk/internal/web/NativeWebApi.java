/*
 * Static handlers that serve requests from the SDK's web layer and answer each one through a
 * ResponseCallback carrying an HTTP status code and a JSON body. Device and session data are read
 * from DeviceInfo and SessionManager. registerDeviceIds stores IDs and starts DeviceIdTask, which
 * later calls back into sendCapabilities. Requests that need another app, such as shareContent,
 * stash the intent and a PostMessageListener in SDKWebViewManager and start
 * SDKWebViewProxyActivity, whose activity result reaches the callback through that listener.
 */
package com.obtarel.west.lcd.sdk.internal.web;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Browser;
import android.text.ClipboardManager;

import com.obtarel.west.lcd.sdk.user.StoreAccount;
import com.obtarel.west.lcd.sdk.internal.device.DeviceInfo;
import com.obtarel.west.lcd.sdk.internal.device.SessionManager;
import com.obtarel.west.lcd.sdk.internal.logging.Logger;

import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URISyntaxException;
import java.net.URLEncoder;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NativeWebApi
{
    /**
     * Shared with DeviceIdTask, which logs under this class's tag.
     */
    final static String logTag = NativeWebApi.class.getSimpleName();

    /**
     * Every handler answers through this interface. The result carries an HttpURLConnection status
     * such as HTTP_OK or HTTP_NOT_FOUND, not an SDK-specific code.
     */
    public interface ResponseCallback
    {
        void onSuccess(int result, JSONObject data);
        void onError(Exception cause);
    }

    /**
     * Builds one flat JSON object from DeviceInfo and SessionManager and passes it to onSuccess
     * with HTTP_OK. org.json's put removes a key when its value is null, so any getter that
     * returns null, such as an advertising ID that could not be fetched, leaves that key out
     * instead of sending null. JSONException propagates to the caller, and DeviceIdTask turns it
     * into onError.
     */
    static void sendCapabilities(ResponseCallback callback ) throws JSONException
    {
        JSONObject capabilities = new JSONObject();

        capabilities.put("bundleId", DeviceInfo.getBundleId());
        capabilities.put("signatureSHA1", DeviceInfo.getSignatureHash());
        capabilities.put("storeType", DeviceInfo.getStoreType());
        capabilities.put("googleClientId", DeviceInfo.getGoogleClientId());
        capabilities.put("advertisingId", DeviceInfo.getAdvertisingId());
        capabilities.put("deviceToken", DeviceInfo.getRegistrationId());

        capabilities.put("appVersion", DeviceInfo.getAppVersion());
        capabilities.put("sdkVersion", DeviceInfo.getSdkVersion());
        capabilities.put("sandbox", DeviceInfo.isSandbox());
        capabilities.put("staging", DeviceInfo.isStaging());

        capabilities.put("deviceName", DeviceInfo.getDeviceModel());
        capabilities.put("manufacturer", DeviceInfo.getDeviceManufacturer());
        capabilities.put("osVersion", DeviceInfo.getOsVersion());
        capabilities.put("locale", DeviceInfo.getLocale());

        capabilities.put("carrier", DeviceInfo.getCarrier());
        capabilities.put("networkType", DeviceInfo.getNetworkType());
        capabilities.put("deviceWidth", DeviceInfo.getDeviceWidth());
        capabilities.put("deviceHeight", DeviceInfo.getDeviceHeight());

        capabilities.put("timeZoneName", DeviceInfo.getTimeZoneId());
        capabilities.put("timeZoneOffset", DeviceInfo.getTimeZoneOffset());

        capabilities.put("accessToken", SessionManager.getAccessToken());

        capabilities.put("referrer", DeviceInfo.getReferrer());

        capabilities.put("developer", DeviceInfo.isDeveloper());

        // Only the keys are logged; the values include the access token
        Logger.verbose(logTag, "Capabilities: "+capabilities.names());
        callback.onSuccess(HttpURLConnection.HTTP_OK, capabilities);
    }

    /**
     * Returns the session's stored login fields plus the Google account names as a JSON array in
     * list order. An empty list gives an empty array, and null values drop their keys as in
     * sendCapabilities.
     */
    static void sendCredentials(ResponseCallback callback ) throws JSONException
    {
        JSONObject credentials = new JSONObject();
        credentials.put("mobageId", SessionManager.getUserId());
        credentials.put("mobageGamertag", SessionManager.getGamertag());
        credentials.put("mobagePassword", SessionManager.getPassword());
        credentials.put("mobageFacebookId", SessionManager.getFacebookId());

        JSONArray accounts = new JSONArray();
        List<String> accountList = SessionManager.getGoogleAccounts();
        for (int i = 0; i < accountList.size(); i++) {
            accounts.put(accountList.get(i));
        }
        credentials.put("googleAccounts", accounts);

        // Only the keys are logged; the values include the password
        Logger.verbose(logTag, "Credentials: "+credentials.names());
        callback.onSuccess(HttpURLConnection.HTTP_OK, credentials);
    }

    /**
     * DeviceInfo must hold the sender ID before the task starts, since fetchDeviceIds reads it on
     * the background thread. The callback fires later, from DeviceIdTask.onPostExecute, not from
     * this method.
     */
    static void registerDeviceIds( Activity activity, StoreAccount.StoreType storeType, String googleClientId, String googleSenderId, ResponseCallback callback ) {
        DeviceInfo.setStoreType(storeType);
        DeviceInfo.setGoogleClientId(googleClientId);
        DeviceInfo.setGoogleSenderId(googleSenderId);
        new DeviceIdTask(storeType, activity, callback).execute();
    }

    static void setCredentials (Activity activity, JSONObject payload, ResponseCallback callback ) {
        try {
            // The session is updated from the payload before preferences are cleared. A
            // JSONException from the update skips the clear and is reported through onError.
            // Success answers with an empty object.
            SessionManager.updateSession(payload);
            SessionManager.clearPreferences(activity.getApplicationContext());
            JSONObject response = new JSONObject();
            callback.onSuccess(HttpURLConnection.HTTP_OK, response);
        } catch (JSONException jse) {
            callback.onError(jse);
        }
    }

    /**
     * EXTRA_APPLICATION_ID lets the browser reuse one window for this app's links. Success is
     * reported as soon as the activity is started, without waiting for the user.
     */
    static void openUrl( Activity activity, String url, ResponseCallback callback ) throws JSONException
    {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        intent.putExtra(Browser.EXTRA_APPLICATION_ID, activity.getPackageName());
        activity.startActivity(intent);
        JSONObject response = new JSONObject();
        callback.onSuccess(HttpURLConnection.HTTP_OK,response);
    }

    /**
     * Returns true only when at least one activity matches the intent. A null intent gives false
     * without querying the package manager.
     */
    public static boolean canResolveIntent(Context context, Intent intent)
    {
        if ( intent != null ) {
            List<ResolveInfo> resolveInfo = context.getPackageManager().queryIntentActivities(intent, 0);
            if (resolveInfo != null && resolveInfo.size() != 0 )
                return true;
        }
        return false;
    }

    /**
     * Chooses a share intent by the case-insensitive source value. getString throws JSONException
     * for any missing key a branch reads, including source itself, so the caller gets that
     * exception before anything is launched.
     */
    static void shareContent( Activity activity, JSONObject content, ResponseCallback callback ) throws JSONException
    {
        String source = content.getString("source");

        Intent intent = null;

        // Built up front so the not-found answer below has a body.
        JSONObject err = new JSONObject();
        err.put("error", "Can't find the app");

        // Upper-casing with Locale.ENGLISH keeps matching stable in locales with other case rules,
        // so "sms" or "Sms" both select this branch.
        if ( source != null && "SMS".equals(source.toUpperCase(Locale.ENGLISH)) ) {
            intent = new Intent(android.content.Intent.ACTION_VIEW);
            intent.putExtra("sms_body", content.getString("message"));
            intent.setType("vnd.android-dir/mms-sms");
        } else if ( source != null && "EMAIL".equals(source.toUpperCase(Locale.ENGLISH)) ) {
            intent = new Intent(Intent.ACTION_SEND);
            intent.setType("message/rfc822");
            intent.putExtra(Intent.EXTRA_SUBJECT, content.getString("subject"));
            intent.putExtra(Intent.EXTRA_TEXT, content.getString("message"));
        } else if (source != null && "FACEBOOK".equals(source.toUpperCase(Locale.ENGLISH))) {
            intent = new Intent();
            intent.setClassName(
                    "com.facebook.orca",
                    "com.facebook.platform.common.activity.PlatformActivity");
            intent.putExtra(
                    "com.facebook.platform.protocol.PROTOCOL_VERSION",
                    20141107);
            Bundle b = new Bundle();
            b.putString("action_id" , null);
            b.putString("app_name", null);
            intent.putExtra("com.facebook.platform.protocol.BRIDGE_ARGS", b);
            intent.putExtra("com.facebook.platform.protocol.PROTOCOL_ACTION", "com.facebook.platform.action.request.MESSAGE_DIALOG");
            // Every content field this branch reads (facebookAppId, link, name, caption, picture,
            // description) must be present, or getString throws and nothing is sent.
            intent.putExtra("com.facebook.platform.extra.APPLICATION_ID", content.getString("facebookAppId"));

            final String kMessageLink = "LINK";
            final String kMessageTitle = "TITLE";
            final String kMessageSubtitle = "SUBTITLE";
            final String kMessageImage = "IMAGE";
            final String kMessageDescription = "DESCRIPTION";
            final String kDataFailuresFatal = "DATA_FAILURES_FATAL";

            Bundle methodArgs = new Bundle();
            methodArgs.putString(kMessageLink, content.getString("link"));
            methodArgs.putString(kMessageTitle, content.getString("name"));
            methodArgs.putString(kMessageSubtitle, content.getString("caption"));
            methodArgs.putString(kMessageImage, content.getString("picture"));
            methodArgs.putString(kMessageDescription, content.getString("description"));
            methodArgs.putBoolean(kDataFailuresFatal, false);//できる限り投稿させる

            intent.putExtra("com.facebook.platform.protocol.METHOD_ARGS", methodArgs);

        } else if ( source != null && "LINE".equals(source.toUpperCase(Locale.ENGLISH)) ) {
            try {
                // The message is URL-encoded as UTF-8 so it can sit in the URI path. For example,
                // a space becomes +.
                String encodedMessage = URLEncoder.encode(content.getString("message"), "utf-8");
                intent = Intent.parseUri("line://msg/text/"+encodedMessage, Intent.URI_INTENT_SCHEME
                );
            } catch (UnsupportedEncodingException ex) {
                callback.onError(ex);
            } catch (URISyntaxException ex) {
                callback.onError(ex);
            }
        } else {
            // Any other source copies the message to the clipboard and leaves intent null, which
            // leads to the HTTP_OK answer with null data below.
            ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
            clipboard.setText(content.getString("message"));
        }

        if ( intent != null ) {
            // The callback is parked in a PostMessageListener and the intent in SDKWebViewManager.
            // SDKWebViewProxyActivity then picks up that intent, launches it for a result and
            // passes the outcome to the listener, which answers the web request.
            if ( canResolveIntent(activity.getApplicationContext(), intent) ) {
                SDKWebViewManager.getInstance().setActivityResultHandler(new PostMessageListener(callback));
                SDKWebViewManager.getInstance().setIntent(intent);
                Intent proxyIntent = new Intent(activity, SDKWebViewProxyActivity.class);
                proxyIntent.putExtra("requestCode", 10310);
                activity.startActivity(proxyIntent);
            } else {
                // No installed app can handle the intent, so the answer is HTTP_NOT_FOUND with the
                // prepared error object.
                callback.onSuccess(HttpURLConnection.HTTP_NOT_FOUND, err);
            }
        } else {
            callback.onSuccess(HttpURLConnection.HTTP_OK, null);
        }
    }


    /**
     * Turns the proxy activity's result into a web answer. Only resultCode is sent, inside an
     * HTTP_OK response; requestCode is only logged and the data intent is ignored.
     */
    private static class PostMessageListener implements SDKWebViewManager.ActivityResultHandler {

        private ResponseCallback callback;

        PostMessageListener(ResponseCallback callback) {
            this.callback = callback;
        }

        @Override
        public void onPostMessageResult(int requestCode, int resultCode, Intent data) {
            Logger.info(logTag, "Get result from post message : " + requestCode + " : " + resultCode);
            try {
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("resultCode", resultCode);
                callback.onSuccess(HttpURLConnection.HTTP_OK, jsonObject);
            } catch (JSONException ex) {
                callback.onError(ex);
            }
        }
    }


}
