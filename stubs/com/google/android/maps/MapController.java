/* Stand-in for the Google Maps Android API v1 add-on (com.google.android.maps), which no registry serves:
 * keeps the centre and zoom level of one MapView. Changes show at once (animateTo does not animate). */
package com.google.android.maps;

public class MapController {

	private final MapView mapView;
	GeoPoint center = new GeoPoint(0, 0);
	int zoom = MapView.MIN_ZOOM_LEVEL;
	// span asked for by zoomToSpan before the view had a size; applied when it gets one
	private int pendingLatitudeSpanE6 = -1;
	private int pendingLongitudeSpanE6 = -1;

	MapController(MapView mapView) {
		this.mapView = mapView;
	}

	/**
	 * Sets the zoom level, kept between 1 and the MapView's maximum zoom level.
	 */
	public void setZoom(int zoomLevel) {
		// Returns nothing here; the real setZoom returns the new zoom level.
		pendingLatitudeSpanE6 = -1;
		pendingLongitudeSpanE6 = -1;
		zoom = Math.max(MapView.MIN_ZOOM_LEVEL, Math.min(mapView.getMaxZoomLevel(), zoomLevel));
		mapView.invalidate();
	}

	public void setCenter(GeoPoint point) {
		center = point;
		mapView.invalidate();
	}

	public void animateTo(GeoPoint point) {
		setCenter(point);
	}

	/**
	 * Picks the largest zoom level at which the given spans (in microdegrees) around the centre fit
	 * into the view. Before the view has been laid out the spans are kept and applied on layout.
	 */
	public void zoomToSpan(int latitudeSpanE6, int longitudeSpanE6) {
		if (mapView.getWidth() == 0 || mapView.getHeight() == 0) {
			pendingLatitudeSpanE6 = latitudeSpanE6;
			pendingLongitudeSpanE6 = longitudeSpanE6;
			return;
		}
		pendingLatitudeSpanE6 = -1;
		pendingLongitudeSpanE6 = -1;

		double centerLatitude = center.latitudeE6 / 1E6;
		double latitudeSpan = Math.abs(latitudeSpanE6) / 1E6;
		double longitudeSpan = Math.abs(longitudeSpanE6) / 1E6;
		int fittingZoom = MapView.MIN_ZOOM_LEVEL;
		for (int z = mapView.getMaxZoomLevel(); z > MapView.MIN_ZOOM_LEVEL; z--) {
			double widthPx = longitudeSpan / 360 * MapProjection.worldSize(z);
			double heightPx = Math.abs(MapProjection.worldY(centerLatitude - latitudeSpan / 2, z) - MapProjection.worldY(centerLatitude + latitudeSpan / 2, z));
			if (widthPx <= mapView.getWidth() && heightPx <= mapView.getHeight()) {
				fittingZoom = z;
				break;
			}
		}
		zoom = fittingZoom;
		mapView.invalidate();
	}

	/**
	 * Called by the MapView when it gets its size.
	 */
	void applyPendingSpan() {
		if (pendingLatitudeSpanE6 != -1) {
			zoomToSpan(pendingLatitudeSpanE6, pendingLongitudeSpanE6);
		}
	}
}
