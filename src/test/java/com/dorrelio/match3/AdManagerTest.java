/*
 * Drives the ad manager through MainActivity's static calls under Robolectric, then checks the ad
 * dialogs, the events queued for the game and the hits dispatched by the Google Analytics tracker.
 * Each test gets a fresh activity, but only the first test in the JVM serves the backend and waits
 * for both ad types to be ready. Later tests reuse the providers loaded then. Hits pile up across
 * tests, so each check counts the hits first and compares only the slice sent afterwards. A
 * one-second sleep before each ad request clears the throttle shared by all tests.
 */
package com.dorrelio.match3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;

import androidx.appcompat.app.AlertDialog;

import com.dorrelio.admanager.provider.ProviderManager;
import com.dorrelio.admanager.worker.Worker;
import com.dorrelio.admanager.worker.WorkerManager;
import com.dorrelio.backend.MediationBackend;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

/**
 * The ad manager's providers as the app joins them: ads shown through MainActivity's static calls
 * with the backend stand-in's sequence, reports reaching the Google Analytics tracker, and the
 * rules of ProviderManager the ads rest on. The ad manager is created once in this JVM; each test
 * starts a fresh MainActivity on it.
 */
@RunWith(RobolectricTestRunner.class)
public class AdManagerTest {

    /**
     * Static because JUnit makes a new instance for each test; only the first setUp flips it, so
     * the backend is served once.
     */
    private static boolean s_served;

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    @Before
    public void setUp() throws Exception {
        // Dropping the events earlier tests took means indexes from indexOfEvent count only this
        // test's events.
        AppTestSupport.events.clear();
        // setup() takes the activity through create, start and resume before any test acts.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        AppTestSupport.idle();
        if (!s_served) {
            s_served = true;
            // A null folder serves the sample files. The two ready events are awaited so ads
            // exist, then cleared so no test sees them.
            AppTestSupport.serveBackend(activity, null);
            AppTestSupport.awaitEvent(activity, "providerManagerOnInterstitialReady");
            AppTestSupport.awaitEvent(activity, "providerManagerOnRewardedAdReady");
            AppTestSupport.events.clear();
        }
    }

    @Test
    public void interstitialShownAndClosed() throws Exception {
        waitOutThrottle();
        // Counting the hits before the show lets hitsSince return only what this ad produced.
        int from = hits().size();
        MainActivity.showInterstitialAd();
        closeAd(latestAd(), true);

        // The ready search starts at the close index, so only a ready event queued after the close
        // counts.
        int closed = AppTestSupport.indexOfEvent(activity, "providerManagerOnInterstitialClosed", 0);
        assertTrue(closed >= 0);
        // the provider fetched its next ad
        assertTrue(AppTestSupport.indexOfEvent(activity, "providerManagerOnInterstitialReady", closed) > closed);
        List<String> sent = hitsSince(from);
        // Exactly one hit, the served report, whose action and label name the provider that filled
        // the ad.
        assertEquals(1, sent.size());
        assertTrue(sent.get(0), sent.get(0).startsWith("interstitialServed/provider/admob"));
    }

    @Test
    public void rewardedAdClosedWithCloseGrantsAndCancelledDoesNot() throws Exception {
        waitOutThrottle();
        MainActivity.showRewardedAd();
        closeAd(latestAd(), true);
        // Waits again because the first show started the one-second throttle.
        waitOutThrottle();
        MainActivity.showRewardedAd();
        closeAd(latestAd(), false);

        List<String> closedData = new ArrayList<>();
        for (String[] event : AppTestSupport.takeEvents(activity))
            if (event[0].equals("providerManagerOnRewardedAdClosed"))
                closedData.add(event[1]);
        // The close data is the grant flag as text: the close button granted the reward ("1"), the
        // back key did not ("0").
        assertEquals(Arrays.asList("1", "0"), closedData);
    }

    @Test
    public void reportsReachTheTracker() {
        int from = hits().size();
        // With no data the hit has only a category. With data, the name and value become action
        // and label, which hitsSince joins as coins/amount/42.
        MainActivity.reportEvent("levelStart");
        MainActivity.reportEventWithData("coins", "amount", "42");
        assertEquals(Arrays.asList("levelStart", "coins/amount/42"), hitsSince(from));
    }

