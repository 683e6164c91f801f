/*
 * Loads and shows AdMob rewarded ads for the ad unit under "rewarded_adunit", passing each
 * lifecycle step to the RewardedAdProvider base class. The order of calls is initialize to store
 * the unit and activity, then onNetworkInitialized to report readiness. After that, fetchAd loads
 * on the UI thread, and showRewardedAd presents the ad the load callback stored. The full-screen
 * callback is attached only at show time. It clears the stored ad on dismissal or show failure, so
 * every later show needs a new fetchAd. Without user consent, requests ask for non-personalized
 * ads.
 */
package com.dorrelio.admanager.adapter.admob;

import android.app.Activity;
import android.os.Bundle;

import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.OnUserEarnedRewardListener;
import com.google.android.gms.ads.rewarded.RewardItem;
import com.google.android.gms.ads.rewarded.RewardedAd;
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback;
import com.dorrelio.admanager.provider.ProviderManager;
import com.dorrelio.admanager.provider.RewardedAdProvider;

import org.json.JSONObject;

/**
 * Admob reward ad implementation
 */
public class AdmobRewardedAdProvider extends RewardedAdProvider {

    /**
     * Null until initialize reads the key; while null, fetchAd and onNetworkInitialized do
     * nothing.
     */
    private String m_adUnit;
    /**
     * Set only when the ad unit was read, and used as the loading context.
     */
    private Activity m_activity;
    /**
     * Ad from the last successful load; null before one completes and after dismissal or a failed
     * show.
     */
    private RewardedAd m_rewardedAd;

    @Override
    public void initialize(Activity activity, JSONObject jsonParams) {
        logDebugSecret("initialize with: " + jsonParams.toString());
        // A missing key leaves both fields null; fetching and readiness then stay silent, while a
        // show reports failure.
        if (jsonParams.has("rewarded_adunit")) {
            try {
                m_adUnit = jsonParams.getString("rewarded_adunit");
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
            // Readiness is reported only after initialize stored both values.
            if (m_adUnit != null && m_activity != null) {
                onRewardedAdInitialized();
            }
        } catch (Throwable e) {
            logError("error initializing: " + e.toString(), e);
        }
    }

    @Override
    public void fetchAd() {
        if (m_adUnit != null) {
            logDebug("fetchAd");
            // Loading is reported before the post, so it precedes the loaded or failed report.
            onRewardedAdLoading();
            // The request is built and the load started on the stored activity's UI thread.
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
                        AdRequest adRequest = adBuilder.build();
                        // Each request gets a new load callback; on success it replaces any
                        // earlier stored ad.
                        RewardedAd.load(m_activity, m_adUnit, adRequest, getRewardedAdLoadCallback());
                    } catch (Throwable e) {
                        logError("error in fetchAd: " + e.toString(), e);
                    }
                }
            });
        }
    }

    @Override
    public void showRewardedAd(Activity activity) {
        // A null activity returns without raising any callback.
        if (activity != null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        if (m_rewardedAd != null) {
                            logDebug("show ad now");
                            // Attaching right before show routes this ad's dismissal and show
                            // failure to the callbacks that clear m_rewardedAd.
                            m_rewardedAd.setFullScreenContentCallback(getFullScreenContentCallback());
                            // Consumed and show-request go out before show(), ahead of any opened,
                            // closed or reward event.
                            onRewardedAdConsumed();
                            onRewardedAdShowRequest();
                            m_rewardedAd.show(activity, new OnUserEarnedRewardListener() {
                                @Override
                                public void onUserEarnedReward(RewardItem rewardItem) {
                                    logDebug("onUserEarnedReward");
                                    // The reward comes from the reward listener, independent of
                                    // the close event.
                                    onRewardGranted();
                                }
                            });
                        } else {
                            logDebug("no ad available");
                            // No loaded ad means an immediate show failure.
                            onRewardedAdFailedToShow();
                        }
                    } catch (Throwable e) {
                        logError("error in showRewardedAd: " + e.toString(), e);
                        // Any exception above is also reported as a show failure.
                        onRewardedAdFailedToShow();
                    }
                }
            });
        }
    }

    private RewardedAdLoadCallback getRewardedAdLoadCallback() {
        return new RewardedAdLoadCallback() {

            @Override
            public void onAdLoaded(RewardedAd rewardedAd) {
                // Stored before onRewardedAdLoaded so a show requested in response can find it.
                m_rewardedAd = rewardedAd;
                logDebug("onAdLoaded");
                onRewardedAdLoaded();
            }

            @Override
            public void onAdFailedToLoad(LoadAdError loadAdError) {
                logDebug("onAdFailedToLoad with error: " + loadAdError.getMessage());
                // A failed load does not clear an ad stored earlier.
                onRewardedAdFailedToLoad();
            }
        };
    }


    private FullScreenContentCallback getFullScreenContentCallback() {
        return new FullScreenContentCallback() {

            // Called when fullscreen content is dismissed.
            @Override
            public void onAdDismissedFullScreenContent() {
                logDebug("onAdDismissedFullScreenContent");
                // Once cleared, a show fails until another fetchAd succeeds.
                m_rewardedAd = null;
                onRewardedAdClosed();
            }

            // Called when fullscreen content failed to show.
            @Override
            public void onAdFailedToShowFullScreenContent(AdError adError) {
                // Cleared before reporting so the failed ad is not offered again.
                m_rewardedAd = null;
                if (adError != null) {
                    logDebug("onAdFailedToShowFullScreenContent with error: " + adError.getMessage());
                } else {
                    logDebug("onAdFailedToShowFullScreenContent");
                }
                onRewardedAdFailedToShow();
            }

            // Called when fullscreen content is shown.
            @Override
            public void onAdShowedFullScreenContent() {
                logDebug("onAdShowedFullScreenContent");
                onRewardedAdOpened();
            }

            @Override
            public void onAdImpression() {
                // Impressions are only logged.
                logDebug("onAdImpression");
            }
        };
    }

    @Override
    public String getId() {
        // Shares the "admob" id with the interstitial provider; the backfill provider uses its
        // own.
        return "admob";
    }

}
