package com.branofen.overlay;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;

import com.google.android.maps.ItemizedOverlay;
import com.google.android.maps.OverlayItem;
import com.branofen.picturegallery.PictureGallery;

import java.util.ArrayList;
import java.util.List;

/**
 * Photo pins on the track map. Each item's title is the photo's local file path or http URL; a tap
 * opens that photo in PictureGallery.
 */
public class ItemizedOverlayPhoto extends ItemizedOverlay<OverlayItem> {

	private List<OverlayItem> overlays = new ArrayList<OverlayItem>();
	private Context context;

	public ItemizedOverlayPhoto(Drawable defaultMarker, Context context) {
		super(boundCenterBottom(defaultMarker));
		// Populating the empty list lets the map draw this overlay before any photo is added.
		populate();
		this.context = context;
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
		Intent intent = new Intent(context, PictureGallery.class);
		intent.putExtra("path", overlays.get(index).getTitle());
		context.startActivity(intent);
		return true;
	}
}
