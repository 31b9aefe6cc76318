/*
 * Exercises virtual-currency bundles and purchases against the test server and PlayBillingService.
 * getAsList waits on the main looper for VCBundle's callback and leaves the bundles and the error
 * in the shared references. A purchase is a dialogue with the SDK page: the page asks for params,
 * then asks to purchase, which starts SDKWebViewProxyActivity. The proxy opens the store screen
 * for a result, the store's answer goes back to the page, and only the page's later result call
 * reaches the Wallet callback.
 */
package com.obtarel.west.lcd.sdk;

import static com.obtarel.west.lcd.sdk.SdkTestSupport.answer;
import static com.obtarel.west.lcd.sdk.SdkTestSupport.await;
import static com.obtarel.west.lcd.sdk.SdkTestSupport.pageCalls;
import static com.obtarel.west.lcd.sdk.SdkTestSupport.startSdk;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.android.vending.billing.PlayBillingService;
import com.obtarel.west.lcd.sdk.bank.VCBundle;
import com.obtarel.west.lcd.sdk.bank.Wallet;
import com.obtarel.west.lcd.sdk.internal.device.DeviceInfo;
import com.obtarel.west.lcd.sdk.internal.web.SDKWebViewProxyActivity;
import com.obtarel.west.lcd.sdk.user.StoreAccount;

