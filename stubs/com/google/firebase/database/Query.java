/*
 * Stand-in for the Firebase Realtime Database (its server can't be had here): a small in-process
 * database holding a tree of values at paths, with the client calls the app makes. Listeners are
 * called back on the main thread. It holds only what is written to it.
 */
package com.google.firebase.database;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Query {
    final FirebaseDatabase database;
    final String path;
    private String orderChild;
    private int limitFirst;
    private int limitLast;

    Query(FirebaseDatabase database, String path) {
        this.database = database;
        this.path = path;
    }

    private Query copy() {
        Query query = new Query(database, path);
        query.orderChild = orderChild;
        query.limitFirst = limitFirst;
        query.limitLast = limitLast;
        return query;
    }

    public Query orderByKey() {
        Query query = copy();
        query.orderChild = null;
        return query;
    }

    public Query orderByChild(String child) {
        Query query = copy();
        query.orderChild = child;
        return query;
    }

    /**
     * Firebase throws IllegalArgumentException when a limit is not positive or when a limit is
     * already set, but this stub accepts both cases. A limit of zero or less means no limit here,
     * and when both limits are set, the first limit is applied before the last.
     */
    public Query limitToFirst(int limit) {
        Query query = copy();
        query.limitFirst = limit;
        return query;
    }

    public Query limitToLast(int limit) {
        Query query = copy();
        query.limitLast = limit;
        return query;
    }

    /** Reads the location once, ordered and limited as the query asks. */
    public void addListenerForSingleValueEvent(final ValueEventListener listener) {
        final DataSnapshot snapshot = snapshot();
        database.post(new Runnable() {
            @Override
            public void run() {
                listener.onDataChange(snapshot);
            }
        });
    }

    /**
     * Firebase reports only the children inside the query's window, passes the key of the previous
     * sibling, and reports moves. Here, child events ignore the query's order and limits, always
     * pass null as the previous child name, and never call onChildMoved.
     */
    public ChildEventListener addChildEventListener(ChildEventListener listener) {
        final ChildRegistration registration = new ChildRegistration(listener);
        synchronized (database) {
            database.childRegistrations.add(registration);
            registration.deliverChanges();
        }
        return listener;
    }

    public void removeEventListener(ChildEventListener listener) {
        synchronized (database) {
            for (ChildRegistration registration : new ArrayList<>(database.childRegistrations)) {
                if (registration.listener == listener && registration.path.equals(path)) {
                    database.childRegistrations.remove(registration);
                }
            }
        }
    }

    private DataSnapshot snapshot() {
        Object value = database.valueAt(path);
        DatabaseReference ref = new DatabaseReference(database, path);
        if (!(value instanceof Map)) {
            return new DataSnapshot(ref, value);
        }
        List<Map.Entry<String, Object>> children = new ArrayList<>(((Map<String, Object>) value).entrySet());
        Collections.sort(children, new Comparator<Map.Entry<String, Object>>() {
            @Override
            public int compare(Map.Entry<String, Object> a, Map.Entry<String, Object> b) {
                if (orderChild != null) {
                    int byChild = compareValues(childValue(a.getValue()), childValue(b.getValue()));
                    if (byChild != 0) return byChild;
                }
                // Firebase sorts keys that parse as 32-bit integers numerically, ahead of other
                // keys. This stub compares keys as plain strings, so "10" comes before "9" here.
                return a.getKey().compareTo(b.getKey());
            }
        });
        if (limitFirst > 0 && children.size() > limitFirst) {
            children = children.subList(0, limitFirst);
        }
        if (limitLast > 0 && children.size() > limitLast) {
            children = children.subList(children.size() - limitLast, children.size());
        }
        Map<String, Object> ordered = new LinkedHashMap<>();
        for (Map.Entry<String, Object> child : children) {
            ordered.put(child.getKey(), child.getValue());
        }
        return new DataSnapshot(ref, ordered);
    }

    private Object childValue(Object node) {
        return node instanceof Map ? ((Map<?, ?>) node).get(orderChild) : null;
    }

    /** Firebase's order: missing values, then false, true, numbers, strings, and nodes last. */
    private static int compareValues(Object a, Object b) {
        int rank = rank(a) - rank(b);
        if (rank != 0) return rank;
        if (a instanceof Boolean) return ((Boolean) a).compareTo((Boolean) b);
        if (a instanceof Number) return Double.compare(((Number) a).doubleValue(), ((Number) b).doubleValue());
        if (a instanceof String) return ((String) a).compareTo((String) b);
        return 0;
    }

    private static int rank(Object value) {
        if (value == null) return 0;
        if (value instanceof Boolean) return 1;
        if (value instanceof Number) return 2;
        if (value instanceof String) return 3;
        return 4;
    }

    /** A child listener at this location, told what changed among the children since it last looked. */
    class ChildRegistration {
        final ChildEventListener listener;
        final String path = Query.this.path;
        private Map<String, Object> seen = new LinkedHashMap<>();

        ChildRegistration(ChildEventListener listener) {
            this.listener = listener;
        }

        void deliverChanges() {
            Object value = database.valueAt(path);
            Map<String, Object> now = value instanceof Map ? new LinkedHashMap<>((Map<String, Object>) value) : new LinkedHashMap<String, Object>();
            final Map<String, Object> before = seen;
            seen = copyOf(now);
            for (final Map.Entry<String, Object> child : now.entrySet()) {
                final DataSnapshot snapshot = new DataSnapshot(new DatabaseReference(database, path).child(child.getKey()), copyOf(child.getValue()));
                if (!before.containsKey(child.getKey())) {
                    database.post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onChildAdded(snapshot, null);
                        }
                    });
                } else if (!before.get(child.getKey()).equals(child.getValue())) {
                    database.post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onChildChanged(snapshot, null);
                        }
                    });
                }
            }
            for (final Map.Entry<String, Object> child : before.entrySet()) {
                if (!now.containsKey(child.getKey())) {
                    final DataSnapshot snapshot = new DataSnapshot(new DatabaseReference(database, path).child(child.getKey()), child.getValue());
                    database.post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onChildRemoved(snapshot);
                        }
                    });
                }
            }
        }
    }

    @SuppressWarnings("unchecked")
    static <T> T copyOf(T value) {
        if (!(value instanceof Map)) return value;
        Map<String, Object> copy = new LinkedHashMap<>();
        for (Map.Entry<String, Object> entry : ((Map<String, Object>) value).entrySet()) {
            copy.put(entry.getKey(), copyOf(entry.getValue()));
        }
        return (T) copy;
    }
}
