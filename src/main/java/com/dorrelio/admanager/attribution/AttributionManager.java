package com.dorrelio.admanager.attribution;

import android.app.Activity;
import android.app.Application;

import com.appsflyer.AppsFlyerLib;
import com.michaelflisar.gdprdialog.GDPRNetwork;
import com.dorrelio.admanager.provider.ProviderManager;
import com.dorrelio.admanager.utils.Log;
import com.dorrelio.admanager.worker.Worker;

import org.json.JSONObject;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Takes the attribution calls of ProviderManager and reports them to AppsFlyer, which runs while
 * the user consents and is stopped otherwise.
 */
public class AttributionManager extends Worker {

    private static final String TAG = "AttributionManager";

    private static AttributionManager m_singleton;

    public static AttributionManager getInstance() {
        if (m_singleton == null) {
            m_singleton = new AttributionManager();
        }
        return m_singleton;
    }

    /**
     * Initializes AppsFlyer with the dev key under "keys" / "appsflyer" in the raw resource
     * adsmanager. Returns false: nothing in the app's start waits for it.
     */
    public static boolean onApplicationCreate(Application application) {
        try {
            String config = ProviderManager.readStringFromRawResource(application, "adsmanager");
            String devKey = new JSONObject(config).getJSONObject("keys").getJSONObject("appsflyer").getString("dev_key");
            AppsFlyerLib.getInstance().init(devKey, null, application);
        } catch (Throwable e) {
            Log.e(TAG, "error initializing AppsFlyer: " + e.toString(), e);
        }
        return false;
    }

    /**
     * Starts AppsFlyer with the consent the ad manager was set up with.
     */
    @Override
    public void onCreate(Activity activity) {
        setUserConsent(activity, ProviderManager.getInstance().getUserConsent());
        AppsFlyerLib.getInstance().start(activity);
    }

    /**
     * The attribution network to list in the consent dialog.
     */
    public GDPRNetwork getAttributionProviderNetwork(Activity activity) {
        return new GDPRNetwork("AppsFlyer");
    }

    /**
     * Stops AppsFlyer without consent and resumes it with consent.
     */
    public void setUserConsent(Activity activity, boolean userConsent) {
        Log.d(TAG, "setUserConsent: " + userConsent);
        AppsFlyerLib.getInstance().stop(!userConsent, activity);
    }

    public void reportEventForAttribution(Activity activity, String eventName) {
        AppsFlyerLib.getInstance().logEvent(activity, eventName, null);
    }

    public void reportEventWithDataForAttribution(Activity activity, String eventName, int eventValue) {
        AppsFlyerLib.getInstance().logEvent(activity, eventName, Collections.<String, Object>singletonMap(eventName, eventValue));
    }

    /**
     * currencyCode is the purchase's currency, as MainActivity.logPurchase passes it.
     */
    public void reportPurchaseForAttribution(Activity activity, String productId, String currencyCode, double purchasePrice) {
        Map<String, Object> eventValues = new HashMap<>();
        eventValues.put("af_content_id", productId);
        eventValues.put("af_revenue", purchasePrice);
        eventValues.put("af_currency", currencyCode);
        AppsFlyerLib.getInstance().logEvent(activity, "af_purchase", eventValues);
    }
}
