/* Stand-in for Google Play services maps (com.google.android.gms.maps), which no registry serves:
 * the user interface settings of a GoogleMap. Only kept; the stand-in map shows no controls. */
package com.google.android.gms.maps;

public final class UiSettings {

	private boolean zoomControlsEnabled = true;

	UiSettings() {
	}

	public void setZoomControlsEnabled(boolean enabled) {
		this.zoomControlsEnabled = enabled;
	}

	public boolean isZoomControlsEnabled() {
		return zoomControlsEnabled;
	}
}
