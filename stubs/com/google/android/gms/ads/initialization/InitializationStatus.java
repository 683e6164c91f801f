// Stand-in for the Google Mobile Ads SDK (not served by the registries here; ads are not rebuilt):
// the adapters' status once the SDK started, by adapter name.
package com.google.android.gms.ads.initialization;

import java.util.Map;

public class InitializationStatus {

    private final Map<String, AdapterStatus> m_adapterStatusMap;

    public InitializationStatus(Map<String, AdapterStatus> adapterStatusMap) {
        m_adapterStatusMap = adapterStatusMap;
    }

    public Map<String, AdapterStatus> getAdapterStatusMap() {
        return m_adapterStatusMap;
    }
}
