/*
 * Shared comparator that orders first by ascending priority and, within equal priority, by
 * descending lift sorting count.
 */
package com.fenbevio.regions;

import java.util.Comparator;

public class WinterRegionsListComparatorLifts implements Comparator<WinterRegionsListItem> {

	private static WinterRegionsListComparatorLifts instance;

	@Override
	public int compare(WinterRegionsListItem en1, WinterRegionsListItem en2) {

		// Starts at 1, which stays the result when priority1 exceeds priority2; with equal
		// priorities, counts 15 and 8 give -1, so the item with 15 comes first.
		int result = 1;

		int priority1 = en1.getPriority();
		int priority2 = en2.getPriority();

		int entry1 = en1.getLiftCountSorting();
		int entry2 = en2.getLiftCountSorting();

		if ( priority1 == priority2 ) {
			if ( entry1 < entry2 ) {
				result = 1;
			}
			else if ( entry1 > entry2 ) {
				result = -1;
			}
			else {
				result =  0;
			}
		}
		else {
			if ( priority1 < priority2 ) {
				result = -1;
			}
		}

		return result;

	}

	public static WinterRegionsListComparatorLifts getInstance() {
		if ( instance == null ) {
			instance = new WinterRegionsListComparatorLifts();
		}

		return instance;
	}

}
