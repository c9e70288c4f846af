package com.fenbevio.main;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * ViewPager whose paging by touch can be switched off, for example while a map is shown, so that
 * drags on the map do not change the page. setCurrentItem still works while it is off.
 */
public class ViewPagerCustom extends ViewPager {

	private boolean swipeable = true;

	public ViewPagerCustom(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public boolean isSwipeable() {
		return swipeable;
	}

	public void setSwipeable(boolean swipeable) {
		this.swipeable = swipeable;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {
		// Not intercepting leaves every touch to the page's own views.
		if (!swipeable) {
			return false;
		}
		return super.onInterceptTouchEvent(event);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (!swipeable) {
			return false;
		}
		return super.onTouchEvent(event);
	}
}
