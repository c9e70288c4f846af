/*
 * Holds the markers of a map layer and, for each marker, a url, a type and optionally an offer
 * list, kept in parallel lists matched by index. Items are added with addOverlay and their data
 * with addUrlType or addUrlTypeOffers, in the same order. A tap swaps that marker to the large pin
 * and opens a DialogItemizedOverlay, which hands the item back to restorePin to shrink it again.
 */
package com.fenbevio.overlay;

import android.content.Context;
import android.graphics.drawable.Drawable;

import com.google.android.maps.ItemizedOverlay;
import com.google.android.maps.MapView;
import com.google.android.maps.OverlayItem;
import com.fenbevio.R;
import com.fenbevio.booking.Offer;

import java.util.ArrayList;
import java.util.List;

public class ItemizedOverlayCustom extends ItemizedOverlay<OverlayItem> {
	
	private List<OverlayItem> overlays = new ArrayList<OverlayItem>();
	private List<String> urls = new ArrayList<String>();
	private List<String> types = new ArrayList<String>();
	private List<List<Offer>> offers =  new ArrayList<List<Offer>>();
	private Drawable pinSmall;
	private Drawable pin;
	private Context context;
	private DialogItemizedOverlay dialogItemizedOverlay;
	private String bookingRequest;
	private MapView mapView;
	
	public ItemizedOverlayCustom(Drawable pinSmall, Drawable pin, Context context, MapView mapView) {
		// The small pin, anchored at its bottom centre, is the default marker. populate runs here
		// on the empty list and again after each addOverlay, so the base class re-reads size and
		// createItem.
		super(ItemizedOverlay.boundCenterBottom(pinSmall));
		this.populate();
		this.pinSmall = pinSmall;
		this.pin = pin;
		this.context = context;
		this.mapView = mapView;
	}
	
	public void addUrlType(String url, String type) {
		this.urls.add(url);
		this.types.add(type);
	}
	
	public void addUrlTypeOffers(String url, String type, List<Offer> offers) {
		this.urls.add(url);
		this.types.add(type);
		this.offers.add(offers);
	}
	
	public void setBookingRequest(String bookingRequest) {
		this.bookingRequest = bookingRequest;
	}
	
	public void addOverlay(OverlayItem overlay) {
	    overlays.add(overlay);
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
		final OverlayItem overlayItem = overlays.get(index);
		overlayItem.setMarker(boundCenterBottom(pin));
		
		final int i = index;
		// Whether offers were added decides the mode. If none were ever added, the dialog gets an
		// empty booking request and no offers. Otherwise offers.get(i) is used, so offers must
		// then have an entry for every index that can be tapped.
		if(offers.size() == 0) {
			dialogItemizedOverlay = new DialogItemizedOverlay(context, R.style.dialog, this, overlayItem, urls.get(i), types.get(i), "", null);
		} else {
			dialogItemizedOverlay = new DialogItemizedOverlay(context, R.style.dialog, this, overlayItem, urls.get(i), types.get(i), bookingRequest, offers.get(i));
		}
		dialogItemizedOverlay.show();
		
		// Returning true marks the tap as handled.
		return true;
	}
	
	public void restorePin(OverlayItem overlayItem) {
		overlayItem.setMarker(boundCenterBottom(pinSmall));
		// Invalidating redraws the map so the marker change shows at once.
		mapView.invalidate();
	}
}
