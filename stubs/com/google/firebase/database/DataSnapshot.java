// Stand-in for Firebase Database's DataSnapshot (Firebase's database server is not rebuilt): the
// value read at a path, named by the path's last segment.
package com.google.firebase.database;

public class DataSnapshot {

    private final String m_key;
    private final Object m_value;

    DataSnapshot(String key, Object value) {
        m_key = key;
        m_value = value;
    }

    public String getKey() {
        return m_key;
    }

    /** The stored value, null when none is stored. */
    public <T> T getValue(Class<T> valueType) {
        return valueType.cast(m_value);
    }
}
