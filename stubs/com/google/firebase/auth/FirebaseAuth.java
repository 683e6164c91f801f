// Stand-in for Firebase Auth's FirebaseAuth (Firebase's auth service is not rebuilt): signs a user
// in with a credential (the same provider and token give the same uid) and out again, and tells
// its auth state listeners on the main thread.
package com.google.firebase.auth;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

public class FirebaseAuth {

    public interface AuthStateListener {
        void onAuthStateChanged(FirebaseAuth firebaseAuth);
    }

    private static FirebaseAuth m_instance;

    private final List<AuthStateListener> m_listeners = new CopyOnWriteArrayList<>();
    private volatile FirebaseUser m_currentUser;

    public static synchronized FirebaseAuth getInstance() {
        if (m_instance == null)
            m_instance = new FirebaseAuth();
        return m_instance;
    }

    public FirebaseUser getCurrentUser() {
        return m_currentUser;
    }

    /** The new listener is told the current state at once (posted to the main thread, as every change is). */
    public void addAuthStateListener(AuthStateListener listener) {
        m_listeners.add(listener);
        notifyListener(listener);
    }

    public void removeAuthStateListener(AuthStateListener listener) {
        m_listeners.remove(listener);
    }

    public Task<AuthResult> signInWithCredential(AuthCredential credential) {
        if (credential.m_token == null || credential.m_token.isEmpty())
            return Tasks.forException(new IllegalArgumentException("empty token for " + credential.getProvider()));
        String uid = UUID.nameUUIDFromBytes((credential.getProvider() + ":" + credential.m_token)
                .getBytes(StandardCharsets.UTF_8)).toString().replace("-", "");
        m_currentUser = new FirebaseUser(uid, credential.getProvider());
        notifyListeners();
        return Tasks.forResult(new AuthResult());
    }

    public void signOut() {
        m_currentUser = null;
        notifyListeners();
    }

    private void notifyListeners() {
        for (AuthStateListener listener : m_listeners)
            notifyListener(listener);
    }

    private void notifyListener(final AuthStateListener listener) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onAuthStateChanged(FirebaseAuth.this);
            }
        });
    }
}
