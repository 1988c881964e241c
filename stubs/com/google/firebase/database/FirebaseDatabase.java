/*
 * Stand-in for the Firebase Realtime Database (its server can't be had here): a small in-process
 * database holding a tree of values at paths, with the client calls the app makes. Listeners are
 * called back on the main thread. It holds only what is written to it.
 */
package com.google.firebase.database;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class FirebaseDatabase {
    private static FirebaseDatabase instance;
    final Map<String, Object> root = new LinkedHashMap<>();
    final List<Query.ChildRegistration> childRegistrations = new ArrayList<>();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * Needs no FirebaseApp here; Firebase's getInstance throws until one is initialized.
     */
    public static synchronized FirebaseDatabase getInstance() {
        if (instance == null) {
            instance = new FirebaseDatabase();
        }
        return instance;
    }

    public DatabaseReference getReference() {
        return new DatabaseReference(this, "");
    }

    void post(Runnable runnable) {
        mainHandler.post(runnable);
    }

    /** The value at a path: a Map for a node with children, a leaf value, or null. */
    synchronized Object valueAt(String path) {
        Object node = root;
        for (String segment : segments(path)) {
            if (!(node instanceof Map)) return null;
            node = ((Map<?, ?>) node).get(segment);
        }
        return node;
    }

    /** Writes value at path (null removes it, and parents left empty), then tells child listeners. */
    @SuppressWarnings("unchecked")
    synchronized void write(String path, Object value) {
        List<String> segments = segments(path);
        Map<String, Object> node = root;
        List<Map<String, Object>> parents = new ArrayList<>();
        for (int i = 0; i < segments.size() - 1; i++) {
            Object next = node.get(segments.get(i));
            if (!(next instanceof Map)) {
                if (value == null) return;
                next = new LinkedHashMap<String, Object>();
                node.put(segments.get(i), next);
            }
            parents.add(node);
            node = (Map<String, Object>) next;
        }
        String last = segments.get(segments.size() - 1);
        if (value == null) {
            node.remove(last);
            for (int i = parents.size() - 1; i >= 0 && node.isEmpty(); i--) {
                parents.get(i).remove(segments.get(i));
                node = parents.get(i);
            }
        } else {
            node.put(last, normalize(value));
        }
        for (Query.ChildRegistration registration : new ArrayList<>(childRegistrations)) {
            registration.deliverChanges();
        }
    }

    /** Values as the database keeps them: whole numbers as Long, decimals as Double, maps copied. */
    static Object normalize(Object value) {
        if (value instanceof Integer || value instanceof Short || value instanceof Byte) {
            return ((Number) value).longValue();
        }
        if (value instanceof Float) {
            return ((Float) value).doubleValue();
        }
        if (value instanceof Map) {
            Map<String, Object> copy = new LinkedHashMap<>();
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                if (entry.getValue() != null) {
                    copy.put(String.valueOf(entry.getKey()), normalize(entry.getValue()));
                }
            }
            return copy.isEmpty() ? null : copy;
        }
        return value;
    }

    /**
     * Empty segments are dropped and any character is accepted; Firebase throws on keys with . # $
     * [ or ].
     */
    static List<String> segments(String path) {
        List<String> result = new ArrayList<>();
        for (String segment : path.split("/")) {
            if (segment.length() > 0) result.add(segment);
        }
        return result;
    }
}
