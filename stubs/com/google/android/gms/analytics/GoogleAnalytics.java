// Stand-in for Google Analytics (not served by the registries here; analytics are not rebuilt):
// the app's analytics instance. It makes trackers, keeps the app-wide opt-out and keeps the hits
// its trackers dispatched, which getDispatchedHits lets a reader see.
package com.google.android.gms.analytics;

import android.content.Context;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public class GoogleAnalytics {

    private static GoogleAnalytics m_singleton;

    private boolean m_appOptOut;

    private final List<Map<String, String>> m_dispatchedHits = new ArrayList<>();

    public static synchronized GoogleAnalytics getInstance(Context context) {
        if (m_singleton == null) {
            m_singleton = new GoogleAnalytics();
        }
        return m_singleton;
    }

    public void setAppOptOut(boolean optOut) {
        m_appOptOut = optOut;
    }

    public boolean getAppOptOut() {
        return m_appOptOut;
    }

    public Tracker newTracker(String trackingId) {
        return new Tracker(this, trackingId);
    }

    synchronized void dispatch(Map<String, String> hit) {
        m_dispatchedHits.add(hit);
    }

    public synchronized List<Map<String, String>> getDispatchedHits() {
        return Collections.unmodifiableList(new ArrayList<>(m_dispatchedHits));
    }
}
