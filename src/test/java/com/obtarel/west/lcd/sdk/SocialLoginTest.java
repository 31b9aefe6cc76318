/*
 * Robolectric tests for the SDK's Google and Facebook token flows, called through SocialAccount,
 * UnityWrapper and FacebookAuth. In each flow the SDK starts SDKWebViewProxyActivity with a
 * request code in its intent. Each test first sets up the device: permissions, accounts and tokens
 * in AccountManager, or an installed Facebook app. It then launches the proxy by hand from the
 * started intent, feeds it activity results, and checks the JSON reply given to the callback or
 * sent to a Unity game object. The reply field starts at the NOTHING sentinel, so a test can wait
 * for the first reply even when that reply is null.
 */
package com.obtarel.west.lcd.sdk;

import static com.obtarel.west.lcd.sdk.SdkTestSupport.await;
import static com.obtarel.west.lcd.sdk.SdkTestSupport.messages;
import static com.obtarel.west.lcd.sdk.SdkTestSupport.startSdk;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import com.obtarel.west.lcd.sdk.internal.auth.FacebookAuth;
import com.obtarel.west.lcd.sdk.internal.device.DeviceInfo;
import com.obtarel.west.lcd.sdk.internal.unity.UnityWrapper;
import com.obtarel.west.lcd.sdk.internal.web.NativeWebApi;
import com.obtarel.west.lcd.sdk.internal.web.SDKWebViewProxyActivity;
import com.obtarel.west.lcd.sdk.user.SocialAccount;

