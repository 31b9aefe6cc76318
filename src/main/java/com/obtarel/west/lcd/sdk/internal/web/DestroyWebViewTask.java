/*
 * Tears down the manager's shared web view on the UI thread, then clears the field so a later open
 * can create another one.
 */
package com.obtarel.west.lcd.sdk.internal.web;

class DestroyWebViewTask implements Runnable {
    final SDKWebViewManager owner;

    DestroyWebViewTask(SDKWebViewManager owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        if (owner.webView != null) {
            owner.webView.stopLoading();
            owner.webView.removeAllViews();
            owner.webView.destroy();
            owner.webView = null;
        }
    }
}
