/*
 * Robolectric tests for the SDK's web view flow. SDKWebViewManager loads an SDK page,
 * pageCalls(name, id, data) plays the page's calls into native code, answer(id) reads the native
 * reply, and results reach the caller's callback or a Unity object. The cases are: the session
 * page run at start without a token, one web view at a time with a load timeout, load errors, the
 * link, load and invitation pages, sharing, and the Unity entry point. The manager is a singleton
 * that holds at most one web view. getWebView turns null once a page has given its result, which
 * several tests check before they open the next page.
 */
package com.obtarel.west.lcd.sdk;

import static com.obtarel.west.lcd.sdk.SdkTestSupport.answer;
import static com.obtarel.west.lcd.sdk.SdkTestSupport.await;
import static com.obtarel.west.lcd.sdk.SdkTestSupport.messages;
import static com.obtarel.west.lcd.sdk.SdkTestSupport.pageCalls;
import static com.obtarel.west.lcd.sdk.SdkTestSupport.server;
import static com.obtarel.west.lcd.sdk.SdkTestSupport.startSdk;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.pm.ActivityInfo;
import android.view.ViewGroup;
import android.webkit.WebViewClient;

import com.obtarel.west.lcd.sdk.internal.device.DeviceInfo;
import com.obtarel.west.lcd.sdk.internal.unity.UnityWrapper;
import com.obtarel.west.lcd.sdk.internal.web.SDKWebView;
import com.obtarel.west.lcd.sdk.internal.web.SDKWebViewManager;
import com.obtarel.west.lcd.sdk.internal.web.SDKWebViewProxyActivity;

import java.util.Locale;
import java.util.concurrent.atomic.AtomicReference;

