package com.branofen.skidays;

import java.util.Comparator;

/**
 * Orders items by descending distance, using the numeric sort field.
 */
public class ComparatorDistanceDown implements Comparator<SkiDaysListItem> {

	/**
	 * Singleton Pattern.
	 */
	private static ComparatorDistanceDown instance;
	
	/**
	 * For sorting columns in descending order, return 1 or -1 in the correct order depending on the comparison value.
	 */
	@Override
	public int compare(SkiDaysListItem item1, SkiDaysListItem item2) {
		double distanceDown1 = item1.getDistanceDownSort();
		double distanceDown2 = item2.getDistanceDownSort();
		
		// Larger values sort first: 12.0 against 9.5 returns -1. Equal values return 0, so their
		// relative order is kept.
		return distanceDown1 < distanceDown2 ? 1 : distanceDown1 > distanceDown2 ? -1 : 0;
	}
	
	/**
	 * Singleton Pattern.
	 * @return instance the shared instance of this class.
	 */
	public static ComparatorDistanceDown getInstance() {
		// Created on first use and shared after that.
		if (instance == null) instance = new ComparatorDistanceDown();
		return instance;
	}
	
}
