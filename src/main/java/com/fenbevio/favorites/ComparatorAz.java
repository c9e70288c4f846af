/*
 * Sorts favorites items by title with a locale-aware Collator, for use in Collections.sort.
 */
package com.fenbevio.favorites;

import java.text.Collator;
import java.util.Comparator;
import java.util.Locale;

public class ComparatorAz implements Comparator<FavoritesListItem> {

	private static Collator collator;
	private static ComparatorAz instance;
	
	@Override
	public int compare(FavoritesListItem favoritesListItem1, FavoritesListItem favoritesListItem2) {
		String title1 = favoritesListItem1.getTitle();
		String title2 = favoritesListItem2.getTitle();
		return collator.compare(title1, title2);
	}

	public static ComparatorAz getInstance() {
		if (instance == null) instance = new ComparatorAz();
		// Refreshed on every call so a changed default locale takes effect; compare needs
		// getInstance to have run at least once, because until then the static collator is null.
		collator = Collator.getInstance(Locale.getDefault());
		return instance;
	}

}
