/*
 * Checks the two broadcasts the SDK listens for. A C2DM receive with this app's category posts a
 * notification whose tap intent, once it starts the game, makes LCDSDK send the message to Unity
 * as onRemoteMessage. An install-referrer broadcast is stored, passed on to the receivers lcd.json
 * names, and later reported to the SDK page.
 */
package com.obtarel.west.lcd.sdk;

import static com.obtarel.west.lcd.sdk.SdkTestSupport.answer;
import static com.obtarel.west.lcd.sdk.SdkTestSupport.messages;
import static com.obtarel.west.lcd.sdk.SdkTestSupport.pageCalls;
import static com.obtarel.west.lcd.sdk.SdkTestSupport.server;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.obtarel.west.lcd.sdk.internal.device.DeviceInfo;
import com.obtarel.west.lcd.sdk.internal.device.SessionManager;
import com.obtarel.west.lcd.sdk.internal.unity.UnityEventHandler;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PushAndReferrerTest {

    /** A receiver that lcd.json lists under referrerReceivers. */
    public static class RecordingReceiver extends BroadcastReceiver {
        /**
         * Static because the system creates the receiver instance; the referrer test clears it
         * before broadcasting.
         */
        static Intent received;

        @Override
        public void onReceive(Context context, Intent intent) {
            received = intent;
        }
    }

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void aPushMessageIsShownAndItsTapReachesTheHandler() throws Exception {
        SdkTestSupport.resetSdk();
        SdkTestSupport.gameActivity(new Intent(Intent.ACTION_MAIN));

        // The message is URL-encoded, id 42 becomes the notification id, and a sound extra is
        // given; idling the looper runs the receiver.
        app.sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE").addCategory("com.obtarel.west.Deckstorm")
                .putExtra("message", "Your%20gems%20arrived").putExtra("id", "42").putExtra("sound", "chime"));
        shadowOf(Looper.getMainLooper()).idle();

        Notification shown = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(null, 42);
        // The title is the app's label, the text is the decoded message, and the defaults add
        // sound to vibration and lights.
        assertEquals(app.getPackageManager().getApplicationLabel(app.getApplicationInfo()).toString(),
                shown.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Your gems arrived", shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(Notification.DEFAULT_VIBRATE | Notification.DEFAULT_LIGHTS | Notification.DEFAULT_SOUND, shown.defaults);
        Intent tap = shadowOf(shown.contentIntent).getSavedIntent();
        // The tap intent marks itself with LCDEvent=Notification; starting the game with it is
        // what later yields onRemoteMessage.
        assertEquals("Notification", tap.getStringExtra("LCDEvent"));

        Activity game = SdkTestSupport.gameActivity(tap);
        // Init needs a session, and waiting for the session update makes sure the resume has run
        // before the remote message is read.
        SessionManager.init(app);
        SessionManager.setAccessToken(server().issueSession());
        LCDSDK.init(game, new UnityEventHandler("LCD"));
        SdkTestSupport.await(() -> !messages("LCD", "onSessionUpdate").isEmpty());
        assertEquals("Your gems arrived", new JSONObject(messages("LCD", "onRemoteMessage").get(0)).getString("event"));
    }

    @Test
    public void theInstallReferrerIsSavedSentToThePageAndPassedOn() throws Exception {
        SdkTestSupport.resetSdk();
        SdkTestSupport.gameActivity(new Intent(Intent.ACTION_MAIN));
        RecordingReceiver.received = null;

        app.sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER").putExtra("referrer", "utm_source%3Dtest"));
        shadowOf(Looper.getMainLooper()).idle();

        // The referrer is kept as received, still URL-encoded, and forwarded unchanged.
        assertEquals("utm_source%3Dtest", DeviceInfo.getReferrer());
        assertEquals("utm_source%3Dtest", RecordingReceiver.received.getStringExtra("referrer"));
        // startSdk resets the singletons, DeviceInfo's included, yet the capabilities answer still
        // carries the referrer, so it is kept outside them.
        SdkTestSupport.startSdk(false);
        pageCalls("capabilities", "1", new JSONObject());
        assertEquals("utm_source%3Dtest", answer("1").getJSONObject("data").getString("referrer"));
    }
}
