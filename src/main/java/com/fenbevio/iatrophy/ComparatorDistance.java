/*
 * Orders check-in items by ascending sort distance, through one lazily created shared instance.
 */
package com.fenbevio.iatrophy;

import java.util.Comparator;

public class ComparatorDistance implements Comparator<CheckInListItem> {
	private static ComparatorDistance instance;

	@Override
	public int compare(CheckInListItem checkInListItem1, CheckInListItem checkInListItem2) {
		double distance1 = checkInListItem1.getDistanceSort();
		double distance2 = checkInListItem2.getDistanceSort();

		if (distance1 > distance2) {
			return 1;
		} else if (distance1 < distance2) {
			return -1;
		}
		// Equal distances compare as 0, so a stable sort such as Collections.sort keeps such items
		// in their existing order.
		return 0;
	}

	public static ComparatorDistance getInstance() {
		// Created on the first call and reused afterwards.
		if (instance == null) {
			instance = new ComparatorDistance();
		}

		return instance;
	}
}
