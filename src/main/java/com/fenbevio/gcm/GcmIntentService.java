/*
 * Handles incoming GCM intents on the IntentService worker thread. Data messages that carry a
 * "message" extra become a single status-bar notification. onHandleIntent collects the message, an
 * optional type and an optional url, then hands them to createNotification. That method opens a
 * TypeManager intent for typed messages and otherwise a DialogActivity showing the text. The
 * wakeful intent is completed at the end whether or not a notification was posted.
 */
package com.fenbevio.gcm;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.fenbevio.R;
import com.fenbevio.dialog.DialogActivity;
import com.fenbevio.manager.TypeManager;

public class GcmIntentService extends IntentService {
	NotificationCompat.Builder builder;

	public GcmIntentService() {
		super("GcmIntentService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		Bundle extras = intent.getExtras();
		GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);
		String messageType = gcm.getMessageType(intent);
		
		// Only non-empty extras of the regular message type are handled; other GCM message types
		// fall through with no notification.
		if (!extras.isEmpty()) {
			if (GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE.equals(messageType)) {
				String message = "";
				String type = null;
				String url = "";
				
				// Without a "message" key nothing is posted, and type and url are read only when a
				// message exists.
				if (extras.containsKey("message")) {
					message = extras.getString("message");
					
					if (extras.containsKey("type")) {
						type = extras.getString("type");
					}
					
					if (extras.containsKey("url")) {
						url = extras.getString("url");
					}
					
					createNotification(message, type, url);
				}
			}
		}

		// Lets GcmBroadcastReceiver release the wake lock it held for this intent; every path
		// through the method reaches this call.
		GcmBroadcastReceiver.completeWakefulIntent(intent);
	}
	
	private void createNotification(String message, String type, String url) {
		NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		// Every notification uses id 0, so a new message replaces the previous one instead of
		// stacking.
		notificationManager.cancel(0);
		
		Notification notification = new Notification(R.drawable.ic_launcher, message, System.currentTimeMillis());
		
		Intent contentIntent = new Intent();
		
		if (type == null) {
			contentIntent = new Intent(getApplicationContext(), DialogActivity.class);
			contentIntent.putExtra("text", message);
		}
		else {
			contentIntent = TypeManager.getInstance(getApplicationContext()).getIntent(type, url, "", -1, -1, null);
		}						
		// Covers a type that TypeManager cannot map, falling back to the plain text dialog.
		if (contentIntent == null) {
			contentIntent = new Intent(getApplicationContext(), DialogActivity.class);
			contentIntent.putExtra("text", message);
		}
		
		// Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent and overwrites its
		// extras with the latest message.
		PendingIntent contentPendingIntent = PendingIntent.getActivity(getApplicationContext(), 0, contentIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		
		notification.setLatestEventInfo(getApplicationContext(), getResources().getString(R.string.app_name), message, contentPendingIntent);
		// OR-ing adds sound and vibration to whatever defaults are already set.
		notification.defaults |= Notification.DEFAULT_SOUND;
		notification.defaults |= Notification.DEFAULT_VIBRATE;
		
		notificationManager.notify(0, notification);
	}
}
