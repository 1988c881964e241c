/*
 * Stand-in for the Firebase Realtime Database (its server can't be had here): a small in-process
 * database holding a tree of values at paths, with the client calls the app makes. Listeners are
 * called back on the main thread. It holds only what is written to it.
 */
package com.google.firebase.database;

public interface ChildEventListener {
    void onChildAdded(DataSnapshot snapshot, String previousChildName);

    void onChildChanged(DataSnapshot snapshot, String previousChildName);

    void onChildRemoved(DataSnapshot snapshot);

    void onChildMoved(DataSnapshot snapshot, String previousChildName);

    void onCancelled(DatabaseError error);
}
