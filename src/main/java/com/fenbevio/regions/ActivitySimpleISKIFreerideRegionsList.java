/*
 * Screen that shows the freeride regions list layout and sets up its action bar after the content
 * view, on top of ActivityStatistics.
 */
package com.fenbevio.regions;

import android.os.Bundle;

import com.fenbevio.R;
import com.fenbevio.statistics.ActivityStatistics;

public class ActivitySimpleISKIFreerideRegionsList extends ActivityStatistics {

	@Override
	protected void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		setContentView(R.layout.activity_simple_iski_freeride_regions_list);
		initializeActionBar(true, false);
	}

}
