// Stand-in for the Google Mobile Ads SDK (not served by the registries here; ads are not rebuilt):
// the status of one adapter once the SDK started.
package com.google.android.gms.ads.initialization;

public class AdapterStatus {

    private final int m_latency;

    public AdapterStatus(int latency) {
        m_latency = latency;
    }

    public int getLatency() {
        return m_latency;
    }
}
