/*
 * Orders route items by ascending length using explicit float comparisons that return -1, 0 or 1;
 * getInstance creates one shared instance on its first call and reuses it.
 */
package com.fenbevio.routes;

import java.util.Comparator;

public class ComparatorLength implements Comparator<RoutesListItem>{
	private static ComparatorLength instance = null;
	
	@Override
	public int compare(RoutesListItem o1, RoutesListItem o2) {	
		float length1 = o1.getLength();
		float length2 = o2.getLength();
		
		return (length1>length2 ? 1 : (length1<length2 ? -1 : 0));
	}
	
	public static ComparatorLength getInstance() {
		if(instance == null) {
			instance = new ComparatorLength();
		}
		return instance;
	}

}
