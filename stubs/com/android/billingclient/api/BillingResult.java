// Stand-in for the Google Play Billing library (billing is a service that is not rebuilt): the
// outcome of a billing call, as a response code of BillingClient.BillingResponseCode.
package com.android.billingclient.api;

public class BillingResult {

    private final int m_responseCode;

    BillingResult(int responseCode) {
        m_responseCode = responseCode;
    }

    public int getResponseCode() {
        return m_responseCode;
    }
}
