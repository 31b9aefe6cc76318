/*
 * Drives NotificationAdapter and NotificationLauncher under Robolectric and checks their effects
 * through the shadow NotificationManager and AlarmManager. Shown notifications collapse into one
 * inbox-style notification whose lines list the newest first. Scheduled ones become RTC_WAKEUP
 * alarms that post the notification when their PendingIntent fires, and clearAlarm or
 * clearScheduledNotifications cancel them. A tap goes through NotificationLauncher, which writes
 * the config to a file and starts the app's launcher activity, so that activity must be registered
 * with the package manager first.
 */
package com.obtarel;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.obtarel.west.lcd.sdk.SdkTestSupport;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

@RunWith(RobolectricTestRunner.class)
public class LocalNotificationsTest {

    /**
     * The Robolectric application, fetched again before each test; pkg is its package name, passed
     * to the adapter as its package-name argument.
     */
    private Application app;
    private String pkg;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        pkg = app.getPackageName();
    }

    private NotificationManager notifications() {
        return (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    private List<ShadowAlarmManager.ScheduledAlarm> alarms() {
        return shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms();
    }

    /**
     * Schedules the id with a fire time one hour ahead, in whole seconds since the epoch: a
     * currentTimeMillis of 5,000,000 ms gives 5,000 + 3,600 = 8,600.
     */
    private void schedule(int id, String title) {
        long inAnHour = System.currentTimeMillis() / 1000 + 3600;
        NotificationAdapter.instance().scheduleNotification(app, (int) inAnHour, id, title, "Your energy is full",
                "{\"quest\":1}", "icon", null, null, pkg, app.getFilesDir().getPath());
    }

    @Test
    public void createNotificationStacksTheShownLinesIntoTheInbox() {
        NotificationAdapter.instance().createNotification(app, 5, "Deckstorm", "First", "{}", "icon", null, null, pkg, "/tmp");
        NotificationAdapter.instance().createNotification(app, 6, "Deckstorm", "Second", "{}", "icon", null, null, pkg, "/tmp");

        // Two creates with ids 5 and 6 leave a single notification, posted under id 1 rather than
        // either given id, whose text lines run newest first.
        List<Notification> shown = shadowOf(notifications()).getAllNotifications();
        assertEquals(1, shown.size());
        CharSequence[] lines = shadowOf(notifications()).getNotification(1).extras.getCharSequenceArray(Notification.EXTRA_TEXT_LINES);
        assertArrayEquals(new CharSequence[] {"Second", "First"}, lines);
    }

    @Test
    public void scheduledAlarmShowsTheNotificationWhenItFires() throws Exception {
        schedule(7, "Come back");

        // The one alarm scheduled above; its type must be RTC_WAKEUP, a wall-clock alarm.
        ShadowAlarmManager.ScheduledAlarm alarm = alarms().get(0);
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.getType());
        // Firing the PendingIntent only queues the broadcast; idling the main looper runs the
        // receiver that posts the notification, again under id 1.
        alarm.operation.send();
        shadowOf(Looper.getMainLooper()).idle();

        Notification shown = shadowOf(notifications()).getNotification(1);
        assertEquals("Come back", shown.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Your energy is full", shown.extras.getString(Notification.EXTRA_TEXT));
        // Scheduling id 100 is refused with IllegalArgumentException, while id 7 above was
        // accepted.
        assertThrows(IllegalArgumentException.class, () -> schedule(100, "Too far"));
    }

    @Test
    public void clearingCancelsTheScheduledAlarms() {
        schedule(3, "Three");
        schedule(4, "Four");
        // Two alarms exist here and clearing id 3 leaves one; that one plus a new one for id 5
        // make two, and clearScheduledNotifications removes both.
        NotificationAdapter.instance().clearAlarm(app, 3);
        assertEquals(1, alarms().size());

        schedule(5, "Five");
        NotificationAdapter.instance().clearScheduledNotifications(app);
        assertTrue(alarms().isEmpty());
    }

    @Test
    public void clearNotificationsRemovesTheShownOnes() {
        NotificationAdapter.instance().createNotification(app, 5, "Deckstorm", "First", "{}", "icon", null, null, pkg, "/tmp");
        NotificationAdapter.instance().clearNotifications(app);
        assertTrue(shadowOf(notifications()).getAllNotifications().isEmpty());
    }

    @Test
    public void tappingWritesTheConfigAndStartsTheGame() throws Exception {
        // Without a registered MAIN/LAUNCHER activity the launcher would have nothing to start;
        // the returned component is the one it must start.
        ComponentName game = SdkTestSupport.registerLaunchActivity();
        File dir = app.getFilesDir();
        Intent tap = new Intent(app, NotificationLauncher.class)
                .putExtra("config", "{\"quest\":1}").putExtra("packageName", pkg).putExtra("configPath", dir.getPath());

        // Only create() is run, so the file write and the activity start both happen during
        // onCreate.
        Activity launcher = Robolectric.buildActivity(NotificationLauncher.class, tap).create().get();

        // The config lands in a fixed file name under configPath, as UTF-8 text equal to the
        // config extra.
        File config = new File(dir, "com.obtarel.localnotifications.config");
        assertEquals("{\"quest\":1}", new String(Files.readAllBytes(config.toPath()), "UTF-8"));
        assertEquals(game, shadowOf(launcher).getNextStartedActivity().getComponent());
    }
}
