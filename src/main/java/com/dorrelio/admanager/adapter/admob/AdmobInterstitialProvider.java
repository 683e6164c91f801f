/*
 * Loads and shows AdMob interstitial ads for the ad unit under "interstitial_adunit", reporting
 * each lifecycle step to the InterstitialProvider base class. initialize stores the unit and
 * activity, and onNetworkInitialized reports readiness. fetchAd loads on the UI thread, and the
 * load callback stores the ad and attaches its full-screen callback at once. showInterstitial
 * shows the stored ad and replaces the stored activity with the one passed in, which later loads
 * then use. The ad is cleared on dismissal or show failure, so each later show needs a fresh
 * fetchAd.
 */
package com.dorrelio.admanager.adapter.admob;

import android.app.Activity;
import android.os.Bundle;

import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.dorrelio.admanager.provider.InterstitialProvider;
import com.dorrelio.admanager.provider.ProviderManager;

import org.json.JSONObject;

/**
 * Admob interstitial provider
 */
public class AdmobInterstitialProvider extends InterstitialProvider {

    /**
     * Null until initialize reads the key; while null, fetchAd and onNetworkInitialized do
     * nothing.
     */
    private String m_adUnit;
    /**
     * Set by initialize, then overwritten by every showInterstitial call with a non-null activity.
     */
    private Activity m_activity;
    /**
     * Last loaded ad; null before a load and after dismissal or a failed show.
     */
    private InterstitialAd m_interstitialAd;

    @Override
    public void initialize(Activity activity, JSONObject jsonParams) {
        logDebugSecret("initialize with: " + jsonParams.toString());
        if (jsonParams.has("interstitial_adunit")) {
            try {
                m_adUnit = jsonParams.getString("interstitial_adunit");
                if (m_adUnit != null) {
                    m_activity = activity;
                }
            } catch (Throwable e) {
                logError("error initializing: " + e.toString(), e);
            }
        } else {
            logDebug("not initialized");
        }
    }

    public void onNetworkInitialized() {
        try {
            // Readiness is reported only when initialize stored both values.
            if (m_adUnit != null && m_activity != null) {
                onInterstitialInitialized();
            }
        } catch (Throwable e) {
            logError("error initializing: " + e.toString(), e);
        }
    }

    @Override
    public void fetchAd() {
        // Both fields are checked, so an unconfigured provider neither reports loading nor posts
        // work.
        if (m_adUnit != null && m_activity != null) {
            logDebug("fetchAd");
            // Loading is reported before posting, ahead of the loaded or failed report from the
            // callback.
            onInterstitialLoading();
            m_activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        AdRequest.Builder adBuilder = new AdRequest.Builder();
                        // without consent only non-personalized ads are requested
                        if (!ProviderManager.getInstance().getUserConsent()) {
                            Bundle extras = new Bundle();
                            extras.putString("npa", "1");
                            adBuilder.addNetworkExtrasBundle(AdMobAdapter.class, extras);
                        }
                        // A fresh load callback per request; a success replaces any stored ad.
                        InterstitialAd.load(m_activity, m_adUnit, adBuilder.build(), getInterstitialAdLoadCallback());
                    } catch (Throwable e) {
                        logError("error in fetchAd: " + e.toString(), e);
                    }
                }
            });
        }
    }

    @Override
    public void showInterstitial(Activity activity) {
        if (activity != null) {
            // The passed activity is used for this show and for every later fetchAd.
            m_activity = activity;
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        if (m_interstitialAd != null) {
                            logDebug("show ad now");
                            // Consumed is reported before show(), ahead of any opened or closed
                            // event.
                            onInterstitialConsumed();
                            m_interstitialAd.show(m_activity);
                        } else {
                            logDebug("no ad available");
                            // With no loaded ad the show fails at once instead of returning
                            // silently.
                            onInterstitialFailedToShow();
                        }
                    } catch (Throwable e) {
                        logError("error in showInterstitial: " + e.toString(), e);
                        // Exceptions during show are also reported as show failures.
                        onInterstitialFailedToShow();
                    }
                }
            });
        }
    }

    private InterstitialAdLoadCallback getInterstitialAdLoadCallback() {
        return new InterstitialAdLoadCallback() {

            @Override
            public void onAdLoaded(InterstitialAd ad) {
                logDebug("onAdLoaded");
                m_interstitialAd = ad;
                // The callback is attached as soon as the ad arrives, so dismissal and failure
                // events of any later show reach this provider.
                m_interstitialAd.setFullScreenContentCallback(getFullScreenContentCallback());
                onInterstitialLoaded();
            }

            @Override
            public void onAdFailedToLoad(LoadAdError loadAdError) {
                logDebug("onAdFailedToLoad with error: " + loadAdError.getMessage());
                // A failed load leaves any earlier stored ad untouched.
                onInterstitialFailedToLoad();
            }
        };
    }

    private FullScreenContentCallback getFullScreenContentCallback() {
        return new FullScreenContentCallback() {

            // Called when fullscreen content is dismissed.
            @Override
            public void onAdDismissedFullScreenContent() {
                logDebug("onAdDismissedFullScreenContent");
                // After clearing, the next show fails until a new fetchAd completes.
                m_interstitialAd = null;
                onInterstitialClosed();
            }

            // Called when fullscreen content failed to show.
            @Override
            public void onAdFailedToShowFullScreenContent(AdError adError) {
                m_interstitialAd = null;
                // The failure is reported before logging, and the ad was already cleared so it is
                // not shown again.
                onInterstitialFailedToShow();
                if (adError != null) {
                    logDebug("onAdFailedToShowFullScreenContent with error: " + adError.getMessage());
                } else {
                    logDebug("onAdFailedToShowFullScreenContent");
                }
            }

            // Called when fullscreen content is shown.
            @Override
            public void onAdShowedFullScreenContent() {
                logDebug("onAdShowedFullScreenContent");
                onInterstitialOpened();
            }

            @Override
            public void onAdImpression() {
              // Impressions are only logged; no base-class event is raised.
              logDebug("onAdImpression");
            }
        };
    }

    @Override
    public String getId() {
        // Same id as the rewarded provider; the backfill provider uses its own.
        return "admob";
    }

}
