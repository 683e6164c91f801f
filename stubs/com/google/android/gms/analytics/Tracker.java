// Stand-in for Google Analytics (not served by the registries here; analytics are not rebuilt):
// a tracker for one property. send drops hits while the app is opted out, else logs each hit
// and dispatches it with the tracker's settings.
package com.google.android.gms.analytics;

import android.util.Log;

import java.util.HashMap;
import java.util.Map;

public class Tracker {

    private static final String TAG = "GAv4";

    private final GoogleAnalytics m_analytics;
    private final Map<String, String> m_params = new HashMap<>();

    Tracker(GoogleAnalytics analytics, String trackingId) {
        m_analytics = analytics;
        m_params.put("&tid", trackingId);
    }

    public void setAnonymizeIp(boolean anonymize) {
        m_params.put("&aip", anonymize ? "1" : "0");
    }

    public void setSampleRate(double sampleRate) {
        m_params.put("&sf", Double.toString(sampleRate));
    }

    // The stand-in tracks no sessions, screens or advertising id: these settings change nothing.
    public void setSessionTimeout(long sessionTimeoutSeconds) {
    }

    public void enableAutoActivityTracking(boolean enabled) {
    }

    public void enableAdvertisingIdCollection(boolean enabled) {
    }

    public void send(Map<String, String> params) {
        if (m_analytics.getAppOptOut()) {
            Log.d(TAG, "app opted out, hit dropped: " + params);
            return;
        }
        Map<String, String> hit = new HashMap<>(m_params);
        hit.putAll(params);
        Log.d(TAG, "hit: " + hit);
        m_analytics.dispatch(hit);
    }
}
