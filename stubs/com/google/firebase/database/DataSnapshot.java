// Stand-in for the Firebase realtime database: the value read at one path of the in-memory tree.
package com.google.firebase.database;

public class DataSnapshot {

    private final Object value;

    DataSnapshot(Object value) {
        this.value = value;
    }

    /** A number converts to the asked int type, as the real client maps them; no value gives null. */
    @SuppressWarnings("unchecked")
    public <T> T getValue(Class<T> type) {
        if (value instanceof Number && (type == Integer.TYPE || type == Integer.class))
            return (T) Integer.valueOf(((Number) value).intValue());
        // Unchecked cast; the real client throws DatabaseException on mismatch.
        return (T) value;
    }
}
