package com.fenbevio.regions;

import java.text.Collator;
import java.util.Comparator;
import java.util.Locale;

/**
 * Sorts regions alphabetically by name using the default locale's collation, so accents order
 * naturally.
 */
public class WinterRegionsListComparatorAz implements Comparator<WinterRegionsListItem> {

	private static Collator collator;
	private static WinterRegionsListComparatorAz instance;

	@Override
	public int compare(WinterRegionsListItem en1, WinterRegionsListItem en2) {

		String title1 = en1.getName();
		String title2 = en2.getName();

		// Locale-aware comparison
		return collator.compare(title1, title2);

	}

	/**
	 * The shared collator is replaced on each call, so the locale current at the last getInstance
	 * applies to all users of the instance.
	 */
	public static WinterRegionsListComparatorAz getInstance() {
		if ( instance == null ) {
			instance = new WinterRegionsListComparatorAz();
		}

		// Collator for the current default locale, refreshed on every call
		collator = Collator.getInstance(Locale.getDefault());

		// Return instance of the class
		return instance;
	}

}
