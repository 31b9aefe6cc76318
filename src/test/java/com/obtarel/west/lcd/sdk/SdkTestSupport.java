/*
 * Shared setup for the Robolectric tests. server() starts one GameServer per JVM and keeps it, and
 * resetSdk clears the SDK's static state between tests. gameActivity and startSdk build the
 * activity and start LCDSDK in the order the SDK needs, and await pumps the main looper while
 * background work finishes. messages reads what reached UnityPlayer, while pageCalls and answer
 * play the SDK page's side of its URL-and-JavaScript bridge.
 */
package com.obtarel.west.lcd.sdk;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.os.Looper;
import android.webkit.WebViewClient;

import com.android.vending.billing.PlayBillingService;
import com.obtarel.west.lcd.sdk.bank.VCBundle;
import com.obtarel.west.lcd.sdk.bank.Wallet;
import com.obtarel.west.lcd.sdk.internal.device.DeviceInfo;
import com.obtarel.west.lcd.sdk.internal.device.SessionManager;
import com.obtarel.west.lcd.sdk.internal.unity.UnityEventHandler;
import com.obtarel.west.lcd.sdk.internal.user.CurrentUser;
import com.obtarel.west.lcd.sdk.internal.web.SDKWebView;
import com.obtarel.west.lcd.sdk.internal.web.SDKWebViewManager;
import com.unity3d.player.UnityPlayer;

import gameserver.GameServer;

import java.lang.reflect.Field;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * What the tests share: the game's server stand-in (at lcd.json's host), the game's activity as Unity
 * starts it, and a clean SDK for each test (its singletons live on from test to test otherwise).
 */
public final class SdkTestSupport {

    /**
     * The ids the server is built with and hands back for the session's user and store account;
     * tests compare against them.
     */
    public static final long USER_ID = 1001;
    public static final String STORE_USER_ID = "store-1001";
    private static GameServer server;

    private SdkTestSupport() {
    }

    /**
     * Built on first use and kept for the whole JVM: vc.small at 0.99 USD for 100 gem, vc.large at
     * 4.99 for 600, a wallet of 250 gem and the ids above; synchronized so only one server is ever
     * started.
     */
    public static synchronized GameServer server() throws Exception {
        if (server == null) {
            JSONArray bundles = new JSONArray()
                    .put(new JSONObject().put("sku", "vc.small").put("usdPrice", 0.99).put("currency", "gem").put("value", 100))
                    .put(new JSONObject().put("sku", "vc.large").put("usdPrice", 4.99).put("currency", "gem").put("value", 600));
            server = new GameServer(bundles, 250, "gem", USER_ID, STORE_USER_ID);
            // Started on port 18443 before trustInThisProcess, and never stopped, so later tests
            // reuse it.
            server.start(18443);
            server.trustInThisProcess();
        }
        return server;
    }

    /** Forgets the SDK's state and the requests the server saw. */
    public static void resetSdk() throws Exception {
        // Cancels the old instance's resume timer first, so it cannot fire into the next test's
        // fresh state.
        if (LCDSDK.instance != null) {
            Timer timer = (Timer) field(LCDSDK.class, "resumeTimer").get(LCDSDK.instance);
            if (timer != null) {
                timer.cancel();
            }
        }
        if (SDKWebViewManager.getInstance() != null) {
            // Likewise stops the web view manager's pending timeout before its instance is
            // dropped.
            SDKWebViewManager.getInstance().cancelTimeout();
        }
        LCDSDK.instance = null;
        // Each of these keeps its singleton in a static field named instance; nulling it makes the
        // next use build a new one.
        for (Class<?> type : new Class<?>[] {DeviceInfo.class, SessionManager.class, SDKWebViewManager.class, CurrentUser.class}) {
            field(type, "instance").set(null, null);
        }
        // The bundle and wallet caches are static too; left set, a failure in one test would be
        // answered from another test's cache.
        field(VCBundle.class, "cachedBundles").set(null, null);
        field(Wallet.class, "cachedWallet").set(null, null);
        UnityPlayer.messages.clear();
        PlayBillingService.reset();
        // Drains the requests the server already saw, without waiting, so a later takeRequest
        // returns this test's first request.
        while (server != null && server.takeRequest(0) != null) {
            // drop
        }
    }

    /**
     * Opens a private field for the reflection above; a wrong name throws NoSuchFieldException.
     */
    static Field field(Class<?> type, String name) throws NoSuchFieldException {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }

