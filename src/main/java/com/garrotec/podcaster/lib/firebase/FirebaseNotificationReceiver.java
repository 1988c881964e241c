/*
 * Turns incoming Firebase Cloud Messaging messages into system notifications. onMessageReceived
 * copies the notification's title, body and sound plus every data entry into a Bundle, then
 * sendNotification builds a notification whose tap opens MainActivity with that Bundle as extras.
 */
package com.garrotec.podcaster.lib.firebase;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;

import com.garrotec.podcaster.MainActivity;
import com.garrotec.podcaster.lib.Log;
import com.garrotec.tomleykis.R;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

public class FirebaseNotificationReceiver extends FirebaseMessagingService {
	public static final String TAG = "FirebaseNotificationReceiver";

	private void sendNotification(String title, String messageBody, Bundle bundle) {
		// Without both a title and a body no notification is shown.
		if (title == null || title.length() == 0 || messageBody == null || messageBody.length() == 0) return;

		Intent intent = new Intent(this, MainActivity.class);
		// SINGLE_TOP with CLEAR_TOP reuses an existing MainActivity at the top of the task instead
		// of stacking a new one.
		intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP
				| Intent.FLAG_ACTIVITY_NEW_TASK
				| Intent.FLAG_ACTIVITY_CLEAR_TOP);
		if (bundle != null) {
			intent.putExtras(bundle);
		}

		// Fixed request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent and replaces its
		// extras with those of the latest message.
		PendingIntent pendingIntent = PendingIntent.getActivity(this, 0 /* Request code */, intent,
				PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

		Uri defaultSoundUri= RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
		NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, "playapod_push")
				.setSmallIcon(R.drawable.ic_notification)
				.setContentTitle(title)
				.setContentText(messageBody)
				.setAutoCancel(true)
				.setSound(defaultSoundUri)
				.setContentIntent(pendingIntent);

		NotificationManager notificationManager =
				(NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

		// A fixed id means each new notification replaces the one still shown instead of adding
		// another.
		notificationManager.notify(4, notificationBuilder.build());
	}

	@Override
	public void onMessageReceived(RemoteMessage remoteMessage) {
		Log.d(TAG, "Received message from: " + remoteMessage.getFrom());
		Map<String, String> data = remoteMessage.getData();
		RemoteMessage.Notification notification = remoteMessage.getNotification();
		// Messages missing either the data map or the notification part produce no notification.
		if (data == null || notification == null) return;

		// Build a bundle with the notification fields and the data payload
		Bundle bundle = new Bundle();
		bundle.putString("title", notification.getTitle());
		bundle.putString("body", notification.getBody());
		bundle.putString("sound", notification.getSound());
		// Data entries are written after the notification fields, so a data key named "title"
		// overwrites the title extra.
		for (String key : data.keySet()) {
			bundle.putString(key, data.get(key));
		}

		// Now send the notification
		sendNotification(notification.getTitle(), notification.getBody(), bundle);
	}

}
