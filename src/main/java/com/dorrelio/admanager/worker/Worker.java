package com.dorrelio.admanager.worker;

import android.app.Activity;

/**
 * A part of the ad manager that follows the activity's lifecycle through WorkerManager. Every
 * call does nothing unless a worker overrides it.
 */
public abstract class Worker {

    public void onCreate(Activity activity) {
    }

    public void onDestroy(Activity activity) {
    }

    public void onStart(Activity activity) {
    }

    public void onStop(Activity activity) {
    }

    public void onPause(Activity activity) {
    }

    public void onResume(Activity activity) {
    }

    /**
     * Returns true when the worker took the back key.
     */
    public boolean onBackPressed(Activity activity) {
        return false;
    }
}
