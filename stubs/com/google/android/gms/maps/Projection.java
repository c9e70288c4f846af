/* Stand-in for Google Play services maps (com.google.android.gms.maps), which no registry serves:
 * converts between screen pixels of the map's view and LatLng around the map's camera. Web Mercator with
 * 256 dp tiles: at zoom z the world is 256 dp * 2^z wide, and the camera target is in the middle of the view.
 * Tilt and bearing are not taken into account. */
package com.google.android.gms.maps;

import android.graphics.Point;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

/**
 * Unlike the real Projection, toScreenLocation is package-private here, so code outside this
 * package cannot call it.
 */
public final class Projection {

	private static final double TILE_SIZE = 256;
	private static final double MAX_LATITUDE = 85.05112878;

	private final GoogleMap googleMap;

	Projection(GoogleMap googleMap) {
		this.googleMap = googleMap;
	}

	/**
	 * World width in pixels at the zoom level.
	 */
	static double worldSize(float zoom, float density) {
		return TILE_SIZE * density * Math.pow(2, zoom);
	}

	static double worldX(double longitude, double worldSize) {
		return (longitude + 180) / 360 * worldSize;
	}

	static double worldY(double latitude, double worldSize) {
		double sin = Math.sin(Math.toRadians(Math.max(-MAX_LATITUDE, Math.min(MAX_LATITUDE, latitude))));
		return (0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI)) * worldSize;
	}

	static double longitude(double worldX, double worldSize) {
		return worldX / worldSize * 360 - 180;
	}

	static double latitude(double worldY, double worldSize) {
		double n = Math.PI - 2 * Math.PI * worldY / worldSize;
		return Math.toDegrees(Math.atan(Math.sinh(n)));
	}

	/**
	 * The LatLng under the given pixel of the map's view.
	 */
	public LatLng fromScreenLocation(Point point) {
		CameraPosition camera = googleMap.getCameraPosition();
		double worldSize = worldSize(camera.zoom, googleMap.getDensity());
		double x = worldX(camera.target.longitude, worldSize) + point.x - googleMap.getWidth() / 2.0;
		double y = worldY(camera.target.latitude, worldSize) + point.y - googleMap.getHeight() / 2.0;
		return new LatLng(latitude(y, worldSize), longitude(x, worldSize));
	}

	/**
	 * The pixel of the map's view that shows the LatLng; the inverse of fromScreenLocation.
	 */
	Point toScreenLocation(LatLng latLng) {
		CameraPosition camera = googleMap.getCameraPosition();
		double worldSize = worldSize(camera.zoom, googleMap.getDensity());
		double x = worldX(latLng.longitude, worldSize) - worldX(camera.target.longitude, worldSize) + googleMap.getWidth() / 2.0;
		double y = worldY(latLng.latitude, worldSize) - worldY(camera.target.latitude, worldSize) + googleMap.getHeight() / 2.0;
		return new Point((int) Math.round(x), (int) Math.round(y));
	}
}
