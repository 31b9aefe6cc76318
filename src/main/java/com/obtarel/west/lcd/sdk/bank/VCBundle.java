/*
 * Models a virtual-currency bundle and loads the list of bundles in two stages. getAsList requests
 * /bank/inventory from the server. InventoryResponseHandler then either builds bundles straight
 * from the server items in sandbox mode, or, for the Google store, starts BillingClient setup and
 * lets InventoryListener merge store titles, descriptions and prices with the server data. Each
 * successful list replaces the static cachedBundles; onError and onFailure return that cache in
 * place of an error once it is filled. purchase serialises one bundle to JSON and opens the SDK
 * web view, reporting the resulting balance through Wallet's handler.
 */
package com.obtarel.west.lcd.sdk.bank;

import android.app.Activity;

import com.obtarel.west.lcd.sdk.LCDError;
import com.obtarel.west.lcd.sdk.internal.billing.BillingClient;
import com.obtarel.west.lcd.sdk.internal.billing.util.BillingError;
import com.obtarel.west.lcd.sdk.internal.billing.util.BillingInventory;
import com.obtarel.west.lcd.sdk.internal.billing.util.BillingItem;
import com.obtarel.west.lcd.sdk.internal.device.DeviceInfo;
import com.obtarel.west.lcd.sdk.internal.logging.Logger;
import com.obtarel.west.lcd.sdk.internal.user.CodedError;
import com.obtarel.west.lcd.sdk.internal.web.SDKWebViewManager;
import com.obtarel.west.lcd.sdk.internal.web.WebRequests;
import com.obtarel.west.lcd.sdk.user.StoreAccount;

import java.math.BigDecimal;
import java.security.InvalidParameterException;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Currency;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/*
仮想通貨(VC)のバンドル情報を取り扱うクラス。
 */
public class VCBundle {

    private static final String TAG = VCBundle.class.getSimpleName();

    /*
    ストア上のアイテムのSKU
     */
    private String sku;
    /*
    VCバンドルのタイトル。ストアでの登録どおり
     */
    private String title;
    /*
    価格。ストアから取得できない場合はUSDでの価格
     */
    private double price;

    /**
     * Currency code of price: the store's code when the store gave a price, USD otherwise, and
     * null for sandbox bundles.
     */
    private String priceCode;

    /*
    ユーザーに表示してよい、国際化された価格など
     */
    private String displayPrice;
    /*
    ユーザー向け説明書き
     */
    private String detail;
    
    /*
    USDでの価格
     */
    private double usdPrice;

    /*
    サーバ側で返される通貨
     */
    private String currency;

    /*
    サーバ側で返されるVCの値
     */
    private int value;

    /**
     * On success vcList is filled and error is null. On failure vcList is null with the error,
     * except that onError and onFailure return a cached list with a null error, so error is null
     * whenever a list is returned.
     */
    public interface VCBundleCallback {
        /**
         * レスポンスコールバック。コードは参考情報。
         * @param vcList VC BundleのArrayList
         * @param error エラーオブジェクト
         */
        void onComplete(List<VCBundle> vcList, LCDError error);
    }

    /*
    コンストラクタ
     */
    private VCBundle(String sku, String title, double price, String priceCode, String displayPrice, String detail, double usdPrice, String currency, int value) {
        this.sku = sku;
        this.title = title;
        this.price = price;
        this.priceCode = priceCode;
        this.displayPrice = displayPrice;
        this.detail = detail;
        this.usdPrice = usdPrice;
        this.currency = currency;
        this.value = value;
    }
    
    public String getSKU() {
        return sku;
    }
    
    public String getTitle() {
        return title;
    }
    
    public double getPrice() {
        return price;
    }

    public String getPriceCode() { return priceCode; };

    public String getDisplayPrice() { return displayPrice; };

    public double getUsdPrice() {
        return usdPrice;
    }
    
    public String getDetail() {
        return detail;
    }

    public String getCurrency() {
        return currency;
    }

    public int getValue() {
        return value;
    }

