// Stand-in for the Firebase realtime database: one in-memory tree of values for the process. It
// starts as the app's database does, with the views counter general/views at 0.
package com.google.firebase.database;

import java.util.HashMap;
import java.util.Map;

public class FirebaseDatabase {

    private static final FirebaseDatabase INSTANCE = new FirebaseDatabase();

    final Map<String, Object> root = new HashMap<>();

    private FirebaseDatabase() {
        getReference().child("general").child("views").setValue(0);
    }

    public static FirebaseDatabase getInstance() {
        return INSTANCE;
    }

    public DatabaseReference getReference() {
        return new DatabaseReference(this, "");
    }
}
