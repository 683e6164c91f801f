// Stand-in for the Google Play Billing library (billing is a service that is not rebuilt): told when
// the client's connection to the store is set up or lost.
package com.android.billingclient.api;

public interface BillingClientStateListener {
    void onBillingSetupFinished(BillingResult billingResult);

    void onBillingServiceDisconnected();
}
