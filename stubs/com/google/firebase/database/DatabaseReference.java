// Stand-in for Firebase Database's DatabaseReference (Firebase's database server is not rebuilt):
// a path in the stand-in database (slashes nest), where a value is stored and read back.
package com.google.firebase.database;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class DatabaseReference {

    private final FirebaseDatabase m_database;
    private final String m_path;

    DatabaseReference(FirebaseDatabase database, String path) {
        m_database = database;
        m_path = path;
    }

    public DatabaseReference child(String pathString) {
        String path = (m_path + "/" + pathString).replaceAll("/+", "/").replaceAll("^/|/$", "");
        return new DatabaseReference(m_database, path);
    }

    public Task<Void> setValue(Object value) {
        m_database.m_values.put(m_path, value);
        return Tasks.forResult(null);
    }

    /** Answers on the main thread with the value stored at this path. */
    public void addListenerForSingleValueEvent(final ValueEventListener listener) {
        final DataSnapshot snapshot = new DataSnapshot(m_path.substring(m_path.lastIndexOf('/') + 1), m_database.m_values.get(m_path));
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onDataChange(snapshot);
            }
        });
    }
}
