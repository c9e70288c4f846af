/* Stand-in for the Google Maps Android API v1 add-on (com.google.android.maps), which no registry serves:
 * one item of an ItemizedOverlay: a point, a title, a snippet and an optional own marker. */
package com.google.android.maps;

import android.graphics.drawable.Drawable;

public class OverlayItem {

	/**
	 * There is no getPoint here, unlike the real OverlayItem.
	 */
	final GeoPoint point;
	private final String title;
	private final String snippet;
	// null means the overlay's default marker is drawn
	Drawable marker;

	public OverlayItem(GeoPoint point, String title, String snippet) {
		this.point = point;
		this.title = title;
		this.snippet = snippet;
	}

	public String getTitle() {
		return title;
	}

	public String getSnippet() {
		return snippet;
	}

	/**
	 * The drawable is drawn with its own bounds, relative to the item's point (see
	 * ItemizedOverlay.boundCenterBottom).
	 */
	public void setMarker(Drawable marker) {
		this.marker = marker;
	}
}
