// Stand-in for the Facebook SDK's CallbackManager (Facebook's screens are not rebuilt): hands the
// activity result of a Facebook screen to the callback registered for its request code.
package com.facebook;

import android.content.Intent;

import java.util.HashMap;
import java.util.Map;

public class CallbackManager {

    /** What LoginManager and ShareDialog register to turn their screen's result into a callback. */
    public interface ResultCallback {
        void onActivityResult(int resultCode, Intent data);
    }

    private final Map<Integer, ResultCallback> m_callbacks = new HashMap<>();

    public void registerCallback(int requestCode, ResultCallback callback) {
        m_callbacks.put(requestCode, callback);
    }

    /** Returns false for a request code no callback is registered for. */
    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        ResultCallback callback = m_callbacks.get(requestCode);
        if (callback == null)
            return false;
        callback.onActivityResult(resultCode, data);
        return true;
    }

    public static class Factory {
        public static CallbackManager create() {
            return new CallbackManager();
        }
    }
}
