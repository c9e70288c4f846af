package com.branofen.skidays;

import java.util.Comparator;

/**
 * Orders shared-library items by descending start, so the newest comes first.
 */
public class ComparatorStartdateSharedLibrary implements Comparator<SkiDaysListItemSharedLibrary> {

	/**
	 * Singleton Pattern.
	 */
	private static ComparatorStartdateSharedLibrary instance;
	
	/**
	 * For sorting columns in descending order, return 1 or -1 in the correct order depending on the comparison value.
	 */
	@Override
	public int compare(SkiDaysListItemSharedLibrary item1, SkiDaysListItemSharedLibrary item2) {
		long startdate1 = item1.getStartdateSort();
		long startdate2 = item2.getStartdateSort();
		
		// The values are compared directly rather than subtracted, so no overflow can flip the
		// sign. Equal values return 0.
		return startdate1 < startdate2 ? 1 : startdate1 > startdate2 ? -1 : 0;
	}
	
	/**
	 * Singleton Pattern.
	 * @return instance the shared instance of this class.
	 */
	public static ComparatorStartdateSharedLibrary getInstance() {
		// Created on first use and shared after that.
		if (instance == null) instance = new ComparatorStartdateSharedLibrary();
		return instance;
	}
	
}
