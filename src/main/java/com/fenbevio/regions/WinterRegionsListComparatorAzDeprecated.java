/*
 * Shared, lazily created comparator that orders deprecated items by name with String.compareTo,
 * which compares character codes, so case matters and "Zell" sorts before "alp".
 */
package com.fenbevio.regions;

import java.util.Comparator;

public class WinterRegionsListComparatorAzDeprecated implements Comparator<WinterRegionsListItemDeprecated> {

	private static WinterRegionsListComparatorAzDeprecated instance;

	@Override
	public int compare(WinterRegionsListItemDeprecated en1, WinterRegionsListItemDeprecated en2) {

		String title1 = en1.getName();
		String title2 = en2.getName();

		return title1.compareTo(title2);

	}

	public static WinterRegionsListComparatorAzDeprecated getInstance() {
		if ( instance == null ) {
			instance = new WinterRegionsListComparatorAzDeprecated();
		}

		return instance;
	}

}
