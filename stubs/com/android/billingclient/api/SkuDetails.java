// Stand-in for the Google Play Billing library (billing is a service that is not rebuilt): a
// product of the store, read from its JSON (productId, type, price, price_currency_code,
// price_amount_micros).
package com.android.billingclient.api;

import org.json.JSONException;
import org.json.JSONObject;

public class SkuDetails {

    private final JSONObject m_json;

    public SkuDetails(String jsonSkuDetails) throws JSONException {
        m_json = new JSONObject(jsonSkuDetails);
    }

    public String getSku() {
        return m_json.optString("productId");
    }

    public String getType() {
        return m_json.optString("type");
    }

    public String getPrice() {
        return m_json.optString("price");
    }

    public String getPriceCurrencyCode() {
        return m_json.optString("price_currency_code");
    }

    public long getPriceAmountMicros() {
        return m_json.optLong("price_amount_micros");
    }
}
