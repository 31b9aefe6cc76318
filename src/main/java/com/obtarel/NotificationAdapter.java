/*
 * Shows local notifications and schedules them through AlarmManager for a later broadcast.
 * scheduleNotification packs every field into the extras of an intent for NotificationReceiver,
 * whose onReceive reads the same keys back and calls createNotification. Tapping the posted
 * notification opens NotificationLauncher with the config, package name and config path. One
 * shared instance is used, and alarms are keyed by an id below MAX_ALARMS so they can later be
 * cancelled by id alone.
 */
package com.obtarel;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.service.notification.StatusBarNotification;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;
import android.util.Log;

// Generic interface to allow native notifications
public class NotificationAdapter {

  private final static String TAG = "NotificationAdapter";
  /**
   * Upper bound on alarm ids. scheduleNotification rejects ids of 100 or more, and
   * clearScheduledNotifications probes ids 0 to 99, so both must agree on this value.
   */
  private final static int MAX_ALARMS = 100;
  /**
   * On API 23 and newer every notification is posted under this one id, so each new one replaces
   * the previous one instead of adding a second entry.
   */
  private final static int INBOX_ALARM_ID = 1;

  // Using static variable so we only ever have one instance for the lifetime of this program.
  static NotificationAdapter INSTANCE = null;
  private boolean listenerStarted = false;

  // Private ctor for singleton design pattern
  private NotificationAdapter() {
  }

  // Singleton retrieval method
  public static NotificationAdapter instance() {
    // Created on the first call and reused by every later caller, including NotificationReceiver.
    if (INSTANCE == null) {
      INSTANCE = new NotificationAdapter();
    }

    return INSTANCE;
  }

  public void createNotification(
      Context context,
      int id,
      String _title,
      String _message,
      String config,
      String iconname,
      String largeiconname,
      String backgroundImageName,
      String packageName,
      String configPath) {
    context.getPackageManager();
    Intent notificationIntent = new Intent(context, NotificationLauncher.class);
    notificationIntent.addCategory(Intent.CATEGORY_LAUNCHER);
    notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
    // A distinct action per call makes the intents unequal, so each notification gets its own
    // PendingIntent and keeps its own config extras. With request code 0 and FLAG_UPDATE_CURRENT,
    // equal intents would share one PendingIntent, and a newer notification would overwrite the
    // extras of an older one.
    notificationIntent.setAction("actionstring" + System.currentTimeMillis());
    notificationIntent.putExtra("config", config);
    notificationIntent.putExtra("packageName", packageName);
    notificationIntent.putExtra("configPath", configPath);

    Resources resources = context.getResources();

    NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context);
    // The small icon is looked up by drawable name in the given package; an unknown name gives
    // resource id 0.
    notificationBuilder.setContentTitle(_title)
        .setContentText(_message)
        .setContentIntent(PendingIntent.getActivity(context, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT))
        .setAutoCancel(true)
        .setSmallIcon(resources.getIdentifier(iconname, "drawable", packageName));

    // The large icon is optional and is only set when a name is given.
    if (largeiconname != null && !largeiconname.isEmpty()) {
      Bitmap largeiconbitmap = BitmapFactory.decodeResource(resources, resources.getIdentifier(largeiconname, "drawable", packageName));
      notificationBuilder.setLargeIcon(largeiconbitmap);
    }

