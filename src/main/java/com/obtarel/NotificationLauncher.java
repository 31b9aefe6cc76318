/*
 * Runs when a posted notification is tapped. It writes the notification's config string to a fixed
 * file name under the given directory, then starts the launch activity of the named package, so
 * the app can read which notification opened it.
 */
package com.obtarel;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;

public class NotificationLauncher extends Activity {

  private final static String TAG = "NotificationLauncher";

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    Intent intent = getIntent();
    String config = intent.getStringExtra("config");
    String packageName = intent.getStringExtra("packageName");
    String configPath = intent.getStringExtra("configPath");

    // Write the config string to file so it can be retrieved later
    saveConfig(config, configPath);

    // Launch the app
    startActivity (getPackageManager().getLaunchIntentForPackage(packageName));

    // super.onCreate runs only after the config has been saved and the app launch requested.
    super.onCreate(savedInstanceState);
  }

  private void saveConfig(String jsonConfigString, String filePath)
  {
    try {
      // The file name is fixed, so each tap overwrites the config saved before.
      File configFile = new File(filePath, "com.obtarel.localnotifications.config");
      configFile.createNewFile();
      try (FileOutputStream fos = new FileOutputStream(configFile)) {
        byte[] bytes = jsonConfigString.getBytes();
        fos.write(bytes);
      }
    } catch (Exception e) {
      // Any failure, such as a null path or an I/O error, is only logged, and the app launch in
      // onCreate still goes ahead.
      Log.i(TAG, e.toString());
    }
  }
}
