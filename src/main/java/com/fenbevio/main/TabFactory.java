package com.fenbevio.main;

import android.content.Context;
import android.view.View;
import android.widget.TabHost;

/**
 * Content of the TabHost tabs. The tabs only select pages of the ViewPager, so each tab gets an
 * empty view of zero size.
 */
public class TabFactory implements TabHost.TabContentFactory {

	private final Context context;

	public TabFactory(Context context) {
		this.context = context;
	}

	@Override
	public View createTabContent(String tag) {
		View view = new View(context);
		view.setMinimumWidth(0);
		view.setMinimumHeight(0);
		return view;
	}
}