    /** The game's launch activity, as the package manager knows it. */
    public static ComponentName registerLaunchActivity() {
        Application app = RuntimeEnvironment.getApplication();
        ComponentName game = new ComponentName(app.getPackageName(), "com.obtarel.west.Deckstorm.GameActivity");
        // MAIN plus LAUNCHER is what makes the package manager return this activity as the app's
        // launch activity.
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        // IfNotPresent, so repeated calls from each test add the activity once.
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(game);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(game, launcher);
        return game;
    }

    /** The game's activity as Unity starts it, on a device where the app is installed and signed. */
    public static Activity gameActivity(Intent intent) {
        Application app = RuntimeEnvironment.getApplication();
        PackageInfo info = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName());
        // The app gets a signature and version 1.2.3, the version init reports as appVersion.
        info.signatures = new Signature[] {new Signature("30820122300d06092a864886f70d")};
        info.versionName = "1.2.3";
        registerLaunchActivity();
        // setup() runs the activity through create, start and resume; the SDK reaches it through
        // UnityPlayer.currentActivity.
        Activity activity = Robolectric.buildActivity(Activity.class, intent).setup().get();
        UnityPlayer.currentActivity = activity;
        return activity;
    }

    /** Starts the SDK as a Unity game does, with a session the server issued or with none. */
    public static Activity startSdk(boolean withSession) throws Exception {
        resetSdk();
        Activity activity = gameActivity(new Intent(Intent.ACTION_MAIN));
        // The token is set before init so that init's resume is sent with it.
        if (withSession) {
            SessionManager.init(activity.getApplicationContext());
            SessionManager.setAccessToken(server().issueSession());
        }
        LCDSDK.init(activity, new UnityEventHandler("LCD"));
        if (withSession) {
            // Waits for init's session update, then takes its RESUME request so it does not reach
            // the test's own takeRequest calls.
            await(() -> !messages("LCD", "onSessionUpdate").isEmpty());
            server().takeRequest(5);
        }
        return activity;
    }

    /** Runs the UI thread until done, for 15 s at most. */
    public static void await(BooleanSupplier done) throws InterruptedException {
        // A 15000 ms limit: each turn idles the main looper, checks done and sleeps 20 ms so other
        // threads can post work to the looper; past the deadline the test fails.
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                fail("timed out");
            }
            Thread.sleep(20);
        }
    }

    /** The texts that a game object received through a method. */
    public static List<String> messages(String gameObject, String method) {
        List<String> texts = new ArrayList<>();
        // Messages are read under the list's lock, each as an array of game object, method and
        // text; the result is a new list.
        synchronized (UnityPlayer.messages) {
            for (String[] message : UnityPlayer.messages) {
                if (message[0].equals(gameObject) && message[1].equals(method)) {
                    texts.add(message[2]);
                }
            }
        }
        return texts;
    }

    /** The SDK page calls the native side, as it does by loading a URL. */
    public static void pageCalls(String call, String id, JSONObject args) throws Exception {
        SDKWebView view = SDKWebViewManager.getInstance().getWebView();
        WebViewClient client = shadowOf(view).getWebViewClient();
        client.shouldOverrideUrlLoading(view, "lcdsdk://" + call + "?id=" + id + "&args=" + URLEncoder.encode(args.toString(), "UTF-8"));
    }

    /** The answer that the native side gave the page's call id, or null. */
    public static JSONObject answer(String id) throws Exception {
        // Only the last evaluated script is looked at, so answer(id) must be read before the
        // native side answers another call.
        String script = shadowOf(SDKWebViewManager.getInstance().getWebView()).getLastEvaluatedJavascript();
        String prefix = "LCDNative.onResponse(" + JSONObject.quote(id) + ",";
        if (script == null || !script.startsWith(prefix)) {
            return null;
        }
        // For LCDNative.onResponse("2",200,{...}); the prefix and the trailing two characters are
        // cut, leaving 200,{...}: the text before the first comma is the status and the rest is
        // the data, with null kept as JSONObject.NULL.
        String rest = script.substring(prefix.length(), script.length() - 2);
        int comma = rest.indexOf(',');
        String data = rest.substring(comma + 1);
        return new JSONObject().put("status", Integer.parseInt(rest.substring(0, comma)))
                .put("data", data.equals("null") ? JSONObject.NULL : new JSONObject(data));
    }
}
