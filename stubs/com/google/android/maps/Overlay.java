/* Stand-in for the Google Maps Android API v1 add-on (com.google.android.maps), which no registry serves:
 * something drawn over a MapView. The MapView calls draw for each of its overlays, first with shadow true,
 * then with shadow false, and offers each tap to onTap, topmost overlay first. */
package com.google.android.maps;

import android.graphics.Canvas;

public abstract class Overlay {

	/**
	 * Draws nothing here; subclasses draw their content using mapView.getProjection().
	 */
	public void draw(Canvas canvas, MapView mapView, boolean shadow) {
	}

	/**
	 * Called by the MapView for a tap at the given point. Returns true when the tap was handled,
	 * which stops it from reaching the overlays below.
	 */
	public boolean onTap(GeoPoint geoPoint, MapView mapView) {
		return false;
	}
}