    /*
    サーバに登録されたVCバンドルの一覧を取得する。
    結果はcallbackに通知される。
     */
    public static void getAsList(Activity activity, VCBundleCallback callback) {
        // The activity is passed to the request and also kept by the handler, because Google store
        // setup needs it later.
        WebRequests.sendRequest(
                activity,
                WebRequests.HttpMethod.GET,
                "/bank/inventory",
                null,
                null,
                new InventoryResponseHandler(activity, callback));
    }

    /*
    VCバンドルを購入する。
    SDKのWebViewで購入処理を開始する。
     */
    public void purchase(Activity activity, Wallet.WalletCallback callback) {
        // Checked first, so no web view is opened for a missing or finishing activity.
        if (activity == null || activity.isFinishing()) {
            // 引数エラー
            throw new InvalidParameterException();
        }
        try {
            // Every field except displayPrice is sent. JSONObject.put removes the key when the
            // value is null, as with sandbox title and priceCode, and it throws JSONException for
            // NaN or infinite doubles.
            JSONObject vcbo = new JSONObject();
            vcbo.put("sku", sku);
            vcbo.put("title", title);
            vcbo.put("price", price);
            vcbo.put("priceCode", priceCode);
            vcbo.put("detail", detail);
            vcbo.put("usdPrice", usdPrice);
            vcbo.put("currency", currency);
            vcbo.put("value", value);

            // The post-purchase balance reaches the callback through
            // Wallet.BalanceResponseHandler, which also refreshes the cached wallet on success.
            SDKWebViewManager.getInstance().open(activity,
                    SDKWebViewManager.RequestType.PURCHASE,
                    vcbo,
                    new Wallet.BalanceResponseHandler(callback));
        } catch (JSONException e) {
            // JSONエラー。エラーをコールバックに通知する
            Logger.error(TAG, "purchase: this="+this.toString());
            // The callback is optional; when called, it gets a null wallet together with a 500
            // LCD_ERROR.
            CodedError codedError = new CodedError(LCDError.ErrorType.LCD_ERROR,500, e.getMessage());
            if (callback != null) {
                callback.onComplete(null, codedError);
            }
        }
    }

    /*
    このオブジェクトを表す文字列
     */
    @Override
    public String toString() {
        // displayPrice is not included.
        return "VCBundle [sku=" + sku + ", title=" + title + ", price=" + price + ", priceCode="
                + priceCode + ", detail=" + detail + ", usdPrice=" + usdPrice + ", currency=" + currency
                + ", value=" + value + "]";
    }

    /**
     * currencyCodeに対応した形式でpriceをstringとして整形する
     * @param currencyCode　ISO 4217に対応した通貨コード
     * @param price　通貨の値
     * @return　整形された価格。通貨コードが不正な場合は通貨コードと値を連結した文字列
     */
    private static String formatDisplayPrice(String currencyCode, double price) {
        // Fallback is plain concatenation, used when Currency rejects the code; for example, code
        // ?? and 1.99 give ??1.99.
        String displayPrice = currencyCode + price;
        try {
            Currency currency = Currency.getInstance(currencyCode);
            // The default locale decides symbol placement and separators, and the currency decides
            // the symbol and the maximum number of decimals; for example, USD and 4.99 under a US
            // locale give $4.99.
            NumberFormat format = NumberFormat.getCurrencyInstance(Locale.getDefault());
            format.setCurrency(currency);
            format.setMaximumFractionDigits(currency.getDefaultFractionDigits());
            displayPrice = format.format(price);
        } catch (IllegalArgumentException e) {
            // 不正な通貨コードが渡されるとIllegalArgumentExceptionが投げられる
            Logger.warn(TAG, "Error creating display price: currencyCode=" + currencyCode + " price=" + price + " e=" + e.toString());
        }
        return displayPrice;
    }

