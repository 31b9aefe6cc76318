package com.obtarel.west.lcd.sdk.internal.auth;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;

import com.obtarel.west.lcd.sdk.R;
import com.obtarel.west.lcd.sdk.internal.logging.Logger;
import com.obtarel.west.lcd.sdk.internal.web.NativeWebApi;
import com.obtarel.west.lcd.sdk.internal.web.SDKWebViewManager;
import com.obtarel.west.lcd.sdk.internal.web.SDKWebViewProxyActivity;
import com.google.android.gms.common.AccountPicker;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Handles fetching a Google Account. Displays a user dialog to select an account, then
 * reports the result to the callback.
 */
public class GoogleAccountAuth {

	private static final String logTag = GoogleAccountAuth.class.getSimpleName();
	
	/**
	 * Replies for failures and cancellations go through onSuccess with these codes and an "error"
	 * field, not through onError.
	 */
	private static int 	SUCCESS_STATUS 			= 200,
						FORBIDDEN_STATUS 		= 403,
						SERVER_ERROR_STATUS		= 505;
						
	/**
	 * Package-private so PermissionSettingsListener can launch the settings screen from this
	 * activity.
	 */
	Activity activity;
	private NativeWebApi.ResponseCallback callback;
	private boolean alwaysPrompt;


	/**
	 * Constructs a new GoogleAccountAuth instance.
	 *
	 * @param activity the activity that launches the account picker
	 * @param callback the callback to receive the result
	 */
	public GoogleAccountAuth(Activity activity, NativeWebApi.ResponseCallback callback) {
		this(activity, callback, false);
	}

	/**
	 * Constructs a new GoogleAccountAuth instance.
	 *
	 * @param activity the activity that launches the account picker
	 * @param callback the callback to receive the result
	 * @param forceAccountChooser whether to always prompt the user to select an account
	 */
	public GoogleAccountAuth(Activity activity, NativeWebApi.ResponseCallback callback,
			Boolean forceAccountChooser) {
		this.activity   	= activity;
		this.callback   	= callback;
		// A null Boolean means the chooser is not forced, instead of failing on unboxing.
		if ( forceAccountChooser != null){
			this.alwaysPrompt  	= forceAccountChooser;
		} else {
			this.alwaysPrompt = false;
		}
		
		SDKWebViewManager.getInstance().setActivityResultHandler(new GoogleAccountResultListener());
	}

	/**
   * Launches the account picker dialog.
   */
	public void launchAccountPicker() {
		// Only "com.google" accounts are offered; alwaysPrompt shows the chooser even when just
		// one account exists.
		Intent intent = AccountPicker.newChooseAccountIntent(null, null,
				new String[] { "com.google" }, alwaysPrompt, null, null, null, null);
		SDKWebViewManager.getInstance().setIntent(intent);

		// 100 is the normal picker and 101 the forced one; only a cancel under 100 leads to the
		// permission dialog.
		int requestCode = (alwaysPrompt) ? 101 : 100;
		Intent proxyIntent = new Intent(activity, SDKWebViewProxyActivity.class);
		proxyIntent.putExtra("requestCode", requestCode);

		activity.startActivity(proxyIntent);
	}

	/**
	 * Dispatches on the request code of the proxy launch: 100/101 picker, 111 back from app
	 * settings; any other code is answered as a user cancel (403).
	 */
	class GoogleAccountResultListener implements SDKWebViewManager.ActivityResultHandler{

		@Override
		public void onPostMessageResult(int requestCode, int resultCode, Intent intent) {
		      Logger.info(logTag, "requestCode : " + requestCode + ", resultCode : " + resultCode);
			try {
				if (requestCode == 100) {
					handlePickerResult(requestCode, resultCode, intent);
				} else if (requestCode == 101) {
					handlePickerResult(requestCode, resultCode, intent);
				// Settings Activity returned
				} else if (requestCode == 111 ) {
					// Back from settings: before M, or still without GET_ACCOUNTS, the device
					// account is not read and the reply is 505.
					if ( android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.M ||
							!hasAccountsPermission() ) {
						JSONObject reply = new JSONObject();
						reply.put("error", "Error occurred retrieving account from Google");
						callback.onSuccess(SERVER_ERROR_STATUS, reply);
						return;
					}
					
					Account account = getGoogleAccount( activity );
					if (account == null) {
						Logger.info(logTag, "account not found");
						// No account configured on device, prompt user for account selection
						Intent pickIntent = AccountPicker.newChooseAccountIntent( null, null,
								new String[]{"com.google"}, false, null, null, null, null);
						// The picker is launched again with request code 100, so a second cancel
						// can bring the permission dialog back.
						SDKWebViewManager.getInstance().setActivityResultHandler( new GoogleAccountResultListener() );
						SDKWebViewManager.getInstance().setIntent(pickIntent);

						// Start SDKWebViewProxyActivity to run account picker.
						Intent proxyIntent = new Intent(activity, SDKWebViewProxyActivity.class);
						proxyIntent.putExtra("requestCode", 100);
						
						activity.startActivity(proxyIntent);
					} else {
						JSONObject reply = new JSONObject();
						reply.put("googleAccount", account.name);
						callback.onSuccess(SUCCESS_STATUS, reply);
					}
				} else {
					JSONObject reply = new JSONObject();
					reply.put("error", "User cancel for Google Auth");
					callback.onSuccess(FORBIDDEN_STATUS, reply);
				}
			} catch ( JSONException e ) {
				callback.onError(e);
			}
		}
		
