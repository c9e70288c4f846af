/* Stand-in for Google Play services maps (com.google.android.gms.maps), which no registry serves:
 * makes CameraUpdates. Zoom changes are kept within the map's zoom limits when applied. */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

public final class CameraUpdateFactory {

	private CameraUpdateFactory() {
	}

	private static CameraPosition change(CameraPosition camera, LatLng target, float zoom) {
		return new CameraPosition.Builder().target(target).zoom(zoom).tilt(camera.tilt).bearing(camera.bearing).build();
	}

	public static CameraUpdate zoomIn() {
		return new CameraUpdate() {
			@Override
			CameraPosition apply(GoogleMap googleMap) {
				CameraPosition camera = googleMap.getCameraPosition();
				return change(camera, camera.target, camera.zoom + 1);
			}
		};
	}

	public static CameraUpdate zoomOut() {
		return new CameraUpdate() {
			@Override
			CameraPosition apply(GoogleMap googleMap) {
				CameraPosition camera = googleMap.getCameraPosition();
				return change(camera, camera.target, camera.zoom - 1);
			}
		};
	}

	public static CameraUpdate newLatLng(final LatLng latLng) {
		return new CameraUpdate() {
			@Override
			CameraPosition apply(GoogleMap googleMap) {
				CameraPosition camera = googleMap.getCameraPosition();
				return change(camera, latLng, camera.zoom);
			}
		};
	}

	public static CameraUpdate newLatLngZoom(final LatLng latLng, final float zoom) {
		return new CameraUpdate() {
			@Override
			CameraPosition apply(GoogleMap googleMap) {
				return change(googleMap.getCameraPosition(), latLng, zoom);
			}
		};
	}

	public static CameraUpdate newCameraPosition(final CameraPosition cameraPosition) {
		return new CameraUpdate() {
			@Override
			CameraPosition apply(GoogleMap googleMap) {
				return cameraPosition;
			}
		};
	}

	/**
	 * Centres the bounds and picks the largest zoom at which they fit into the map's view, less
	 * padding pixels on each side. Tilt and bearing become 0. While the view has no size yet, only
	 * the target moves and the zoom is set once the view has a size.
	 */
	public static CameraUpdate newLatLngBounds(final LatLngBounds bounds, final int padding) {
		return new CameraUpdate() {
			@Override
			CameraPosition apply(GoogleMap googleMap) {
				double longitudeSpan = bounds.northeast.longitude - bounds.southwest.longitude;
				if (longitudeSpan < 0) {
					longitudeSpan += 360;
				}
				// spans in pixels at zoom 0
				double worldSize = Projection.worldSize(0, googleMap.getDensity());
				double northY = Projection.worldY(bounds.northeast.latitude, worldSize);
				double southY = Projection.worldY(bounds.southwest.latitude, worldSize);
				double width = longitudeSpan / 360 * worldSize;
				double height = Math.abs(southY - northY);
				LatLng target = new LatLng(Projection.latitude((northY + southY) / 2, worldSize), bounds.southwest.longitude + longitudeSpan / 2);

				float zoom;
				// While the view has no size, the zoom is kept and the update waits; Play services
				// instead throw IllegalStateException when the map has not been laid out.
				if (waitsForSize(googleMap)) {
					zoom = googleMap.getCameraPosition().zoom;
				} else if (width == 0 && height == 0) {
					zoom = googleMap.getMaxZoomLevel();
				} else {
					double availableWidth = Math.max(1, googleMap.getWidth() - 2 * padding);
					double availableHeight = Math.max(1, googleMap.getHeight() - 2 * padding);
					double zoomWidth = width == 0 ? Double.MAX_VALUE : Math.log(availableWidth / width) / Math.log(2);
					double zoomHeight = height == 0 ? Double.MAX_VALUE : Math.log(availableHeight / height) / Math.log(2);
					zoom = (float) Math.min(zoomWidth, zoomHeight);
				}
				return new CameraPosition.Builder().target(target).zoom(zoom).build();
			}

			@Override
			boolean waitsForSize(GoogleMap googleMap) {
				return googleMap.getWidth() == 0 || googleMap.getHeight() == 0;
			}
		};
	}
}
