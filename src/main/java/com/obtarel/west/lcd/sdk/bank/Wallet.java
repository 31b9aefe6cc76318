/*
 * Holds a virtual-currency balance and its currency as returned by the server. getCurrentBalance
 * requests /bank/balance. BalanceResponseHandler, also used by VCBundle.purchase, parses the
 * response into a new Wallet, stores it in the static cachedWallet and passes it to the callback.
 * On a parse error or request failure, the callback gets the last cached wallet, possibly null,
 * together with the error.
 */
package com.obtarel.west.lcd.sdk.bank;

import android.app.Activity;

import com.obtarel.west.lcd.sdk.LCDError;
import com.obtarel.west.lcd.sdk.internal.logging.Logger;
import com.obtarel.west.lcd.sdk.internal.user.CodedError;
import com.obtarel.west.lcd.sdk.internal.web.SDKWebViewManager;
import com.obtarel.west.lcd.sdk.internal.web.WebRequests;

import org.json.JSONException;
import org.json.JSONObject;

public class Wallet {

    private static final String TAG = Wallet.class.getSimpleName();

    /*
     * サーバから取得されたVC残高
     */
    private int balance;
    private String currency;

    private Wallet() { }
    /**
     * Package-private, so only code in this package builds wallets from server data.
     */
    Wallet(int balance, String currency) {
        this();
        this.balance = balance;
        this.currency = currency;
    }

    /*
     * 口座の残高をしめす
     */
    public int getBalance() {
        return balance;
    }

    /*
     * 残高の通貨
     */
    public String getCurrency() { return currency; }

    /*
     * 現在の残高をサーバから取得し、callbackに通知する
     */
    public static void getCurrentBalance(Activity activity, WalletCallback callback) {
        WebRequests.sendRequest(activity,
                WebRequests.HttpMethod.GET,
                "/bank/balance",
                null,
                null,
                 new BalanceResponseHandler(callback));
    }

    public interface WalletCallback {
        /**
         * レスポンスコールバック。コードは参考情報。
         * @param wallet Walletのオブジェクト
         * @param error エラーオブジェクト
         */
        void onComplete(Wallet wallet, LCDError error);
    }

    /**
     * Static, so a failure returns the most recent wallet that any request in the process
     * produced.
     */
    private static Wallet cachedWallet;

    static class BalanceResponseHandler implements SDKWebViewManager.ResultCallback {
        private WalletCallback callback;

        public BalanceResponseHandler(WalletCallback callback) {
            this.callback = callback;
        }

        @Override
        public void onSuccess(JSONObject json) {
            Logger.debug(TAG, "getCurrentBalance.onSuccess: json=" + json.toString());
            // Without a callback the response is only logged, not parsed, so the cache is not
            // updated either.
            if (callback == null) {
                Logger.warn(TAG, "getCurrentBalance.onSuccess: called without a callback!");
            } else {
                try {
                    Wallet balance = new Wallet(
                            json.getInt("balance"),
                            json.getString("currency"));
                    cachedWallet = balance;
                    callback.onComplete(balance,null);
                } catch (JSONException e) {
                    Logger.errorWithThrowable(TAG,e.getMessage(),e);
                    CodedError codedError = new CodedError(LCDError.ErrorType.LCD_ERROR,500, e.getMessage());
                    // A response lacking balance or currency yields the previous wallet plus a 500
                    // LCD_ERROR.
                    callback.onComplete(cachedWallet, codedError);
                }
            }
        }

        @Override
        public void onFailure(LCDError error) {
            // The error is logged whether or not a callback exists.
            Logger.error(TAG, "getCurrentBalance.onFailure: error=" + error.toString());
            if (callback == null) {
                Logger.warn(TAG, "getCurrentBalance.onFailure: called without a callback!");
            } else {
                callback.onComplete(cachedWallet, error);
            }
        }
    }

}
