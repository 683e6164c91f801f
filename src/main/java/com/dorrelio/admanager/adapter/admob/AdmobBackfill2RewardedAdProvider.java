/*
 * Loads and shows Google Mobile Ads rewarded ads for one ad unit read from a JSON configuration,
 * and reports each stage through the inherited RewardedAdProvider hooks. initialize stores the
 * "rewarded_adunit" id and the activity. onNetworkInitialized then reports readiness when both are
 * set, fetchAd requests an ad that the load callback stores, and showRewardedAd plays it. Unlike
 * the interstitial providers in this package, this provider attaches the full-screen callback at
 * show time rather than on load. A reward listener passed to show raises the reward-granted hook,
 * and dismissal or a failure to show clears the stored ad.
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
 * Provides Google AdMob rewarded ads as the second backfill.
 */
public class AdmobBackfill2RewardedAdProvider
        extends RewardedAdProvider
{
    /**
     * Ad unit id from the "rewarded_adunit" key. fetchAd checks only this field, so it relies on
     * initialize having set m_activity in the same branch.
     */
    private String m_adUnit;
    /**
     * Only initialize sets this field. showRewardedAd shows on its own argument and never updates
     * it, so every load uses the activity given at initialization.
     */
    private Activity m_activity;
    /**
     * Ad ready to show. The load callback sets it, and the dismissal and show-failure callbacks
     * clear it.
     */
    private RewardedAd m_rewardedAd;

    // ******************************************************************************************
    @Override
    public void initialize(Activity activity, JSONObject configuration)
    {
        logDebugSecret("initialize with: " + configuration.toString());
        // A missing key leaves both fields as they were (null on the first call), so
        // onNetworkInitialized and fetchAd do nothing.
        if (configuration.has("rewarded_adunit"))
        {
            try
            {
                m_adUnit = configuration.getString("rewarded_adunit");
                if (m_adUnit != null)
                {
                    m_activity = activity;
                }
            }
            catch (Throwable t)
            {
                logError("error initializing: " + t.toString(), t);
            }
        }
        else
        {
            logDebug("not initialized");
        }
    }

    /**
     * Reports readiness through onRewardedAdInitialized only when both the ad unit and the
     * activity are set.
     */
    public void onNetworkInitialized() {
        try
        {
            if (m_adUnit != null && m_activity != null)
            {
                onRewardedAdInitialized();
            }
        } catch (Throwable t)
        {
            logError("error initializing: " + t.toString(), t);
        }
    }
    // ******************************************************************************************
    @Override
    public void fetchAd()
    {
        // Only the ad unit is checked here; the activity used below is the one stored by
        // initialize.
        if (m_adUnit != null)
        {
            logDebug("fetchAd");
            // The loading hook fires before the runnable runs. An exception inside the runnable is
            // only logged, with no load-failure hook.
            onRewardedAdLoading();
            m_activity.runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    try
                    {
                        AdRequest.Builder builder = new AdRequest.Builder();
                        // Consent is read on each fetch, so a change takes effect at the next
                        // load.
                        if (!ProviderManager.getInstance().getUserConsent())
                        {
                            // without user consent, request non-personalized ads
                            Bundle extras = new Bundle();
                            extras.putString("npa", "1");
                            builder.addNetworkExtrasBundle(AdMobAdapter.class, extras);
                        }
                        AdRequest adRequest = builder.build();
                        RewardedAd.load(m_activity, m_adUnit, adRequest,
                                getRewardedAdLoadCallback());
                    }
                    catch (Throwable t)
                    {
                        logError("error in fetchAd: " + t.toString(), t);
                    }
                }
            });
        }
    }

    // ******************************************************************************************
    @Override
    public void showRewardedAd(Activity activity)
    {
        // A null activity makes this call a no-op, and no failed-to-show hook fires.
        if (activity != null)
        {
            activity.runOnUiThread(new Runnable()
            {
                // ******************************************************************************************
                @Override
                public void run()
                {
                    try
                    {
                        if (m_rewardedAd != null)
                        {
                            logDebug("show ad now");
                            // Because the full-screen callback is attached here, just before show,
                            // dismissal and show-failure reporting exist only for ads that reached
                            // this point.
                            m_rewardedAd.setFullScreenContentCallback(getFullScreenContentCallback());
                            // Hooks fire in this order: consumed, then show request, then the SDK
                            // show. If show throws, the catch adds a failed-to-show after both.
                            onRewardedAdConsumed();
                            onRewardedAdShowRequest();
                            // The reward is reported only through this listener, not through the
                            // full-screen callback, so reward-granted is a separate signal from
                            // opened and closed.
                            m_rewardedAd.show(activity, new OnUserEarnedRewardListener()
                            {
                                @Override
                                public void onUserEarnedReward(RewardItem rewardItem) {
                                    logDebug("onUserEarnedReward");
                                    onRewardGranted();
                                }
                            });
                        }
                        else
                        {
                            logDebug("no ad available");
                            onRewardedAdFailedToShow();
                        }
                    }
                    catch (Throwable t)
                    {
                        logError("error in showRewardedAd: " + t.toString(), t);
                        onRewardedAdFailedToShow();
                    }
                }
            });
        }
    }


    // ******************************************************************************************
    // admob uses callbacks to tell us when things happen.
    // ******************************************************************************************
    private RewardedAdLoadCallback getRewardedAdLoadCallback()
    {
        // Each fetch builds a new callback. On success it only stores the ad and signals loaded,
        // and showRewardedAd does the callback wiring.
        return new RewardedAdLoadCallback()
        {
            @Override
            public void onAdLoaded(RewardedAd ad)
            {
                // save the ad
                m_rewardedAd = ad;
                logDebug("onAdLoaded");
                onRewardedAdLoaded();
            }

            @Override
            public void onAdFailedToLoad(LoadAdError loadAdError)
            {
                logDebug("onAdFailedToLoad with error: " + loadAdError.getMessage());
                // A failed load leaves any previously stored ad untouched.
                onRewardedAdFailedToLoad();
            }
        };
    }

    /**
     * A new instance is built for each show, and it holds no state of its own. Each event is
     * forwarded to the matching RewardedAdProvider hook.
     */
    private FullScreenContentCallback getFullScreenContentCallback()
    {
        return new FullScreenContentCallback()
        {
            /**
             * Called when ad is dismissed.
             * Set the ad reference to null so you don't show the ad a second time.
             */
            @Override
            public void onAdDismissedFullScreenContent()
            {
                logDebug("onAdDismissedFullScreenContent");
                m_rewardedAd = null;
                onRewardedAdClosed();
            }

            /**
             * Called when ad shows the full screen content.
             */
            @Override
            public void onAdShowedFullScreenContent()
            {
                logDebug("onAdShowedFullScreenContent");
                onRewardedAdOpened();
            }

            /**
             * Called when impression is recorded for an ad.
             */
            @Override
            public void onAdImpression()
            {
                // Impressions are only logged, with no provider hook.
                logDebug("onAdImpression");
            }

            /**
             * Called when ad fails to show.
             */
            @Override
            public void onAdFailedToShowFullScreenContent(AdError adError)
            {
                // The ad is cleared before the failure hook at the end of this method, so a
                // handler reacting to that hook sees no stored ad.
                m_rewardedAd = null;
                if (adError != null)
                {
                    logDebug("onAdFailedToShowFullScreenContent with error: " + adError.getMessage());
                }
                else
                {
                    logDebug("onAdFailedToShowFullScreenContent");
                }
                onRewardedAdFailedToShow();
            }
        };
    }

    // ******************************************************************************************
    @Override
    public String getId()
    {
        // AdmobBackfill2InterstitialProvider returns this same id.
        return "admob_backfill2";
    }
}
