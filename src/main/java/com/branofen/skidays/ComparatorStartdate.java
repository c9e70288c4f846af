package com.branofen.skidays;

import java.util.Comparator;

/**
 * Orders items by descending start, so the newest comes first.
 */
public class ComparatorStartdate implements Comparator<SkiDaysListItem> {

	/**
	 * Singleton Pattern.
	 */
	private static ComparatorStartdate instance;
	
	/**
	 * For sorting columns in descending order, return 1 or -1 in the correct order depending on the comparison value.
	 */
	@Override
	public int compare(SkiDaysListItem item1, SkiDaysListItem item2) {
		long startdate1 = item1.getStartdateSort();
		long startdate2 = item2.getStartdateSort();
		
		// The values are compared directly rather than subtracted, so a long overflow cannot flip
		// the sign of the result.
		return startdate1 < startdate2 ? 1 : startdate1 > startdate2 ? -1 : 0;
	}
	
	/**
	 * Singleton Pattern.
	 * @return instance the shared instance of this class.
	 */
	public static ComparatorStartdate getInstance() {
		// Created on first use and shared after that.
		if (instance == null) instance = new ComparatorStartdate();
		return instance;
	}
	
}
