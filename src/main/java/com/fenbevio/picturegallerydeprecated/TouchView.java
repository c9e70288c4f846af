package com.fenbevio.picturegallerydeprecated;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Gallery;

/**
 * Transparent view laid over the picture gallery (R.id.touchView). It passes every touch on to
 * the gallery, so swipes and flings on it page through the pictures.
 */
public class TouchView extends View {

	private Gallery gallery;

	public TouchView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setGallery(Gallery gallery) {
		this.gallery = gallery;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Until the gallery is set (createView), touches are left to the views below.
		if (gallery == null) {
			return false;
		}
		// If the gallery declines ACTION_DOWN, returning false means this view gets no further
		// events of that gesture.
		return gallery.onTouchEvent(event);
	}
}
