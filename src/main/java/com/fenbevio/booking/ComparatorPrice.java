/*
 * Sorts booking results by ascending price, for example 80.0 before 120.0, using one lazily
 * created shared instance; equal prices and NaN compare as 0.
 */
package com.fenbevio.booking;

import java.util.Comparator;

public class ComparatorPrice implements Comparator<BookingListItem> 
{  
	private static ComparatorPrice instance = null;
	
    public int compare(BookingListItem x, BookingListItem y) 
    {
    	float xPrice = x.getPrice();
    	float yPrice = y.getPrice();
    	
        return xPrice > yPrice ? +1 : xPrice < yPrice ? -1 : 0;
    }
    
    public static ComparatorPrice getInstance()
    {
    	if (ComparatorPrice.instance == null)
    		ComparatorPrice.instance = new ComparatorPrice();
    	
    	return ComparatorPrice.instance;
    }
}
