package com.dorrelio.admanager.provider;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

/**
 * A provider of rewarded ads. The adapter loads and shows the ads and reports each step through
 * the on... calls, which keep the load state and the reward and tell ProviderManager's listener.
 */
public abstract class RewardedAdProvider extends Provider {

    /**
     * A failed load is retried after this delay rather than at once.
     */
    private static final long FETCH_RETRY_DELAY_MILLIS = 30000;

    private boolean m_isRewardedAdLoaded;

    /**
     * Cleared when an ad is to be shown, set once the network grants its reward.
     */
    private boolean m_rewardGranted;

    @Override
    public String getType() {
        return "rewarded";
    }

    public abstract void fetchAd();

    public abstract void showRewardedAd(Activity activity);

    public boolean isRewardedAdLoaded() {
        return m_isRewardedAdLoaded;
    }

    protected void onRewardedAdInitialized() {
        fetchAd();
    }

    protected void onRewardedAdLoading() {
        m_isRewardedAdLoaded = false;
    }

    /**
     * Every placement whose tiers list this provider gets its ready event.
     */
    protected void onRewardedAdLoaded() {
        m_isRewardedAdLoaded = true;
        ProviderManager manager = ProviderManager.getInstance();
        if (manager.hasEventListener()) {
            for (String placementId : manager.getPlacementsForTypeAndProviderId(getType(), getId())) {
                manager.getEventListener().onRewardedAdReady(placementId);
            }
        }
    }

    protected void onRewardedAdConsumed() {
        m_isRewardedAdLoaded = false;
        ProviderManager manager = ProviderManager.getInstance();
        if (manager.hasEventListener()) {
            for (String placementId : manager.getPlacementsForTypeAndProviderId(getType(), getId())) {
                manager.getEventListener().onRewardedAdUnavailable(placementId);
            }
        }
    }

    protected void onRewardedAdShowRequest() {
        m_rewardGranted = false;
    }

    protected void onRewardGranted() {
        m_rewardGranted = true;
    }

    protected void onRewardedAdOpened() {
        ProviderManager manager = ProviderManager.getInstance();
        if (manager.hasEventListener()) {
            manager.getEventListener().onRewardedAdOpened(manager.getCurRewardedPlacementId(), getId());
        }
    }

    protected void onRewardedAdClosed() {
        ProviderManager manager = ProviderManager.getInstance();
        if (manager.hasEventListener()) {
            manager.getEventListener().onRewardedAdClosed(manager.getCurRewardedPlacementId(), getId(), m_rewardGranted);
        }
        fetchAd();
    }

    protected void onRewardedAdFailedToShow() {
        ProviderManager manager = ProviderManager.getInstance();
        if (manager.hasEventListener()) {
            manager.getEventListener().onRewardedAdFailedToShow(manager.getCurRewardedPlacementId(), getId());
        }
        fetchAd();
    }

    protected void onRewardedAdFailedToLoad() {
        logDebug("fetch again in " + FETCH_RETRY_DELAY_MILLIS + " ms");
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                fetchAd();
            }
        }, FETCH_RETRY_DELAY_MILLIS);
    }
}
