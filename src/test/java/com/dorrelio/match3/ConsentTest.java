/*
 * Checks the consent flow that gates creation of the ad manager, with the network country set
 * through the telephony shadow. Before each test the manager's created flag is reset by
 * reflection, so every startApp goes through consent again. ShadowInterstitialAd replaces
 * InterstitialAd.load, so the AdRequests the app builds can be inspected for the non-personalized
 * flag. The test that runs first by name also serves the backend and stops it at its end. It
 * checks that each answer switches analytics opt-out and whether AppsFlyer logs events.
 */
package com.dorrelio.match3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import com.appsflyer.AppsFlyerLib;
import com.dorrelio.admanager.provider.ProviderManager;
import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.google.android.gms.analytics.GoogleAnalytics;

import org.junit.Before;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * The consent check that starts the ad manager: no dialog outside the EEA, the dialog and its
 * answer inside it or where no country is known, re-opening it, and the stored answer on the next
 * start. The ad manager is created once a process, so each test first clears its created flag as
 * a new process would find it. Tests run by name: the one that serves the backend goes first, so
 * the providers are initialized with its activity. The interstitial requests are kept, not answered.
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.google.android.gms.ads.interstitial", shadows = ConsentTest.ShadowInterstitialAd.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ConsentTest {

    @Before
    public void newProcess() throws Exception {
        // A null target works because the field is static. setAccessible is needed because the
        // field is not public.
        Field created = ProviderManager.class.getDeclaredField("m_isCreated");
        created.setAccessible(true);
        created.setBoolean(null, false);
    }

    @Test
    public void answerInTheEeaStartsTheAdManagerAndShowGDPRConsentDialogChangesIt() throws Exception {
        // With a network country of de, startup waits on the dialog before it creates the ad
        // manager.
        setNetworkCountry("de");
        MainActivity activity = AppTestSupport.startApp();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // Not cancelable, so only a button answer closes it.
        assertFalse(shadowOf(dialog).isCancelable());
        String text = texts(dialog.getWindow().getDecorView());
        // The dialog text must name every network and include the privacy policy address.
        assertTrue(text, text.contains("AdMob") && text.contains("AppsFlyer") && text.contains("Google Analytics")
                && text.contains("https://privacy.example/privacy-policy"));
        assertFalse(ProviderManager.getInstance().isCreated());

        // Answering No still creates the manager, but without consent, and the user stays marked
        // as a GDPR subject.
        choose(dialog, "No");
        assertFalse(dialog.isShowing());
        assertTrue(ProviderManager.getInstance().isCreated());
        assertTrue(MainActivity.isGDPRSubject());
        assertFalse(ProviderManager.getInstance().getUserConsent());
        AppTestSupport.serveBackend(activity, null);
        // Waits for at least one interstitial load. Without consent, every request's AdMob extras
        // carry npa set to "1".
        AppTestSupport.idleUntil(() -> !ShadowInterstitialAd.requests.isEmpty());
        for (AdRequest request : ShadowInterstitialAd.requests)
            assertEquals("1", request.getNetworkExtrasBundle(AdMobAdapter.class).getString("npa"));
        GoogleAnalytics analytics = GoogleAnalytics.getInstance(activity);
        assertTrue(analytics.getAppOptOut());
        // AppsFlyer is stopped: a report now is not kept.
        MainActivity.reportInstallMilestone("3LevelsMilestone");
        assertTrue(AppsFlyerLib.getInstance().getLoggedEvents().isEmpty());

        // Re-opening builds a new dialog instead of reshowing the first one.
        MainActivity.showGDPRConsentDialog();
        Dialog again = ShadowDialog.getLatestDialog();
        assertNotSame(dialog, again);
        assertTrue(again.isShowing());
        // Yes turns consent on, clears the analytics opt-out, and lets AppsFlyer log the milestone
        // under the name 3_levels_completed.
        choose(again, "Yes");
        assertTrue(ProviderManager.getInstance().getUserConsent());
        assertTrue(MainActivity.isGDPRSubject());
        assertFalse(analytics.getAppOptOut());
        MainActivity.reportInstallMilestone("3LevelsMilestone");
        assertEquals("3_levels_completed", AppsFlyerLib.getInstance().getLoggedEvents().get(0).getKey());
        // The other tests run without a backend, so this test stops the server it started.
        AppTestSupport.backend.stop();
    }

    @Test
    public void outsideTheEeaTheAdManagerStartsWithConsentAndNoDialog() {
        // us gives no dialog: the manager is created at startup with consent, and the user is not
        // a GDPR subject.
        setNetworkCountry("us");
        AppTestSupport.startApp();
        assertNull(ShadowDialog.getLatestDialog());
        assertTrue(ProviderManager.getInstance().isCreated());
        assertTrue(ProviderManager.getInstance().getUserConsent());
        assertFalse(MainActivity.isGDPRSubject());
    }

    @Test
    public void storedAnswerSkipsTheDialogOnTheNextStart() throws Exception {
        setNetworkCountry("fr");
        AppTestSupport.startApp();
        Dialog dialog = ShadowDialog.getLatestDialog();
        choose(dialog, "Yes");

        // Resetting the flag mimics a new process. The stored Yes lets the second start skip the
        // dialog, so the latest dialog is still the first one.
        newProcess();
        AppTestSupport.startApp();
        assertSame(dialog, ShadowDialog.getLatestDialog());
        assertTrue(ProviderManager.getInstance().isCreated());
        assertTrue(ProviderManager.getInstance().getUserConsent());
        assertTrue(MainActivity.isGDPRSubject());
    }

    @Test
    public void unknownCountryGetsTheDialogToo() {
        Locale locale = Locale.getDefault();
        // A language-only locale carries no country either. The old default is restored in
        // finally, so later tests keep it.
        Locale.setDefault(new Locale("de"));
        try {
            // An empty network country still brings up the dialog and holds back creation until an
            // answer.
            setNetworkCountry("");
            AppTestSupport.startApp();
            assertTrue(ShadowDialog.getLatestDialog().isShowing());
            assertFalse(ProviderManager.getInstance().isCreated());
            choose(ShadowDialog.getLatestDialog(), "No");
            assertTrue(MainActivity.isGDPRSubject());
        } finally {
            Locale.setDefault(locale);
        }
    }

    /** Keeps the interstitial requests the app makes, and answers none. */
    @Implements(InterstitialAd.class)
    public static class ShadowInterstitialAd {
        /**
         * Static, so the requests from every test collect in one list; the first test only waits
         * for it to be non-empty.
         */
        static final List<AdRequest> requests = new ArrayList<>();

        @Implementation
        protected static void load(Context context, String adUnitId, AdRequest request, InterstitialAdLoadCallback callback) {
            // The callback is never called, so the app learns of neither a loaded ad nor a failed
            // load.
            requests.add(request);
        }
    }

    private static void setNetworkCountry(String iso) {
        TelephonyManager telephony = RuntimeEnvironment.getApplication().getSystemService(TelephonyManager.class);
        shadowOf(telephony).setNetworkCountryIso(iso);
    }

    /** Clicks the dialog's button whose label starts so. */
    private static void choose(Dialog dialog, String label) {
        // findButton matches on a label prefix. A missing button returns null, and the click then
        // throws.
        Button button = AppTestSupport.findButton(dialog.getWindow().getDecorView(), label);
        button.performClick();
        // Idling runs the work the answer posted before the caller checks its effects.
        AppTestSupport.idle();
    }

    private static String texts(View view) {
        // Walks the tree depth-first. Each TextView adds its text and a newline, so button labels
        // count too, and children are added in order.
        String text = view instanceof TextView ? ((TextView) view).getText() + "\n" : "";
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                text += texts(((ViewGroup) view).getChildAt(i));
        return text;
    }
}