import java.security.InvalidParameterException;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class BillingTest {

    /**
     * The last getAsList result; both are set on every callback, so a null here means the callback
     * gave null, not that it never ran.
     */
    private final AtomicReference<List<VCBundle>> list = new AtomicReference<>();
    private final AtomicReference<LCDError> failure = new AtomicReference<>();

    private void getAsList(Activity activity) throws Exception {
        // A one-element array because the lambda cannot assign a local; await pumps the main
        // looper until the callback flips it.
        boolean[] done = {false};
        VCBundle.getAsList(activity, (bundles, error) -> {
            list.set(bundles);
            failure.set(error);
            done[0] = true;
        });
        await(() -> done[0]);
    }

    /**
     * Reads DeviceInfo's private singleton, so startSdk must have created one first; turning
     * sandbox off and choosing GOOGLE makes getAsList join the store's prices to the server's
     * bundles.
     */
    private static void googleStore() throws Exception {
        Object deviceInfo = SdkTestSupport.field(DeviceInfo.class, "instance").get(null);
        SdkTestSupport.field(DeviceInfo.class, "sandbox").set(deviceInfo, false);
        DeviceInfo.setStoreType(StoreAccount.StoreType.GOOGLE);
    }

    @Test
    public void theGoogleStoreJoinsItsPricesToTheServersBundles() throws Exception {
        Activity activity = startSdk(true);
        googleStore();
        // The store knows only vc.small, so of the server's two bundles only that one comes back.
        // 1990000 is in micros: 1990000 / 1,000,000 = 1.99, shown as ¥2 because yen has no decimal
        // places; the USD price 0.99 comes from the server's bundle.
        PlayBillingService.listProduct("vc.small", "Small gems", "100 gems", 1990000, "JPY");

        getAsList(activity);
        assertEquals(1, list.get().size());
        VCBundle small = list.get().get(0);
        assertEquals("Small gems", small.getTitle());
        assertEquals("100 gems", small.getDetail());
        assertEquals(1.99, small.getPrice(), 0);
        assertEquals("JPY", small.getPriceCode());
        assertEquals("¥2", small.getDisplayPrice());
        assertEquals(0.99, small.getUsdPrice(), 0);

        // With billing unavailable the earlier list object comes back with no error; with AMAZON
        // there is no list and the error is 404.
        List<VCBundle> cached = list.get();
        PlayBillingService.setAvailable(false);
        getAsList(activity);
        assertEquals(cached, list.get());
        assertNull(failure.get());

        DeviceInfo.setStoreType(StoreAccount.StoreType.AMAZON);
        getAsList(activity);
        assertNull(list.get());
        assertEquals(404, failure.get().getErrorCode());
    }

    /** Opens the purchase page for the bundle and has the page ask for the purchase; returns the store's screen. */
    private static ShadowActivity.IntentForResult purchase(Activity activity, VCBundle bundle, AtomicReference<Wallet> wallet) throws Exception {
        // The wallet reference is filled only when the page later sends its result, not by the
        // store's answer.
        bundle.purchase(activity, (w, error) -> wallet.set(w));
        // The page first asks for the purchase parameters as call 1; the answer must name this
        // bundle's SKU.
        pageCalls("params", "1", new JSONObject());
        assertEquals(bundle.getSKU(), answer("1").getJSONObject("data").getString("sku"));

        // The purchase call, id 2, starts the proxy activity with requestCode 809 in its extras;
        // setting the proxy up makes it start the store screen for a result.
        pageCalls("purchase", "2", new JSONObject().put("sku", bundle.getSKU()));
        Intent proxyIntent = shadowOf(activity).getNextStartedActivity();
        assertEquals(809, proxyIntent.getIntExtra("requestCode", 0));
        Activity proxy = Robolectric.buildActivity(SDKWebViewProxyActivity.class, proxyIntent).setup().get();
        ShadowActivity.IntentForResult screen = shadowOf(proxy).getNextStartedActivityForResult();
        // Feeding the store screen's result back to the proxy is what answers call 2;
        // PlayBillingService builds that result from the screen's own intent.
        shadowOf(proxy).receiveResult(screen.intent, Activity.RESULT_OK, PlayBillingService.purchaseScreenResult(screen.intent));
        return screen;
    }

    @Test
    public void aPaidPurchaseGivesTheReceiptAndThePagesWallet() throws Exception {
        Activity activity = startSdk(true);
        getAsList(activity);
        PlayBillingService.listProduct("vc.small", "Small gems", "100 gems", 990000, "USD");
        // Without this the store declines the payment, as the next test shows.
        PlayBillingService.allowNextPurchase();
        AtomicReference<Wallet> wallet = new AtomicReference<>();

        purchase(activity, list.get().get(0), wallet);
        // Call 2 is answered with status 200 and a receipt, a JSON string whose productId is the
        // SKU bought.
        JSONObject answer = answer("2");
        assertEquals(200, answer.getInt("status"));
        assertEquals("vc.small", new JSONObject(answer.getJSONObject("data").getString("receipt")).getString("productId"));

        // The page's result call, id 3, carries the balance and currency that the Wallet callback
        // reports.
        pageCalls("result", "3", new JSONObject().put("balance", 350).put("currency", "gem"));
        assertEquals(350, wallet.get().getBalance());
        assertEquals("gem", wallet.get().getCurrency());
    }

    @Test
    public void anUnpaidPurchaseAnswersThePageWithTheError() throws Exception {
        Activity activity = startSdk(true);
        getAsList(activity);
        PlayBillingService.listProduct("vc.small", "Small gems", "100 gems", 990000, "USD");

        purchase(activity, list.get().get(0), new AtomicReference<>());
        JSONObject data = answer("2").getJSONObject("data");
        // A declined payment answers call 2 with an error code and no receipt.
        assertFalse(data.has("receipt"));
        assertEquals(PlayBillingService.RESULT_PAYMENT_DECLINED, data.getJSONObject("error").getInt("code"));
    }

    @Test
    public void unavailableBillingFinishesTheProxyAndThePagesResultReachesTheWallet() throws Exception {
        Activity activity = startSdk(true);
        getAsList(activity);
        PlayBillingService.setAvailable(false);
        AtomicReference<LCDError> error = new AtomicReference<>();
        VCBundle bundle = list.get().get(0);

        // This callback keeps only the error, which must stay null until the page's own result
        // call.
        bundle.purchase(activity, (w, e) -> error.set(e));
        pageCalls("purchase", "1", new JSONObject().put("sku", bundle.getSKU()));
        ActivityController<SDKWebViewProxyActivity> proxy =
                Robolectric.buildActivity(SDKWebViewProxyActivity.class, shadowOf(activity).getNextStartedActivity()).setup();
        // With billing unavailable the proxy answers call 1 with RESULT_BILLING_UNAVAILABLE and
        // finishes itself.
        assertEquals(PlayBillingService.RESULT_BILLING_UNAVAILABLE, answer("1").getJSONObject("data").getJSONObject("error").getInt("code"));
        assertTrue(proxy.get().isFinishing());
        // Running the proxy through to destroy still calls nothing back; only the page's result
        // carrying an lcd-type error does, with its code 3.
        proxy.pause().stop().destroy();
        assertNull(error.get());

        pageCalls("result", "2", new JSONObject().put("error", new JSONObject().put("type", "lcd").put("code", 3)));
        assertEquals(3, error.get().getErrorCode());
    }

    @Test
    public void purchaseOnAFinishingActivityThrows() throws Exception {
        Activity activity = startSdk(true);
        getAsList(activity);
        activity.finish();
        // A finishing activity is rejected up front with InvalidParameterException.
        assertThrows(InvalidParameterException.class, () -> list.get().get(0).purchase(activity, (w, error) -> { }));
    }
}