    @Test
    public void milestoneReportsItsConversionEvent() {
        int from = hits().size();
        // The milestone is not reported under its own name: it becomes the single hit
        // conversionTwoLevels.
        MainActivity.reportInstallMilestone("2LevelsMilestone");
        assertEquals(Arrays.asList("conversionTwoLevels"), hitsSince(from));
    }

    @Test
    public void backKeyAndLifecycleReachTheWorkers() {
        final List<String> calls = new ArrayList<>();
        // A one-element array lets the anonymous worker read a flag the test changes between the
        // two back presses.
        final boolean[] takeBackKey = {true};
        // Registered on the process-wide manager, so this worker stays in the list for any later
        // test in this JVM.
        WorkerManager.getInstance().registerWorker(new Worker() {
            @Override
            public void onPause(Activity a) {
                calls.add("pause");
            }

            @Override
            public void onStop(Activity a) {
                calls.add("stop");
            }

            @Override
            public void onDestroy(Activity a) {
                calls.add("destroy");
            }

            @Override
            public boolean onBackPressed(Activity a) {
                calls.add("back");
                return takeBackKey[0];
            }
        });

        // While the worker takes the key, the activity does not finish. Once it declines, the
        // normal back handling finishes the activity.
        activity.onBackPressed();
        assertFalse(activity.isFinishing());
        takeBackKey[0] = false;
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
        // Teardown reaches the worker in pause, stop, destroy order, after the two back calls.
        controller.pause().stop().destroy();
        assertEquals(Arrays.asList("back", "back", "pause", "stop", "destroy"), calls);
    }

    @Test
    public void logIsMirroredToTheCrashLogOnceInitialized() {
        // Logged through the app's other Log class. The check expects the crash log to hold the
        // level letter, the tag and the message.
        com.dorrelio.grumpy.Log.d("AdManagerTest", "mirrored");
        assertTrue(FirebaseCrashlytics.getInstance().getLog().contains("D/AdManagerTest: mirrored"));
    }

    @Test
    public void throttleIsSharedByBothAdTypes() throws Exception {
        waitOutThrottle();
        MainActivity.showInterstitialAd();
        Dialog ad = latestAd();
        int from = hits().size();
        // Requested with no wait after the interstitial, so the shared throttle refuses it: no new
        // dialog, only a failed-to-fill hit.
        MainActivity.showRewardedAd();

        assertSame(ad, ShadowDialog.getLatestDialog());
        assertEquals(Arrays.asList("rewardedAdFailedToFill"), hitsSince(from));
        closeAd(ad, true);
    }

    @Test
    public void ratingPromptOnEveryTenthRequest() throws Exception {
        // The interstitial counter lives in these preferences under num_interstitials.
        SharedPreferences prefs = activity.getSharedPreferences("admanager_prefs", Context.MODE_PRIVATE);
        int from = hits().size();

        // "Later" and the back key decline the prompt; the held-back ad is shown then.
        for (int answer = 0; answer < 2; answer++) {
            // Round 0 presses the negative button and round 1 the back key. Each declines, and
            // each then shows the held-back ad, which is closed.
            AlertDialog prompt = requestTenthInterstitial(prefs);
            if (answer == 0)
                prompt.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
            else
                prompt.onBackPressed();
            AppTestSupport.idle();
            closeAd(latestAd(), true);
        }
        // "RATE NOW!" opens the store page and shows no ad.
        AlertDialog prompt = requestTenthInterstitial(prefs);
        // The neutral button accepts: a store page for this package opens, and the prompt stays
        // the latest dialog because no ad follows.
        prompt.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        AppTestSupport.idle();
        assertEquals("market://details?id=" + activity.getPackageName(),
                shadowOf(activity).getNextStartedActivity().getDataString());
        assertSame(prompt, ShadowDialog.getLatestDialog());

        // once rated, a tenth request shows the ad at once
        waitOutThrottle();
        // The counter is nine again, yet after an accepted rating the tenth request shows the ad
        // with no prompt.
        prefs.edit().putInt("num_interstitials", 9).commit();
        MainActivity.showInterstitialAd();
        closeAd(latestAd(), true);

        // Only categories are compared. Splitting at the first slash drops the provider part of
        // each served hit.
        List<String> categories = new ArrayList<>();
        for (String hit : hitsSince(from))
            categories.add(hit.split("/")[0]);
        assertEquals(Arrays.asList("appRatingDeclined", "interstitialServed", "appRatingDeclined",
                "interstitialServed", "appRatingAccepted", "interstitialServed"), categories);
    }