import okhttp3.mockwebserver.RecordedRequest;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class WebViewTest {

    /**
     * Reads from the manager's current web view, so it is only meaningful while a page is open.
     */
    private static String lastUrl() {
        return shadowOf(SDKWebViewManager.getInstance().getWebView()).getLastLoadedUrl();
    }

    /**
     * Adapts a ResultCallback to an AtomicReference that starts null. A null success result is
     * stored as the string "null", so it can't be mistaken for "no callback yet".
     */
    private static SDKWebViewManager.ResultCallback into(AtomicReference<Object> outcome) {
        return new SDKWebViewManager.ResultCallback() {
            @Override
            public void onSuccess(JSONObject result) {
                outcome.set(result == null ? "null" : result);
            }

            @Override
            public void onFailure(LCDError error) {
                outcome.set(error);
            }
        };
    }

    @Test
    public void withoutATokenTheCreateSessionPageRunsTheNativeCalls() throws Exception {
        startSdk(false);

        // Without a token, starting the SDK loads the createSession action, with the device's
        // default locale as the locale parameter.
        assertEquals("https://localhost:18443/LCDWeb.html?action=createSession&locale=" + Locale.getDefault(), lastUrl());
        assertEquals("{\"process\":\"STARTED\"}", messages("LCD", "onSDKWebViewProcess").get(0));

        // The capabilities call is answered before pageCalls returns, with status 200 and the
        // device's bundle id and SDK version.
        pageCalls("capabilities", "1", new JSONObject());
        JSONObject capabilities = answer("1").getJSONObject("data");
        assertEquals(200, answer("1").getInt("status"));
        assertEquals(DeviceInfo.getBundleId(), capabilities.getString("bundleId"));
        assertEquals(DeviceInfo.getSdkVersion(), capabilities.getString("sdkVersion"));

        pageCalls("registerDeviceIds", "2", new JSONObject().put("storeType", "GOOGLE")
                .put("googleClientId", "client-1").put("googleSenderId", "sender-1"));
        // registerDeviceIds is answered asynchronously. answer throws a checked exception, so the
        // lambda rethrows it as an AssertionError to fit await.
        await(() -> {
            try {
                return answer("2") != null;
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
        // The registration id begins with the sender id and a colon, and that same id goes back to
        // the page as deviceToken.
        assertTrue(DeviceInfo.getRegistrationId().startsWith("sender-1:"));
        assertEquals(DeviceInfo.getRegistrationId(), answer("2").getJSONObject("data").getString("deviceToken"));

        // The test server issues a session token it will accept. setCredentials then makes it the
        // SDK's access token and makes user 55 the current user.
        String token = server().issueSession();
        JSONObject session = new JSONObject().put("accessToken", token).put("accessTokenIat", 1)
                .put("accessTokenExp", 2).put("userId", 55).put("developer", false)
                .put("storeType", "GOOGLE").put("storeUserId", "store-55");
        pageCalls("setCredentials", "3", session);
        assertEquals(200, answer("3").getInt("status"));
        assertEquals(token, LCDSDK.getAccessToken());
        assertEquals(55, LCDSDK.getCurrentUser().getUserId());

        // The result call ends the page: Unity gets FINISHED as the second process message, and
        // the manager lets go of its web view.
        pageCalls("result", "4", session);
        assertEquals("{\"process\":\"FINISHED\"}", messages("LCD", "onSDKWebViewProcess").get(1));
        assertNull(SDKWebViewManager.getInstance().getWebView());
        // Once the session page is finished, another page can open, so linkAccount gets a fresh
        // web view.
        LCDSDK.getCurrentUser().linkAccount(com.unity3d.player.UnityPlayer.currentActivity, error -> { });
        assertNotNull(SDKWebViewManager.getInstance().getWebView());
    }

    @Test
    public void oneWebViewAtATimeAndAPageThatDoesNotLoadTimesOut() throws Exception {
        Activity activity = startSdk(true);
        AtomicReference<Object> first = new AtomicReference<>();
        AtomicReference<Object> second = new AtomicReference<>();

        SDKWebViewManager.getInstance().open(activity, SDKWebViewManager.RequestType.LINK_ACCOUNT, null, into(first));
        // While the first page is still open, a second open is refused at once with USER_CANCEL;
        // the first request is not disturbed.
        SDKWebViewManager.getInstance().open(activity, SDKWebViewManager.RequestType.LOAD_ACCOUNT, null, into(second));
        assertEquals(LCDError.ErrorType.USER_CANCEL, ((LCDError) second.get()).getErrorType());

        // The page never calls back, so the first request can only end by timing out. It still has
        // no result after 9 seconds, so the timeout is longer than that.
        Thread.sleep(9000);
        assertNull(first.get());
        await(() -> first.get() != null);
        // A page that never loads ends as NETWORK_ERROR, the same type as a failed load.
        assertEquals(LCDError.ErrorType.NETWORK_ERROR, ((LCDError) first.get()).getErrorType());
    }

    @Test
    public void aPageThatFailsToLoadEndsInTheNetworkErrorAndClosesItsDialog() throws Exception {
        Activity activity = startSdk(true);
        AtomicReference<LCDError> failed = new AtomicReference<>();
        AtomicReference<Object> next = new AtomicReference<>();

        LCDSDK.getCurrentUser().linkAccount(activity, failed::set);
        // The show call puts the page's dialog up, so the test can check that a load failure
        // dismisses it.
        pageCalls("show", "1", new JSONObject());
        Dialog dialog = ShadowDialog.getLatestDialog();
        SDKWebView view = SDKWebViewManager.getInstance().getWebView();
        WebViewClient client = shadowOf(view).getWebViewClient();
        // The calls come in the order WebView makes them: the error first, then onPageFinished for
        // the same URL.
        client.onReceivedError(view, WebViewClient.ERROR_HOST_LOOKUP, "net::ERR_NAME_NOT_RESOLVED", lastUrl());
        client.onPageFinished(view, lastUrl());

        assertEquals(LCDError.ErrorType.NETWORK_ERROR, failed.get().getErrorType());
        assertEquals("Contents loading can't be finished.", failed.get().getErrorMessage());
        assertFalse(dialog.isShowing());
        // After the failure the manager is free again: a new open gets a web view and no immediate
        // USER_CANCEL, so next stays null.
        SDKWebViewManager.getInstance().open(activity, SDKWebViewManager.RequestType.LOAD_ACCOUNT, null, into(next));
        assertNotNull(SDKWebViewManager.getInstance().getWebView());
        assertNull(next.get());
    }

    @Test
    public void linkAndLoadAccountShowThePageAndGiveItsResult() throws Exception {
        Activity activity = startSdk(true);
        AtomicReference<Object> linked = new AtomicReference<>();
        long[] ids = {0, 0};
        AtomicReference<LCDError> loadError = new AtomicReference<>();

        // linkAccount hands its callback a null error on success, and the test turns that into
        // "done".
        LCDSDK.getCurrentUser().linkAccount(activity, error -> linked.set(error == null ? "done" : error));
        assertTrue(lastUrl().contains("action=linkAccount"));
        pageCalls("show", "1", new JSONObject());
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // After show, the manager's web view is the dialog's content view and Unity gets APPEARED.
        assertSame(SDKWebViewManager.getInstance().getWebView(), ((ViewGroup) dialog.findViewById(android.R.id.content)).getChildAt(0));
        assertTrue(messages("LCD", "onSDKWebViewProcess").contains("{\"process\":\"APPEARED\"}"));
        pageCalls("result", "2", new JSONObject());
        assertEquals("done", linked.get());

        // loadAccount gets no show call here; a result alone is enough to reach its callback.
        LCDSDK.getCurrentUser().loadAccount(activity, (newUserId, oldUserId, error) -> {
            ids[0] = newUserId;
            ids[1] = oldUserId;
        });
        // The page's newUserId and oldUserId, here 5 and 4, are passed to the callback as they
        // are.
        pageCalls("result", "3", new JSONObject().put("newUserId", 5).put("oldUserId", 4));
        assertEquals(5, ids[0]);
        assertEquals(4, ids[1]);

        LCDSDK.getCurrentUser().loadAccount(activity, (newUserId, oldUserId, error) -> loadError.set(error));
        // A result without the two ids fails with LCD_ERROR and error code 500.
        pageCalls("result", "4", new JSONObject());
        assertEquals(LCDError.ErrorType.LCD_ERROR, loadError.get().getErrorType());
        assertEquals(500, loadError.get().getErrorCode());
    }

    @Test
    public void theInvitationPageRetriesOnceAfterASessionUpdate() throws Exception {
        Activity activity = startSdk(true);
        AtomicReference<LCDError> result = new AtomicReference<>();
        // The error shape the invitation page reports: type "lcd" and code 500.
        JSONObject failure = new JSONObject().put("error", new JSONObject().put("type", "lcd").put("code", 500));

        LCDSDK.getCurrentUser().openInvitationUI(activity, result::set);
        String invitation = "https://localhost:18443/invitation/ui/index.html?locale=" + Locale.getDefault();
        assertEquals(invitation, lastUrl());
        // The invitation page is loaded with the current access token as a Bearer Authorization
        // header.
        assertEquals("Bearer " + LCDSDK.getAccessToken(),
                shadowOf(SDKWebViewManager.getInstance().getWebView()).getLastAdditionalHttpHeaders().get("Authorization"));

        // The first failure is not passed on. The SDK sends the test server a request with action
        // UPDATE, then reloads the same invitation URL asynchronously.
        pageCalls("result", "1", failure);
        RecordedRequest update = server().takeRequest(5);
        assertEquals("UPDATE", update.getRequestUrl().queryParameter("action"));
        await(() -> SDKWebViewManager.getInstance().getWebView() != null);
        assertEquals(invitation, lastUrl());
        assertNull(result.get());

        // A second failure on the reloaded page is passed on as it comes, code 500, so the page is
        // retried only once.
        pageCalls("result", "2", failure);
        assertEquals(500, result.get().getErrorCode());

        // A null callback is allowed: a successful result still closes the page.
        LCDSDK.getCurrentUser().openInvitationUI(activity, null);
        pageCalls("result", "3", new JSONObject());
        assertNull(SDKWebViewManager.getInstance().getWebView());
    }

    @Test
    public void sharingStartsTheAppThroughTheProxyOrCopiesTheText() throws Exception {
        Activity activity = startSdk(true);
        // Registers an app for the SMS view intent so that share with source "sms" finds something
        // to start.
        Intent sms = new Intent(Intent.ACTION_VIEW).setType("vnd.android-dir/mms-sms");
        ResolveInfo messages = new ResolveInfo();
        messages.activityInfo = new ActivityInfo();
        messages.activityInfo.packageName = "com.example.sms";
        messages.activityInfo.name = "com.example.sms.Compose";
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(sms, messages);
        // A page must be open for pageCalls to reach it, so linkAccount opens one first.
        LCDSDK.getCurrentUser().linkAccount(activity, error -> { });

        pageCalls("share", "1", new JSONObject().put("source", "sms").put("message", "Join me"));
        Intent proxy = shadowOf(activity).getNextStartedActivity();
        assertEquals(SDKWebViewProxyActivity.class.getName(), proxy.getComponent().getClassName());
        // Sharing starts the proxy with request code 10310. The share intent stays in the manager
        // with the message as its sms_body extra.
        assertEquals(10310, proxy.getIntExtra("requestCode", 0));
        assertEquals("Join me", SDKWebViewManager.getInstance().getIntent().getStringExtra("sms_body"));

        // With source "note", the message is copied to the clipboard and the page gets status 200.
        pageCalls("share", "2", new JSONObject().put("source", "note").put("message", "Copied"));
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("Copied", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals(200, answer("2").getInt("status"));
    }

    @Test
    public void unityOpensTheWebViewForAGameObject() throws Exception {
        Activity activity = startSdk(true);

        // The action name, a JSON parameter string holding requestId, and the Unity game object
        // that receives the reply.
        UnityWrapper.openSDKWebView(activity, "linkAccount", "{\"requestId\":\"3\"}", "Accounts");
        assertTrue(lastUrl().contains("action=linkAccount"));
        pageCalls("result", "1", new JSONObject());
        // The Unity success message carries the request id taken from the parameter string.
        assertEquals("3", new JSONObject(messages("Accounts", "onSuccess").get(0)).getString("requestId"));

        // A parameter string that is not JSON fails at once with code 500 through onFailure,
        // without any page call.
        UnityWrapper.openSDKWebView(activity, "linkAccount", "{not json", "Accounts");
        assertEquals(500, new JSONObject(messages("Accounts", "onFailure").get(0)).getInt("code"));
    }
}
