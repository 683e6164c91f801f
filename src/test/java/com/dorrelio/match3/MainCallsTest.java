/*
 * Runs MainActivity's static calls under Robolectric and checks what each one leaves in the view
 * tree, the system services' shadows or the reporting libraries. Every test starts the app with
 * AppTestSupport.startApp and calls AppTestSupport.idle to drain posted work before any check that
 * depends on it. The milestone test must serve the backend and wait for the interstitial-ready
 * event before it reports. It stops the backend when it is done.
 */
package com.dorrelio.match3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ProgressBar;

import com.appsflyer.AppsFlyerLib;
import com.dg.dorrelio.match3.prototype.BuildConfig;
import com.dorrelio.admanager.provider.ProviderManager;
import com.google.android.gms.analytics.GoogleAnalytics;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;

/**
 * MainActivity's static calls that need no ad network: splash, spinner, info for the game, photo
 * roll, quit, privacy policy, the local notification, and the install milestone's attribution and
 * reporting.
 */
@RunWith(RobolectricTestRunner.class)
public class MainCallsTest {

    @Test
    public void splashShownAtStartThenFadedAndRemovedOnce() {
        MainActivity activity = AppTestSupport.startApp();
        ViewGroup root = activity.getRootLayout();
        // The splash is kept in a local variable, since removal detaches it from the root and
        // index 0 would no longer find it.
        View splash = root.getChildAt(0);
        assertTrue(((ViewGroup) splash).getChildAt(0) instanceof MainActivity.StretchyImageView);
        assertTrue(splash.isShown());

        MainActivity.removeSplashScreen();
        // a second call starts no second fade
        MainActivity.removeSplashScreen();
        // Idling lets the fade run to its end. shadowOf(splash).getAnimations keeps every
        // animation started on the view, so a size of 1 proves the second removeSplashScreen
        // started nothing.
        AppTestSupport.idle();
        List<Animation> fades = shadowOf(splash).getAnimations();
        assertEquals(1, fades.size());
        assertTrue(fades.get(0) instanceof AlphaAnimation);
        assertTrue(fades.get(0).hasEnded());
        // The root is left with no children, so the splash was its only child at startup.
        assertNull(splash.getParent());
        assertEquals(0, root.getChildCount());
    }

    @Test
    public void loadingIndicatorAddsOneSpinnerAndHideRemovesIt() {
        MainActivity activity = AppTestSupport.startApp();
        // Called twice before idling. The count of 1 below shows that the second call adds no
        // second ProgressBar.
        MainActivity.showLoadingIndicator();
        MainActivity.showLoadingIndicator();
        AppTestSupport.idle();
        // countSpinners walks the whole tree, so a spinner nested inside a child container is
        // still found.
        assertEquals(1, countSpinners(activity.getRootLayout()));

        MainActivity.hideLoadingIndicator();
        AppTestSupport.idle();
        assertEquals(0, countSpinners(activity.getRootLayout()));
    }

    @Test
    public void infoCallsDescribeTheAppAndItsNetwork() {
        MainActivity activity = AppTestSupport.startApp();
        assertEquals(BuildConfig.APPLICATION_ID, MainActivity.getAppPackageName());
        assertEquals("mansion", MainActivity.getAppArtSetName());
        assertEquals("googleplay", MainActivity.getInAppMarketId());
        assertFalse(MainActivity.supportsFullscreenCutout());
        assertTrue(MainActivity.getPicturesPath().endsWith(Environment.DIRECTORY_PICTURES));

        // Reachability follows the ConnectivityManager's active network: once the shadow's network
        // info is set to null, the call reports false.
        assertTrue(MainActivity.isNetworkReachable());
        shadowOf(activity.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        assertFalse(MainActivity.isNetworkReachable());
    }

    @Test
    public void saveImageAsPhotoInsertsARowWithBucketAndSize() throws Exception {
        MainActivity activity = AppTestSupport.startApp();
        // The bucket checked below comes from this folder's path, so the image is placed in its
        // own folder under the cache dir.
        File dir = new File(activity.getCacheDir(), "Screenshots");
        assertTrue(dir.mkdirs());
        File image = new File(dir, "shot.jpg");
        // 1234 zero bytes give a file whose length the SIZE column must match.
        Files.write(image.toPath(), new byte[1234]);

        MainActivity.saveImageAsPhoto(image.getPath());

        String[] columns = {MediaStore.Images.ImageColumns.BUCKET_ID, MediaStore.Images.ImageColumns.SIZE};
        try (Cursor row = activity.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, columns, null, null, null)) {
            // A count of exactly 1 shows that one save inserts one row. The cursor is closed by
            // try-with-resources.
            assertEquals(1, row.getCount());
            row.moveToFirst();
            // BUCKET_ID must equal String.hashCode of the folder path in lower case, compared as
            // an int.
            assertEquals(dir.getPath().toLowerCase().hashCode(), row.getInt(0));
            assertEquals(1234L, row.getLong(1));
        }
    }

