/*
 * Loads and shows Google Mobile Ads interstitials for one ad unit from a JSON configuration, and
 * reports load, show and close events through the inherited InterstitialProvider hooks. initialize
 * must run first, because it sets the ad unit and activity fields that onNetworkInitialized,
 * fetchAd and showInterstitial check or use. fetchAd's load callback stores the ad and attaches a
 * full-screen callback, showInterstitial plays the stored ad, and dismissal or a show failure
 * clears it. Apart from the id returned by getId, the code matches
 * AdmobBackfill2InterstitialProvider line for line.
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
 * Provides Google AdMob interstitial ads as a backfill.
 */
public class AdmobBackfillInterstitialProvider
        extends InterstitialProvider
{
    /**
     * Ad unit id read from "interstitial_adunit". While it is null, both onNetworkInitialized and
     * fetchAd skip their work.
     */
    private String m_adUnit;
    /**
     * Set by initialize and overwritten by each showInterstitial call with a non-null activity.
     * fetchAd loads against whichever activity was stored last.
     */
    private Activity m_activity;
    /**
     * Stored ad, present from a successful load until it is dismissed or fails to show.
     */
    private InterstitialAd m_interstitialAd;

    // ******************************************************************************************
    @Override
    public void initialize(Activity activity, JSONObject configuration)
    {
        logDebugSecret("initialize with: " + configuration.toString());
        // Without this key, neither field is assigned, so nothing is fetched or reported as
        // initialized.
        if (configuration.has("interstitial_adunit"))
        {
            try
            {
                // A failure while reading the value is caught and logged, and the activity stays
                // unset.
                m_adUnit = configuration.getString("interstitial_adunit");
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
     * Raises onInterstitialInitialized only when initialize stored both an ad unit and an
     * activity. Any exception from the hook is caught and logged.
     */
    public void onNetworkInitialized()
    {
        try
        {
            if (m_adUnit != null && m_activity != null)
            {
                onInterstitialInitialized();
            }
        }
        catch (Throwable t)
        {
            logError("error initializing: " + t.toString(), t);
        }
    }

    // ******************************************************************************************
    @Override
    public void fetchAd()
    {
        // Returns silently until initialize has set both fields.
        if (m_adUnit != null && m_activity != null)
        {
            logDebug("fetchAd");
            // The loading hook is raised before the request runs. Errors thrown inside the
            // runnable are logged without a load-failure hook.
            onInterstitialLoading();
            // The request is built and InterstitialAd.load is called on the UI thread. The result
            // comes back through getInterstitialAdLoadCallback.
            m_activity.runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    try
                    {
                        AdRequest.Builder builder = new AdRequest.Builder();
                        // Consent is checked on every fetch, so a change applies from the next
                        // request.
                        if (!ProviderManager.getInstance().getUserConsent())
                        {
                            // without user consent, request non-personalized ads
                            Bundle extras = new Bundle();
                            extras.putString("npa", "1");

                            builder.addNetworkExtrasBundle(AdMobAdapter.class, extras);
                        }
                        AdRequest adRequest = builder.build();
                        InterstitialAd.load(m_activity, m_adUnit, adRequest,
                                getInterstitialAdLoadCallback());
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
    public void showInterstitial(Activity activity)
    {
        // store the passed in activity
        if (activity != null)
        {
            m_activity = activity;
            // When the activity is null, nothing runs and no failure hook is raised.
            m_activity.runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    try
                    {
                        // The stored ad is read when the runnable executes, not when
                        // showInterstitial is called.
                        if (m_interstitialAd != null)
                        {
                            // we have an ad, show it!
                            logDebug("show ad now");
                            // Consumed fires before show. If show throws, the catch also raises
                            // failed-to-show, so both hooks fire for that call.
                            onInterstitialConsumed();
                            m_interstitialAd.show(m_activity);
                        }
                        else
                        {
                            logDebug("no ad available");
                            onInterstitialFailedToShow();
                        }
                    }
                    catch (Throwable t)
                    {
                        logError("error in showInterstitial: " + t.toString(), t);
                        onInterstitialFailedToShow();
                    }
                }
            });
        }
    }

    // ******************************************************************************************
    // admob uses callbacks to tell us when things happen.
    // ******************************************************************************************
    private InterstitialAdLoadCallback getInterstitialAdLoadCallback()
    {
        // The ad is stored and its full-screen callback attached before onInterstitialLoaded
        // fires, so a show started from that hook has everything in place.
        return new InterstitialAdLoadCallback()
        {
            @Override
            public void onAdLoaded(InterstitialAd ad)
            {
                logDebug("onAdLoaded");
                // save the ad
                m_interstitialAd = ad;
                m_interstitialAd.setFullScreenContentCallback(getFullScreenContentCallback());
                onInterstitialLoaded();
            }

            @Override
            public void onAdFailedToLoad(LoadAdError loadAdError)
            {
                logDebug("onAdFailedToLoad with error: " + loadAdError.getMessage());
                // A failed load does not clear an ad that was stored earlier.
                onInterstitialFailedToLoad();
            }
        };
    }

    /**
     * Forwards the open, close and show-failure events to the provider hooks, and drops the stored
     * ad on close or failure.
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
                m_interstitialAd = null;
                logDebug("onAdDismissedFullScreenContent");
                onInterstitialClosed();
            }

            /**
             * Called when ad shows the full screen content.
             */
            @Override
            public void onAdShowedFullScreenContent()
            {
                logDebug("onAdShowedFullScreenContent");
                onInterstitialOpened();
            }

            /**
             * Called when impression is recorded for an ad.
             */
            @Override
            public void onAdImpression()
            {
                // Impressions are logged only.
                logDebug("onAdImpression");
            }

            /**
             * Called when ad fails to show.
             */
            @Override
            public void onAdFailedToShowFullScreenContent(AdError adError)
            {
                // The ad is cleared before onInterstitialFailedToShow, so handlers for that hook
                // already see no ad.
                m_interstitialAd = null;
                onInterstitialFailedToShow();
                if (adError != null)
                {
                    logDebug("onAdFailedToShowFullScreenContent with error: " + adError.getMessage());
                }
                else
                {
                    logDebug("onAdFailedToShowFullScreenContent");
                }
            }
        };
    }

    // ******************************************************************************************
    @Override
    public String getId()
    {
        // This id differs from the "admob_backfill2" id used by the second backfill providers.
        return "admob_backfill";
    }
}
