/* Stand-in for the AltBeacon Android Beacon Library's org.altbeacon.beacon.powersave.BackgroundPowerSaver,
 * which no registry serves: made for an application context; with no scanning here there is no scan rate
 * to lower, so it only keeps that context. */
package org.altbeacon.beacon.powersave;

import android.content.Context;

public class BackgroundPowerSaver {

	private final Context context;

	/**
	 * Unlike the library, this registers no activity lifecycle callbacks, so moving between
	 * foreground and background changes nothing.
	 */
	public BackgroundPowerSaver(Context context) {
		this.context = context;
	}
}
