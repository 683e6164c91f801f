// Stand-in for the GDPR consent dialog library (com.michaelflisar.gdprdialog), which the registries
// here don't serve: what the check found out before the dialog is asked for.
package com.michaelflisar.gdprdialog.helper;

import com.michaelflisar.gdprdialog.GDPRLocation;

public class GDPRPreperationData {

    private final GDPRLocation m_location;

    public GDPRPreperationData(GDPRLocation location) {
        m_location = location;
    }

    public GDPRLocation getLocation() {
        return m_location;
    }
}
