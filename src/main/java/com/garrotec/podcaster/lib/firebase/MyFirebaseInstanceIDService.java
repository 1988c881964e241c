/*
 * On each token refresh, reads the current instance ID token from FirebaseInstanceId, logs it, and
 * passes it to sendRegistrationToServer.
 */
package com.garrotec.podcaster.lib.firebase;

import android.util.Log;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;

/**
 * Receives refreshes of the Firebase instance ID token.
 */
public class MyFirebaseInstanceIDService extends FirebaseInstanceIdService {
	private static final String TAG = "MyFirebaseIIDService";

	@Override
	public void onTokenRefresh() {
		String refreshedToken = FirebaseInstanceId.getInstance().getToken();
		Log.d(TAG, "Refreshed token: " + refreshedToken);
		sendRegistrationToServer(refreshedToken);
	}

	private void sendRegistrationToServer(String token) {
	}
}
