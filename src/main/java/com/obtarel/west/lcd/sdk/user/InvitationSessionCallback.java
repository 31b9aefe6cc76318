/*
 * Continues the invitation retry after a session update. On success it opens the invitation UI
 * again with the same handler, whose retried flag now sends a second failure to the caller. On
 * failure it reports the error directly.
 */
package com.obtarel.west.lcd.sdk.user;

import com.obtarel.west.lcd.sdk.LCDError;
import com.obtarel.west.lcd.sdk.internal.web.SDKWebViewManager;

import org.json.JSONObject;

class InvitationSessionCallback implements SDKWebViewManager.ResultCallback {
    final User.OpenInvitationHandler parent;

    InvitationSessionCallback(User.OpenInvitationHandler parent) {
        this.parent = parent;
    }

    @Override
    public void onSuccess(JSONObject result) {
        // 再トライ
        SDKWebViewManager.getInstance().open(parent.activity, SDKWebViewManager.RequestType.INVITATION, null, parent);
    }

    @Override
    public void onFailure(LCDError error) {
        if (parent.callback != null) {
            parent.callback.onComplete(error);
        }
    }
}
