/* Stand-in for Google Play services maps (com.google.android.gms.maps), which no registry serves:
 * the map of a SupportMapFragment. It keeps its markers (ids "m0", "m1", ...), polylines, camera position,
 * map type, zoom limits, UI settings and listeners. moveCamera and animateCamera (which does not animate) apply
 * a CameraUpdate to the kept camera and then call the OnCameraChangeListener. It draws no map; a tap on its
 * view near a marker calls the OnMarkerClickListener and, unless that returns true, shows the marker's info
 * window (from the InfoWindowAdapter, else its title and snippet) whose click calls the
 * OnInfoWindowClickListener; a tap elsewhere calls the OnMapClickListener. */
package com.google.android.gms.maps;

import android.graphics.Point;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class GoogleMap {

	public static final int MAP_TYPE_NORMAL = 1;
	public static final int MAP_TYPE_TERRAIN = 3;
	public static final int MAP_TYPE_HYBRID = 4;

	private static final float MIN_ZOOM_LEVEL = 2;
	private static final float MAX_ZOOM_LEVEL = 21;
	// size of the square, in dp, that a marker takes for taps and that its info window sits above
	private static final int MARKER_SIZE_DP = 48;

	public interface InfoWindowAdapter {
		View getInfoWindow(Marker marker);

		View getInfoContents(Marker marker);
	}

	public interface OnCameraChangeListener {
		void onCameraChange(CameraPosition position);
	}

	public interface OnInfoWindowClickListener {
		void onInfoWindowClick(Marker marker);
	}

	public interface OnMarkerClickListener {
		boolean onMarkerClick(Marker marker);
	}

	public interface OnMapClickListener {
		void onMapClick(LatLng point);
	}

	/**
	 * A marker of this map: keeps its anchor and tells the map when its info window is asked for
	 * or it moves.
	 */
	private class MapMarker extends Marker {
		final float anchorU;
		final float anchorV;

		MapMarker(String id, MarkerOptions options) {
			super(id, options);
			anchorU = options.getAnchorU();
			anchorV = options.getAnchorV();
		}

		@Override
		public void setPosition(LatLng position) {
			super.setPosition(position);
			if (this == infoWindowMarker && view != null) {
				view.requestLayout();
			}
		}

		@Override
		public void showInfoWindow() {
			GoogleMap.this.showInfoWindow(this);
		}
	}

	private final List<MapMarker> markers = new ArrayList<MapMarker>();
	private final List<PolylineOptions> polylines = new ArrayList<PolylineOptions>();
	private int nextMarkerId = 0;
	private CameraPosition cameraPosition = new CameraPosition.Builder().target(new LatLng(0, 0)).zoom(MIN_ZOOM_LEVEL).build();
	// a camera update that waits for the view's size
	private CameraUpdate pendingUpdate;
	private int mapType = MAP_TYPE_NORMAL;
	private final UiSettings uiSettings = new UiSettings();
	private final Projection projection = new Projection(this);
	private InfoWindowAdapter infoWindowAdapter;
	private OnCameraChangeListener onCameraChangeListener;
	private OnInfoWindowClickListener onInfoWindowClickListener;
	private OnMarkerClickListener onMarkerClickListener;
	private OnMapClickListener onMapClickListener;
	// the view of the fragment showing this map, null while there is none
	private MapFrame view;
	private MapMarker infoWindowMarker;
	private View infoWindow;

	GoogleMap() {
	}

	public Marker addMarker(MarkerOptions options) {
		MapMarker marker = new MapMarker("m" + nextMarkerId, options);
		nextMarkerId++;
		markers.add(marker);
		return marker;
	}

	/**
	 * The markers added since the last clear(), in the order they were added.
	 */
	public List<Marker> getMarkers() {
		return Collections.<Marker>unmodifiableList(markers);
	}

	/**
	 * Keeps the options as given; later changes to them show in getPolylines().
	 */
	public void addPolyline(PolylineOptions options) {
		// Keeps the options object itself and returns nothing, unlike Play services' addPolyline,
		// which returns a Polyline.
		polylines.add(options);
	}

	/**
	 * The polylines added since the last clear(), in the order they were added.
	 */
	public List<PolylineOptions> getPolylines() {
		return Collections.unmodifiableList(polylines);
	}

	/**
	 * Removes all markers and polylines; the camera and settings stay.
	 */
	public void clear() {
		hideInfoWindow();
		markers.clear();
		polylines.clear();
	}

	public void moveCamera(CameraUpdate update) {
		CameraPosition position = update.apply(this);
		pendingUpdate = update.waitsForSize(this) ? update : null;
		float zoom = Math.max(MIN_ZOOM_LEVEL, Math.min(MAX_ZOOM_LEVEL, position.zoom));
		cameraPosition = new CameraPosition.Builder().target(position.target).zoom(zoom).tilt(position.tilt).bearing(position.bearing).build();
		if (view != null) {
			view.requestLayout();
		}
		if (onCameraChangeListener != null) {
			onCameraChangeListener.onCameraChange(cameraPosition);
		}
	}

	/**
	 * Same as moveCamera: the camera jumps to the new position.
	 */
	public void animateCamera(CameraUpdate update) {
		moveCamera(update);
	}

	public CameraPosition getCameraPosition() {
		return cameraPosition;
	}

	public int getMapType() {
		return mapType;
	}

	public void setMapType(int mapType) {
		this.mapType = mapType;
	}

	/**
	 * A fixed limit of 21 here; in Play services the maximum depends on the map type and the place
	 * shown.
	 */
	public float getMaxZoomLevel() {
		return MAX_ZOOM_LEVEL;
	}

	public float getMinZoomLevel() {
		return MIN_ZOOM_LEVEL;
	}

	public Projection getProjection() {
		return projection;
	}

	public UiSettings getUiSettings() {
		return uiSettings;
	}

	public void setInfoWindowAdapter(InfoWindowAdapter adapter) {
		this.infoWindowAdapter = adapter;
	}

	public void setOnCameraChangeListener(OnCameraChangeListener listener) {
		this.onCameraChangeListener = listener;
	}

	public void setOnInfoWindowClickListener(OnInfoWindowClickListener listener) {
		this.onInfoWindowClickListener = listener;
	}

	public void setOnMarkerClickListener(OnMarkerClickListener listener) {
		this.onMarkerClickListener = listener;
	}

	public void setOnMapClickListener(OnMapClickListener listener) {
		this.onMapClickListener = listener;
	}

	/**
	 * Called by SupportMapFragment with the view it shows this map in, or null when the view goes.
	 */
	void setView(MapFrame view) {
		hideInfoWindow();
		this.view = view;
	}

	int getWidth() {
		return view == null ? 0 : view.getWidth();
	}

	int getHeight() {
		return view == null ? 0 : view.getHeight();
	}

	float getDensity() {
		return view == null ? 1 : view.getResources().getDisplayMetrics().density;
	}

	/**
	 * Called by the view when it gets its size: applies a camera update that waited for it.
	 */
	void onSizeKnown() {
		if (pendingUpdate != null) {
			moveCamera(pendingUpdate);
		}
	}

	private int markerSizePx() {
		return (int) (MARKER_SIZE_DP * getDensity() + 0.5f);
	}

	/**
	 * Handles a tap at the pixel of the view, topmost (last added) marker first.
	 */
	void onTap(int x, int y) {
		int size = markerSizePx();
		for (int i = markers.size() - 1; i >= 0; i--) {
			MapMarker marker = markers.get(i);
			if (marker.getPosition() == null) {
				continue;
			}
			Point point = projection.toScreenLocation(marker.getPosition());
			float left = point.x - marker.anchorU * size;
			float top = point.y - marker.anchorV * size;
			if (x >= left && x < left + size && y >= top && y < top + size) {
				if (onMarkerClickListener != null && onMarkerClickListener.onMarkerClick(marker)) {
					return;
				}
				// Only the info window is shown; by default, when the listener returns false, Play
				// services also move the camera to the marker.
				marker.showInfoWindow();
				return;
			}
		}
		hideInfoWindow();
		if (onMapClickListener != null) {
			onMapClickListener.onMapClick(projection.fromScreenLocation(new Point(x, y)));
		}
	}

	private void showInfoWindow(final MapMarker marker) {
		hideInfoWindow();
		if (view == null || !markers.contains(marker)) {
			return;
		}
		View window = null;
		if (infoWindowAdapter != null) {
			window = infoWindowAdapter.getInfoWindow(marker);
			if (window == null) {
				window = infoWindowAdapter.getInfoContents(marker);
			}
		}
		if (window == null) {
			// without an adapter view, a marker with a title shows its title and snippet
			if (marker.getTitle() == null) {
				return;
			}
			TextView textView = new TextView(view.getContext());
			String text = marker.getTitle();
			if (marker.getSnippet() != null && marker.getSnippet().length() > 0) {
				text += "\n" + marker.getSnippet();
			}
			textView.setText(text);
			window = textView;
		}
		// an adapter may hand out the same view for every marker
		if (window.getParent() != null) {
			((ViewGroup) window.getParent()).removeView(window);
		}
		window.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (onInfoWindowClickListener != null) {
					onInfoWindowClickListener.onInfoWindowClick(marker);
				}
			}
		});
		infoWindowMarker = marker;
		infoWindow = window;
		// Here the window is a live child view, so views inside it take their own clicks; Play
		// services draw the info window as an image, where only the whole window is clickable.
		view.addView(window, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT));
	}

	private void hideInfoWindow() {
		if (infoWindow != null && infoWindow.getParent() != null) {
			((ViewGroup) infoWindow.getParent()).removeView(infoWindow);
		}
		infoWindow = null;
		infoWindowMarker = null;
	}

	/**
	 * Called by the view after its layout: puts the info window centred above its marker.
	 */
	void layoutInfoWindow() {
		if (infoWindow == null || infoWindowMarker.getPosition() == null) {
			return;
		}
		Point point = projection.toScreenLocation(infoWindowMarker.getPosition());
		int width = infoWindow.getMeasuredWidth();
		int height = infoWindow.getMeasuredHeight();
		int left = point.x - width / 2;
		int bottom = point.y - (int) (infoWindowMarker.anchorV * markerSizePx());
		infoWindow.layout(left, bottom - height, left + width, bottom);
	}
}
