// Stand-in for the Google Mobile Ads SDK (not served by the registries here; ads are not rebuilt):
// what a full-screen ad tells the app while it is shown; every call does nothing by default.
package com.google.android.gms.ads;

public abstract class FullScreenContentCallback {

    public void onAdDismissedFullScreenContent() {
    }

    public void onAdFailedToShowFullScreenContent(AdError adError) {
    }

    public void onAdShowedFullScreenContent() {
    }

    public void onAdImpression() {
    }
}
