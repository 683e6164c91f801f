package com.dorrelio.admanager.adapter.admob;

import android.app.Activity;

import com.dorrelio.admanager.provider.Provider;
import com.dorrelio.admanager.provider.ProviderManager;

import org.json.JSONObject;

/**
 * Google AdMob as the second backfill: registers its interstitial and rewarded providers and starts the
 * Mobile Ads SDK for them. ProviderManager initializes the two providers itself with the same
 * keys; they start fetching once the SDK is ready.
 */
public class AdmobBackfill2CoreProvider extends Provider {

    private final AdmobBackfill2InterstitialProvider m_interstitialProvider = new AdmobBackfill2InterstitialProvider();
    private final AdmobBackfill2RewardedAdProvider m_rewardedAdProvider = new AdmobBackfill2RewardedAdProvider();

    @Override
    public String getId() {
        return "admob_backfill2";
    }

    @Override
    public void registerSubProviders() {
        ProviderManager.getInstance().registerProvider(m_interstitialProvider);
        ProviderManager.getInstance().registerProvider(m_rewardedAdProvider);
    }

    @Override
    public void initialize(Activity activity, JSONObject configuration) {
        logDebugSecret("initialize with: " + configuration.toString());
        AdmobCommon.initialize(activity, new AdmobCommon.AdmobCommonInitListener() {
            @Override
            public void onAdmobInitialized() {
                logDebug("onAdmobInitialized");
                m_interstitialProvider.onNetworkInitialized();
                m_rewardedAdProvider.onNetworkInitialized();
            }
        });
    }
}
