package com.dorrelio.admanager.provider;

/**
 * A provider that reports the app's events to an analytics network.
 */
public abstract class ReportingProvider extends Provider {

    @Override
    public String getType() {
        return "reporting";
    }

    public abstract void reportEvent(String eventName);

    public abstract void reportEventWithData(String eventName, String dataName, String dataValue);

    /**
     * Reported as a plain event unless a provider has its own way to report conversions.
     */
    public void reportConversionEvent(String eventName) {
        reportEvent(eventName);
    }
}
