// Stand-in for the GDPR consent dialog library (com.michaelflisar.gdprdialog), which the registries
// here don't serve: the user's answer.
package com.michaelflisar.gdprdialog;

public enum GDPRConsent {
    UNKNOWN,
    NO_CONSENT,
    NON_PERSONAL_CONSENT_ONLY,
    PERSONAL_CONSENT
}
