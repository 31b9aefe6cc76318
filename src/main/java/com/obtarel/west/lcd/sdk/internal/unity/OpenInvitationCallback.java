/*
 * Reports the invitation UI outcome to Unity: a null error is a success with no data, so the game
 * object gets only its requestId, and any error goes to onFailure.
 */
package com.obtarel.west.lcd.sdk.internal.unity;

import com.obtarel.west.lcd.sdk.LCDError;
import com.obtarel.west.lcd.sdk.user.User;

final class OpenInvitationCallback implements User.OpenInvitationUICallback {
    final UnityOpenSDKWeb webHandler;

    OpenInvitationCallback(UnityOpenSDKWeb webHandler) {
        this.webHandler = webHandler;
    }

    @Override
    public void onComplete(LCDError error) {
        if (error == null) {
            webHandler.onSuccess(null);
        } else {
            webHandler.onFailure(error);
        }
    }
}
