package com.dorrelio.admanager.network;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.dorrelio.admanager.worker.Worker;

/**
 * Tells whether the device has a connected network, from the connectivity service's active
 * network.
 */
public class NetworkMonitor extends Worker {

    private Context m_context;

    private static NetworkMonitor m_singleton;

    public static NetworkMonitor getInstance() {
        if (m_singleton == null) {
            m_singleton = new NetworkMonitor();
        }
        return m_singleton;
    }

    @Override
    public void onCreate(Activity activity) {
        m_context = activity.getApplicationContext();
    }

    /**
     * False before onCreate, and when there is no active network or it isn't connected.
     */
    public boolean isNetworkConnected() {
        if (m_context == null) {
            return false;
        }
        ConnectivityManager connectivityManager = (ConnectivityManager) m_context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }
}
