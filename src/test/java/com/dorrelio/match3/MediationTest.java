/*
 * Checks how ProviderManager reacts to what the local MediationBackend serves. A sequence
 * initializes registered providers, a cross-promo feed readies or withdraws the wall, and an HTTP
 * 404 or a refused connection is reported as a server error. Each test writes the JSON it wants
 * into a new temporary folder with dirWith and serves that folder with serveBackend. It then waits
 * on app events, or on log lines counted by prefix with logged. Probe providers registered before
 * serving record the keys and the number of calls initialize receives.
 */
package com.dorrelio.match3;

import static com.dorrelio.match3.AppTestSupport.awaitEvent;
import static com.dorrelio.match3.AppTestSupport.backend;
import static com.dorrelio.match3.AppTestSupport.idleUntil;
import static com.dorrelio.match3.AppTestSupport.serveBackend;
import static com.dorrelio.match3.AppTestSupport.startApp;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;

import com.dorrelio.admanager.crosspromo.CrossPromoActivity;
import com.dorrelio.admanager.provider.Provider;
import com.dorrelio.admanager.provider.ProviderManager;
import com.dorrelio.backend.MediationBackend;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * The mediation sequence, the cross-promo feed and the wall, served by the backend stand-in.
 * The ad manager lives as long as the JVM: each test serves only its own file (the other one
 * answers 404), so only the sequence test ever serves a sequence and only the feed test a feed,
 * whatever the order the tests run in.
 */
