/*
 * Stand-in for Firebase Cloud Messaging (its server can't be had here): whoever delivers a message
 * builds the RemoteMessage and calls the service. Only the members the app calls.
 */
package com.google.firebase.messaging;

import android.util.Log;

public class FirebaseMessaging {
    private static FirebaseMessaging instance;

    public static synchronized FirebaseMessaging getInstance() {
        if (instance == null) {
            instance = new FirebaseMessaging();
        }
        return instance;
    }

    public void subscribeToTopic(String topic) {
        Log.i("FirebaseMessaging", "subscribed to " + topic);
    }

    public void unsubscribeFromTopic(String topic) {
        Log.i("FirebaseMessaging", "unsubscribed from " + topic);
    }
}
