/* Stand-in for the Google Maps Android API v1 add-on (com.google.android.maps), which no registry serves:
 * converts map points to screen pixels of a MapView. */
package com.google.android.maps;

import android.graphics.Point;

public interface Projection {

	/**
	 * Writes the pixel position of the given point, relative to the MapView's top left corner, into
	 * out (a new Point when out is null) and returns it.
	 */
	Point toPixels(GeoPoint in, Point out);
}
