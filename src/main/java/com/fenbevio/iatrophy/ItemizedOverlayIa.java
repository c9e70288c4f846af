/*
 * Map overlay of pins kept in three lists matched by index: overlay items, URLs and types, so
 * addUrlType and addOverlay must be called in the same order for each pin. Tapping a pin swaps in
 * the large marker and opens DialogMapMarkerIa with the pin's index as request code. When the
 * dialog reports back, that index selects the pin whose small marker is restored.
 */
package com.fenbevio.iatrophy;

import android.content.Context;
import android.graphics.drawable.Drawable;

import com.google.android.maps.ItemizedOverlay;
import com.google.android.maps.MapView;
import com.google.android.maps.OverlayItem;
import com.branofen.dialog.DialogResult;

import java.util.ArrayList;
import java.util.List;

public class ItemizedOverlayIa extends ItemizedOverlay<OverlayItem> implements DialogResult {
	private Drawable pinSmall, pin;
	private List<OverlayItem> overlays = new ArrayList<OverlayItem>();
	private List<String> urls = new ArrayList<String>();
	private List<String> types = new ArrayList<String>();
	private Context context;
	private DialogMapMarkerIa dialogMapMarker;
	private MapView mapView;

	public ItemizedOverlayIa(Drawable drawableSmall, Drawable drawable, Context context, MapView mapView) {
		// The small marker, anchored at its bottom centre, is the default for items that set no
		// marker of their own.
		super(boundCenterBottom(drawableSmall));
		// Populating the still empty list before any item is added lets the overlay report zero
		// items.
		populate();
		
		pinSmall = drawableSmall;
		pin = drawable;
		
		this.context = context;
		
		this.mapView = mapView;
	}
	
	public void addUrlType(String url, String type) {
		urls.add(url);
		types.add(type);
	}

	public void addOverlay(OverlayItem overlay) {
		overlays.add(overlay);
		// populate must follow each addition so ItemizedOverlay reads the new size and calls
		// createItem for the new item.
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
	protected boolean onTap(int index) {
		OverlayItem overlayItem = overlays.get(index);
        overlayItem.setMarker(boundCenterBottom(pin));
        
        dialogMapMarker = new DialogMapMarkerIa(context, index, this, overlayItem.getTitle(), overlayItem.getSnippet(), urls.get(index), types.get(index));
        dialogMapMarker.show();
        
		return true;
	}
	
	public void restorePin(OverlayItem overlayItem) {
		overlayItem.setMarker(boundCenterBottom(pinSmall));
		mapView.invalidate();
	}

	@Override
	public void dialogResult(int requestCode, int resultCode) {
		// Both result codes restore the small pin, since the dialog reports on every close.
		restorePin(overlays.get(requestCode));
	}
}
