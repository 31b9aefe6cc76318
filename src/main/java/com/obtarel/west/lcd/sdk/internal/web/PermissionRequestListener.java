/*
 * Handles a click in the dialog by asking the proxy activity for whichever of the two permissions
 * was not granted when this listener was built.
 */
package com.obtarel.west.lcd.sdk.internal.web;

import android.Manifest;
import android.content.DialogInterface;

/**
 *  ユーザにパーミッション設定を促すダイアログのボタンが
 *  押下された際に、必要なパーミッション情報を取得するリ
 *  クエストを発行する。
 */
class PermissionRequestListener implements DialogInterface.OnClickListener {
    
    final SDKWebViewProxyActivity activity;
    final boolean accountPermissionGranted;
    final boolean storagePermissionGranted;

    PermissionRequestListener(SDKWebViewProxyActivity activity, boolean accountPermissionGranted, boolean storagePermissionGranted) {
        this.activity = activity;
        this.accountPermissionGranted = accountPermissionGranted;
        this.storagePermissionGranted = storagePermissionGranted;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // If both flags are false, both permissions are requested. If only the account flag is
        // false, only accounts are requested. Every other case, including both flags true,
        // requests storage.
        String[] permissions = (!accountPermissionGranted && !storagePermissionGranted) ?
                new String[]{Manifest.permission.GET_ACCOUNTS, Manifest.permission.WRITE_EXTERNAL_STORAGE} :
                (!accountPermissionGranted) ?
                        new String[]{Manifest.permission.GET_ACCOUNTS} :
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE};
        // Android returns request code 100 with the result in the activity's permission-result
        // callback.
        activity.requestPermissions(permissions, 100);
    }
}
