// Stand-in for the GDPR consent dialog library (com.michaelflisar.gdprdialog), which the registries
// here don't serve: a network the app shares data with, named in the dialog.
package com.michaelflisar.gdprdialog;

public class GDPRNetwork {

    private final String m_name;

    public GDPRNetwork(String name) {
        m_name = name;
    }

    public String getName() {
        return m_name;
    }
}
