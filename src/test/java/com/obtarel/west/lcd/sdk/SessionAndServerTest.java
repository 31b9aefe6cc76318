/*
 * Runs LCDSDK against the test server and checks what reaches the server, as RecordedRequests, and
 * what reaches Unity, as messages to the LCD game object. Most tests begin with startSdk(true),
 * which leaves a session whose RESUME request is already taken. Setting an access token the server
 * never issued then makes the next request fail with 401, which is how the failure and cache paths
 * are reached. The same session also feeds LCDSDK.getAccessToken and the current user's ids.
 */
package com.obtarel.west.lcd.sdk;

import static com.obtarel.west.lcd.sdk.SdkTestSupport.await;
import static com.obtarel.west.lcd.sdk.SdkTestSupport.messages;
import static com.obtarel.west.lcd.sdk.SdkTestSupport.server;
import static com.obtarel.west.lcd.sdk.SdkTestSupport.startSdk;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;

import com.obtarel.west.lcd.sdk.bank.VCBundle;
import com.obtarel.west.lcd.sdk.bank.Wallet;
import com.obtarel.west.lcd.sdk.internal.device.DeviceInfo;
import com.obtarel.west.lcd.sdk.internal.device.SessionManager;
import com.obtarel.west.lcd.sdk.internal.unity.UnityEventHandler;
import com.obtarel.west.lcd.sdk.internal.unity.UnityWrapper;
import com.obtarel.west.lcd.sdk.internal.user.CurrentUser;
import com.obtarel.west.lcd.sdk.user.User;

