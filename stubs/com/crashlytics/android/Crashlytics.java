/* Stand-in for the Crashlytics 1.x SDK's com.crashlytics.android.Crashlytics, which no registry serves:
 * only start(Context), which does nothing here (no crash reports are sent). */
package com.crashlytics.android;

import android.content.Context;

public class Crashlytics {

	/**
	 * Does nothing; the real SDK starts crash reporting.
	 */
	public static void start(Context context) {
	}
}
