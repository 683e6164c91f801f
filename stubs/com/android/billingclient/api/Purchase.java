// Stand-in for the Google Play Billing library (billing is a service that is not rebuilt): a
// purchase, read from its JSON (productId, purchaseState as a PurchaseState value, purchaseToken,
// acknowledged), with the original JSON and the signature the store gave it.
package com.android.billingclient.api;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.List;

public class Purchase {

    private final String m_originalJson;
    private final String m_signature;
    private final JSONObject m_json;
    /**
     * Starts as the JSON says; the store sets it when the purchase is acknowledged.
     */
    boolean m_acknowledged;

    public Purchase(String jsonPurchaseInfo, String signature) throws JSONException {
        m_originalJson = jsonPurchaseInfo;
        m_signature = signature;
        m_json = new JSONObject(jsonPurchaseInfo);
        m_acknowledged = m_json.optBoolean("acknowledged");
    }

    public String getOriginalJson() {
        return m_originalJson;
    }

    public String getSignature() {
        return m_signature;
    }

    public String getSku() {
        return m_json.optString("productId");
    }

    public int getPurchaseState() {
        return m_json.optInt("purchaseState", PurchaseState.UNSPECIFIED_STATE);
    }

    public String getPurchaseToken() {
        return m_json.optString("purchaseToken");
    }

    public boolean isAcknowledged() {
        return m_acknowledged;
    }

    public static final class PurchaseState {
        public static final int UNSPECIFIED_STATE = 0;
        public static final int PURCHASED = 1;
        public static final int PENDING = 2;
    }

    public static class PurchasesResult {
        private final BillingResult m_billingResult;
        private final List<Purchase> m_purchasesList;

        PurchasesResult(BillingResult billingResult, List<Purchase> purchasesList) {
            m_billingResult = billingResult;
            m_purchasesList = purchasesList;
        }

        public BillingResult getBillingResult() {
            return m_billingResult;
        }

        public List<Purchase> getPurchasesList() {
            return m_purchasesList;
        }
    }
}
