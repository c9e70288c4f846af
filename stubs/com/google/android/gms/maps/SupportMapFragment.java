/* Stand-in for Google Play services maps (com.google.android.gms.maps), which no registry serves:
 * a support Fragment that shows one GoogleMap, which it keeps for its whole life. */
package com.google.android.gms.maps;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class SupportMapFragment extends Fragment {

	private GoogleMap googleMap;

	public SupportMapFragment() {
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		MapFrame mapFrame = new MapFrame(inflater.getContext(), getMap());
		getMap().setView(mapFrame);
		return mapFrame;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		getMap().setView(null);
	}

	/**
	 * The map of this fragment; the same one on every call.
	 */
	public GoogleMap getMap() {
		// Never null here; the real getMap can return null.
		if (googleMap == null) {
			googleMap = new GoogleMap();
		}
		return googleMap;
	}
}
