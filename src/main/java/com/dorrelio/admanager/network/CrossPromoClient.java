/*
 * Binds JsonClient to crosspromo.json and turns each finished download into CrossPromoListener
 * calls on the main thread.
 */
package com.dorrelio.admanager.network;

import org.json.JSONObject;

/**
 * Downloads the cross-promo feed (crosspromo.json): the apps the cross-promo wall shows.
 */
public class CrossPromoClient extends JsonClient<CrossPromoClient.CrossPromoListener> {

    public interface CrossPromoListener {
        void onCrossPromoFeedDownloaded(JSONObject feedJson);

        void onCrossPromoServerSuccess();

        void onCrossPromoServerError(String errorString);
    }

    /**
     * Created lazily on the first getInstance call and kept for the life of the process.
     */
    private static CrossPromoClient m_singleton;

    public static CrossPromoClient getInstance() {
        if (m_singleton == null) {
            m_singleton = new CrossPromoClient();
        }
        return m_singleton;
    }

    private CrossPromoClient() {
        super("CrossPromoClient", "crosspromo.json");
    }

    @Override
    void onDownloaded(CrossPromoListener listener, JSONObject json) {
        // Success is reported before the feed, so a listener sees the server's answer first and
        // then the data.
        listener.onCrossPromoServerSuccess();
        listener.onCrossPromoFeedDownloaded(json);
    }

    @Override
    void onServerError(CrossPromoListener listener, String reason) {
        listener.onCrossPromoServerError(reason);
    }
}
