package com.dorrelio.admanager.adapter.googleanalytics;

import android.app.Activity;

import com.dorrelio.admanager.provider.Provider;
import com.dorrelio.admanager.provider.ProviderManager;

import org.json.JSONObject;

/**
 * Google Analytics: registers its reporting provider, which ProviderManager initializes itself
 * with the same keys and which sets up the tracker. The network needs no setup of its own.
 */
public class GoogleAnalyticsCoreProvider extends Provider {

    @Override
    public String getId() {
        return "googleanalytics";
    }

    @Override
    public void registerSubProviders() {
        ProviderManager.getInstance().registerProvider(new GoogleAnalyticsReportingProvider());
    }

    @Override
    public void initialize(Activity activity, JSONObject configuration) {
        logDebugSecret("initialize with: " + configuration.toString());
    }
}
