/*
 * Short-lived activity that runs one external step for the web layer and hands its outcome to the
 * ActivityResultHandler stored in SDKWebViewManager. onCreate registers the activity with the
 * manager and branches on the requestCode extra. The purchase code starts a billing connection,
 * code 100 on Android M and later runs the account-permission check, and any other code launches
 * the intent stashed in the manager for a result. Every path that reports a result takes the
 * handler out of the manager, clears it, calls it once and finishes the activity.
 */
package com.obtarel.west.lcd.sdk.internal.web;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;

import com.obtarel.west.lcd.sdk.R;
import com.obtarel.west.lcd.sdk.internal.auth.GoogleAccountAuth;
import com.obtarel.west.lcd.sdk.internal.billing.BillingClient;
import com.obtarel.west.lcd.sdk.internal.billing.BillingServiceConnector;
import com.obtarel.west.lcd.sdk.internal.device.DeviceInfo;
import com.obtarel.west.lcd.sdk.internal.logging.Logger;

public class SDKWebViewProxyActivity extends Activity
{
    private static String logTag = SDKWebViewProxyActivity.class.getSimpleName();
    /**
     * Set from the launching intent in onCreate, and -1 only until then.
     */
    private int requestCode = -1;
    private boolean permissionRequested = false;

    /**
     * Returns null instead of throwing when the icon cannot be loaded, so the permission dialog
     * can still be built without one.
     */
    public static Drawable getAppIcon(Activity activity)
    {
        try {
            final PackageManager pm = activity.getPackageManager();
            return pm.getApplicationIcon(activity.getApplicationInfo());
        }
        catch(Exception e) {
            return null;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        SDKWebViewManager.getInstance().setProxyActivity(this);


        if (DeviceInfo.isFullScreen()) {
            requestWindowFeature(Window.FEATURE_NO_TITLE);
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }

        // The launching intent must carry extras with requestCode; NativeWebApi.shareContent, for
        // one, supplies it.
        this.requestCode = getIntent().getExtras().getInt("requestCode");
        Logger.debug(logTag, "onCreate requestCode : " + this.requestCode);
        if (this.requestCode == BillingClient.PURCHASE_REQUEST_CODE) {
            String sku = getIntent().getExtras().getString("sku");
            NativeWebApi.ResponseCallback purchaseResp = SDKWebViewManager.getInstance().getPurchaseRequest();
            // The purchase callback is read from SDKWebViewManager, so it has to be stored there
            // before this activity starts.
            BillingServiceConnector.connect(this, new PurchaseRequestTask(this, purchaseResp, sku, purchaseResp));
        } else if (this.requestCode == 100 && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            checkAccountPermissions();
        } else {
            startActivityForResult(SDKWebViewManager.getInstance().getIntent(), this.requestCode);
            // The stashed intent is cleared once launched, so a later proxy start cannot reuse it.
            SDKWebViewManager.getInstance().setIntent(null);
        }
    }

    @TargetApi(Build.VERSION_CODES.M)
    private void checkAccountPermissions() {
        boolean isContactAuthorized = (checkSelfPermission(
                android.Manifest.permission.GET_ACCOUNTS) == PackageManager.PERMISSION_GRANTED);

        boolean isStorageAuthorized = (checkSelfPermission(
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED);

        if (!isContactAuthorized || !isStorageAuthorized)
        {
            AlertDialog.Builder alert = new AlertDialog.Builder(this, android.R.style.Theme_DeviceDefault_Dialog_Alert);
            alert.setTitle(getString(R.string.pre_permission_request_dialog_title));
            if (!isContactAuthorized && !isStorageAuthorized)
                alert.setMessage(getString(R.string.pre_permission_request_dialog_txt_all));
            else if (!isContactAuthorized)
                alert.setMessage(getString(R.string.pre_permission_request_dialog_txt_contacts));

            Drawable icon = SDKWebViewProxyActivity.getAppIcon(this);
            alert.setIcon(icon);
            alert.setNeutralButton(getString(R.string.pre_permission_request_dialog_button_label),
                    new PermissionRequestListener(this, isContactAuthorized, isStorageAuthorized));
            // With cancel disabled, the button is the only way out of the dialog.
            alert.setCancelable(false);
            alert.show();
            return;
        }

        Account account = GoogleAccountAuth.getGoogleAccount(this);
        if (account == null)
        {
            Logger.info(logTag, "Starting old intent way");
            startActivityForResult(SDKWebViewManager.getInstance().getIntent(), this.requestCode);
            SDKWebViewManager.getInstance().setIntent(null);
            return;
        }


        SDKWebViewManager.ActivityResultHandler handler = SDKWebViewManager.getInstance().getActivityResultHandler();
        // The handler is cleared before it is called, so a second result path in this activity
        // finds no handler to invoke.
        SDKWebViewManager.getInstance().setActivityResultHandler(null);
        if (handler != null)
        {
            Intent resultIntent = new Intent();
            resultIntent.putExtra(AccountManager.KEY_ACCOUNT_NAME, account.name);
            handler.onPostMessageResult(this.requestCode, RESULT_OK, resultIntent);
        }
        finish();
    }

    @TargetApi(Build.VERSION_CODES.M)
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
    {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            // Only code 100 is handled, and each of its paths ends in break, so nothing falls into
            // default.
            case 100: {
                // Permissions missing from the result count as granted
                boolean isContactsAuthorized = true;
                boolean isStorageAuthorized = true;
                // An empty permissions array, as from an interrupted request, leaves both flags
                // true and is treated as granted.
                if (permissions.length == 0) {
                    Logger.debug(logTag, "onRequestPermissionsResult canceled for some reason" + requestCode);
                } else {
                    // Results are matched by permission name rather than position; grantResults[i]
                    // belongs to permissions[i].
                    for (int i = 0; i < permissions.length; i++) {
                        if (permissions[i].equals(android.Manifest.permission.GET_ACCOUNTS)) {
                            isContactsAuthorized = (grantResults[i] == PackageManager.PERMISSION_GRANTED);
                        } else if (permissions[i].equals(android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                            isStorageAuthorized = (grantResults[i] == PackageManager.PERMISSION_GRANTED);
                        }
                    }
                }

                if (isContactsAuthorized && isStorageAuthorized) {
                    Logger.debug(logTag, "onRequestPermissionsResult permission granted");
                    Account account = GoogleAccountAuth.getGoogleAccount(this);
                    if (account == null) {
                        // Here requestCode is the method parameter, which is 100 in this branch,
                        // not the field.
                        startActivityForResult(SDKWebViewManager.getInstance().getIntent(), requestCode);
                        SDKWebViewManager.getInstance().setIntent(null);
                        break;
                    }

                    SDKWebViewManager.ActivityResultHandler handler = SDKWebViewManager.getInstance().getActivityResultHandler();
                    SDKWebViewManager.getInstance().setActivityResultHandler(null);
                    if (handler != null) {
                        Intent resultIntent = new Intent();
                        resultIntent.putExtra(AccountManager.KEY_ACCOUNT_NAME, account.name);
                        handler.onPostMessageResult(requestCode, RESULT_OK, resultIntent);
                    }
                    finish();
                    break;
                } else {
                    Logger.debug(logTag, "onRequestPermissionsResult permission denied");

                    SDKWebViewManager.ActivityResultHandler handler = SDKWebViewManager.getInstance().getActivityResultHandler();
                    SDKWebViewManager.getInstance().setActivityResultHandler(null);
                    if (handler != null) {
                        // A denial is reported as RESULT_CANCELED with no data.
                        handler.onPostMessageResult(requestCode, RESULT_CANCELED, null);
                    }

                    finish();
                    break;
                }
            }
            default:
                Logger.info(logTag, "default case for onRequestPermissionsResult");
        }
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        Logger.info(logTag, "onActivityResult requestCode : " + requestCode);
        // Relays any launched activity's result unchanged to the handler and closes the proxy.
        // Without a handler, the result is dropped.
        SDKWebViewManager.ActivityResultHandler handler = SDKWebViewManager.getInstance().getActivityResultHandler();
        SDKWebViewManager.getInstance().setActivityResultHandler(null);
        if ( handler != null ) {
            handler.onPostMessageResult(requestCode, resultCode, data);
        }
        finish();
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        Logger.info(logTag, "proxyActivity onResume()");
    }

    @Override
    protected void onPause()
    {
        Logger.info(logTag, "proxyActivity onPause()");
        super.onPause();
    }

    @Override
    protected void onDestroy()
    {
        Logger.info(logTag, "onDestory of proxyActivity");
        if (SDKWebViewManager.getInstance() != null )
            SDKWebViewManager.getInstance().checkSuspended();
        super.onDestroy();
    }
}
