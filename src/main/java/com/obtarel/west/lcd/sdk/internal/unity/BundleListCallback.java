/*
 * Adapts the virtual-currency bundle list result for Unity. An error goes straight to the
 * handler's failure path. Otherwise each bundle becomes a JSON object of nine fields, collected
 * under "items" and sent as the success payload.
 */
package com.obtarel.west.lcd.sdk.internal.unity;

import com.obtarel.west.lcd.sdk.LCDError;
import com.obtarel.west.lcd.sdk.bank.VCBundle;
import com.obtarel.west.lcd.sdk.internal.logging.Logger;
import com.obtarel.west.lcd.sdk.internal.user.CodedError;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class BundleListCallback implements VCBundle.VCBundleCallback {
    final UnityOpenSDKWeb webHandler;

    BundleListCallback(UnityOpenSDKWeb webHandler) {
        this.webHandler = webHandler;
    }

    @Override
    public void onComplete(List<VCBundle> bundles, LCDError error) {
        // Without a callback class there is no game object to tell.
        if (webHandler == null) {
            return;
        }
        if (error != null) {
            webHandler.onFailure(error);
        } else {
            try {
                JSONObject response = new JSONObject();
                JSONArray items = new JSONArray();
                // Items keep the list order; an empty list yields {"items":[]} plus whatever
                // requestId the handler adds.
                for (int i = 0; i < bundles.size(); i++) {
                    VCBundle bundle = bundles.get(i);
                    JSONObject item = new JSONObject();
                    item.put("sku", bundle.getSKU());
                    item.put("title", bundle.getTitle());
                    item.put("price", bundle.getPrice());
                    item.put("priceCode", bundle.getPriceCode());
                    item.put("displayPrice", bundle.getDisplayPrice());
                    item.put("detail", bundle.getDetail());
                    item.put("usdPrice", bundle.getUsdPrice());
                    item.put("currency", bundle.getCurrency());
                    item.put("value", bundle.getValue());
                    items.put(item);
                }
                response.put("items", items);
                webHandler.onSuccess(response);
            } catch (JSONException e) {
                Logger.errorWithThrowable(UnityWrapper.TAG, e.getMessage(), e);
                webHandler.onFailure(new CodedError(LCDError.ErrorType.LCD_ERROR, 500, e.getLocalizedMessage()));
            }
        }
    }
}
