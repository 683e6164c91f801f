// Stand-in for the GDPR consent dialog library (com.michaelflisar.gdprdialog), which the registries
// here don't serve: an answer together with the location it was given in.
package com.michaelflisar.gdprdialog;

public class GDPRConsentState {

    private final GDPRConsent m_consent;
    private final GDPRLocation m_location;

    GDPRConsentState(GDPRConsent consent, GDPRLocation location) {
        m_consent = consent;
        m_location = location;
    }

    public GDPRConsent getConsent() {
        return m_consent;
    }

    public GDPRLocation getLocation() {
        return m_location;
    }
}
