package com.branofen.dialog;

import android.graphics.Bitmap;

/**
 * One photo in the DialogPhotos list: its thumbnail, the path of the photo file, and whether the
 * user has chosen it for sending.
 */
public class DialogPhotosListItem {

	private Bitmap thumbnail;
	private String path;
	private boolean selected = false;

	public DialogPhotosListItem(Bitmap thumbnail, String path) {
		this.thumbnail = thumbnail;
		this.path = path;
	}

	public Bitmap getThumbnail() {
		return thumbnail;
	}

	public String getPath() {
		return path;
	}

	public boolean isSelected() {
		return selected;
	}

	public void setSelected(boolean selected) {
		this.selected = selected;
	}
}
