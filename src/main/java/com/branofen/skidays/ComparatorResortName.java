package com.branofen.skidays;

import java.util.Comparator;

/**
 * Orders items by ascending resort name, using plain UTF-16 comparison.
 */
public class ComparatorResortName implements Comparator<SkiDaysListItem> {

	/**
	 * Singleton Pattern.
	 */
	private static ComparatorResortName instance;
	
	/**
	 * For sorting columns in ascending order.
	 * ResortName is a string, and a plain string comparison is used, not a language-specific comparison.
	 */
	@Override
	public int compare(SkiDaysListItem item1, SkiDaysListItem item2) {
		String resortName1 = item1.getResortName();
		String resortName2 = item2.getResortName();
		
		// Uppercase letters sort before lowercase, so "Zermatt" comes before "arosa". Both names
		// must be non-null, or compareTo throws.
		return resortName1.compareTo(resortName2);
	}
	
	/**
	 * Singleton Pattern.
	 * @return instance the shared instance of this class.
	 */
	public static ComparatorResortName getInstance() {
		if (instance == null) instance = new ComparatorResortName();
		return instance;
	}
	
}
