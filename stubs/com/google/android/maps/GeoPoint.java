/* Stand-in for the Google Maps Android API v1 add-on (com.google.android.maps), which no registry serves:
 * a point given in microdegrees (degrees times one million). */
package com.google.android.maps;

public class GeoPoint {

	/**
	 * There is no getLatitudeE6 or getLongitudeE6, unlike the real GeoPoint.
	 */
	final int latitudeE6;
	final int longitudeE6;

	public GeoPoint(int latitudeE6, int longitudeE6) {
		this.latitudeE6 = latitudeE6;
		this.longitudeE6 = longitudeE6;
	}
}
