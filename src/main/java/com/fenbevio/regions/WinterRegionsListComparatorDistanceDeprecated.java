/*
 * Same ascending-distance order for WinterRegionsListItemDeprecated; items from
 * WinterRegionsList.generateList that have no usable location carry distance 40075 and so sort
 * after every smaller distance.
 */
package com.fenbevio.regions;

import java.util.Comparator;

public class WinterRegionsListComparatorDistanceDeprecated implements Comparator<WinterRegionsListItemDeprecated> {

	private static WinterRegionsListComparatorDistanceDeprecated instance;

	@Override
	public int compare(WinterRegionsListItemDeprecated en1, WinterRegionsListItemDeprecated en2) {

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

	public static WinterRegionsListComparatorDistanceDeprecated getInstance() {
		if ( instance == null ) {
			instance = new WinterRegionsListComparatorDistanceDeprecated();
		}

		return instance;
	}

}
