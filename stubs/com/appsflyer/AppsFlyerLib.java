// Stand-in for the AppsFlyer SDK (not served by the registries here; attribution is an
// ad-measurement service, not rebuilt): init takes the dev key, start begins reporting once a
// dev key is set, and stop(true) halts it until stop(false). Each event logged while started and
// not stopped is kept, in order, with its values; the others are dropped. getLoggedEvents, the
// stand-in's own, lets a reader see the kept ones.
package com.appsflyer;

import android.content.Context;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AppsFlyerLib {

    private static AppsFlyerLib m_singleton;

    private String m_devKey;
    private boolean m_started;
    private boolean m_stopped;

    private final List<Map.Entry<String, Map<String, Object>>> m_loggedEvents = new ArrayList<>();

    public static synchronized AppsFlyerLib getInstance() {
        if (m_singleton == null) {
            m_singleton = new AppsFlyerLib();
        }
        return m_singleton;
    }

    public synchronized AppsFlyerLib init(String key, AppsFlyerConversionListener conversionDataListener, Context context) {
        m_devKey = key;
        return this;
    }

    public synchronized void start(Context context) {
        m_started = m_devKey != null && !m_devKey.isEmpty();
    }

    public synchronized void stop(boolean shouldStop, Context context) {
        m_stopped = shouldStop;
    }

    public synchronized void logEvent(Context context, String eventName, Map<String, Object> eventValues) {
        if (m_started && !m_stopped) {
            m_loggedEvents.add(new AbstractMap.SimpleImmutableEntry<>(eventName,
                    eventValues == null ? null : new HashMap<>(eventValues)));
        }
    }

    public synchronized List<Map.Entry<String, Map<String, Object>>> getLoggedEvents() {
        return new ArrayList<>(m_loggedEvents);
    }
}
