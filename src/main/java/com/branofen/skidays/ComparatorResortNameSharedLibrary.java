package com.branofen.skidays;

import java.text.Collator;
import java.util.Comparator;
import java.util.Locale;

/**
 * Orders items by ascending resort name, using locale-aware collation.
 */
public class ComparatorResortNameSharedLibrary implements Comparator<SkiDaysListItemSharedLibrary> {

	/**
	 * Singleton Pattern.
	 */
	private static ComparatorResortNameSharedLibrary instance;
	
	/**
	 * Collator for the default locale, refreshed on every call of getInstance.
	 */
	private static Collator collator;
	
	/**
	 * For sorting columns in ascending order.
	 * ResortName is a string, and a language-specific comparison is used.
	 */
	@Override
	public int compare(SkiDaysListItemSharedLibrary item1, SkiDaysListItemSharedLibrary item2) {
		String resortName1 = item1.getResortName();
		String resortName2 = item2.getResortName();
		
		// The collator must already be set, so getInstance has to run before any comparison.
		return collator.compare(resortName1, resortName2);
	}
	
	/**
	 * Singleton Pattern.
	 * @return instance the shared instance of this class.
	 */
	public static ComparatorResortNameSharedLibrary getInstance() {
		if (instance == null) instance = new ComparatorResortNameSharedLibrary();
		// The collator is rebuilt on every call, so a change of default locale takes effect the
		// next time the comparator is fetched.
		collator = Collator.getInstance(Locale.getDefault());
		return instance;
	}
	
}
