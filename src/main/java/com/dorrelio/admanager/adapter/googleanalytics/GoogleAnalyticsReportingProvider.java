/*
 * Sends app events to Google Analytics through one Tracker that initialize builds from the
 * "property_id" in the setup JSON. Every other method checks for that tracker first, so
 * reportEvent, reportEventWithData and setUserConsent do nothing until initialize has succeeded.
 * Consent is read from ProviderManager's shared state and applied as the app-wide opt-out flag.
 * Errors are caught and logged, not thrown.
 */
package com.dorrelio.admanager.adapter.googleanalytics;

import android.app.Activity;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.dorrelio.admanager.provider.ProviderManager;
import com.dorrelio.admanager.provider.ReportingProvider;

import org.json.JSONObject;

public class GoogleAnalyticsReportingProvider extends ReportingProvider
{
    public GoogleAnalyticsReportingProvider()
    {
        super();
    }

    @Override
    public void initialize(final Activity activity, final JSONObject setupData)
    {
        // A null setupData throws here, before the try, so the caller sees that exception.
        logDebugSecret("initialize with: " + setupData.toString());

        if (setupData.has("property_id"))
        {
            try
            {
                final String propertyId = setupData.getString("property_id");

                if (propertyId != null)
                {
                    GoogleAnalytics analytics = GoogleAnalytics.getInstance(activity.getApplication());

                    // Opt-out is set before the tracker exists, so no hit can leave without
                    // consent; this branch only ever sets it to true.
                    if (!ProviderManager.getInstance().getUserConsent())
                    {
                        analytics.setAppOptOut(true);
                    }

                    m_tracker = analytics.newTracker(propertyId);

                    m_tracker.setAnonymizeIp(true);
                    m_tracker.setSampleRate(100.0);
                    m_tracker.setSessionTimeout(3000);
                    // Screen hits are not sent on their own, so only the events passed to the
                    // report methods reach Analytics.
                    m_tracker.enableAutoActivityTracking(false);
                    m_tracker.enableAdvertisingIdCollection(true);
                }
            }
            catch (Throwable ex)
            {
                logError("error initializing: " + ex.toString(), ex);
            }
        }
        else
        {
            logDebug("not initialized");
        }
    }

    @Override
    public void setUserConsent(final Activity activity, final boolean hasConsent)
    {
        try
        {
            if (m_tracker != null)
            {
                GoogleAnalytics analytics = GoogleAnalytics.getInstance(activity.getApplication());
                // The flag comes from ProviderManager, not from the hasConsent argument, so that
                // shared state decides the result.
                if (!ProviderManager.getInstance().getUserConsent())
                { analytics.setAppOptOut(true); }
                else
                { analytics.setAppOptOut(false); }
            }
        }
        catch (Throwable ex)
        {
            logError("error in setUserConsent: " + ex.toString(), ex);
        }
    }

    @Override
    public void reportEvent(final String eventName)
    {
        if (m_tracker != null)
        {
            try
            {
                HitBuilders.EventBuilder builder = new HitBuilders.EventBuilder();

                // Each event is sent with only a category, which holds the event name.
                builder.setCategory(eventName);

                m_tracker.send(builder.build());
            }
            catch (Throwable ex)
            {
                logError("error in reportEvent: " + ex.toString(), ex);
            }
        }
    }

    @Override
    public void reportEventWithData(final String eventName, final String dataName, final String dataValue)
    {
        if (m_tracker != null)
        {
            try
            {
                HitBuilders.EventBuilder builder = new HitBuilders.EventBuilder();

                builder.setCategory(eventName);

                if (dataName != null)
                {
                    builder.setAction(dataName);
                }

                if (dataValue != null)
                {
                    // The value doubles as label and, when numeric, as the event value: "42" sends
                    // label "42" and value 42, while "abc" fails to parse and is sent with the
                    // label only.
                    builder.setLabel(dataValue);

                    try
                    {
                        builder.setValue(Long.parseLong(dataValue));
                    }
                    catch (Throwable ex)
                    { }
                }

                m_tracker.send(builder.build());
            }
            catch (Throwable ex)
            {
                logError("error in reportEvent: " + ex.toString(), ex);
            }
        }
    }



    @Override
    public String getId()
    {
        return "googleanalytics";
    }



    /**
     * Stays null until initialize gets a property id, which turns the reporting methods into
     * no-ops.
     */
    private Tracker m_tracker;
}
