/*
 * Static entry points that Unity calls with an Activity, request data as JSON text and the name of
 * a game object to receive the reply. Each builds a UnityOpenSDKWeb for that game object and wraps
 * it in an adapter callback for the SDK call it routes to: the invitation UI or an SDK web view,
 * the bundle list or a generic HTTP request, and the Google or Facebook account lookups. Parse
 * errors are logged, and some are also returned to Unity as LCD_ERROR with code 500.
 */
package com.obtarel.west.lcd.sdk.internal.unity;

import android.app.Activity;

import com.obtarel.west.lcd.sdk.LCDError;
import com.obtarel.west.lcd.sdk.LCDSDK;
import com.obtarel.west.lcd.sdk.bank.VCBundle;
import com.obtarel.west.lcd.sdk.internal.logging.Logger;
import com.obtarel.west.lcd.sdk.internal.user.CodedError;
import com.obtarel.west.lcd.sdk.internal.web.SDKWebViewManager;
import com.obtarel.west.lcd.sdk.internal.web.WebRequests;
import com.obtarel.west.lcd.sdk.user.SocialAccount;

import org.json.JSONException;
import org.json.JSONObject;

public class UnityWrapper {

    final static String TAG = UnityWrapper.class.getSimpleName();

    public static void openSDKWebView(Activity activity, String action, String requestParameters, String callbackClass) {
        Logger.debug(TAG, "action : " + action);
        Logger.debug(TAG, "requestParameters : " + requestParameters);
        Logger.debug(TAG, "callbackClass : " + callbackClass);

        // Starting from an empty string means a missing or unparsable requestId is only logged,
        // and replies on this path then carry an empty requestId rather than none.
        String requestId = "";
        try {
             requestId = new JSONObject(requestParameters).getString("requestId");
        } catch (Exception e) {
            Logger.errorWithThrowable(TAG, e.getMessage(), e);
        }
        
        UnityOpenSDKWeb callback = new UnityOpenSDKWeb(callbackClass, requestId);

        // "invitation" bypasses the web view; on that path requestParameters is used only for its
        // requestId.
        if(action.equals("invitation")) {
            LCDSDK.getCurrentUser().openInvitationUI(activity, new OpenInvitationCallback(callback));
        }
        else {
            SDKWebViewManager.RequestType type = toWebAction(action);
            try {
                // The parameters are parsed again for the web view; text that failed above fails
                // here too and reaches Unity as an onFailure reply.
                JSONObject requestParams = new JSONObject(requestParameters);
                SDKWebViewManager.getInstance().open(activity, type, requestParams, callback);
            } catch (JSONException e) {
                Logger.errorWithThrowable(TAG, e.getMessage(), e);
                callback.onFailure(new CodedError(LCDError.ErrorType.LCD_ERROR, 500, e.getLocalizedMessage()));
            }
        }
    }

    public static void executeSDKHttpRequest(Activity activity, String methodString, String path, String urlParametersString, String bodyString, String callbackClass) {
        Logger.debug(TAG, "method : " + methodString);
        Logger.debug(TAG, "path : " + path);
        Logger.debug(TAG, "parameters : " + urlParametersString);
        Logger.debug(TAG, "data : " + bodyString);
        Logger.debug(TAG, "callbackClass : " + callbackClass);

        JSONObject urlParameters = null;
        String requestId = null;
        // requestId stays null unless urlParametersString is a non-empty JSON object with a
        // requestId key. urlParameters is assigned before the key lookup, so {"page":1} keeps its
        // parameters and only lacks the id, while invalid JSON leaves both null; the requestId key
        // stays in the parameters passed on.
        if(urlParametersString != null) {
            try {
                if (urlParametersString.length() > 0) {
                    urlParameters = new JSONObject(urlParametersString);
                    requestId = urlParameters.getString("requestId");
                }
            } catch (Exception e) {
                Logger.errorWithThrowable(TAG, e.getMessage(), e);
            }
        }

        UnityOpenSDKWeb callback = null;
        // No callback is made for a null or empty callbackClass; the request still runs, and
        // BundleListCallback then returns without reporting.
        if(callbackClass != null && callbackClass.length() > 0) {
            callback = new UnityOpenSDKWeb(callbackClass, requestId);
        }

        // The inventory path ignores methodString, the URL parameters and the body.
        if(path.equals("/bank/inventory")) {
            VCBundle.getAsList(activity, new BundleListCallback(callback));
        }
        else {
            try {
                JSONObject body = null;
                if (bodyString != null && bodyString.length() > 0) {
                    body = new JSONObject(bodyString);
                }
                // valueOf needs the exact name of an HttpMethod constant; any other name throws
                // IllegalArgumentException, which the JSONException handler below does not catch,
                // so it reaches the caller.
                WebRequests.sendRequest(activity, WebRequests.HttpMethod.valueOf(methodString), path, urlParameters, body, callback);
            } catch (JSONException e) {
                Logger.errorWithThrowable(TAG, e.getMessage(), e);
                // The callback is optional
                if (callback != null) {
                    callback.onFailure(new CodedError(LCDError.ErrorType.LCD_ERROR, 500, e.getLocalizedMessage()));
                }
            }
        }
    }

    public static void getGoogleAccount(Activity activity, String requestId, String callbackClass) {
        UnityOpenSDKWeb callback = new UnityOpenSDKWeb(callbackClass, requestId);
        SocialAccount.getGoogleAccount(activity, new GoogleAccountCallback(callback));
    }

    public static void getFacebookToken(Activity activity, String scopeValue, String requestId, String callbackClass) {
        UnityOpenSDKWeb callback = new UnityOpenSDKWeb(callbackClass, requestId);
        SocialAccount.getFacebookToken(activity, scopeValue, new FacebookTokenCallback(callback));
    }

    /**
     * Any unrecognized action, for example "unknown", falls back to CREATE_SESSION, the same
     * result that "createSession" gives.
     */
    private static SDKWebViewManager.RequestType toWebAction(String action) {
        SDKWebViewManager.RequestType result = SDKWebViewManager.RequestType.CREATE_SESSION;

        if ("createSession".equals(action)){
            result = SDKWebViewManager.RequestType.CREATE_SESSION;
        }
        else if ("purchase".equals(action)){
            result = SDKWebViewManager.RequestType.PURCHASE;
        }
        else if ("linkAccount".equals(action)){
            result = SDKWebViewManager.RequestType.LINK_ACCOUNT;
        }
        else if ("loadAccount".equals(action)){
            result = SDKWebViewManager.RequestType.LOAD_ACCOUNT;
        }

        return result;
    }

}
