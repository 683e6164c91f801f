// Stand-in for Firebase Database's FirebaseDatabase (Firebase's database server is not rebuilt):
// holds the values stored by path for as long as the process lives.
package com.google.firebase.database;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class FirebaseDatabase {

    private static FirebaseDatabase m_instance;

    final Map<String, Object> m_values = Collections.synchronizedMap(new HashMap<String, Object>());

    public static synchronized FirebaseDatabase getInstance() {
        if (m_instance == null)
            m_instance = new FirebaseDatabase();
        return m_instance;
    }

    public DatabaseReference getReference() {
        return new DatabaseReference(this, "");
    }
}