import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class SocialLoginTest {

    /**
     * The scope the SDK passes to getToken. The recovery test proves this by reading it back from
     * the grant intent's KEY_AUTHTOKEN extra, so tokens stored under any other scope would not be
     * found.
     */
    private static final String SCOPE = "audience:server:client_id:client-1";
    /**
     * Private marker object, so no reply the SDK gives can equal it; "no reply yet" is checked by
     * identity against it.
     */
    private static final Object NOTHING = new Object();
    /**
     * JUnit makes a new instance for each test, so every test starts with its own reply holding
     * NOTHING.
     */
    private final AtomicReference<Object> reply = new AtomicReference<>(NOTHING);

    /**
     * Sets the Google client id after the SDK starts. When asked, it also grants GET_ACCOUNTS and
     * WRITE_EXTERNAL_STORAGE on the application before the flow begins. The dialog test passes
     * false so that the SDK has to ask for both.
     */
    private Activity startWithGoogleAccount(boolean grantPermissions) throws Exception {
        Activity activity = startSdk(true);
        DeviceInfo.setGoogleClientId("client-1");
        if (grantPermissions) {
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.GET_ACCOUNTS, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }
        return activity;
    }

    private static Account addGoogleAccount() {
        // The type must be "com.google", because GoogleAuthUtil.getToken only looks at accounts of
        // that type.
        Account account = new Account("player@example.com", "com.google");
        shadowOf(AccountManager.get(RuntimeEnvironment.getApplication())).addAccount(account);
        return account;
    }

    /** Android starts the proxy activity that the SDK asked for; returns it. */
    private static Activity proxy(Activity from, int requestCode) {
        // Consumes the next started intent, so each call matches one start by the SDK, in order.
        // Request codes seen here are 100 for the first Google step, 200 for the recovery step and
        // 1234 for Facebook.
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(SDKWebViewProxyActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(requestCode, intent.getIntExtra("requestCode", 0));
        // setup() drives the activity through create, start and resume, so the proxy's own code
        // runs before the test reads what it started.
        return Robolectric.buildActivity(SDKWebViewProxyActivity.class, intent).setup().get();
    }

    @Test
    public void googleAccountGivesTheTokenOfTheDevicesAccount() throws Exception {
        Activity activity = startWithGoogleAccount(true);
        Account account = addGoogleAccount();
        // The token is stored under SCOPE before the request, so getToken finds it at once and no
        // recovery step is started.
        AccountManager.get(activity).setAuthToken(account, SCOPE, "google-token");

        SocialAccount.getGoogleAccount(activity, reply::set);
        proxy(activity, 100);
        // The reply arrives asynchronously, so the test waits until reply has left the sentinel
        // before comparing it.
        await(() -> reply.get() != NOTHING);
        assertEquals("{\"socialAccessToken\":\"google-token\"}", reply.get());
    }

    @Test
    public void withoutATokenYetTheRecoveryIntentRunsAndTheTokenIsFetchedAgain() throws Exception {
        Activity activity = startWithGoogleAccount(true);
        Account account = addGoogleAccount();

        // No token is stored yet, so getToken throws UserRecoverableAuthException carrying a grant
        // intent. The SDK answers that by starting a second proxy with request code 200.
        SocialAccount.getGoogleAccount(activity, reply::set);
        proxy(activity, 100);
        // The first fetch runs asynchronously, so the second proxy start has to be waited for
        // before proxy() can take it.
        await(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Activity recovery = proxy(activity, 200);
        // The recovery proxy starts the grant intent for result; its KEY_AUTHTOKEN extra holds the
        // scope that getToken was asked for.
        ShadowActivity.IntentForResult grant = shadowOf(recovery).getNextStartedActivityForResult();
        assertEquals(SCOPE, grant.intent.getStringExtra(AccountManager.KEY_AUTHTOKEN));

        // The token must be stored before the result is delivered. The SDK fetches again on
        // RESULT_OK, and an earlier delivery would find no token again.
        AccountManager.get(activity).setAuthToken(account, SCOPE, "granted-token");
        shadowOf(recovery).receiveResult(grant.intent, Activity.RESULT_OK, null);
        await(() -> reply.get() != NOTHING);
        assertEquals("{\"socialAccessToken\":\"granted-token\"}", reply.get());
    }

    @Test
    public void missingPermissionsAreAskedForThroughTheDialog() throws Exception {
        Activity activity = startWithGoogleAccount(false);

        SocialAccount.getGoogleAccount(activity, reply::set);
        Activity proxy = proxy(activity, 100);
        // Without the two permissions, the proxy first shows its own explanation dialog, whose
        // title and "all" message are checked against the app's strings.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.pre_permission_request_dialog_title), shadowOf(dialog).getTitle().toString());
        assertEquals(activity.getString(R.string.pre_permission_request_dialog_txt_all), shadowOf(dialog).getMessage().toString());

        dialog.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        // Runs the work posted by the button click, so the permission request has been made before
        // it is read.
        shadowOf(Looper.getMainLooper()).idle();
        // The order matters: assertArrayEquals expects GET_ACCOUNTS first and
        // WRITE_EXTERNAL_STORAGE second.
        assertArrayEquals(new String[] {Manifest.permission.GET_ACCOUNTS, Manifest.permission.WRITE_EXTERNAL_STORAGE},
                shadowOf(proxy).getLastRequestedPermission().requestedPermissions);
    }

    @Test
    public void unityGetsOnlyItsRequestIdWhenThePickerIsCancelled() throws Exception {
        Activity activity = startWithGoogleAccount(true);

        // Request id "7" and game object "Social"; the reply goes to that object's onSuccess
        // method, read back through messages().
        UnityWrapper.getGoogleAccount(activity, "7", "Social");
        Activity proxy = proxy(activity, 100);
        ShadowActivity.IntentForResult picker = shadowOf(proxy).getNextStartedActivityForResult();
        // Cancelling the account picker is not an error for Unity: onSuccess gets only the request
        // id, with no socialAccessToken.
        shadowOf(proxy).receiveResult(picker.intent, Activity.RESULT_CANCELED, null);
        assertEquals("{\"requestId\":\"7\"}", messages("Social", "onSuccess").get(0));
    }

    @Test
    public void facebookTokenComesFromTheFacebookApp() throws Exception {
        Activity activity = startSdk(true);

        // No app answers to com.facebook.katana's ProxyAuth yet, so the reply comes at once as an
        // empty JSON object.
        SocialAccount.getFacebookToken(activity, "fb-app", reply::set);
        assertEquals("{}", reply.get());

        // Registering the ProxyAuth component makes the Facebook app appear installed; the same
        // call then goes through the proxy with request code 1234.
        shadowOf(activity.getPackageManager()).addActivityIfNotPresent(new ComponentName("com.facebook.katana", "com.facebook.katana.ProxyAuth"));
        SocialAccount.getFacebookToken(activity, "fb-app", reply::set);
        Activity proxy = proxy(activity, 1234);
        ShadowActivity.IntentForResult app = shadowOf(proxy).getNextStartedActivityForResult();
        assertEquals("fb-app", app.intent.getStringExtra("client_id"));
        // The access_token extra of a RESULT_OK result becomes socialAccessToken, and the reply is
        // set before receiveResult returns.
        shadowOf(proxy).receiveResult(app.intent, Activity.RESULT_OK, new Intent().putExtra("access_token", "fb-token"));
        assertEquals("{\"socialAccessToken\":\"fb-token\"}", reply.get());
    }

    @Test
    public void aFacebookResultWithoutDataIsUnauthorized() throws Exception {
        Activity activity = startSdk(true);
        shadowOf(activity.getPackageManager()).addActivityIfNotPresent(new ComponentName("com.facebook.katana", "com.facebook.katana.ProxyAuth"));
        // A one-element array, so that the anonymous callback can write the status code it
        // receives.
        int[] status = {0};

        // FacebookAuth is driven directly so the test sees the numeric status passed to onSuccess.
        // onError throws, so any error path fails the test.
        new FacebookAuth(activity, "fb-app", new NativeWebApi.ResponseCallback() {
            @Override
            public void onSuccess(int result, JSONObject data) {
                status[0] = result;
            }

            @Override
            public void onError(Exception cause) {
                throw new AssertionError(cause);
            }
        }).login();
        Activity proxy = proxy(activity, 1234);
        // A cancelled result with no data still arrives through onSuccess, with status 401, and
        // not through onError.
        shadowOf(proxy).receiveResult(shadowOf(proxy).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        assertEquals(401, status[0]);
    }

    @Test
    public void unityGetsTheFacebookReplyWithItsRequestId() throws Exception {
        Activity activity = startSdk(true);

        // No Facebook app is registered here, so the reply comes at once; the Unity message still
        // carries the request id "5".
        UnityWrapper.getFacebookToken(activity, "fb-app", "5", "Social");
        assertEquals("5", new JSONObject(messages("Social", "onSuccess").get(0)).getString("requestId"));
    }
}