    int buildSdkInt = Build.VERSION.SDK_INT;
    // getActiveNotifications, used below, only exists from API 23, which is why the stacked inbox
    // is limited to this branch. The background image is not used on this path.
    if (buildSdkInt >= Build.VERSION_CODES.M) {
      // For "MARSHMALLOW" (API 23) or newer, we can use the actively stacked inbox
      // to properly display multiple notifications here
      Log.i(TAG, "Version is >= MARSHMALLOW, using stacked inbox style");
      NotificationCompat.InboxStyle inboxStyle = new NotificationCompat.InboxStyle();
      inboxStyle.setBigContentTitle(_title);
      inboxStyle.addLine(_message);

      NotificationManager systemNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
      StatusBarNotification[] notifications = systemNotificationManager.getActiveNotifications();
      // Lines from this package's currently shown notifications are appended after the new
      // message, so the newest appears first. For example, shown lines "A","B" plus a new "C" give
      // C, A, B. If several of the package's notifications are active, all their lines are merged.
      for (StatusBarNotification sbn : notifications) {
        if (sbn.getPackageName().equals(packageName)) {
          Log.i(TAG, "package name is correct");
          int numLines = 0;
          Notification old_notification = sbn.getNotification();
          CharSequence[] extra_lines = old_notification.extras.getCharSequenceArray(Notification.EXTRA_TEXT_LINES);
          if (extra_lines != null) {
            for (CharSequence msg : extra_lines) {
              Log.d("Old Message " + numLines, (String) msg);
              inboxStyle.addLine(msg);
              numLines++;
            }
          }
        }
      }

      notificationBuilder.setStyle(inboxStyle);

      Notification notification = notificationBuilder.build();
      NotificationManagerCompat notificationManager = NotificationManagerCompat.from(context);
      // The caller's id is ignored here; the fixed id replaces the earlier inbox notification with
      // the merged one.
      notificationManager.notify(INBOX_ALARM_ID, notification);
    } else {
      // For older versions, we will not use the +/- expandable stacked list
      Log.i(TAG, "Version is < MARSHMALLOW, not using stacked inbox style");
      // Styles the notification differently depending on whether a background image is supplied.
      if (backgroundImageName != null && !backgroundImageName.isEmpty()) {
        Bitmap bgbitmap = BitmapFactory.decodeResource(resources, resources.getIdentifier(backgroundImageName, "drawable", packageName));

        // With a background image the picture is shown expanded and the message becomes its
        // summary line; otherwise the full message is shown as expanded text.
        notificationBuilder.setStyle(new NotificationCompat.BigPictureStyle().bigPicture(bgbitmap).setSummaryText(_message));
      } else {
        notificationBuilder.setStyle(new NotificationCompat.BigTextStyle().bigText(_message));
      }

      Notification notification = notificationBuilder.build();
      NotificationManagerCompat notificationManager = NotificationManagerCompat.from(context);
      // Here the caller's id is used, so different ids show as separate notifications and a
      // repeated id replaces the earlier one.
      notificationManager.notify(id, notification);
    }
  }

  /**
   * Removes every notification this app has shown, but leaves pending alarms in place;
   * clearScheduledNotifications handles those.
   */
  public void clearNotifications(Context context) {
    NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    notificationManager.cancelAll();
  }

  /**
   * epochTimeSeconds is an absolute Unix time in seconds, not a delay. The id doubles as the
   * PendingIntent request code, which is what lets clearAlarm find the alarm again.
   */
  public void scheduleNotification(
      Context context,
      int epochTimeSeconds,
      int id,
      String _title,
      String _message,
      String _config,
      String _iconname,
      String _largeiconname,
      String _backgroundimagename,
      String _packageName,
      String _configPath) {
    // Only the upper bound is checked here.
    if (id >= MAX_ALARMS) {
      throw new IllegalArgumentException("ID must be < 100");
    }

    // TODO: Check if trigger has expired

    long triggerTimeMillis = epochTimeSeconds * 1000L;
    // Convert epoch time to millis to pass to AlarmManager
    long currentTimeMillis = System.currentTimeMillis();
    // Despite its name this holds seconds and is only logged. A trigger 60000 ms ahead gives 60000
    // / 1000 = 60, and a time in the past gives a negative value. The 1000L above widens to long
    // first; 1700000000 * 1000 would overflow an int.
    long millisFromNow = (triggerTimeMillis - currentTimeMillis) / 1000L;

    // These extra keys must match the ones NotificationReceiver.onReceive reads.
    Intent notificationIntent = new Intent(context, NotificationReceiver.class);
    notificationIntent.putExtra("id", id);
    notificationIntent.putExtra("title", _title);
    notificationIntent.putExtra("message", _message);
    notificationIntent.putExtra("config", _config);
    notificationIntent.putExtra("iconName", _iconname);
    notificationIntent.putExtra("largeIconName", _largeiconname);
    notificationIntent.putExtra("backgroundImageName", _backgroundimagename);
    notificationIntent.putExtra("packageName", _packageName);
    notificationIntent.putExtra("configPath", _configPath);

    Log.i(TAG, "Scheduling notification id: " + id
        + ", title: " + _title
        + ", message: " + _message
        + ", config: " + _config
        + ", iconName: " + _iconname
        + ", largeIconName: " + _largeiconname
        + ", backgroundImageName: " + _backgroundimagename
        + ", packageName: " + _packageName
        + ", to occur " + millisFromNow + " seconds from now!");

    // FLAG_CANCEL_CURRENT discards any earlier PendingIntent with the same id, so scheduling an id
    // again replaces its extras. These flags must also stay in step with tryCancelAlarm.
    PendingIntent pendingIntent = PendingIntent.getBroadcast(context, id, notificationIntent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_CANCEL_CURRENT);
    AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
    // RTC_WAKEUP uses wall-clock time and wakes the device when it fires.
    am.set(AlarmManager.RTC_WAKEUP, triggerTimeMillis, pendingIntent);
  }

  /**
   * Cancels every alarm with an id from 0 to MAX_ALARMS - 1; shown notifications are not touched.
   */
  public void clearScheduledNotifications(Context context) {
    AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
    Intent notificationIntent = new Intent(context, NotificationReceiver.class);

    // AlarmManager provides no API for batch cancel, so we loop through all known possible IDs
    for (int id = 0; id < MAX_ALARMS; id++) {
      tryCancelAlarm(context, id, notificationIntent, am);
    }
  }

  public void clearAlarm(Context context, int alarmId) {
    AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
    Intent notificationIntent = new Intent(context, NotificationReceiver.class);

    tryCancelAlarm(context, alarmId, notificationIntent, am);
  }

  /**
   * Intent matching ignores extras, so a bare intent for NotificationReceiver matches an alarm
   * scheduled with any extras, as long as the request code is the same. FLAG_NO_CREATE makes
   * getBroadcast return null when no such PendingIntent exists, rather than creating one.
   */
  private void tryCancelAlarm(Context context, int alarmId, Intent intent, AlarmManager am) {
    // Flags must match target pending intent, or it won't be cancelled
    PendingIntent pendingIntent = PendingIntent.getBroadcast(context, alarmId, intent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_CANCEL_CURRENT);

    if (pendingIntent != null) {
      // Only cancel pending intents that actually exist, logging only those
      Log.i(TAG, "Cancelling alarm id " + alarmId);
      am.cancel(pendingIntent);
    }
  }
}
