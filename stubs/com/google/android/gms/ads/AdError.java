// Stand-in for the Google Mobile Ads SDK (not served by the registries here; ads are not rebuilt):
// an error with its message.
package com.google.android.gms.ads;

public class AdError {

    private final String m_message;

    public AdError(String message) {
        m_message = message;
    }

    public String getMessage() {
        return m_message;
    }
}
