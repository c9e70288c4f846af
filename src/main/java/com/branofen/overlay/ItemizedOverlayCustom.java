/*
 * Holds map markers along with a parallel list of integer ids. When a marker is tapped, it is
 * swapped to the larger selected pin and a DialogMapMarker opens for it. The dialog reports back
 * through dialogResult, using the marker index as its request code; this restores the small pin
 * and redraws the map. addOverlay and addId must be called in matching order so each marker's
 * index finds its id.
 */
package com.branofen.overlay;

import android.content.Context;
import android.graphics.drawable.Drawable;

import com.google.android.maps.ItemizedOverlay;
import com.google.android.maps.MapView;
import com.google.android.maps.OverlayItem;
import com.branofen.dialog.DialogMapMarker;
import com.branofen.dialog.DialogResult;

import java.util.ArrayList;
import java.util.List;

public class ItemizedOverlayCustom extends ItemizedOverlay<OverlayItem> implements DialogResult {
	
	private List<OverlayItem> overlays = new ArrayList<OverlayItem>();
	// ids linked to the markers (overlays), by index
	private List<Integer> ids = new ArrayList<Integer>();
	private Drawable pinSmall;
	private Drawable pin;
	private Context context;
	private DialogMapMarker dialogMapMarker;
	private MapView mapView;
	
	public ItemizedOverlayCustom(Drawable defaultMarker, Drawable selectedMarker, Context context, MapView mapView) {
		// boundCenterBottom sets the drawable's bounds so its bottom centre sits on the marker's
		// point.
		super(boundCenterBottom(defaultMarker));
		// populate() rebuilds the overlay's item cache from size() and createItem; here the list
		// is still empty.
		populate();
		this.pinSmall = defaultMarker;
		this.pin = selectedMarker;
		this.context = context;
		this.mapView = mapView;
	}
	
	public void addId(int id) {
		ids.add(id);
	}
	
	public void addOverlay(OverlayItem overlay) {
	    overlays.add(overlay);
	    // Needed after each add so the overlay picks up the new item; without it the new marker is
	    // neither drawn nor tappable.
	    populate();
	}
	
	@Override
    protected OverlayItem createItem(int i) {
	    return overlays.get(i);
	}
	
	@Override
	public int size() {
		return overlays.size();
	}
	
	@Override
    protected boolean onTap(final int index) {
		OverlayItem overlayItem = overlays.get(index);
		// set selected marker
		overlayItem.setMarker(boundCenterBottom(pin));
		// The marker index doubles as the dialog's request code, which dialogResult uses to find
		// this marker again; ids.get(index) throws if fewer ids than markers were added.
		dialogMapMarker = new DialogMapMarker(context, index, this, overlayItem.getTitle(), overlayItem.getSnippet(), ids.get(index));
		dialogMapMarker.show();
	    return true;
    }
	
	public void restorePin(OverlayItem overlayItem) {
		overlayItem.setMarker(boundCenterBottom(pinSmall));
		// redraw overlays
		mapView.invalidate();
	}
	
	@Override
	public void dialogResult(int requestCode, int resultCode) {
		// resultCode is ignored, so the pin is restored whatever the dialog returned.
		restorePin(overlays.get(requestCode));
	}
}
