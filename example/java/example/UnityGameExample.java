/*
 * Runs the SDK end to end inside a Robolectric test. A local GameServer is started first, and the
 * app's package is given a signature and version. The SDK is then initialised with a Unity event
 * handler, and the create-session page's two native calls are fed in by hand. After that the test
 * makes two bank requests, fires a scheduled notification and sends a low-memory signal.
 * Everything the Unity side received collects in UnityPlayer.messages and is printed with the
 * shown notifications at the end. main runs the test through JUnitCore so it can be launched as a
 * plain program.
 */
package example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentCallbacks2;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.os.Looper;
import android.webkit.WebView;

import com.obtarel.NotificationAdapter;
import com.obtarel.west.beer.memtrack.MemoryUtil;
import com.obtarel.west.lcd.sdk.LCDSDK;
import com.obtarel.west.lcd.sdk.internal.unity.UnityEventHandler;
import com.obtarel.west.lcd.sdk.internal.unity.UnityWrapper;
import com.obtarel.west.lcd.sdk.internal.web.SDKWebViewManager;
import com.unity3d.player.UnityPlayer;

import gameserver.GameServer;

import java.net.URLEncoder;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The Unity game's part, under Robolectric (Android's stand-in here), against the game's server
 * stand-in at example/assets/lcd.json's host. Prints each message that Unity's stand-in received and
 * the notification shown. Run: mvn -B -q -Pexample test-compile exec:exec@example
 */
@RunWith(RobolectricTestRunner.class)
public class UnityGameExample {

    public static void main(String[] args) {
        Result result = JUnitCore.runClasses(UnityGameExample.class);
        for (Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        // Exit code 1 on any failure lets the calling build step fail.
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    /** Runs the UI thread until done, for 15 s at most. */
    private static void runUntil(BooleanSupplier done) throws InterruptedException {
        // Each pass idles the main looper so posted UI work runs, then sleeps 20 ms so background
        // request threads can progress; after 15000 ms the loop just returns without throwing, so
        // the caller carries on even if done never became true.
        for (long end = System.currentTimeMillis() + 15000; !done.getAsBoolean() && System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    /** The create-session page's call to the native side, as the page makes it by loading a URL. */
    private static void pageCalls(String call, JSONObject args) throws Exception {
        WebView view = SDKWebViewManager.getInstance().getWebView();
        // The URL is built the way the page would load it: the call is the host, the id is fixed
        // at 1, and args is URL-encoded JSON. Going through the WebViewClient sends it down the
        // same dispatch path a real page uses.
        shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view,
                "lcdsdk://" + call + "?id=1&args=" + URLEncoder.encode(args.toString(), "UTF-8"));
    }

    @Test
    public void play() throws Exception {
        // One bundle: sku gems.100, priced 0.99, worth 100 of currency gem.
        JSONArray bundles = new JSONArray()
                .put(new JSONObject().put("sku", "gems.100").put("usdPrice", 0.99).put("currency", "gem").put("value", 100));
        // The user id 1001 and store user id store-1001 match the session built below.
        GameServer server = new GameServer(bundles, 250, "gem", 1001, "store-1001");
        // The server listens on port 18444.
        server.start(18444);
        // Called before the SDK is initialised, so it is in effect before any SDK request opens an
        // HTTPS connection.
        server.trustInThisProcess();

        // The game, installed and signed, and Unity's player activity.
        Application app = RuntimeEnvironment.getApplication();
        // The package info is changed before LCDSDK.init, so the signature and version are already
        // in place when the SDK starts and reads the package.
        PackageInfo info = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName());
        info.signatures = new Signature[] {new Signature("30820122300d06092a864886f70d")};
        info.versionName = "1.0.0";
        Activity activity = Robolectric.buildActivity(Activity.class, new Intent(Intent.ACTION_MAIN)).setup().get();
        // Lets code that reaches the activity through UnityPlayer.currentActivity find this one.
        UnityPlayer.currentActivity = activity;

        // Every SDK event is sent to the Unity game object named LCDManager.
        LCDSDK.init(activity, new UnityEventHandler("LCDManager"));
        // No session yet, so the SDK opened the server's create-session page. Robolectric's WebView runs no
        // page: its two calls are handed to the web view here, the session it signed in, then its result.
        long now = System.currentTimeMillis() / 1000;
        // The token is issued by the server itself; it is valid from now until 3600 s (one hour)
        // later.
        JSONObject session = new JSONObject().put("accessToken", server.issueSession()).put("accessTokenIat", now)
                .put("accessTokenExp", now + 3600).put("userId", 1001).put("developer", false)
                .put("storeType", "GOOGLE").put("storeUserId", "store-1001");
        // setCredentials comes first so the session is stored before the page's result call closes
        // the flow.
        pageCalls("setCredentials", session);
        pageCalls("result", session);

        LCDSDK.resume(activity);
        // The two requests carry requestId "1" and "2" so their replies can be told apart among
        // the Unity messages.
        UnityWrapper.executeSDKHttpRequest(activity, "GET", "/bank/balance", "{\"requestId\":\"1\"}", null, "Bank");
        UnityWrapper.executeSDKHttpRequest(activity, "GET", "/bank/inventory", "{\"requestId\":\"2\"}", null, "Bank");
        // Waits for at least 8 Unity messages; fewer within 15 s does not fail the test here.
        runUntil(() -> UnityPlayer.messages.size() >= 8);

        // Scheduled to fire 60 s from now, with id 1 and the given title, text and JSON payload.
        NotificationAdapter.instance().scheduleNotification(app, (int) (now + 60), 1, "Energy full", "Come back and play",
                "{\"screen\":\"home\"}", "icon", null, null, app.getPackageName(), app.getFilesDir().getPath());
        // Rather than waiting 60 s, the alarm's PendingIntent is sent straight away, and idling
        // the looper then lets the receiver run and post the notification.
        shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm().operation.send();
        shadowOf(Looper.getMainLooper()).idle();

        // Flags a memory warning, then delivers the low-memory trim callback to the application.
        MemoryUtil.setReceiveMemoryWarning();
        app.onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_RUNNING_LOW);

        // Each message is printed as gameObject.method: JSON text.
        for (String[] message : UnityPlayer.messages) {
            System.out.println("Unity " + message[0] + "." + message[1] + ": " + message[2]);
        }
        for (Notification shown : shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications()) {
            System.out.println("Notification: " + shown.extras.getString(Notification.EXTRA_TITLE) + " / "
                    + shown.extras.getString(Notification.EXTRA_TEXT));
        }
        // The server is stopped only when every earlier step returns normally.
        server.stop();
    }
}
