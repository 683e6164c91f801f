package com.dorrelio.admanager.attribution;

import android.app.Activity;

import com.michaelflisar.gdprdialog.GDPRNetwork;
import com.dorrelio.admanager.utils.Log;
import com.dorrelio.admanager.worker.Worker;

/**
 * Takes the attribution calls of ProviderManager. The build holds no attribution network's
 * adapter, so there is no network to name for the consent dialog, and each report is only logged.
 */
public class AttributionManager extends Worker {

    private static final String TAG = "AttributionManager";

    private boolean m_userConsent;

    private static AttributionManager m_singleton;

    public static AttributionManager getInstance() {
        if (m_singleton == null) {
            m_singleton = new AttributionManager();
        }
        return m_singleton;
    }

    /**
     * The attribution network to list in the consent dialog; null as none is in the build.
     */
    public GDPRNetwork getAttributionProviderNetwork(Activity activity) {
        return null;
    }

    public void setUserConsent(Activity activity, boolean userConsent) {
        m_userConsent = userConsent;
        Log.d(TAG, "setUserConsent: " + userConsent);
    }

    public void reportEventForAttribution(Activity activity, String eventName) {
        Log.d(TAG, "reportEventForAttribution: " + eventName + ", consent: " + m_userConsent);
    }

    public void reportEventWithDataForAttribution(Activity activity, String eventName, int eventValue) {
        Log.d(TAG, "reportEventWithDataForAttribution: " + eventName + " = " + eventValue + ", consent: " + m_userConsent);
    }

    public void reportPurchaseForAttribution(Activity activity, String productId, String token, double purchasePrice) {
        Log.d(TAG, "reportPurchaseForAttribution: " + productId + ", " + token + ", " + purchasePrice + ", consent: " + m_userConsent);
    }
}
