/*
 * Stand-in for Firebase Cloud Messaging (its server can't be had here): whoever delivers a message
 * builds the RemoteMessage and calls the service. Only the members the app calls.
 */
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public abstract class FirebaseMessagingService extends Service {
    public void onMessageReceived(RemoteMessage message) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
