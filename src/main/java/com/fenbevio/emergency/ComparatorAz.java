/*
 * Sorts emergency numbers by country name using a collator for the default locale, shared through
 * one lazily created instance.
 */
package com.fenbevio.emergency;

import java.text.Collator;
import java.util.Comparator;
import java.util.Locale;

public class ComparatorAz implements Comparator<EmergencyNumber> {
	private static ComparatorAz instance = null;
	private static Collator collator;

	public int compare(EmergencyNumber object1, EmergencyNumber object2) {
		return collator.compare(object1.getCountry(), object2.getCountry());
	}
	
	public static ComparatorAz getInstance() {
		if (instance == null) {
			instance = new ComparatorAz();
		}

		// The collator is refreshed on each call and is set nowhere else, so getInstance must run
		// before compare.
		collator = Collator.getInstance(Locale.getDefault());

		return instance;
	}
}
