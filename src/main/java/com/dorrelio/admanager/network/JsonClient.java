/*
 * Each download, whether from onCreate or reload, builds a URL from the bucket, the activity's
 * package name and the subclass's file name, then fetches it on a new thread. The outcome is
 * posted to the main looper. There every registered listener gets either onDownloaded with the
 * parsed object or onServerError with a reason, and subclasses only map these two calls to their
 * own listener type. setStorageBucket must run before the first download, because download reads
 * the bucket without a check.
 */
package com.dorrelio.admanager.network;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.dorrelio.admanager.utils.Log;
import com.dorrelio.admanager.worker.Worker;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Downloads one JSON file of the app from the storage bucket, on the worker's onCreate and on
 * reload, and answers its listeners on the main thread. The file is read from
 * https://bucket/package name/file, or from bucket/package name/file when the bucket names its own
 * scheme.
 */
abstract class JsonClient<L> extends Worker {

    private final String m_tag;
    private final String m_fileName;
    /**
     * Filled by addListener and read on the main thread when a result arrives, so a listener added
     * while a download is running still gets its result.
     */
    private final List<L> m_listeners = new ArrayList<>();

    private String m_storageBucket;

    JsonClient(String tag, String fileName) {
        m_tag = tag;
        m_fileName = fileName;
    }

    public void setStorageBucket(String storageBucket) {
        m_storageBucket = storageBucket;
    }

    public void addListener(L listener) {
        m_listeners.add(listener);
    }

    @Override
    public void onCreate(Activity activity) {
        download(activity);
    }

    public void reload(Activity activity) {
        download(activity);
    }

    /** Tells the listener of the server's success and hands it the downloaded JSON. */
    abstract void onDownloaded(L listener, JSONObject json);

    /**
     * The reason names the URL together with the HTTP status, the JSON error or the exception
     * text.
     */
    abstract void onServerError(L listener, String reason);

    private void download(Activity activity) {
        String bucket = m_storageBucket.contains("://") ? m_storageBucket : "https://" + m_storageBucket;
        final String url = bucket + "/" + activity.getPackageName() + "/" + m_fileName;
        // Made before the thread starts and bound to the main looper, so results reach listeners
        // on the UI thread whatever thread called download.
        final Handler mainHandler = new Handler(Looper.getMainLooper());
        Log.d(m_tag, "download " + url);

        // Network access runs off the main thread. Each call starts its own thread, so two quick
        // reloads each deliver a result to every listener.
        new Thread(new Runnable() {
            @Override
            public void run() {
                JSONObject json = null;
                String error = null;
                try {
                    HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                    try {
                        int status = connection.getResponseCode();
                        // Only status 200 is parsed; any other status becomes an error and no body
                        // is read.
                        if (status == HttpURLConnection.HTTP_OK) {
                            json = new JSONObject(readString(connection.getInputStream()));
                        } else {
                            error = "HTTP " + status + " for " + url;
                        }
                    } finally {
                        connection.disconnect();
                    }
                } catch (JSONException e) {
                    error = "bad JSON in " + url + ": " + e.getMessage();
                } catch (Throwable e) {
                    error = e + " for " + url;
                }

                // Exactly one of result and reason is set, since json stays null on every error
                // path.
                final JSONObject result = json;
                final String reason = error;
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        for (L listener : m_listeners) {
                            if (result != null) {
                                onDownloaded(listener, result);
                            } else {
                                onServerError(listener, reason);
                            }
                        }
                    }
                });
            }
        }).start();
    }

    private static String readString(InputStream inputStream) throws java.io.IOException {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int bytesRead;
        try {
            // The loop ends when read returns -1 at the end of the stream. Bytes are decoded only
            // once all are collected, so a UTF-8 character split across two 4096-byte chunks still
            // decodes whole.
            while ((bytesRead = inputStream.read(buffer)) > 0) {
                baos.write(buffer, 0, bytesRead);
            }
        } finally {
            inputStream.close();
        }
        return baos.toString("UTF-8");
    }
}