import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import okhttp3.mockwebserver.RecordedRequest;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SessionAndServerTest {

    @Test
    public void initSendsTheCapabilitiesToUnity() throws Exception {
        startSdk(true);

        // Init reports the SDK version, the app version set by gameActivity and sandbox true, and
        // the static getters agree with it.
        JSONObject capabilities = new JSONObject(messages("LCD", "onCapabilitiesUpdate").get(0));
        assertEquals(DeviceInfo.getSdkVersion(), capabilities.getString("sdkVersion"));
        assertEquals("1.2.3", capabilities.getString("appVersion"));
        assertTrue(capabilities.getBoolean("sandbox"));
        assertEquals("1.2.3", LCDSDK.getCurrentAppVersion());
        assertTrue(LCDSDK.isSandbox());
    }

    @Test
    public void initWithoutAHandlerThrows() throws Exception {
        SdkTestSupport.resetSdk();
        Activity activity = SdkTestSupport.gameActivity(new Intent(Intent.ACTION_MAIN));
        // A null event handler is refused with IllegalStateException.
        assertThrows(IllegalStateException.class, () -> LCDSDK.init(activity, null));
    }

    @Test
    public void resumeWithATokenUpdatesTheSession() throws Exception {
        SdkTestSupport.resetSdk();
        Activity activity = SdkTestSupport.gameActivity(new Intent(Intent.ACTION_MAIN));
        // Resume and pause run before init with no session manager set up; the first request the
        // server then sees is still init's RESUME, so these sent nothing.
        LCDSDK.resume(activity);
        LCDSDK.pause(activity);
        SessionManager.init(activity.getApplicationContext());
        String token = server().issueSession();
        SessionManager.setAccessToken(token);
        LCDSDK.init(activity, new UnityEventHandler("LCD"));

        // The RESUME request carries the issued token as a bearer token; the session update
        // answers with a new token, which getAccessToken then returns.
        RecordedRequest request = server().takeRequest(5);
        assertEquals("/session", request.getRequestUrl().encodedPath());
        assertEquals("RESUME", request.getRequestUrl().queryParameter("action"));
        assertEquals("Bearer " + token, request.getHeader("Authorization"));
        await(() -> !messages("LCD", "onSessionUpdate").isEmpty());
        JSONObject session = new JSONObject(messages("LCD", "onSessionUpdate").get(0));
        assertEquals(session.getString("accessToken"), LCDSDK.getAccessToken());
        assertNotEquals(token, LCDSDK.getAccessToken());
        // The session also sets the current user's id and its store user id.
        assertEquals(SdkTestSupport.USER_ID, LCDSDK.getCurrentUser().getUserId());
        assertEquals(SdkTestSupport.STORE_USER_ID, LCDSDK.getCurrentUser().getStoreAccount().getStoreUserId());

        // Of the two pauses, the first request the server gets is PAUSE; the wait for three
        // session updates means two more arrive after the first.
        LCDSDK.pause(activity);
        LCDSDK.pause(activity);
        assertEquals("PAUSE", server().takeRequest(5).getRequestUrl().queryParameter("action"));
        await(() -> messages("LCD", "onSessionUpdate").size() == 3);
    }

    @Test
    public void anUnauthorizedSessionDropsTheToken() throws Exception {
        Activity activity = startSdk(true);
        // With a token the server never issued, resume gets 401, reported through onSessionError,
        // and the SDK drops its token.
        SessionManager.setAccessToken("not-issued");

        LCDSDK.resume(activity);
        await(() -> !messages("LCD", "onSessionError").isEmpty());

        assertEquals(401, new JSONObject(messages("LCD", "onSessionError").get(0)).getInt("code"));
        assertNull(LCDSDK.getAccessToken());
    }

    @Test
    public void reportEventPostsTheEvent() throws Exception {
        startSdk(true);
        AtomicReference<LCDError> result = new AtomicReference<>();
        final boolean[] done = {false};

        // Posts to /analytics/quest/clear, category then action; the body carries the fourth
        // argument as payload and the given eventTime, and success calls back with a null error.
        LCDSDK.reportEvent("quest", "clear", 1234L, "stage-3", "level-9", error -> {
            result.set(error);
            done[0] = true;
        });
        await(() -> done[0]);

        RecordedRequest request = server().takeRequest(5);
        assertEquals("POST", request.getMethod());
        assertEquals("/analytics/quest/clear", request.getRequestUrl().encodedPath());
        JSONObject body = new JSONObject(request.getBody().readUtf8());
        assertEquals("stage-3", body.getString("payload"));
        assertEquals(1234L, body.getLong("eventTime"));
        assertNull(result.get());

        done[0] = false;
        SessionManager.setAccessToken("not-issued");
        // Nulls are accepted for the optional arguments; with the bad token the callback gets the
        // 401.
        LCDSDK.reportEvent("quest", "clear", null, null, null, error -> {
            result.set(error);
            done[0] = true;
        });
        await(() -> done[0]);
        assertEquals(401, result.get().getErrorCode());
    }

    @Test
    public void sandboxBundlesComeFromTheServerAndFromTheCacheOnFailure() throws Exception {
        Activity activity = startSdk(true);
        AtomicReference<List<VCBundle>> list = new AtomicReference<>();
        AtomicReference<LCDError> failure = new AtomicReference<>();

        // In sandbox both server bundles come back in the server's order; with no store price the
        // price is -1.0 and the display price is the USD price, $0.99.
        VCBundle.getAsList(activity, (bundles, error) -> list.set(bundles));
        await(() -> list.get() != null);
        assertEquals(2, list.get().size());
        VCBundle small = list.get().get(0);
        assertEquals("vc.small", small.getSKU());
        assertEquals(-1.0, small.getPrice(), 0);
        assertEquals("$0.99", small.getDisplayPrice());
        assertEquals(100, small.getValue());

        // On a failed refresh the cached list object is handed back and the error stays null.
        List<VCBundle> first = list.getAndSet(null);
        SessionManager.setAccessToken("not-issued");
        VCBundle.getAsList(activity, (bundles, error) -> {
            list.set(bundles);
            failure.set(error);
        });
        await(() -> list.get() != null);
        assertEquals(first, list.get());
        assertNull(failure.get());
    }

    @Test
    public void walletGivesTheBalanceAndTheCachedOneOnFailure() throws Exception {
        Activity activity = startSdk(true);
        AtomicReference<Wallet> wallet = new AtomicReference<>();
        AtomicReference<LCDError> failure = new AtomicReference<>();

        // The wallet is the server's 250 gem.
        Wallet.getCurrentBalance(activity, (w, error) -> wallet.set(w));
        await(() -> wallet.get() != null);
        assertEquals(250, wallet.get().getBalance());
        assertEquals("gem", wallet.get().getCurrency());

        Wallet first = wallet.getAndSet(null);
        SessionManager.setAccessToken("not-issued");
        // Unlike bundles, a failed balance gives both the cached wallet and the 401 error, so the
        // wait is on the error.
        Wallet.getCurrentBalance(activity, (w, error) -> {
            wallet.set(w);
            failure.set(error);
        });
        await(() -> failure.get() != null);
        assertEquals(first, wallet.get());
        assertEquals(401, failure.get().getErrorCode());
    }

    @Test
    public void delinkAndUndelinkGiveTheIdsAndUpdateTheSession() throws Exception {
        Activity activity = startSdk(true);
        User user = LCDSDK.getCurrentUser();
        long[] ids = {0, 0};

        // Forcing id 77 makes the delink path /user/delink/77/ plus the store user id; the server
        // answers with USER_ID as the new id and 77 as the old, and the User object and the token
        // are updated.
        CurrentUser.getInstance().setUserId(77);
        String token = LCDSDK.getAccessToken();
        user.delinkAccount(activity, (newUserId, oldUserId, error) -> {
            ids[0] = newUserId;
            ids[1] = oldUserId;
        });
        // ids[0] starts at 0, so it turns non-zero only once the callback has run.
        await(() -> ids[0] != 0);
        assertEquals("/user/delink/77/" + SdkTestSupport.STORE_USER_ID, server().takeRequest(5).getPath());
        assertEquals(SdkTestSupport.USER_ID, ids[0]);
        assertEquals(77, ids[1]);
        assertEquals(SdkTestSupport.USER_ID, user.getUserId());
        assertNotEquals(token, LCDSDK.getAccessToken());

        ids[0] = 0;
        // Undelink uses the user's id as it now stands, USER_ID.
        user.unDelinkAccount(activity, (newUserId, oldUserId, error) -> ids[0] = newUserId);
        await(() -> ids[0] != 0);
        assertEquals("/user/undelink/" + SdkTestSupport.USER_ID + "/" + SdkTestSupport.STORE_USER_ID, server().takeRequest(5).getPath());
    }

    @Test
    public void unityHttpRequestsReachTheGameObject() throws Exception {
        Activity activity = startSdk(true);

        // A request with an empty game object name and null for both JSON arguments; only the
        // requests naming Bank are checked.
        UnityWrapper.executeSDKHttpRequest(activity, "GET", "/bank/inventory", null, null, "");
        // The requestId in the first JSON argument is echoed into the onSuccess reply beside the
        // server's balance.
        UnityWrapper.executeSDKHttpRequest(activity, "GET", "/bank/balance", "{\"requestId\":\"7\"}", "{}", "Bank");
        await(() -> !messages("Bank", "onSuccess").isEmpty());
        JSONObject reply = new JSONObject(messages("Bank", "onSuccess").get(0));
        assertEquals(250, reply.getInt("balance"));
        assertEquals("7", reply.getString("requestId"));

        // An unknown path fails with 404 through onFailure, still echoing its requestId.
        UnityWrapper.executeSDKHttpRequest(activity, "GET", "/nothing", "{\"requestId\":\"8\"}", null, "Bank");
        await(() -> !messages("Bank", "onFailure").isEmpty());
        JSONObject failure = new JSONObject(messages("Bank", "onFailure").get(0));
        assertEquals(404, failure.getInt("code"));
        assertEquals("8", failure.getString("requestId"));
    }

    @Test
    public void theFirstResumeHandsANotificationStartToTheHandler() throws Exception {
        SdkTestSupport.resetSdk();
        // The start intent looks like a notification tap, with a message and extras.
        Intent start = new Intent(Intent.ACTION_MAIN).putExtra("LCDEvent", "Notification")
                .putExtra("message", "Your gems arrived").putExtra("extras", "{\"gift\":1}");
        Activity activity = SdkTestSupport.gameActivity(start);
        SessionManager.init(activity.getApplicationContext());
        SessionManager.setAccessToken(server().issueSession());

        LCDSDK.init(activity, new UnityEventHandler("LCD"));
        // Init plus an explicit resume give two session updates, yet the notification start is
        // delivered only once.
        LCDSDK.resume(activity);
        await(() -> messages("LCD", "onSessionUpdate").size() == 2);

        List<String> remote = messages("LCD", "onRemoteMessage");
        assertEquals(1, remote.size());
        assertEquals("Your gems arrived", new JSONObject(remote.get(0)).getString("event"));
        assertNotNull(new JSONObject(remote.get(0)).getString("message"));
    }
}
