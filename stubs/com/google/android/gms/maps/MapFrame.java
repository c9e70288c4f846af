/* Stand-in for Google Play services maps (com.google.android.gms.maps), which no registry serves:
 * the view a SupportMapFragment shows its GoogleMap in. It draws no map; it holds the info window and passes
 * taps and its size to the map. */
package com.google.android.gms.maps;

import android.content.Context;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

class MapFrame extends FrameLayout {

	private final GoogleMap googleMap;
	private final int touchSlop;
	private float downX;
	private float downY;

	MapFrame(Context context, GoogleMap googleMap) {
		super(context);
		this.googleMap = googleMap;
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		googleMap.onSizeKnown();
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		googleMap.layoutInfoWindow();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			downX = event.getX();
			downY = event.getY();
			break;
		case MotionEvent.ACTION_UP:
			if (Math.abs(event.getX() - downX) <= touchSlop && Math.abs(event.getY() - downY) <= touchSlop) {
				googleMap.onTap((int) event.getX(), (int) event.getY());
			}
			break;
		default:
			break;
		}
		return true;
	}
}
