/* Stand-in for the Google Maps Android API v1 add-on (com.google.android.maps), which no registry serves:
 * the Projection of a MapView. Web Mercator with 256 pixel tiles: at zoom z the world is 256 * 2^z pixels
 * wide, and the controller's centre sits in the middle of the view. */
package com.google.android.maps;

import android.graphics.Point;

/**
 * Unlike the real Projection, fromPixels is not public, so only this package can turn pixels into
 * GeoPoints.
 */
class MapProjection implements Projection {

	static final double TILE_SIZE = 256;
	private static final double MAX_LATITUDE = 85.05112878;

	private final MapView mapView;

	MapProjection(MapView mapView) {
		this.mapView = mapView;
	}

	static double worldSize(int zoom) {
		return TILE_SIZE * Math.pow(2, zoom);
	}

	static double worldX(double longitude, int zoom) {
		return (longitude + 180) / 360 * worldSize(zoom);
	}

	static double worldY(double latitude, int zoom) {
		double sin = Math.sin(Math.toRadians(Math.max(-MAX_LATITUDE, Math.min(MAX_LATITUDE, latitude))));
		return (0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI)) * worldSize(zoom);
	}

	static double longitude(double worldX, int zoom) {
		return worldX / worldSize(zoom) * 360 - 180;
	}

	static double latitude(double worldY, int zoom) {
		double n = Math.PI - 2 * Math.PI * worldY / worldSize(zoom);
		return Math.toDegrees(Math.atan(Math.sinh(n)));
	}

	@Override
	public Point toPixels(GeoPoint in, Point out) {
		if (out == null) {
			out = new Point();
		}
		MapController controller = mapView.getController();
		int zoom = controller.zoom;
		GeoPoint center = controller.center;
		double x = worldX(in.longitudeE6 / 1E6, zoom) - worldX(center.longitudeE6 / 1E6, zoom) + mapView.getWidth() / 2.0;
		double y = worldY(in.latitudeE6 / 1E6, zoom) - worldY(center.latitudeE6 / 1E6, zoom) + mapView.getHeight() / 2.0;
		out.set((int) Math.round(x), (int) Math.round(y));
		return out;
	}

	/**
	 * The point under the given pixel of the view; the inverse of toPixels.
	 */
	GeoPoint fromPixels(int x, int y) {
		MapController controller = mapView.getController();
		int zoom = controller.zoom;
		GeoPoint center = controller.center;
		double worldX = worldX(center.longitudeE6 / 1E6, zoom) + x - mapView.getWidth() / 2.0;
		double worldY = worldY(center.latitudeE6 / 1E6, zoom) + y - mapView.getHeight() / 2.0;
		return new GeoPoint((int) (latitude(worldY, zoom) * 1E6), (int) (longitude(worldX, zoom) * 1E6));
	}
}
