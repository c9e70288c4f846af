package com.branofen.skidays;

import java.util.Comparator;

/**
 * Orders shared-library items by descending value3.
 */
public class ComparatorValue3 implements Comparator<SkiDaysListItemSharedLibrary> {

	/**
	 * Singleton Pattern.
	 */
	private static ComparatorValue3 instance;
	
	/**
	 * For sorting columns in descending order, return 1 or -1 in the correct order depending on the comparison value.
	 */
	@Override
	public int compare(SkiDaysListItemSharedLibrary item1, SkiDaysListItemSharedLibrary item2) {
		double distanceDown1 = item1.getValue3();
		double distanceDown2 = item2.getValue3();
		
		// Larger values first: 5.0 against 3.0 returns -1. Equal values return 0, so their
		// relative order is kept.
		return distanceDown1 < distanceDown2 ? 1 : distanceDown1 > distanceDown2 ? -1 : 0;
	}
	
	/**
	 * Singleton Pattern.
	 * @return instance the shared instance of this class.
	 */
	public static ComparatorValue3 getInstance() {
		// Created on first use and shared after that.
		if (instance == null) instance = new ComparatorValue3();
		return instance;
	}
	
}
