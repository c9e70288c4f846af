/* Stand-in for the Google Maps Android API v1 add-on (com.google.android.maps), which no registry serves:
 * an overlay of marker items. populate() reads size() and createItem(i) and keeps the items; draw draws
 * each item's marker (its own, or the default one) at its point; a tap on a marker calls onTap(index). */
package com.google.android.maps;

import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

import java.util.ArrayList;
import java.util.List;

public abstract class ItemizedOverlay<Item extends OverlayItem> extends Overlay {

	private final Drawable defaultMarker;
	private List<Item> items = new ArrayList<Item>();

	public ItemizedOverlay(Drawable defaultMarker) {
		this.defaultMarker = defaultMarker;
	}

	/**
	 * Sets the drawable's bounds so that the middle of its bottom edge is at the item's point, and
	 * returns it.
	 */
	protected static Drawable boundCenterBottom(Drawable drawable) {
		int width = Math.max(0, drawable.getIntrinsicWidth());
		int height = Math.max(0, drawable.getIntrinsicHeight());
		drawable.setBounds(-width / 2, -height, width - width / 2, 0);
		return drawable;
	}

	/**
	 * Reads all items from the subclass; must be called after the items change.
	 */
	protected final void populate() {
		int size = size();
		List<Item> populated = new ArrayList<Item>(size);
		for (int i = 0; i < size; i++) {
			populated.add(createItem(i));
		}
		items = populated;
	}

	protected abstract Item createItem(int i);

	public abstract int size();

	/**
	 * Called when the item at the index is tapped. Returns true when the tap was handled.
	 */
	protected boolean onTap(int index) {
		return false;
	}

	private Drawable markerOf(Item item) {
		return item.marker != null ? item.marker : defaultMarker;
	}

	@Override
	public void draw(Canvas canvas, MapView mapView, boolean shadow) {
		super.draw(canvas, mapView, shadow);
		// Unlike the real ItemizedOverlay, the shadow pass draws no marker shadows.
		if (shadow) {
			return;
		}
		Projection projection = mapView.getProjection();
		Point point = new Point();
		for (Item item : items) {
			Drawable marker = markerOf(item);
			if (marker == null) {
				continue;
			}
			projection.toPixels(item.point, point);
			canvas.save();
			canvas.translate(point.x, point.y);
			marker.draw(canvas);
			canvas.restore();
		}
	}

	/**
	 * Finds the topmost item whose marker covers the tapped pixel (markers without a size count
	 * within the touch slop of their point) and hands its index to onTap(int).
	 */
	@Override
	public boolean onTap(GeoPoint geoPoint, MapView mapView) {
		Projection projection = mapView.getProjection();
		Point tap = projection.toPixels(geoPoint, null);
		Point point = new Point();
		int slop = mapView.getTouchSlop();
		for (int i = items.size() - 1; i >= 0; i--) {
			Item item = items.get(i);
			projection.toPixels(item.point, point);
			Drawable marker = markerOf(item);
			Rect bounds = marker != null ? new Rect(marker.getBounds()) : new Rect();
			if (bounds.isEmpty()) {
				bounds.set(-slop, -slop, slop, slop);
			}
			if (bounds.contains(tap.x - point.x, tap.y - point.y)) {
				return onTap(i);
			}
		}
		return false;
	}
}
