/*
 * A translucent, untitled, non-cancellable dialog whose content is the SDK's shared WebView, shown
 * full screen when DeviceInfo.isFullScreen() is true.
 */
package com.obtarel.west.lcd.sdk.internal.web;

import android.app.Activity;
import android.app.Dialog;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import com.obtarel.west.lcd.sdk.internal.device.DeviceInfo;

/**
 * SDKのWebViewを表示するダイアログ。DeviceInfo.isFullScreen()の場合は全画面。
 */
class LoadingDialog extends Dialog {

    LoadingDialog(Activity activity) {
        super(activity, android.R.style.Theme_Translucent_NoTitleBar);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        if (DeviceInfo.isFullScreen()) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
        SDKWebView webView = SDKWebViewManager.getInstance().getWebView();
        // A view can have only one parent, so the shared WebView is detached from its previous
        // container first; without this, setContentView throws IllegalStateException.
        if (webView.getParent() != null) {
            ((ViewGroup) webView.getParent()).removeView(webView);
        }
        setContentView(webView);
        // The back key does not dismiss the dialog; only SDK code closes it.
        setCancelable(false);
    }
}
