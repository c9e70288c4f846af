/*
 * Hosts the grid screen by inflating activity_grid on top of the ActivityStatistics base and
 * calling initializeActionBar(true, false).
 */
package com.fenbevio.grid;

import android.os.Bundle;

import com.fenbevio.R;
import com.fenbevio.statistics.ActivityStatistics;

public class ActivityGrid extends ActivityStatistics {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_grid);
		
		initializeActionBar(true, false);
	}
}
