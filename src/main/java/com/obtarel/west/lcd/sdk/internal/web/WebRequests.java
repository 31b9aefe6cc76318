package com.obtarel.west.lcd.sdk.internal.web;

import android.app.Activity;

import java.net.HttpURLConnection;
import java.util.Map;

import org.json.JSONObject;

public class WebRequests
{
    static String logTag = WebRequests.class.getSimpleName();

    public static void sendRequestWithParams(Activity activity, java.util.Map<String, String> headers, HttpMethod method, String path, JSONObject requestBody, JSONObject formParams, SDKWebViewManager.ResultCallback callback)
    {
        boolean isAsync = false;
        executeRequest(activity, headers, method, path, requestBody, formParams, callback, isAsync);
    }

    public static void sendRequest(Activity activity, HttpMethod method, String path, JSONObject requestBody, JSONObject formParams, SDKWebViewManager.ResultCallback callback)
    {
        boolean isAsync = false;
        Map<String, String> headers = null;
        executeRequest(activity, headers, method, path, requestBody, formParams, callback, isAsync);
     }

    static void executeRequest(Activity activity, java.util.Map<String, String> headers, HttpMethod method, String path, JSONObject requestBody, JSONObject formParams, SDKWebViewManager.ResultCallback callback, boolean isAsync)
    {
        new WebRequestTask(path, requestBody, method, formParams, headers, callback, isAsync, activity).execute();
    }

    static class ApiError
    {
        private int errorCode = HttpURLConnection.HTTP_INTERNAL_ERROR;
        private String errorMessage = "Internal SDK error";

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
