/* Stand-in for Google Play services maps (com.google.android.gms.maps.model), which no registry serves:
 * a marker on a GoogleMap, made by GoogleMap.addMarker from MarkerOptions, with an id unique on its map
 * ("m0", "m1", ...). The map subclasses it so that showInfoWindow and setPosition reach the map. */
package com.google.android.gms.maps.model;

public class Marker {

	private final String id;
	private LatLng position;
	private final String title;
	private final String snippet;

	public Marker(String id, MarkerOptions options) {
		this.id = id;
		this.position = options.getPosition();
		this.title = options.getTitle();
		this.snippet = options.getSnippet();
	}

	public String getId() {
		return id;
	}

	public LatLng getPosition() {
		return position;
	}

	public void setPosition(LatLng position) {
		this.position = position;
	}

	public String getTitle() {
		return title;
	}

	public String getSnippet() {
		return snippet;
	}

	/**
	 * Does nothing for a marker that is on no map; the map's markers show their info window.
	 */
	public void showInfoWindow() {
	}
}
