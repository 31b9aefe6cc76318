/*
 * First stage of the Google token flow. It takes the account name chosen in the account picker and
 * starts GoogleTokenAuth for it. GoogleTokenCallback then reports the token to the same
 * ISocialTokenCallback. Any failure at this stage reports null.
 */
package com.obtarel.west.lcd.sdk.user;

import android.app.Activity;

import com.obtarel.west.lcd.sdk.internal.auth.GoogleTokenAuth;
import com.obtarel.west.lcd.sdk.internal.web.NativeWebApi;

import org.json.JSONException;
import org.json.JSONObject;

/**
 *  Googleアカウントの選択結果を受け取り、
 *  そのアカウントのトークン取得を開始するコールバック。
 */
final class GoogleLoginCallback implements NativeWebApi.ResponseCallback {

    final SocialAccount.ISocialTokenCallback callback;
    final Activity activity;

    GoogleLoginCallback(SocialAccount.ISocialTokenCallback callback, Activity activity) {
        this.callback = callback;
        this.activity = activity;
    }

    @Override
    public void onError(Exception exception) {
        exception.printStackTrace();
        if(callback != null) {
            callback.onComplete(null);
        }
    }

    /**
     * GoogleAccount取得成功後のコールバック。
     *
     * @param statusCode ステータスコード
     * @param jsonObject GoogleAccount取得後の結果。"googleAccount"キーを持つ。
     */
    @Override
    public void onSuccess(int statusCode, JSONObject jsonObject) {
        try {
            // jsonObject must not be null. A response without googleAccount reports null instead
            // of starting the token request.
            GoogleTokenAuth googleTokenAuth = new GoogleTokenAuth(
                    activity,
                    jsonObject.getString("googleAccount"),
                    null,
                    new GoogleTokenCallback(this));
            googleTokenAuth.start();
        } catch (JSONException e) {
            e.printStackTrace();
            if (callback != null) callback.onComplete(null);
        }
    }
}
