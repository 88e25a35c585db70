// Stand-in for the Firebase realtime database: a path in the in-memory tree of FirebaseDatabase.
// Listeners are called on the main looper, as the real client does.
package com.google.firebase.database;

import android.os.Handler;
import android.os.Looper;

import java.util.HashMap;
import java.util.Map;

public class DatabaseReference {

    private final FirebaseDatabase database;
    private final String path;

    DatabaseReference(FirebaseDatabase database, String path) {
        this.database = database;
        this.path = path;
    }

    public DatabaseReference child(String name) {
        return new DatabaseReference(database, path.isEmpty() ? name : path + "/" + name);
    }

    /**
     * Returns nothing and stores the object itself; the real setValue returns a Task and
     * serializes the value.
     */
    @SuppressWarnings("unchecked")
    public void setValue(Object value) {
        synchronized (database.root) {
            Map<String, Object> node = database.root;
            String[] names = path.split("/");
            for (int i = 0; i < names.length - 1; i++) {
                if (!(node.get(names[i]) instanceof Map))
                    node.put(names[i], new HashMap<String, Object>());
                node = (Map<String, Object>) node.get(names[i]);
            }
            if (value == null)
                node.remove(names[names.length - 1]);
            else
                node.put(names[names.length - 1], value);
        }
    }

    public void addListenerForSingleValueEvent(ValueEventListener listener) {
        Object value;
        synchronized (database.root) {
            value = database.root;
            for (String name : path.isEmpty() ? new String[0] : path.split("/"))
                value = value instanceof Map ? ((Map<?, ?>) value).get(name) : null;
        }
        DataSnapshot snapshot = new DataSnapshot(value);
        // onCancelled is never called here.
        new Handler(Looper.getMainLooper()).post(() -> listener.onDataChange(snapshot));
    }
}