    @Test
    public void tiersAreTriedInOrderAndAFailedFillWhenNoneHasAnAd() throws Exception {
        File dir = tmp.newFolder();
        // Copies the sample sequence and makes its default interstitial list two tiers,
        // admob_backfill then admob. The cross-promo file is copied unchanged beside it.
        JSONObject sequence = new JSONObject(new String(Files.readAllBytes(
                new File(MediationBackend.SAMPLES, "sequence.json").toPath()), "UTF-8"));
        sequence.getJSONObject("ads").getJSONObject("interstitial")
                .put("default", new JSONArray("[{\"admob_backfill\": 1}, {\"admob\": 1}]"));
        Files.write(new File(dir, "sequence.json").toPath(), sequence.toString().getBytes("UTF-8"));
        Files.copy(new File(MediationBackend.SAMPLES, "crosspromo.json").toPath(),
                new File(dir, "crosspromo.json").toPath(), StandardCopyOption.REPLACE_EXISTING);
        AppTestSupport.backend.stop();
        AppTestSupport.serveBackend(activity, dir);
        // The wait ends once admob_backfill2 is no longer an interstitial tier of any placement,
        // the sign that the new sequence is in use.
        AppTestSupport.idleUntil(() -> ProviderManager.getInstance()
                .getPlacementsForTypeAndProviderId("interstitial", "admob_backfill2").isEmpty());

        waitOutThrottle();
        int from = hits().size();
        // The first show uses the first tier. The second falls through to admob while the backfill
        // ad is still open. The third finds neither tier with an ad and shows nothing.
        MainActivity.showInterstitialAd();
        Dialog first = latestAd();
        waitOutThrottle();
        MainActivity.showInterstitialAd();
        Dialog second = latestAd();
        assertNotSame(first, second);
        waitOutThrottle();
        MainActivity.showInterstitialAd();
        assertSame(second, ShadowDialog.getLatestDialog());
        closeAd(first, true);
        closeAd(second, true);

        // The failed fill comes first, so each served hit is only sent when its ad closes: first,
        // then second.
        assertEquals(Arrays.asList("interstitialFailedToFill", "interstitialServed/provider/admob_backfill",
                "interstitialServed/provider/admob"), hitsSince(from));
    }

    /** Sets the request counter to nine and makes the tenth request, which shows the prompt. */
    private static AlertDialog requestTenthInterstitial(SharedPreferences prefs) throws InterruptedException {
        waitOutThrottle();
        prefs.edit().putInt("num_interstitials", 9).commit();
        MainActivity.showInterstitialAd();
        AlertDialog prompt = (AlertDialog) ShadowDialog.getLatestDialog();
        // The tenth request resets the counter to zero and shows the rating prompt instead of an
        // ad.
        assertEquals(0, prefs.getInt("num_interstitials", -1));
        return prompt;
    }

    /** Ad requests less than a second apart are refused, whichever test made the last one. */
    private static void waitOutThrottle() throws InterruptedException {
        Thread.sleep(1000);
    }

    private static Dialog latestAd() {
        Dialog ad = ShadowDialog.getLatestDialog();
        // Every ad dialog has a close button view, which tells an ad apart from the rating prompt.
        assertNotNull(ad.findViewById(android.R.id.closeButton));
        return ad;
    }

    private static void closeAd(Dialog ad, boolean withCloseButton) {
        if (withCloseButton)
            ad.findViewById(android.R.id.closeButton).performClick();
        else
            ad.onBackPressed();
        // Idling runs the close work posted to the main looper, so events and hits are in place
        // before the caller checks them.
        AppTestSupport.idle();
    }

    private static List<Map<String, String>> hits() {
        // The process-wide tracker's hits, in send order, kept across tests.
        return GoogleAnalytics.getInstance(RuntimeEnvironment.getApplication()).getDispatchedHits();
    }

    /** The hits sent since the given count, each as category[/action/label]. */
    private static List<String> hitsSince(int from) {
        List<String> sent = new ArrayList<>();
        List<Map<String, String>> hits = hits();
        for (Map<String, String> hit : hits.subList(from, hits.size()))
            sent.add(hit.get("&ec") + (hit.containsKey("&ea") ? "/" + hit.get("&ea") + "/" + hit.get("&el") : ""));
        return sent;
    }
}
