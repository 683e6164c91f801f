package com.dorrelio.admanager.provider;

import android.app.Activity;

import com.dorrelio.admanager.utils.Log;
import com.dorrelio.admanager.worker.Worker;

import org.json.JSONObject;

/**
 * One ad network's part in the ad manager: a network's core provider (type null) or one of its
 * ad or reporting providers. ProviderManager registers it as a worker, initializes it with its
 * own keys and forwards consent changes to it.
 */
public abstract class Provider extends Worker {

    public abstract String getId();

    /**
     * The kind of ads this provider serves; null for a network's core provider.
     */
    public String getType() {
        return null;
    }

    public abstract void initialize(Activity activity, JSONObject configuration);

    public boolean isConsentRequired() {
        return false;
    }

    public void setUserConsent(Activity activity, boolean hasConsent) {
    }

    /**
     * Called once the provider is registered; a core provider registers its network's providers
     * here.
     */
    public void registerSubProviders() {
    }

    protected void logDebug(String msg) {
        Log.d(getTag(), msg);
    }

    /**
     * For text that holds keys or ad units: logged at verbose level only.
     */
    protected void logDebugSecret(String msg) {
        android.util.Log.v(getTag(), msg);
    }

    protected void logError(String msg, Throwable t) {
        Log.e(getTag(), msg, t);
    }

    private String getTag() {
        return "Provider " + getId() + "(" + getType() + ")";
    }
}
