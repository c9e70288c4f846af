/*
 * Sorts booking results by descending star count, for example 4.5 before 3.0, using one lazily
 * created shared instance; equal counts and NaN compare as 0.
 */
package com.fenbevio.booking;

import java.util.Comparator;

public class ComparatorStars implements Comparator<BookingListItem> 
{  
	private static ComparatorStars instance = null;
	
    public int compare(BookingListItem x, BookingListItem y) 
    {
    	float xStarsCount = x.getStarsCount();
    	float yStarsCount = y.getStarsCount();
    	
        return xStarsCount > yStarsCount ? -1 : xStarsCount < yStarsCount ? +1 : 0;
    }
    
    public static ComparatorStars getInstance()
    {
    	if (ComparatorStars.instance == null)
    		ComparatorStars.instance = new ComparatorStars();
    	
    	return ComparatorStars.instance;
    }
}