    /**
     * JSONArray()のbundlesからskuの配列を作成する
     * @param bundles バンドル情報のJSON配列
     * @return skuのリスト
     */
    private static List<String> parseSkus(JSONArray bundles) {
        // On a JSON error, the SKUs read before the failing item are returned and every bundle is
        // logged; a second failure while logging is only logged.
        List<String> skuList = new ArrayList<String>();
        try {
            for(int i = 0; i < bundles.length(); i++) {
                JSONObject jsonObject = bundles.getJSONObject(i);
                String sku = jsonObject.getString("sku");
                skuList.add(sku);
            }
        } catch (JSONException e) {
            Logger.errorWithThrowable(TAG, "skusFromJSONBundles: error processing bundles", e);
            try {
                for (int i = 0; i < bundles.length(); i++) {
                    Logger.error(TAG, "skusFromJSONBundles: -> " + bundles.getJSONObject(i).toString());
                }
            } catch (JSONException ee) {
                Logger.errorWithThrowable(TAG, "skusFromJSONBundles: double exception, really broken bundles data", ee);
            }
        }
        return skuList;
    }

    /**
     * 前回取得したVCBundleの一覧。
     * 取得エラーの場合はこの前回値が返される
     */
    private static List<VCBundle> cachedBundles;

    /**
     * BillingClient listener that holds the server's items until store setup finishes. onReady
     * queries the store for those SKUs and merges the results.
     */
    private static class InventoryListener implements BillingClient.BillingListener {
        private JSONArray bundles;
        private VCBundleCallback callback;

        public InventoryListener(JSONArray bundles, VCBundleCallback callback) {
            this.bundles = bundles;
            this.callback = callback;
        }

        // ストアからの在庫管理情報の取得完了
        @Override
        public void onReady(BillingClient billingManager) {
            try {
                // Items the store does not return are skipped below, so the list can be shorter
                // than the server's and may be empty.
                BillingInventory billingInventory = billingManager.queryInventory(true, parseSkus(bundles));
                List<VCBundle> vcBundles = new ArrayList<VCBundle>();
                for (int i = 0; i < bundles.length(); i++) {
                    JSONObject json = bundles.getJSONObject(i);
                    String sku = json.getString("sku");
                    BillingItem pd = billingInventory.getItem(sku);
                    if (pd != null) {
                        // Starts from the server's USD price and is replaced only when the store
                        // reports a non-empty micros amount.
                        double price = json.getDouble("usdPrice");
                        String priceCode = "USD";
                        if (pd.getPriceAmountMicros() != null && !pd.getPriceAmountMicros().isEmpty()) { //ストアから価格が取得できた場合はストアの価格で表示する
                            priceCode = pd.getPriceCurrencyCode();
                            String strStorePrice = pd.getPriceAmountMicros();
                            // Converts micros to units, rounded up to cents. For example, 4990000
                            // becomes 4.990000 after movePointLeft(6) and 4.99 at scale 2, while
                            // 1234567 becomes 1.234567 and rounds up to 1.24.
                            BigDecimal storePrice = new BigDecimal(strStorePrice);
                            storePrice = storePrice.movePointLeft(6);
                            storePrice = storePrice.setScale(2, BigDecimal.ROUND_CEILING);
                            price = storePrice.doubleValue();
                        }
                        // Title and description come from the store; usdPrice, currency and value
                        // come from the server item, so usdPrice keeps the server figure even when
                        // price is the store's.
                        VCBundle vcBundle = new VCBundle(sku,
                                                        pd.getTitle(),
                                                        price,
                                                        priceCode,
                                                        formatDisplayPrice(priceCode, price),
                                                        pd.getDescription(),
                                                        json.getDouble("usdPrice"),
                                                        json.getString("currency"),
                                                        json.getInt("value"));
                        vcBundles.add(vcBundle);
                    }
                }
                // The cache is replaced only after every item was processed, so a JSON error
                // partway leaves the previous list in place.
                cachedBundles = vcBundles;
                callback.onComplete(vcBundles, null);
            } catch (JSONException e) {
                Logger.errorWithThrowable(TAG, e.getMessage(), e);
                // JSON errors map to code 500, while billing errors below keep the store's
                // response code and message.
                CodedError error = new CodedError(LCDError.ErrorType.LCD_ERROR,
                        500,
                        e.getMessage());
                callback.onComplete(null, error);
            } catch (BillingError e) {
                Logger.errorWithThrowable(TAG, e.getMessage(), e);
                CodedError error = new CodedError(LCDError.ErrorType.LCD_ERROR,
                        e.getResult().getResponse(),
                        e.getResult().getMessage());
                callback.onComplete(null, error);
            }
        }

