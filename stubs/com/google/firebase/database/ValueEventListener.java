/*
 * Stand-in for the Firebase Realtime Database (its server can't be had here): a small in-process
 * database holding a tree of values at paths, with the client calls the app makes. Listeners are
 * called back on the main thread. It holds only what is written to it.
 */
package com.google.firebase.database;

public interface ValueEventListener {
    void onDataChange(DataSnapshot snapshot);

    void onCancelled(DatabaseError error);
}
