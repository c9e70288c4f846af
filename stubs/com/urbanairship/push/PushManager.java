/* Stand-in for the Urban Airship SDK's com.urbanairship.push.PushManager, which no registry serves: only
 * the static switch the settings screen calls. It keeps whether push is enabled; nothing is delivered. */
package com.urbanairship.push;

public class PushManager {

	/**
	 * Resets with each process; the real SDK stores the setting.
	 */
	private static volatile boolean pushEnabled = false;

	public static void enablePush() {
		pushEnabled = true;
	}

	public static void disablePush() {
		pushEnabled = false;
	}

	public static boolean isPushEnabled() {
		return pushEnabled;
	}
}
