/*
 * Orders summer regions alphabetically by name with a locale-aware Collator, shared through one
 * lazily created instance.
 */
package com.fenbevio.regions;

import java.text.Collator;
import java.util.Comparator;
import java.util.Locale;

public class SummerRegionsListComparatorAz implements Comparator<SummerRegionsListItem> {

	// Declaration
	private static SummerRegionsListComparatorAz instance;
	
	private static Collator collator;
	
	public int compare(SummerRegionsListItem item1, SummerRegionsListItem item2) {

		String title1 = item1.getName();
		String title2 = item2.getName();
		
		return collator.compare(title1, title2);
	}
	
	public static SummerRegionsListComparatorAz getInstance() {
		
		if (instance == null) {
			instance = new SummerRegionsListComparatorAz();
		}
		
		// The collator is replaced on each call, so ordering follows the default locale at the
		// time of the latest call. compare needs getInstance to have run first, because collator
		// starts null.
		collator = Collator.getInstance(Locale.getDefault());
		
		return instance;
	}
	
}
