/*
 * Orders items by ascending distance, nearest first.
 */
package com.fenbevio.bestof;

import java.util.Comparator;

public class ComparatorDistance implements Comparator<BestOfListItem> {
    private static ComparatorDistance instance;


	@Override
	public int compare(BestOfListItem item1, BestOfListItem item2) {
		float distanceA = item1.getDistance();
		float distanceB = item2.getDistance();
        // Example: 1.5 against 2.0 gives -1 and equal distances give 0; a NaN distance compares as
        // equal to every value.
        return distanceA > distanceB ? +1 : distanceA < distanceB ? -1 : 0;
	}     
  
	   
	public static ComparatorDistance getInstance(){
	    if(instance == null){
	        instance = new ComparatorDistance();	        
	    }
	    return instance;
	}


}
