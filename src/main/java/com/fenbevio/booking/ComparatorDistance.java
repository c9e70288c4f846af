/*
 * Sorts booking results by ascending distance, for example 0.5 before 2.0, using one lazily
 * created shared instance. A NaN distance compares equal to everything, since both tests are
 * false.
 */
package com.fenbevio.booking;

import java.util.Comparator;

public class ComparatorDistance implements Comparator<BookingListItem> 
{  
	private static ComparatorDistance instance = null;
	
    public int compare(BookingListItem x, BookingListItem y) 
    {
    	float xDistance = x.getDistance();
    	float yDistance = y.getDistance();
    	
        return xDistance > yDistance ? +1 : xDistance < yDistance ? -1 : 0;
    }
    
    public static ComparatorDistance getInstance()
    {
    	if (ComparatorDistance.instance == null)
    		ComparatorDistance.instance = new ComparatorDistance();
    	
    	return ComparatorDistance.instance;
    }
}
