/*
 * Entry points for fetching a Google or Facebook access token. Each one builds its callback chain,
 * starts the platform flow and later delivers the result through ISocialTokenCallback.
 */
package com.obtarel.west.lcd.sdk.user;

import android.app.Activity;

import com.obtarel.west.lcd.sdk.internal.auth.FacebookAuth;
import com.obtarel.west.lcd.sdk.internal.auth.GoogleAccountAuth;
import com.obtarel.west.lcd.sdk.internal.web.NativeWebApi;

import org.json.JSONException;

/**
 * Google/Facebookのトークンを取得するためのクラス。
 */
public class SocialAccount {

    /** TAG for Log */
    static String TAG = SocialAccount.class.getSimpleName();

    public interface ISocialTokenCallback {
        /**
         * Receives a JSON string with socialAccessToken, a JSON string with error, or null,
         * depending on the provider and the outcome.
         */
        void onComplete(String accessToken);
    }

    /**
     *  ユーザにGoogleアカウントを選択させ、そのトークンを取得して
     *  callbackに通知する。
     */
    public static void getGoogleAccount(Activity activity,
                                        ISocialTokenCallback callback) {
        NativeWebApi.ResponseCallback googleLoginCallback = new GoogleLoginCallback(callback, activity);

        GoogleAccountAuth googleAccountAuth = new GoogleAccountAuth(activity, googleLoginCallback);
        googleAccountAuth.launchAccountPicker();
    }

    public static void getFacebookToken(Activity activity, String applicationId,
                                        ISocialTokenCallback callback) {
        NativeWebApi.ResponseCallback facebookCallback = new FacebookTokenCallback(callback);

        FacebookAuth facebookAuth = new FacebookAuth(activity, applicationId, facebookCallback);
        try {
            // A JSONException from login is only printed, so in that case the callback may never
            // be called.
            facebookAuth.login();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
