package com.branofen.skidays;

import java.util.Comparator;

/**
 * Orders items by descending altitude, comparing the numeric sort field rather than the display
 * text.
 */
public class ComparatorAltitudeDown implements Comparator<SkiDaysListItem> {

	/**
	 * Singleton Pattern.
	 */
	private static ComparatorAltitudeDown instance;
	
	/**
	 * For sorting columns in descending order, return 1 or -1 in the correct order depending on the comparison value.
	 */
	@Override
	public int compare(SkiDaysListItem item1, SkiDaysListItem item2) {
		int altitudeDown1 = item1.getAltitudeDownSort();
		int altitudeDown2 = item2.getAltitudeDownSort();
		
		// Larger values sort first: 1200 against 800 returns -1, so 1200 comes first. Equal values
		// return 0, so a stable sort keeps their order.
		return altitudeDown1 < altitudeDown2 ? 1 : altitudeDown1 > altitudeDown2 ? -1 : 0;
	}
	
	/**
	 * Singleton Pattern.
	 * @return instance the shared instance of this class.
	 */
	public static ComparatorAltitudeDown getInstance() {
		// Created on first use and shared after that.
		if (instance == null) instance = new ComparatorAltitudeDown();
		return instance;
	}
	
}
