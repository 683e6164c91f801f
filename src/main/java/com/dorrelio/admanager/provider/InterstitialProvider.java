/*
 * Subclasses implement fetchAd and showInterstitial and call the protected on... hooks, which keep
 * m_isInterstitialLoaded and tell the app. Ready and unavailable events go to every placement that
 * lists this provider, while opened, closed and failed-to-show go to the placement currently being
 * shown. A fetch follows initialization, a close and a failed show, and a failed load schedules a
 * retry, so the provider keeps trying to hold an ad.
 */
package com.dorrelio.admanager.provider;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

/**
 * A provider of interstitial ads. The adapter loads and shows the ads and reports each step
 * through the on... calls, which keep the load state and tell ProviderManager's listener.
 */
public abstract class InterstitialProvider extends Provider {

    /**
     * A failed load is retried after this delay rather than at once.
     */
    private static final long FETCH_RETRY_DELAY_MILLIS = 30000;

    /**
     * Set only by onInterstitialLoaded; loading and consuming clear it.
     */
    private boolean m_isInterstitialLoaded;

    @Override
    public String getType() {
        return "interstitial";
    }

    public abstract void fetchAd();

    public abstract void showInterstitial(Activity activity);

    public boolean isInterstitialLoaded() {
        return m_isInterstitialLoaded;
    }

    protected void onInterstitialInitialized() {
        fetchAd();
    }

    protected void onInterstitialLoading() {
        m_isInterstitialLoaded = false;
    }

    /**
     * Every placement whose tiers list this provider gets its ready event.
     */
    protected void onInterstitialLoaded() {
        m_isInterstitialLoaded = true;
        ProviderManager manager = ProviderManager.getInstance();
        if (manager.hasEventListener()) {
            // Placements come from ProviderManager by type "interstitial" and this provider's id,
            // so one load can make several placements ready.
            for (String placementId : manager.getPlacementsForTypeAndProviderId(getType(), getId())) {
                manager.getEventListener().onInterstitialReady(placementId);
            }
        }
    }

    protected void onInterstitialConsumed() {
        m_isInterstitialLoaded = false;
        ProviderManager manager = ProviderManager.getInstance();
        if (manager.hasEventListener()) {
            for (String placementId : manager.getPlacementsForTypeAndProviderId(getType(), getId())) {
                manager.getEventListener().onInterstitialUnavailable(placementId);
            }
        }
    }

    protected void onInterstitialOpened() {
        ProviderManager manager = ProviderManager.getInstance();
        if (manager.hasEventListener()) {
            // The placement comes from ProviderManager's current interstitial placement, not from
            // this provider.
            manager.getEventListener().onInterstitialOpened(manager.getCurInterstitialPlacementId(), getId());
        }
    }

    protected void onInterstitialClosed() {
        ProviderManager manager = ProviderManager.getInstance();
        if (manager.hasEventListener()) {
            manager.getEventListener().onInterstitialClosed(manager.getCurInterstitialPlacementId(), getId());
        }
        // Fetches the next ad after the listener hears of the close.
        fetchAd();
    }

    protected void onInterstitialFailedToShow() {
        ProviderManager manager = ProviderManager.getInstance();
        if (manager.hasEventListener()) {
            manager.getEventListener().onInterstitialFailedToShow(manager.getCurInterstitialPlacementId(), getId());
        }
        fetchAd();
    }

    protected void onInterstitialFailedToLoad() {
        logDebug("fetch again in " + FETCH_RETRY_DELAY_MILLIS + " ms");
        // Posted to the main looper whatever thread reports the failure. fetchAd runs again 30000
        // ms later, and each further failure schedules another retry.
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                fetchAd();
            }
        }, FETCH_RETRY_DELAY_MILLIS);
    }
}
