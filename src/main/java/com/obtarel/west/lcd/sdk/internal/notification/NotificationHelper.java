/*
 * Turns a push payload Bundle into a posted system notification, or hands its text to the SDK's
 * event handler instead. showNotification first URL-decodes the "message" entry in place.
 * buildNotification then reads message, icon and sound from the same Bundle, and a tag and numeric
 * id are derived from "id" and "groupId" before posting. The Bundle is changed along the way and
 * attached as the launch intent's extras, so the opened activity sees the decoded message plus the
 * added "LCDEvent" key.
 */
package com.obtarel.west.lcd.sdk.internal.notification;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;

import com.obtarel.west.lcd.sdk.LCDSDK;
import com.obtarel.west.lcd.sdk.internal.logging.Logger;
import com.obtarel.west.lcd.sdk.internal.web.SDKWebViewManager;

import java.net.URLDecoder;
import java.util.Date;

public class NotificationHelper {

    private static String TAG = NotificationHelper.class.getSimpleName();

    /**
     * Builds a push notification from a bundle. The Bundle uses the following keys: message, icon (optional),
     * sound (optional).
     *
     * @param context  The Android context
     * @param bundle   Contains the message data
     * @return The Android notification
     */
    private static Notification buildNotification(Context context, Bundle bundle) throws PackageManager.NameNotFoundException {
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context);
        notificationBuilder.setWhen(new Date().getTime());
        notificationBuilder.setDefaults(Notification.DEFAULT_VIBRATE | Notification.DEFAULT_LIGHTS);
        notificationBuilder.setAutoCancel(true);

        String text = bundle.getString("message");
        String icon = bundle.getString("icon");
        String sound = bundle.getString("sound");

        Logger.debug(TAG, "buildNotification: message=" + text + " iconName=" + icon + " soundName=" + sound);

        final PackageManager pm = context.getPackageManager();
        ApplicationInfo ai = pm.getApplicationInfo(context.getPackageName(), 0);

        if (icon != null) {
            // NOTE: setSmallIcon takes int drawableId not String
            int drawableId = context.getResources().getIdentifier(icon, "drawable", context.getPackageName());
            notificationBuilder.setSmallIcon(drawableId);
        }
        // getIdentifier returns 0 for an unknown drawable name, and a missing icon key leaves the
        // icon unset, so both cases fall back to the application's own icon.
        if (notificationBuilder.mNotification.icon == 0) {
            notificationBuilder.setSmallIcon(ai.icon);
        }

        if (sound != null && !sound.isEmpty()) {
            // NOTE: setSound takes Uri not String
            int soundId = context.getResources().getIdentifier(sound, "raw", context.getPackageName());
            // A raw resource that is not found gives 0 and the sound stays unset; the URI names
            // the resource by its numeric id rather than by its file name.
            if (soundId > 0) {
                notificationBuilder.setSound(Uri.parse("android.resource://" + context.getPackageName() + "/raw/" + soundId));
            }
        }
        // DEFAULT_SOUND joins the vibrate and lights defaults only when no custom sound was set,
        // so an empty, missing or unknown sound name plays the system sound.
        if (notificationBuilder.mNotification.sound == null) {
            notificationBuilder.setDefaults(Notification.DEFAULT_VIBRATE | Notification.DEFAULT_LIGHTS | Notification.DEFAULT_SOUND);
        }

        CharSequence title = ai != null ? pm.getApplicationLabel(ai) : "";

        Intent contentIntent = pm.getLaunchIntentForPackage(context.getPackageName());
        bundle.putString("LCDEvent", "Notification");
        contentIntent.putExtras(bundle);
        // Request code 0 with FLAG_UPDATE_CURRENT makes every notification share one PendingIntent
        // whose extras are replaced by the latest Bundle.
        notificationBuilder.setContentIntent(PendingIntent.getActivity(context, 0, contentIntent, PendingIntent.FLAG_UPDATE_CURRENT));

        notificationBuilder.setContentTitle(title);
        notificationBuilder.setContentText(text);

        return notificationBuilder.build();
    }

    // Decodes the message and posts the notification
    public static void showNotification(Context context, Bundle bundle) throws PackageManager.NameNotFoundException {
        decodeMessageExtra(bundle);

        Notification notification = buildNotification(context, bundle);

        String id = bundle.getString("id");
        if (id != null && id.length() == 0) {
            id = null;
        }
        String groupId = bundle.getString("groupId");
        if (groupId != null && groupId.length() == 0) {
            groupId = null;
        }
        // Empty id or groupId strings count as absent. The groupId becomes the tag, and with a
        // group or without an id the fixed id 69 is used, so a later notification with the same
        // tag replaces the earlier one. An ungrouped id keeps only its last nine characters, which
        // fits in an int: "1234567890123" gives 567890123 and "42" gives 42. A non-numeric suffix
        // makes parseInt throw NumberFormatException.
        int notificationId = 69;
        if (id != null && groupId == null) {
            notificationId = Integer.parseInt(id.substring(Math.max(0, id.length() - 9)));
        }

        ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).notify(groupId, notificationId, notification);
    }

    /**
     * Forwards the raw message and extras strings to the handler registered on the web view
     * manager; with no manager instance or no handler the message is dropped without notice.
     */
    public static void dispatchRemoteMessage(Bundle bundle) {
        if (SDKWebViewManager.getInstance() != null) {
            LCDSDK.EventHandler eventHandler = SDKWebViewManager.getInstance().getEventHandler();
            if (eventHandler != null) {
                eventHandler.onRemoteMessage(bundle.getString("message"), bundle.getString("extras"));
            }
        }
    }

    private static void decodeMessageExtra(Bundle bundle) {
        bundle.putString("message", decodeExtra(bundle, "message"));
    };

    /**
     * Any exception, such as a malformed percent escape, is logged and null is returned, so the
     * stored message becomes null.
     */
    private static String decodeExtra(Bundle bundle, String key) {
        String result = null;
        try {
            result = URLDecoder.decode(bundle.getString(key), "UTF-8");
        } catch (Exception e) {
            Logger.errorWithThrowable(TAG, "Error decoding notification extra '" + key + "'", e);
        }
        return result;
    }

}
