/*
 * Handles the button on the permission-denied dialog by opening this app's system details
 * settings. Before starting SDKWebViewProxyActivity with request code 111, it registers a new
 * GoogleAccountResultListener of the owner. When the settings screen returns, that listener
 * rechecks GET_ACCOUNTS and resumes the account flow.
 */
package com.obtarel.west.lcd.sdk.internal.auth;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;

import com.obtarel.west.lcd.sdk.internal.web.SDKWebViewManager;
import com.obtarel.west.lcd.sdk.internal.web.SDKWebViewProxyActivity;

class PermissionSettingsListener implements DialogInterface.OnClickListener {

  final GoogleAccountAuth owner;

  PermissionSettingsListener(GoogleAccountAuth owner) {
    this.owner = owner;
  }

  @Override
  public void onClick(DialogInterface dialog, int which) {
    Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
    // The "package:" URI with the app's own package name selects its own settings page.
    Uri uri = Uri.parse("package:" + owner.activity.getPackageName());
    intent.setData(uri);
    SDKWebViewManager.getInstance().setActivityResultHandler(owner.new GoogleAccountResultListener());
    SDKWebViewManager.getInstance().setIntent(intent);

    // Start SDKWebViewProxyActivity to run settings activity.
    Intent proxyIntent = new Intent(owner.activity, SDKWebViewProxyActivity.class);
    proxyIntent.putExtra("requestCode", 111);

    owner.activity.startActivity(proxyIntent);
  }
}
