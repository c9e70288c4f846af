package com.branofen.skidays;

import java.util.Comparator;

/**
 * Orders items by descending maximum speed, using the numeric sort field.
 */
public class ComparatorSpeedMax implements Comparator<SkiDaysListItem> {

	/**
	 * Singleton Pattern.
	 */
	private static ComparatorSpeedMax instance;
	
	/**
	 * For sorting columns in descending order, return 1 or -1 in the correct order depending on the comparison value.
	 */
	@Override
	public int compare(SkiDaysListItem item1, SkiDaysListItem item2) {
		double speedMax1 = item1.getSpeedMaxSort();
		double speedMax2 = item2.getSpeedMaxSort();
		
		// Faster first: 80.0 against 60.0 returns -1. Equal speeds return 0.
		return speedMax1 < speedMax2 ? 1 : speedMax1 > speedMax2 ? -1 : 0;
	}
	
	/**
	 * Singleton Pattern.
	 * @return instance the shared instance of this class.
	 */
	public static ComparatorSpeedMax getInstance() {
		// Created on first use and shared after that.
		if (instance == null) instance = new ComparatorSpeedMax();
		return instance;
	}
	
}
