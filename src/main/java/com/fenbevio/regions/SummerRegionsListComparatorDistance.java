/*
 * Orders summer regions by ascending distance, shared through one lazily created instance.
 */
package com.fenbevio.regions;

import java.util.Comparator;

public class SummerRegionsListComparatorDistance implements Comparator<SummerRegionsListItem> {

	// Declaration
	private static SummerRegionsListComparatorDistance instance;
	
	public int compare(SummerRegionsListItem item1, SummerRegionsListItem item2) {
		
		float distance1 = item1.getDistance();
		float distance2 = item2.getDistance();
		
		// For example, 2.5 against 7.0 returns -1. A NaN distance compares equal to everything,
		// since both tests are false.
		return (distance1 > distance2 ? 1 : (distance1 < distance2 ? -1 : 0));
	}

	public static SummerRegionsListComparatorDistance getInstance() {
		
		if (instance == null) {
			instance = new SummerRegionsListComparatorDistance();
		}
		return instance;
	}
	
}
