// Stand-in for Google Analytics (not served by the registries here; analytics are not rebuilt):
// builders of a hit's parameter map.
package com.google.android.gms.analytics;

import java.util.HashMap;
import java.util.Map;

public class HitBuilders {

    public static class EventBuilder {

        private final Map<String, String> m_params = new HashMap<>();

        public EventBuilder() {
            m_params.put("&t", "event");
        }

        public EventBuilder setCategory(String category) {
            m_params.put("&ec", category);
            return this;
        }

        public EventBuilder setAction(String action) {
            m_params.put("&ea", action);
            return this;
        }

        public EventBuilder setLabel(String label) {
            m_params.put("&el", label);
            return this;
        }

        public EventBuilder setValue(long value) {
            m_params.put("&ev", Long.toString(value));
            return this;
        }

        public Map<String, String> build() {
            return new HashMap<>(m_params);
        }
    }
}
