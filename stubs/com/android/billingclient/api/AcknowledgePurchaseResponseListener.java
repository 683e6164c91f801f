// Stand-in for the Google Play Billing library (billing is a service that is not rebuilt): told the
// outcome of an acknowledge.
package com.android.billingclient.api;

public interface AcknowledgePurchaseResponseListener {
    void onAcknowledgePurchaseResponse(BillingResult billingResult);
}
