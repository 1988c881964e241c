/*
 * Stand-in for the Firebase Realtime Database (its server can't be had here): a small in-process
 * database holding a tree of values at paths, with the client calls the app makes. Listeners are
 * called back on the main thread. It holds only what is written to it.
 */
package com.google.firebase.database;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class DataSnapshot {
    private final DatabaseReference ref;
    private final Object value;

    DataSnapshot(DatabaseReference ref, Object value) {
        this.ref = ref;
        this.value = Query.copyOf(value);
    }

    public String getKey() {
        return ref.getKey();
    }

    public Object getValue() {
        return value;
    }

    public boolean exists() {
        return value != null;
    }

    public DatabaseReference getRef() {
        return ref;
    }

    public DataSnapshot child(String path) {
        Object node = value;
        for (String segment : FirebaseDatabase.segments(path)) {
            node = node instanceof Map ? ((Map<?, ?>) node).get(segment) : null;
        }
        return new DataSnapshot(ref.child(path), node);
    }

    public boolean hasChild(String path) {
        return child(path).exists();
    }

    public long getChildrenCount() {
        return value instanceof Map ? ((Map<?, ?>) value).size() : 0;
    }

    public Iterable<DataSnapshot> getChildren() {
        List<DataSnapshot> children = new ArrayList<>();
        if (value instanceof Map) {
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                children.add(new DataSnapshot(ref.child(String.valueOf(entry.getKey())), entry.getValue()));
            }
        }
        return children;
    }
}