		private void handlePickerResult(int requestCode, int resultCode, Intent intent)
			throws JSONException {
			// RESULT_OK without an intent falls through to the unknown-error branch (505).
			if (resultCode == Activity.RESULT_OK && intent != null) {
				String selectedAccount = intent.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);

				Logger.debug(logTag, "accountPicker: selectedAccount=" + selectedAccount);
				JSONObject reply = new JSONObject();
				reply.put("googleAccount", selectedAccount);
				callback.onSuccess(SUCCESS_STATUS, reply);
			} else if (resultCode == Activity.RESULT_CANCELED) {
				Logger.debug(logTag, "accountPicker: cancelled");
				JSONObject reply = new JSONObject();
				reply.put("error", "User cancel for Google Auth");
				// On M and later a cancel of the unforced picker checks permissions: with both
				// granted the cancel is still sent as 403; otherwise the dialog leads to settings
				// and the answer comes back under request code 111.
				if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && requestCode == 100) {
					requestPermissions(reply, FORBIDDEN_STATUS);
				} else {
					callback.onSuccess(FORBIDDEN_STATUS, reply);
				}
			} else {
				Logger.debug(logTag, "accountPicker: unknown error: " +
						"requestCode=" + requestCode + " resultCode=" + resultCode);
				JSONObject reply = new JSONObject();
				reply.put("error", "Error occurred retrieving account from Google");
				callback.onSuccess(SERVER_ERROR_STATUS, reply);
			}
		}
		
		   /**
       * Checks GET_ACCOUNTS permission on M+ devices.
       *
       * @return whether contacts permission grating status is "granted"
       */
      @TargetApi(Build.VERSION_CODES.M)
      private boolean hasAccountsPermission() {
        // Only reached after an SDK_INT >= M check, since checkSelfPermission exists from API 23.
        return (activity.checkSelfPermission(Manifest.permission.GET_ACCOUNTS)
                == PackageManager.PERMISSION_GRANTED);
      }
		
	}

   /**
   * Sends the reply if the account and storage permissions are granted, otherwise shows a
   * dialog that leads the user to the app settings.
   *
   * @param reply response to send if permission granted
   * @param status status to send with the reply
   */
  @TargetApi(Build.VERSION_CODES.M)
  private void requestPermissions(JSONObject reply, int status) {
    boolean hasContactsPermission = (activity.checkSelfPermission(Manifest.permission.GET_ACCOUNTS)
            == PackageManager.PERMISSION_GRANTED);
    boolean hasWriteExternalStoragePermission =
            (activity.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    == PackageManager.PERMISSION_GRANTED);

    // Missing either permission shows the dialog, and no reply is sent here; the settings round
    // trip sends it instead.
    if (!hasContactsPermission || !hasWriteExternalStoragePermission) {
      Logger.info(logTag, "requestPermissions: hasContactsPermission=" + hasContactsPermission);
      Logger.info(logTag, "requestPermissions: hasWriteExternalStoragePermission="
              + hasWriteExternalStoragePermission);

      AlertDialog.Builder alert =
              new AlertDialog.Builder(activity, android.R.style.Theme_DeviceDefault_Dialog_Alert);
      alert.setTitle(activity.getString(R.string.permission_denied_dialog_title));
      if (!hasContactsPermission && !hasWriteExternalStoragePermission) {
        alert.setMessage(activity.getString(R.string.permission_denied_dialog_txt_all));
      } else if (!hasContactsPermission) {
        alert.setMessage(activity.getString(R.string.permission_denied_dialog_txt_contacts));
      } else {
        alert.setMessage(activity.getString(R.string.permission_denied_dialog_txt_storage));
      }
      alert.setIcon(SDKWebViewProxyActivity.getAppIcon(activity));
      alert.setNeutralButton(activity.getString(R.string.permission_denied_dialog_button_label),
              new PermissionSettingsListener(this));
      // Not cancelable, so the settings button is the only way out and the reply stays pending
      // until request code 111 returns.
      alert.setCancelable(false);

      // The dialog is only shown while the activity is alive; otherwise nothing is shown and no
      // reply is sent.
      if (activity == null || activity.isDestroyed() || activity.isFinishing()) {
        Logger.debug(logTag, "activity: " + activity);
        Logger.debug(logTag, "Destroyed: " + activity.isDestroyed());
        Logger.debug(logTag, "isFinishing: " + activity.isFinishing());
      } else {
        alert.show();
      }
    } else {
      callback.onSuccess(status, reply);
    }
  }

  /**
   * Retrieves the account configured on the device.
   *
   * @param activity activity used to reach the account manager
   * @return device account, null if none configured
   */
  public static Account getGoogleAccount(Activity activity) {

    AccountManager accountManager = AccountManager.get(activity);
    // With several Google accounts the first one returned is used; none gives null.
    Account[] accounts = accountManager.getAccountsByType("com.google");
    Account account = null;
    if (accounts == null || accounts.length == 0) {
      Logger.debug(logTag, "getAccountFromAccountManager: no account found");
    } else {
      Logger.debug(logTag, "getAccountFromAccountManager: accounts=[" + accounts.toString() + "]");
      account = accounts[0];
    }

    return account;
  }
}
