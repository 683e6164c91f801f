// Stand-in for the GDPR consent dialog library (com.michaelflisar.gdprdialog), which the registries
// here don't serve: the consent check, the dialog and the stored answer.
package com.michaelflisar.gdprdialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.text.util.Linkify;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.michaelflisar.gdprdialog.helper.GDPRPreperationData;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

public class GDPR {

    public interface IGDPRCallback {
        void onConsentNeedsToBeRequested(GDPRPreperationData data);

        void onConsentInfoUpdate(GDPRConsentState consentState, boolean isNewState);
    }

    private static final String PREFS = "gdpr";

    // The EU countries, Iceland, Liechtenstein and Norway.
    private static final Set<String> EEA_COUNTRIES = new HashSet<>(Arrays.asList(
            "AT", "BE", "BG", "HR", "CY", "CZ", "DK", "EE", "FI", "FR", "DE", "GR", "HU", "IE", "IT",
            "LV", "LT", "LU", "MT", "NL", "PL", "PT", "RO", "SK", "SI", "ES", "SE", "IS", "LI", "NO"));

    private static GDPR m_singleton;

    private GDPRConsentState m_consentState;

    public static GDPR getInstance() {
        if (m_singleton == null) {
            m_singleton = new GDPR();
        }
        return m_singleton;
    }

    /** Loads the stored answer, if any. */
    public void init(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        String consent = prefs.getString("consent", null);
        String location = prefs.getString("location", null);
        m_consentState = consent != null && location != null
                ? new GDPRConsentState(GDPRConsent.valueOf(consent), GDPRLocation.valueOf(location)) : null;
    }

    /** The stored answer, null before any. */
    public GDPRConsentState getConsentState() {
        return m_consentState;
    }

    /** A stored answer is reported as it is; without one the activity is asked to request consent. */
    public <T extends Activity & IGDPRCallback> void checkIfNeedsToBeShown(T activity, GDPRSetup setup) {
        if (m_consentState != null) {
            activity.onConsentInfoUpdate(m_consentState, false);
        } else {
            // The location is found synchronously here, so onConsentNeedsToBeRequested runs before
            // this method returns; the library can run its location check in the background and
            // call back later.
            activity.onConsentNeedsToBeRequested(new GDPRPreperationData(findLocation(activity, setup)));
        }
    }

    public <T extends Activity & IGDPRCallback> void showDialog(final T activity, GDPRSetup setup, final GDPRLocation location) {
        StringBuilder text = new StringBuilder("We and our partners use data from this device to show you ads and to improve the game. Partners:");
        for (GDPRNetwork network : setup.m_networks) {
            text.append("\n- ").append(network.getName());
        }
        if (setup.m_privacyPolicyLink != null) {
            text.append("\n\nPrivacy policy: ").append(setup.m_privacyPolicyLink);
        }

        final Dialog dialog = setup.m_bottomSheet ? new BottomSheetDialog(activity) : new Dialog(activity);
        LinearLayout layout = new LinearLayout(activity);
        layout.setOrientation(LinearLayout.VERTICAL);
        int padding = (int) (16 * activity.getResources().getDisplayMetrics().density);
        layout.setPadding(padding, padding, padding, padding);

        TextView message = new TextView(activity);
        message.setAutoLinkMask(Linkify.WEB_URLS);
        message.setText(text);
        layout.addView(message);

        GDPRConsent[] choices = {GDPRConsent.PERSONAL_CONSENT, GDPRConsent.NON_PERSONAL_CONSENT_ONLY};
        String[] labels = {"Yes, show me personalized ads", "No, show me non-personalized ads"};
        for (int i = 0; i < choices.length; i++) {
            final GDPRConsent consent = choices[i];
            Button button = new Button(activity);
            button.setText(labels[i]);
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    m_consentState = new GDPRConsentState(consent, location);
                    activity.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
                            .putString("consent", consent.name())
                            .putString("location", location.name())
                            .apply();
                    dialog.dismiss();
                    activity.onConsentInfoUpdate(m_consentState, true);
                }
            });
            layout.addView(button);
        }

        dialog.setContentView(layout);
        dialog.setCancelable(!setup.m_forceSelection);
        dialog.setCanceledOnTouchOutside(!setup.m_forceSelection);
        dialog.show();
    }

    /** The network country, else the SIM country, else the locale's; UNDEFINED when none is known. */
    private GDPRLocation findLocation(Context context, GDPRSetup setup) {
        String country = null;
        if (setup.m_useTelephonyCountry) {
            TelephonyManager telephony = (TelephonyManager) context.getApplicationContext().getSystemService(Context.TELEPHONY_SERVICE);
            if (telephony != null) {
                country = telephony.getNetworkCountryIso();
                if (TextUtils.isEmpty(country)) {
                    country = telephony.getSimCountryIso();
                }
            }
        }
        // No online lookup is tried between the telephony and locale countries, whatever the setup
        // asks for, whereas the library can look the country up over the network.
        if (TextUtils.isEmpty(country) && setup.m_useLocaleCountry) {
            country = Locale.getDefault().getCountry();
        }
        if (TextUtils.isEmpty(country)) {
            return GDPRLocation.UNDEFINED;
        }
        return EEA_COUNTRIES.contains(country.toUpperCase(Locale.ROOT)) ? GDPRLocation.IN_EAA : GDPRLocation.NOT_IN_EAA;
    }
}
