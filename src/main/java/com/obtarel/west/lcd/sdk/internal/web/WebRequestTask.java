/*
 * Makes one HTTPS call on an AsyncTask background thread and hands the outcome to a
 * ResultCallback. request builds the URL and headers, writes any body, and returns either the
 * parsed JSON reply or an LCDError instead of throwing. doInBackground and onPostExecute share
 * delivery so the callback runs exactly once. With isAsync it runs on the worker thread right
 * after the request; otherwise it runs on the UI thread once the task ends. A null callback means
 * the result is dropped.
 */
package com.obtarel.west.lcd.sdk.internal.web;

import android.app.Activity;
import android.os.AsyncTask;

import com.obtarel.west.lcd.sdk.LCDError;
import com.obtarel.west.lcd.sdk.internal.device.DeviceInfo;
import com.obtarel.west.lcd.sdk.internal.device.SessionManager;
import com.obtarel.west.lcd.sdk.internal.logging.Logger;
import com.obtarel.west.lcd.sdk.internal.user.CodedError;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One HTTPS request to the SDK's server: urlParameters go into the query, body is sent as JSON
 * (except with GET).
 * The reply reaches the callback on the UI thread (on the request's thread when isAsync).
 */
class WebRequestTask extends AsyncTask<Void, Void, Object> {

    final String path;
    final JSONObject urlParameters;
    final WebRequests.HttpMethod method;
    final JSONObject body;
    final Map<String, String> headers;
    final SDKWebViewManager.ResultCallback callback;
    final boolean isAsync;
    final Activity activity;

    WebRequestTask(String path, JSONObject urlParameters, WebRequests.HttpMethod method, JSONObject body,
                   Map<String, String> headers, SDKWebViewManager.ResultCallback callback, boolean isAsync, Activity activity) {
        this.path = path;
        this.urlParameters = urlParameters;
        this.method = method;
        this.body = body;
        this.headers = headers;
        this.callback = callback;
        this.isAsync = isAsync;
        this.activity = activity;
    }

    @Override
    protected Object doInBackground(Void... params) {
        Object result = request();
        if (isAsync) {
            deliver(result);
        }
        return result;
    }

    @Override
    protected void onPostExecute(Object result) {
        // Skipping delivery when isAsync prevents the callback from running a second time.
        if (!isAsync) {
            deliver(result);
        }
    }

    private void deliver(Object result) {
        if (callback == null) {
            return;
        }
        // request returns only a JSONObject or a CodedError, so anything that is not JSON is
        // treated as the error.
        if (result instanceof JSONObject) {
            callback.onSuccess((JSONObject) result);
        } else {
            callback.onFailure((LCDError) result);
        }
    }

    /**
     * @return the JSON reply, or the LCDError
     */
    private Object request() {
        HttpURLConnection connection = null;
        try {
            // The host comes from SDKWebViewManager and the path is appended as given, so it must
            // start with "/".
            StringBuilder url = new StringBuilder("https://").append(SDKWebViewManager.getHost()).append(path);
            if (urlParameters != null && urlParameters.length() > 0) {
                char separator = '?';
                // The separator starts as '?' and becomes '&' after the first pair, so
                // {"a":1,"b":"x y"} gives ?a=1&b=x+y; pair order follows the JSONObject's key
                // iteration.
                for (Iterator<String> keys = urlParameters.keys(); keys.hasNext(); separator = '&') {
                    String key = keys.next();
                    url.append(separator).append(URLEncoder.encode(key, "UTF-8"))
                            .append('=').append(URLEncoder.encode(String.valueOf(urlParameters.get(key)), "UTF-8"));
                }
            }
            Logger.debug(WebRequests.logTag, method + " " + url);

            connection = (HttpURLConnection) new URL(url.toString()).openConnection();
            connection.setRequestMethod(method.name());
            // Connect and read each time out after 30 s; either one raises an IOException, which
            // becomes a NETWORK_ERROR.
            connection.setConnectTimeout(30000);
            connection.setReadTimeout(30000);
            connection.setRequestProperty("Accept", "application/json");
            // The Authorization header is sent only while a session token exists.
            if (SessionManager.getAccessToken() != null) {
                connection.setRequestProperty("Authorization", "Bearer " + SessionManager.getAccessToken());
            }
            connection.setRequestProperty("X-LCD-BundleId", DeviceInfo.getBundleId());
            connection.setRequestProperty("X-LCD-SignatureHash", DeviceInfo.getSignatureHash());
            if (headers != null) {
                // Caller headers are set after the SDK's own, and setRequestProperty replaces a
                // value, so a caller can override any of them.
                for (Map.Entry<String, String> header : headers.entrySet()) {
                    connection.setRequestProperty(header.getKey(), header.getValue());
                }
            }
            // HttpURLConnection would turn a GET with a body into a POST.
            if (body != null && method != WebRequests.HttpMethod.GET) {
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
                OutputStream out = connection.getOutputStream();
                out.write(body.toString().getBytes("UTF-8"));
                out.close();
            }

            int status = connection.getResponseCode();
            // Any 2xx counts as success, so a 204 with an empty body returns {}.
            boolean ok = status >= 200 && status < 300;
            // A non-2xx reply is read from the error stream, which may be null; read then returns
            // "".
            String reply = read(ok ? connection.getInputStream() : connection.getErrorStream());
            Logger.debug(WebRequests.logTag, "HTTP " + status + " " + reply);
            if (ok) {
                // A 2xx body that is not JSON throws JSONException and is reported as LCD_ERROR
                // with code 500.
                return reply.isEmpty() ? new JSONObject() : new JSONObject(reply);
            }
            // The status and the extracted message go through ApiError, which supplies the code
            // and message of the returned error.
            WebRequests.ApiError apiError = new WebRequests.ApiError(status, errorMessage(reply));
            return new CodedError(LCDError.ErrorType.LCD_ERROR, apiError.getErrorCode(), apiError.getErrorMessage());
        } catch (IOException e) {
            Logger.errorWithThrowable(WebRequests.logTag, "Network error: " + path, e);
            // Network failures carry code 0 and the exception's message.
            return new CodedError(LCDError.ErrorType.NETWORK_ERROR, 0, e.getMessage());
        } catch (JSONException e) {
            Logger.errorWithThrowable(WebRequests.logTag, "Invalid reply: " + path, e);
            return new CodedError(LCDError.ErrorType.LCD_ERROR, HttpURLConnection.HTTP_INTERNAL_ERROR, e.getMessage());
        } finally {
            if (connection != null) {
                // The connection is released on every path, including errors.
                connection.disconnect();
            }
        }
    }

    /**
     * The "message" of a JSON error reply, else the reply itself.
     */
    private static String errorMessage(String reply) {
        try {
            // Returns the raw reply when it is empty, is not JSON, or has no "message" string.
            return new JSONObject(reply).getString("message");
        } catch (JSONException e) {
            return reply;
        }
    }

    private static String read(InputStream in) throws IOException {
        // A null stream means no body, which reads as an empty string.
        if (in == null) {
            return "";
        }
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        byte[] chunk = new byte[4096];
        for (int n; (n = in.read(chunk)) != -1; ) {
            buffer.write(chunk, 0, n);
        }
        in.close();
        // The body is collected in 4096-byte chunks and decoded once as UTF-8, so a multi-byte
        // character split across chunks still decodes correctly.
        return buffer.toString("UTF-8");
    }
}
