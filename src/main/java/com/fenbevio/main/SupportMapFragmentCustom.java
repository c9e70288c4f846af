package com.fenbevio.main;

import android.os.Bundle;

import com.google.android.gms.maps.SupportMapFragment;

/**
 * Map fragment that the region fragments add as a child. Once its map view exists, it calls
 * mapIsVisible on the FragmentInterface it was given, so the owner can set up the map from
 * getMap() and draw its pins.
 */
public class SupportMapFragmentCustom extends SupportMapFragment {

	private FragmentInterface fragmentInterface = null;

	public static SupportMapFragmentCustom newInstance() {
		return new SupportMapFragmentCustom();
	}

	/**
	 * Must be called before the fragment is committed. A fragment that the system recreates has
	 * no interface, and then nobody is told.
	 */
	public void setFragmentInterface(FragmentInterface fragmentInterface) {
		this.fragmentInterface = fragmentInterface;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// onActivityCreated runs after onCreateView, so the map is ready here.
		if (fragmentInterface != null) {
			fragmentInterface.mapIsVisible();
		}
	}
}
