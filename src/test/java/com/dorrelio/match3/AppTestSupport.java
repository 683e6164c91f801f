package com.dorrelio.match3;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.dorrelio.admanager.network.CrossPromoClient;
import com.dorrelio.admanager.network.SequenceClient;
import com.dorrelio.admanager.provider.ProviderManager;
import com.dorrelio.backend.MediationBackend;

import org.robolectric.Robolectric;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * Starts the app as Android does, serves it the backend stand-in, and reads what it queues for the
 * game. Each test class runs in a JVM of its own (see pom.xml), so the app's statics start fresh
 * there.
 */
final class AppTestSupport {

    /** Events taken from the activity's queue so far, as {name, data}. */
    static final List<String[]> events = new ArrayList<>();

    static MediationBackend backend;

    static MainActivity startApp() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        return activity;
    }

    /** Serves the files of dir (the stand-in's own samples when null) and reloads both downloads. */
    static void serveBackend(MainActivity activity, File dir) throws Exception {
        backend = MediationBackend.start(dir != null ? dir : MediationBackend.SAMPLES);
        SequenceClient.getInstance().setStorageBucket(backend.getBucket());
        CrossPromoClient.getInstance().setStorageBucket(backend.getBucket());
        ProviderManager.getInstance().reloadMediationData(activity);
        ProviderManager.getInstance().reloadCrossPromoData(activity);
    }

    /** Runs the main looper's due work. */
    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper and waits for background threads until the condition holds (10 s at most). */
    static void idleUntil(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            idle();
            if (condition.getAsBoolean())
                return;
            if (System.currentTimeMillis() > end)
                fail("condition not met within 10 s");
            Thread.sleep(20);
        }
    }

    /** Moves the activity's queued events into events. */
    static List<String[]> takeEvents(MainActivity activity) {
        String[] event;
        while ((event = activity.takeUserEvent()) != null)
            events.add(event);
        return events;
    }

    /** Index in events of the first event so named at or after from, -1 when none. */
    static int indexOfEvent(MainActivity activity, String name, int from) {
        takeEvents(activity);
        for (int i = Math.max(from, 0); i < events.size(); i++)
            if (events.get(i)[0].equals(name))
                return i;
        return -1;
    }

    /** Waits until an event so named was queued, and returns its data. */
    static String awaitEvent(MainActivity activity, String name) throws InterruptedException {
        idleUntil(() -> indexOfEvent(activity, name, 0) >= 0);
        return events.get(indexOfEvent(activity, name, 0))[1];
    }

    /** The first button under view whose label starts with label, null when none. */
    static Button findButton(View view, String label) {
        if (view instanceof Button && ((Button) view).getText().toString().startsWith(label))
            return (Button) view;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                Button button = findButton(((ViewGroup) view).getChildAt(i), label);
                if (button != null)
                    return button;
            }
        return null;
    }

    private AppTestSupport() {
    }
}
