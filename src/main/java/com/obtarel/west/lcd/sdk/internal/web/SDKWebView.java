/*
 * A WebView with JavaScript enabled, which the SDK page's scripts and the evaluateJavascript
 * replies from SDKWebViewClient both rely on.
 */
package com.obtarel.west.lcd.sdk.internal.web;

import android.annotation.SuppressLint;
import android.content.Context;
import android.webkit.WebView;

/**
 * 外部通信用WebView。SDKのページのスクリプトを実行できる。
 */
public class SDKWebView extends WebView {

    @SuppressLint("SetJavaScriptEnabled")
    public SDKWebView(Context context) {
        super(context);
        getSettings().setJavaScriptEnabled(true);
    }
}
