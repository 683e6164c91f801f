package com.dorrelio.admanager.adapter.admob;

import android.app.Activity;

import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.AdapterStatus;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;
import com.dorrelio.admanager.utils.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Shared Admob initialization.
 */
public class AdmobCommon {

    private static final String TAG = "AdmobCommon";
    /**
     * m_initialized means MobileAds.initialize was started, and m_completed means its callback has
     * run; both only go from false to true.
     */
    private static boolean m_initialized;
    private static boolean m_completed;
    /**
     * Holds listeners registered before completion; it is emptied once, when completion fires.
     */
    private static final List<AdmobCommonInitListener> m_listeners = new ArrayList<>();

    public interface AdmobCommonInitListener {
        void onAdmobInitialized();
    }

    /**
     * Calls static Admob common initialization method once; later calls only register or notify
     * the listener
     * @param activity main app activity
     * @param listener initialization listener
     */
    public static void initialize(final Activity activity, final AdmobCommonInitListener listener) {
        // All shared state is read and written under the class's lock, and the completion
        // callback locks the same object.
        synchronized (AdmobCommon.class) {
            if (!m_initialized) {
                m_initialized = true;
                if (listener != null) {
                    m_listeners.add(listener);
                }
                MobileAds.initialize(activity, new OnInitializationCompleteListener() {
                    @Override
                    public void onInitializationComplete(InitializationStatus initializationStatus) {
                        // shared state is guarded by the same lock as in initialize()
                        synchronized (AdmobCommon.class) {
                            m_completed = true;
                            // Copying and then clearing ensures each queued listener is called
                            // once. Callers arriving later take the m_completed branch instead.
                            List<AdmobCommonInitListener> list = new ArrayList<>(m_listeners);
                            m_listeners.clear();
                            Map<String, AdapterStatus> statusMap = initializationStatus.getAdapterStatusMap();
                            for(String name : statusMap.keySet()){
                                // Errors while logging one adapter are ignored so that listeners
                                // are still notified.
                                try {
                                    AdapterStatus status = statusMap.get(name);
                                    if (status != null) {
                                        Log.d(TAG, "Adapter name: " + name + ", latency: " + status.getLatency());
                                    }
                                } catch (Error ignored) {}
                            }
                            // notify all listeners collected until now
                            try {
                                // A listener that throws ends the loop, and the listeners after it
                                // in the list are not called.
                                for (AdmobCommonInitListener initListener : list) {
                                    initListener.onAdmobInitialized();
                                }
                            } catch (Throwable ignored) {}
                        }
                    }
                });

            } else {
                // After completion a new listener is called at once on the caller's thread; before
                // completion it is queued.
                if (m_completed) {
                    if (listener != null) {
                        listener.onAdmobInitialized();
                    }
                } else if (listener != null) {
                    m_listeners.add(listener);
                }
            }
        }
    }

}
