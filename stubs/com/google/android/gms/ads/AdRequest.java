// Stand-in for the Google Mobile Ads SDK (not served by the registries here; ads are not rebuilt):
// an ad request with the network extras its builder was given.
package com.google.android.gms.ads;

import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

public class AdRequest {

    private final Map<Class<?>, Bundle> m_networkExtras;

    private AdRequest(Map<Class<?>, Bundle> networkExtras) {
        m_networkExtras = networkExtras;
    }

    public Bundle getNetworkExtrasBundle(Class<?> adapterClass) {
        return m_networkExtras.get(adapterClass);
    }

    public static class Builder {

        private final Map<Class<?>, Bundle> m_networkExtras = new HashMap<>();

        public Builder addNetworkExtrasBundle(Class<?> adapterClass, Bundle networkExtras) {
            m_networkExtras.put(adapterClass, networkExtras);
            return this;
        }

        public AdRequest build() {
            return new AdRequest(new HashMap<>(m_networkExtras));
        }
    }
}
