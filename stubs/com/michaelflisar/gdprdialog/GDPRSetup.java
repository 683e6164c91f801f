// Stand-in for the GDPR consent dialog library (com.michaelflisar.gdprdialog), which the registries
// here don't serve: what the dialog shows and how the location is found. GDPR reads the fields.
package com.michaelflisar.gdprdialog;

public class GDPRSetup {

    final GDPRNetwork[] m_networks;
    String m_privacyPolicyLink;
    boolean m_bottomSheet;
    boolean m_forceSelection;
    boolean m_useTelephonyCountry = true;
    // Kept as given: this stand-in looks nothing up over the internet.
    boolean m_useOnlineLookup;
    boolean m_useLocaleCountry = true;

    public GDPRSetup(GDPRNetwork... networks) {
        m_networks = networks;
    }

    public GDPRSetup withPrivacyPolicy(String link) {
        m_privacyPolicyLink = link;
        return this;
    }

    public GDPRSetup withBottomSheet(boolean bottomSheet) {
        m_bottomSheet = bottomSheet;
        return this;
    }

    /** The dialog can't be cancelled: the user has to choose. */
    public GDPRSetup withForceSelection(boolean forceSelection) {
        m_forceSelection = forceSelection;
        return this;
    }

    /** Where the country comes from: the network or SIM country, an online lookup, the locale. */
    public GDPRSetup withCheckRequestLocation(boolean useTelephonyCountry, boolean useOnlineLookup, boolean useLocaleCountry) {
        m_useTelephonyCountry = useTelephonyCountry;
        m_useOnlineLookup = useOnlineLookup;
        m_useLocaleCountry = useLocaleCountry;
        return this;
    }
}
