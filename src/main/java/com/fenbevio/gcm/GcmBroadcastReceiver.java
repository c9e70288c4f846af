package com.fenbevio.gcm;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.WakefulBroadcastReceiver;

/**
 * Receives the GCM push broadcast and hands it to GcmIntentService while holding a wake lock.
 * GcmIntentService releases the lock with completeWakefulIntent when it has shown the message.
 */
public class GcmBroadcastReceiver extends WakefulBroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		// The same intent, extras included, is passed on to the service.
		ComponentName componentName = new ComponentName(context.getPackageName(), GcmIntentService.class.getName());
		// startWakefulService takes the wake lock before the service starts, so the device cannot
		// sleep in between. The explicit component sends the intent only to this app's service.
		startWakefulService(context, intent.setComponent(componentName));
	}
}
