/*
 * Shared, lazily created comparator that orders items by ascending distance; equal distances
 * compare as 0, and so does any pair involving NaN, since both tests are then false.
 */
package com.fenbevio.regions;

import java.util.Comparator;

public class WinterRegionsListComparatorDistance implements Comparator<WinterRegionsListItem> {

	private static WinterRegionsListComparatorDistance instance;

	@Override
	public int compare(WinterRegionsListItem en1, WinterRegionsListItem en2) {

		float distance1 = en1.getDistance();
		float distance2 = en2.getDistance();

		if (distance1 > distance2) {
			return 1;
		}
		else if (distance1 < distance2) {
			return -1;
		}

		return 0;

	}

	public static WinterRegionsListComparatorDistance getInstance() {
		if ( instance == null ) {
			instance = new WinterRegionsListComparatorDistance();
		}

		return instance;
	}

}
