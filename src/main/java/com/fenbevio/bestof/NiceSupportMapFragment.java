package com.fenbevio.bestof;

import com.google.android.gms.maps.SupportMapFragment;

/**
 * Map fragment of the best-of screens, declared in their layouts as R.id.map. FragmentBestOfList
 * takes its map from getMap().
 */
public class NiceSupportMapFragment extends SupportMapFragment {
}
