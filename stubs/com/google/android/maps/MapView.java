/* Stand-in for the Google Maps Android API v1 add-on (com.google.android.maps), which no registry serves:
 * a View inflated from XML that keeps a list of overlays and a MapController (centre and zoom). It draws no
 * map tiles, only its overlays, and, while clickable, offers taps to the overlays, topmost first. */
package com.google.android.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import java.util.ArrayList;
import java.util.List;

/**
 * Extends View, not ViewGroup as the real MapView does, so it holds no child views.
 */
public class MapView extends View {

	static final int MIN_ZOOM_LEVEL = 1;
	private static final int MAX_ZOOM_LEVEL = 21;

	private final List<Overlay> overlays = new ArrayList<Overlay>();
	private final MapController mapController = new MapController(this);
	private final MapProjection projection = new MapProjection(this);
	private boolean satellite = false;
	private boolean streetView = false;
	private final int touchSlop;
	private float downX;
	private float downY;

	public MapView(Context context, AttributeSet attrs) {
		super(context, attrs);
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
	}

	public MapController getController() {
		return mapController;
	}

	/**
	 * The live list of overlays; they are drawn in list order.
	 */
	public List<Overlay> getOverlays() {
		return overlays;
	}

	public Projection getProjection() {
		return projection;
	}

	public void setSatellite(boolean satellite) {
		this.satellite = satellite;
		invalidate();
	}

	public boolean isSatellite() {
		return satellite;
	}

	public void setStreetView(boolean streetView) {
		this.streetView = streetView;
		invalidate();
	}

	public boolean isStreetView() {
		return streetView;
	}

	public int getZoomLevel() {
		return mapController.zoom;
	}

	public int getMaxZoomLevel() {
		// Always 21 here; the real one depends on the area at the centre.
		return MAX_ZOOM_LEVEL;
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		mapController.applyPendingSpan();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// a copy, so an overlay may change the list while drawing
		List<Overlay> drawn = new ArrayList<Overlay>(overlays);
		for (Overlay overlay : drawn) {
			overlay.draw(canvas, this, true);
		}
		for (Overlay overlay : drawn) {
			overlay.draw(canvas, this, false);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (!isClickable()) {
			return super.onTouchEvent(event);
		}
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			downX = event.getX();
			downY = event.getY();
			break;
		case MotionEvent.ACTION_UP:
			if (Math.abs(event.getX() - downX) <= touchSlop && Math.abs(event.getY() - downY) <= touchSlop) {
				tap((int) event.getX(), (int) event.getY());
			}
			break;
		default:
			break;
		}
		return true;
	}

	private void tap(int x, int y) {
		GeoPoint geoPoint = projection.fromPixels(x, y);
		List<Overlay> tapped = new ArrayList<Overlay>(overlays);
		for (int i = tapped.size() - 1; i >= 0; i--) {
			if (tapped.get(i).onTap(geoPoint, this)) {
				break;
			}
		}
		invalidate();
	}

	int getTouchSlop() {
		return touchSlop;
	}
}
