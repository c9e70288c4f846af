/*
 * Orders route items by ascending height difference, with one shared instance created on first
 * use. The second value is held as a float, so the first int is widened to float before the
 * explicit -1, 0 or 1 comparison.
 */
package com.fenbevio.routes;

import java.util.Comparator;

public class ComparatorHeightDifference implements Comparator<RoutesListItem>{
	private static ComparatorHeightDifference instance = null;
	
	@Override
	public int compare(RoutesListItem o1, RoutesListItem o2) {	
		int heightDifference1 = o1.getHeightDifference();
		float heightDifference2 = o2.getHeightDifference();
		
		return (heightDifference1>heightDifference2 ? 1 : (heightDifference1<heightDifference2 ? -1 : 0));
	}
	
	public static ComparatorHeightDifference getInstance() {
		if(instance == null) {
			instance = new ComparatorHeightDifference();
		}
		return instance;
	}

}
