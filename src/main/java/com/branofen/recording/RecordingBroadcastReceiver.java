/*
 * Starts SaveRecordingService on every broadcast delivered here, ignoring the intent's action and
 * extras.
 */
package com.branofen.recording;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class RecordingBroadcastReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		Intent i = new Intent(context, SaveRecordingService.class);
		context.startService(i);
	}
}
