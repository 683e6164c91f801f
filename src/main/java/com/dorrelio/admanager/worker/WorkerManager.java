/*
 * Keeps one process-wide list of workers and fans each activity lifecycle call out to them in
 * registration order. The singleton is made on the first getInstance call, and every later call
 * gets the same manager. registerWorker appends without checking for duplicates, so a worker
 * registered twice is called twice. onBackPressed is the only call that can stop early.
 */
package com.dorrelio.admanager.worker;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

/**
 * Passes the activity's lifecycle calls to every registered worker, in the order of
 * registration.
 */
public class WorkerManager {

    /**
     * Only appended to, never emptied, so workers registered by earlier activities keep receiving
     * the calls of later ones.
     */
    private final List<Worker> m_workers = new ArrayList<>();

    /**
     * Shared by every caller of getInstance for the rest of the process.
     */
    private static WorkerManager m_singleton;

    public static WorkerManager getInstance() {
        if (m_singleton == null) {
            m_singleton = new WorkerManager();
        }
        return m_singleton;
    }

    public void registerWorker(Worker worker) {
        m_workers.add(worker);
    }

    public void onCreate(Activity activity) {
        for (Worker worker : m_workers) {
            worker.onCreate(activity);
        }
    }

    public void onDestroy(Activity activity) {
        for (Worker worker : m_workers) {
            worker.onDestroy(activity);
        }
    }

    public void onStart(Activity activity) {
        for (Worker worker : m_workers) {
            worker.onStart(activity);
        }
    }

    public void onStop(Activity activity) {
        for (Worker worker : m_workers) {
            worker.onStop(activity);
        }
    }

    public void onPause(Activity activity) {
        for (Worker worker : m_workers) {
            worker.onPause(activity);
        }
    }

    public void onResume(Activity activity) {
        for (Worker worker : m_workers) {
            worker.onResume(activity);
        }
    }

    /**
     * True as soon as one worker took the key; the workers after it are not asked.
     */
    public boolean onBackPressed(Activity activity) {
        // Example: with workers A and B registered in that order, if A returns true then B's
        // onBackPressed is never called.
        for (Worker worker : m_workers) {
            if (worker.onBackPressed(activity)) {
                return true;
            }
        }
        return false;
    }
}
