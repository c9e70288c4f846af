/* Stand-in for Google Play services' com.google.android.gms.common.GooglePlayServicesUtil, which no
 * registry serves: only the members the app calls. The stand-ins of the services are always there, so
 * the check reports SUCCESS; the error dialog is a plain AlertDialog saying the services are missing. */
package com.google.android.gms.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;

public class GooglePlayServicesUtil {

	public static int isGooglePlayServicesAvailable(Context context) {
		// Always SUCCESS here; Play services check that the services are installed and current.
		return ConnectionResult.SUCCESS;
	}

	/**
	 * A dialog telling the user that Google Play services are missing; its button cancels it, so the
	 * cancel listener runs on every way out.
	 */
	public static Dialog getErrorDialog(int errorCode, Activity activity, int requestCode, DialogInterface.OnCancelListener cancelListener) {
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setMessage("Google Play services are missing on this device (error " + errorCode + ").");
		builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.cancel();
			}
		});
		builder.setOnCancelListener(cancelListener);
		return builder.create();
	}
}
