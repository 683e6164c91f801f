// Stand-in for the Google Play Billing library (billing is a service that is not rebuilt): told the
// outcome of a consume.
package com.android.billingclient.api;

public interface ConsumeResponseListener {
    void onConsumeResponse(BillingResult billingResult, String purchaseToken);
}