    @Test
    public void quitAppFinishesTheActivity() {
        MainActivity activity = AppTestSupport.startApp();
        MainActivity.quitApp();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void showPrivacyPolicyStartsAViewIntent() {
        MainActivity activity = AppTestSupport.startApp();
        // getNextStartedActivity removes each intent it returns, so the empty loop drains
        // everything started during startup and the next read returns the intent showPrivacyPolicy
        // starts.
        while (shadowOf(activity).getNextStartedActivity() != null) {
        }
        MainActivity.showPrivacyPolicy();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        // Only the action and the scheme are checked, so the policy's address can change without
        // breaking the test.
        assertEquals("https", intent.getData().getScheme());
    }

    @Test
    public void localNotificationScheduledPostedWhenFiredAndCancelled() {
        MainActivity activity = AppTestSupport.startApp();
        ShadowAlarmManager alarms = shadowOf(activity.getSystemService(AlarmManager.class));
        MainActivity.enableLocalNotification("Daily gift", "Come back", 60);
        // now is read between the two calls, and the check allows 1000 ms either side. 30 minutes
        // gives an expected offset of 1,800,000 ms.
        long now = System.currentTimeMillis();
        MainActivity.enableLocalNotification("Daily gift", "Your gift is ready", 30);
        // the second call replaced the first alarm
        assertEquals(1, alarms.getScheduledAlarms().size());
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.getScheduledAlarms().get(0);
        assertEquals(30 * 60000L, alarm.triggerAtTime - now, 1000);

        // Firing delivers the alarm's PendingIntent. Idling then lets the receiver post the
        // notification.
        alarms.fireAlarm(alarm);
        AppTestSupport.idle();
        NotificationManager notifications = activity.getSystemService(NotificationManager.class);
        List<Notification> posted = shadowOf(notifications).getAllNotifications();
        assertEquals(1, posted.size());
        Notification notification = posted.get(0);
        assertEquals("Daily gift", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        // The text comes back with a gift emoji on each side, while the title is posted unchanged.
        assertEquals("🎁 Your gift is ready 🎁", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // The notification's channel must already be registered with the NotificationManager.
        assertNotNull(notifications.getNotificationChannel(notification.getChannelId()));
        assertNotEquals(0, notification.getSmallIcon().getResId());
        // The saved content intent shows that tapping the notification opens MainActivity.
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), tap.getComponent().getClassName());

        // A new alarm is scheduled and then cancelled through ProviderManager directly, which
        // shows that this path also clears it.
        MainActivity.enableLocalNotification("Daily gift", "Later", 10);
        ProviderManager.getInstance().disableLocalNotification(activity);
        assertTrue(alarms.getScheduledAlarms().isEmpty());
    }

    @Test
    public void threeLevelsMilestoneReachesAttributionAndReporting() throws Exception {
        MainActivity activity = AppTestSupport.startApp();
        AppTestSupport.serveBackend(activity, null);
        AppTestSupport.awaitEvent(activity, "providerManagerOnInterstitialReady");

        // The milestone is sent only after the interstitial-ready event, so the ad manager has
        // finished its startup against the backend by then.
        MainActivity.reportInstallMilestone("3LevelsMilestone");

        // The app's Application gave AppsFlyer its dev key and the ad manager started it with
        // consent, so the stand-in keeps the reports.
        List<Map.Entry<String, Map<String, Object>>> attributed = AppsFlyerLib.getInstance().getLoggedEvents();
        // Only the last logged event is checked, because the list may hold events from earlier
        // calls in the same JVM.
        assertEquals("3_levels_completed", attributed.get(attributed.size() - 1).getKey());
        List<Map<String, String>> hits = GoogleAnalytics.getInstance(activity).getDispatchedHits();
        // "&ec" holds the hit's event category.
        assertEquals("conversionThreeLevels", hits.get(hits.size() - 1).get("&ec"));
        // serveBackend started the backend, so this test stops it.
        AppTestSupport.backend.stop();
    }

    /**
     * Counts ProgressBars recursively. A ProgressBar counts 1 and its children are not searched, a
     * ViewGroup counts the sum over its children, and any other view counts 0.
     */
    private static int countSpinners(View view) {
        if (view instanceof ProgressBar)
            return 1;
        int count = 0;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                count += countSpinners(((ViewGroup) view).getChildAt(i));
        return count;
    }
}
