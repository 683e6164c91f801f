// Stand-in for the Google Mobile Ads SDK (not served by the registries here; ads are not rebuilt):
// told once the SDK started.
package com.google.android.gms.ads.initialization;

public interface OnInitializationCompleteListener {

    void onInitializationComplete(InitializationStatus initializationStatus);
}
