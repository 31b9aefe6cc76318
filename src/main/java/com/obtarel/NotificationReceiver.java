/*
 * Receives the alarm broadcast that scheduleNotification set up. It unpacks the id, text, icon
 * names, config, package name and path from the extras and passes them to the shared
 * NotificationAdapter, which builds and posts the notification.
 */
package com.obtarel;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class NotificationReceiver extends BroadcastReceiver {

  private final static String TAG = "NotificationReceiver";

  @Override
  public void onReceive(Context context, Intent intent) {
    // A missing id extra falls back to 0; every other missing extra comes back as null.
    int id = intent.getIntExtra("id", 0);
    String title = intent.getStringExtra("title");
    String message = intent.getStringExtra("message");
    String config = intent.getStringExtra("config");
    String iconName = intent.getStringExtra("iconName");
    String largeIconName = intent.getStringExtra("largeIconName");
    String backgroundImageName = intent.getStringExtra("backgroundImageName");
    String packageName = intent.getStringExtra("packageName");
    String configPath = intent.getStringExtra("configPath");

    Log.i(TAG, "Setting notification id: " + id
        + ", title: " + title
        + ", message: " + message
        + ", config: " + config
        + ", iconName: " + iconName
        + ", largeIconName: " + largeIconName
        + ", backgroundImageName: " + backgroundImageName
        + ", packageName: " + packageName
        + ", configPath: " + configPath);

    // The context given to the receiver is passed on, so the notification is posted while the
    // broadcast is still being handled.
    NotificationAdapter.instance().createNotification(context, id, title, message, config, iconName, largeIconName, backgroundImageName, packageName, configPath);
  }

}
