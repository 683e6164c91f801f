// Stand-in for Firebase Crashlytics (not served by the registries here; crash reporting is not
// rebuilt): keeps the collection switch and the log lines the next crash report would carry,
// the newest 64 KB of them, which getLog lets a reader see.
package com.google.firebase.crashlytics;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

public class FirebaseCrashlytics {

    private static final int MAX_LOG_CHARS = 64 * 1024;

    private static FirebaseCrashlytics m_singleton;

    private boolean m_collectionEnabled;

    private final Deque<String> m_log = new ArrayDeque<>();
    private int m_logChars;

    public static synchronized FirebaseCrashlytics getInstance() {
        if (m_singleton == null) {
            m_singleton = new FirebaseCrashlytics();
        }
        return m_singleton;
    }

    public void setCrashlyticsCollectionEnabled(boolean enabled) {
        m_collectionEnabled = enabled;
    }

    public synchronized void log(String message) {
        m_log.addLast(message);
        m_logChars += message.length();
        while (m_logChars > MAX_LOG_CHARS) {
            m_logChars -= m_log.removeFirst().length();
        }
    }

    public synchronized List<String> getLog() {
        return new ArrayList<>(m_log);
    }
}
