/*
 * Entry points for SDK HTTP calls. Both public methods pass isAsync as false and forward to
 * executeRequest, which starts one WebRequestTask with the path, URL parameters, body, optional
 * headers and callback. sendRequest differs only by sending null headers. ApiError pairs an HTTP
 * status with a message, and HttpMethod lists the verbs a request may use.
 */
package com.obtarel.west.lcd.sdk.internal.web;

import android.app.Activity;

import java.net.HttpURLConnection;
import java.util.Map;

import org.json.JSONObject;

public class WebRequests
{
    static String logTag = WebRequests.class.getSimpleName();

    public static void sendRequestWithHeaders(Activity activity, java.util.Map<String, String> headers, HttpMethod method, String path, JSONObject urlParameters, JSONObject body, SDKWebViewManager.ResultCallback callback)
    {
        boolean isAsync = false;
        executeRequest(activity, headers, method, path, urlParameters, body, callback, isAsync);
    }

    public static void sendRequest(Activity activity, HttpMethod method, String path, JSONObject urlParameters, JSONObject body, SDKWebViewManager.ResultCallback callback)
    {
        boolean isAsync = false;
        Map<String, String> headers = null;
        executeRequest(activity, headers, method, path, urlParameters, body, callback, isAsync);
     }

    static void executeRequest(Activity activity, java.util.Map<String, String> headers, HttpMethod method, String path, JSONObject urlParameters, JSONObject body, SDKWebViewManager.ResultCallback callback, boolean isAsync)
    {
        new WebRequestTask(path, urlParameters, method, body, headers, callback, isAsync, activity).execute();
    }

    static class ApiError
    {
        private int errorCode = HttpURLConnection.HTTP_INTERNAL_ERROR;
        private String errorMessage = "Internal SDK error";

        /**
         * The constructor overwrites both field defaults, so every ApiError carries exactly the
         * code and message passed in.
         */
        ApiError(int errorCode, String errorMessage)
        {
            this.errorCode = errorCode;
            this.errorMessage = errorMessage;
        }

        int getErrorCode()
        {
            return errorCode;
        }

        String getErrorMessage()
        {
            return errorMessage;
        }


    }

    public enum HttpMethod {
        GET, PUT, POST, DELETE
    }
}