        // ストアからの在庫管理情報の取得（エラーハンドリング）
        @Override
        public void onError(LCDError error) {
            // A setup failure yields the cached list with no error when one exists; otherwise,
            // since the cache is null, it yields null with the error.
            if (callback != null) {
                if (cachedBundles != null) {
                    Logger.error(TAG, error.toString());
                    callback.onComplete(cachedBundles, null);
                } else {
                    callback.onComplete(cachedBundles, error);
                }
            }
        }
    }

    /**
     * Handles the /bank/inventory response and keeps the activity for BillingClient.startSetup.
     */
    private static class InventoryResponseHandler implements SDKWebViewManager.ResultCallback {

        private VCBundleCallback callback;
        private Activity activity;

        public InventoryResponseHandler(Activity activity, VCBundleCallback callback) {
            this.activity = activity;
            this.callback = callback;
        }

        // サーバからの在庫管理情報の取得完了
        @Override
        public void onSuccess(JSONObject json) {
            Logger.debug(TAG, "payload : " + json.toString());
            try {
                // A response without an items array goes to the JSON catch as a 500 error.
                JSONArray bundles = json.getJSONArray("items");
                // In sandbox the store is never queried.
                if (DeviceInfo.isSandbox()) {
                    // sandboxの場合、ストアと連携しない
                    List<VCBundle> vcBundles = new ArrayList<VCBundle>();
                    for (int i = 0; i < bundles.length(); i++) {
                        JSONObject jsonObject = bundles.getJSONObject(i);
                        // Sandbox bundles have no title, a price of -1.0, a null priceCode and an
                        // empty detail; the display price is formatted from usdPrice in USD.
                        VCBundle vcBundle = new VCBundle(jsonObject.getString("sku"),
                                                        null,
                                                        -1.0d,
                                                        null,
                                                        formatDisplayPrice("USD", jsonObject.getDouble("usdPrice")),
                                                        "",
                                                        jsonObject.getDouble("usdPrice"),
                                                        jsonObject.getString("currency"),
                                                        jsonObject.getInt("value"));
                        vcBundles.add(vcBundle);
                    }
                    cachedBundles = vcBundles;
                    if (callback != null) {
                        callback.onComplete(vcBundles, null);
                    }
                } else {
                    // Only the Google store is queried. Other store types get a 404 LCD_ERROR, and
                    // the cache is left untouched.
                    if (DeviceInfo.getStoreType() == StoreAccount.StoreType.GOOGLE) {
                        BillingClient.startSetup(activity, new InventoryListener(bundles, callback));
                    } else {
                        // Google以外のストアには未対応
                        String message = "'getAsList' for store type "+DeviceInfo.getStoreType()+" is unsupported";
                        Logger.error(TAG, message);
                        if (callback != null) {
                            callback.onComplete(null, new CodedError(LCDError.ErrorType.LCD_ERROR,
                                    404, message));
                        }
                    }
                }
            } catch (JSONException e) {
                Logger.errorWithThrowable(TAG, e.getMessage(), e);
                CodedError error = new CodedError(LCDError.ErrorType.LCD_ERROR,
                        500,
                        e.getMessage());
                if (callback != null) {
                    callback.onComplete(null, error);
                }
            }
        }

        // サーバからの在庫管理情報の取得（エラーハンドリング）
        @Override
        public void onFailure(LCDError error) {
            // Same fallback as InventoryListener.onError: the cached list with a null error, or a
            // null list with the error.
            if (callback != null) {
                if (cachedBundles != null) {
                    Logger.error(TAG, error.toString());
                    callback.onComplete(cachedBundles, null);
                } else {
                    callback.onComplete(cachedBundles, error);
                }
            }
        }
    }
}
