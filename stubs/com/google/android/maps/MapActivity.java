/* Stand-in for the Google Maps Android API v1 add-on (com.google.android.maps), which no registry serves:
 * the Activity that hosts MapViews. Subclasses say whether they show a route. */
package com.google.android.maps;

import android.app.Activity;

public abstract class MapActivity extends Activity {

	/**
	 * Answers whether this screen currently displays route information.
	 */
	protected abstract boolean isRouteDisplayed();
}
