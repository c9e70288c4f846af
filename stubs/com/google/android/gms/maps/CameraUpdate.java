/* Stand-in for Google Play services maps (com.google.android.gms.maps), which no registry serves:
 * a camera move made by CameraUpdateFactory and applied by GoogleMap.moveCamera or animateCamera. */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;

public abstract class CameraUpdate {

	CameraUpdate() {
	}

	/**
	 * The camera position this update gives, starting from the map's current one.
	 */
	abstract CameraPosition apply(GoogleMap googleMap);

	/**
	 * True when the update needs the size of the map's view, which is not known yet; the map then
	 * applies it again once the view has a size.
	 */
	boolean waitsForSize(GoogleMap googleMap) {
		return false;
	}
}
