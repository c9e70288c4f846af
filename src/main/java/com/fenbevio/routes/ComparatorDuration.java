/*
 * Orders route items by ascending duration for sorting, with one shared instance created on the
 * first getInstance call and reused after. Equal durations, and any NaN, compare as 0.
 */
package com.fenbevio.routes;

import java.util.Comparator;

public class ComparatorDuration implements Comparator<RoutesListItem>{
	private static ComparatorDuration instance = null;
	
	@Override
	public int compare(RoutesListItem o1, RoutesListItem o2) {	
		float duration1 = o1.getDuration();
		float duration2 = o2.getDuration();
		
		return (duration1>duration2 ? 1 : (duration1<duration2 ? -1 : 0));
	}
	
	public static ComparatorDuration getInstance() {
		if(instance == null) {
			instance = new ComparatorDuration();
		}
		return instance;
	}

}
