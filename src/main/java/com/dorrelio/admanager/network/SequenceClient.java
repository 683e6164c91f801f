/*
 * Binds JsonClient to sequence.json and forwards each download's outcome to SequenceListener
 * callbacks, which JsonClient runs on the main thread.
 */
package com.dorrelio.admanager.network;

import org.json.JSONObject;

/**
 * Downloads the mediation sequence (sequence.json): which providers are enabled and the weighted
 * tiers of every placement.
 */
public class SequenceClient extends JsonClient<SequenceClient.SequenceListener> {

    public interface SequenceListener {
        void onSequenceDownloaded(JSONObject sequence);

        void onSequenceServerSuccess();

        void onSequenceServerError(String errorString);
    }

    /**
     * One shared instance, made on first use, so the listeners and bucket set on it hold for every
     * later download.
     */
    private static SequenceClient m_singleton;

    public static SequenceClient getInstance() {
        if (m_singleton == null) {
            m_singleton = new SequenceClient();
        }
        return m_singleton;
    }

    private SequenceClient() {
        super("SequenceClient", "sequence.json");
    }

    @Override
    void onDownloaded(SequenceListener listener, JSONObject json) {
        // A listener gets the success call first and then the sequence itself; on failure only the
        // error call comes.
        listener.onSequenceServerSuccess();
        listener.onSequenceDownloaded(json);
    }

    @Override
    void onServerError(SequenceListener listener, String reason) {
        listener.onSequenceServerError(reason);
    }
}