@RunWith(RobolectricTestRunner.class)
public class MediationTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Before
    public void setUp() {
        // AppTestSupport.events is static and shared, so it is cleared to keep earlier tests'
        // events from satisfying awaitEvent here.
        AppTestSupport.events.clear();
    }

    @Test
    public void firstSequenceInitializesEnabledProvidersWithKeys() throws Exception {
        MainActivity activity = startApp();
        // Three probes cover three cases. admob is enabled with keys, admob_backfill2 is switched
        // off, and testnet is switched on but its keys stay null, so an enabled provider is
        // initialized only when the sequence carries keys for it.
        Probe admob = probe("admob");
        Probe disabled = probe("admob_backfill2");
        Probe keyless = probe("testnet");
        JSONObject sequence = readSample("sequence.json");
        // put returns the same JSONObject, so the chain edits the sample's "enabled" map in place
        // before it is written out.
        sequence.getJSONObject("enabled").put("admob_backfill2", false).put("testnet", true);

        serveBackend(activity, dirWith("sequence.json", sequence));
        awaitEvent(activity, "providerManagerOnInterstitialReady");
        awaitEvent(activity, "providerManagerOnRewardedAdReady");
        // The admob probe received the sample's keys for admob, read back here by one field.
        assertEquals("placeholder-admob-interstitial", admob.keys.getString("interstitial_adunit"));
        assertNull(disabled.keys);
        assertNull(keyless.keys);

        // A later sequence enabling it initializes nothing.
        sequence.getJSONObject("enabled").put("admob_backfill2", true);
        // The edited sequence is written to a new folder and served again.
        serveBackend(activity, dirWith("sequence.json", sequence));
        // The success log line is waited for twice, so the second sequence has been processed and
        // not only fetched.
        idleUntil(() -> logged("onMediationServerSuccess") == 2);
        // initializeCount stays 1, so an already initialized provider is not initialized again
        // either.
        assertEquals(1, admob.initializeCount);
        assertNull(disabled.keys);
    }

    @Test
    public void feedOpensTheWallAndClosingItIsReported() throws Exception {
        MainActivity activity = startApp();
        // Before any feed the wall isn't ready. showOfferwall logs the failure once and starts no
        // activity.
        MainActivity.showOfferwall();
        assertEquals(1, logged("onCrossPromoWallFailedToShow"));
        assertNull(shadowOf(activity).getNextStartedActivity());

        JSONObject feed = readSample("crosspromo.json");
        serveBackend(activity, dirWith("crosspromo.json", feed));
        awaitEvent(activity, "providerManagerOnCrossPromoWallReady");
        assertTrue(MainActivity.isOfferwallReady());

        MainActivity.showOfferwall();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(CrossPromoActivity.class.getName(), intent.getComponent().getClassName());
        // The wall is built from the captured intent, so it gets exactly what the app put into it.
        ActivityController<CrossPromoActivity> controller = Robolectric.buildActivity(CrossPromoActivity.class, intent).setup();
        CrossPromoActivity wall = controller.get();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT, wall.getRequestedOrientation());

        JSONObject app = feed.getJSONArray("apps").getJSONObject(0);
        // Tapping the button named after the first app opens a market URI built from that app's
        // package.
        AppTestSupport.findButton(wall.getWindow().getDecorView(), app.getString("name")).performClick();
        assertEquals("market://details?id=" + app.getString("package"),
                shadowOf(wall).getNextStartedActivity().getDataString());

        AppTestSupport.findButton(wall.getWindow().getDecorView(), "Close").performClick();
        // The closed line is checked only after the lifecycle has reached destroy.
        controller.pause().stop().destroy();
        assertTrue(wall.isFinishing());
        assertEquals(1, logged("onCrossPromoWallClosed"));

        // A feed without apps withdraws the wall.
        serveBackend(activity, dirWith("crosspromo.json", new JSONObject().put("apps", new JSONArray())));
        // Serving an empty "apps" array makes the wall unavailable again, so isOfferwallReady
        // turns false.
        awaitEvent(activity, "providerManagerOnCrossPromoWallUnavailable");
        assertFalse(MainActivity.isOfferwallReady());
    }

    @Test
    public void serverErrorsReachTheApp() throws Exception {
        MainActivity activity = startApp();
        // An empty folder answers 404 for both files, so each request logs one error line ending
        // in "HTTP 404".
        serveBackend(activity, tmp.newFolder());
        idleUntil(() -> logged("onMediationServerError: HTTP 404") == 1
                && logged("onCrossPromoServerError: HTTP 404") == 1);

        backend.stop();
        ProviderManager.getInstance().reloadMediationData(activity);
        ProviderManager.getInstance().reloadCrossPromoData(activity);
        // With the backend stopped, both reloads fail to connect. The expected message ends with
        // the backend's bucket, and each error must be logged exactly once.
        String refused = ": java.net.ConnectException: Connection refused for " + backend.getBucket();
        idleUntil(() -> logged("onMediationServerError" + refused) == 1
                && logged("onCrossPromoServerError" + refused) == 1);
    }

    /** A provider registered by the test, which keeps the keys it is initialized with. */
    static class Probe extends Provider {
        final String id;
        /**
         * Stays null until initialize is called.
         */
        JSONObject keys;
        int initializeCount;

        Probe(String id) {
            this.id = id;
        }

        @Override
        public String getId() {
            return id;
        }

        @Override
        public void initialize(Activity activity, JSONObject keys) {
            // Each call overwrites the keys and bumps the counter, so a second initialization
            // would show as a count of 2.
            this.keys = keys;
            initializeCount++;
        }
    }

    private static Probe probe(String id) {
        // Registered before the sequence is served, so ProviderManager can match the probe by
        // getId.
        Probe probe = new Probe(id);
        ProviderManager.getInstance().registerProvider(probe);
        return probe;
    }

    /** Lines the app's listener logged that start so. */
    private static long logged(String start) {
        // Counts matching lines rather than testing for one, so a duplicated log line fails the
        // equality checks.
        return ShadowLog.getLogsForTag("Grumpy").stream().filter(log -> log.msg.startsWith(start)).count();
    }

    private static JSONObject readSample(String name) throws Exception {
        // Samples are read fresh from MediationBackend.SAMPLES as UTF-8, so a test's edits never
        // reach another test.
        return new JSONObject(new String(Files.readAllBytes(new File(MediationBackend.SAMPLES, name).toPath()), StandardCharsets.UTF_8));
    }

    private File dirWith(String name, JSONObject json) throws Exception {
        // A new folder per call means a file served earlier is never served again.
        File dir = tmp.newFolder();
        Files.write(new File(dir, name).toPath(), json.toString().getBytes(StandardCharsets.UTF_8));
        return dir;
    }
}
