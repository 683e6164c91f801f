package com.dorrelio.admanager.adapter.admob;

import android.app.Activity;

import com.dorrelio.admanager.provider.Provider;
import com.dorrelio.admanager.provider.ProviderManager;

import org.json.JSONObject;

/**
 * Google AdMob as a backfill: registers its interstitial and rewarded providers and starts the
 * Mobile Ads SDK for them. ProviderManager initializes the two providers itself with the same
 * keys; they start fetching once the SDK is ready.
 */
public class AdmobBackfillCoreProvider extends Provider {

    private final AdmobBackfillInterstitialProvider m_interstitialProvider = new AdmobBackfillInterstitialProvider();
    private final AdmobBackfillRewardedAdProvider m_rewardedAdProvider = new AdmobBackfillRewardedAdProvider();

    @Override
    public String getId() {
        return "admob_backfill";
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
