/*
 * Runs the same price test as ComparatorPrice with the results swapped, so higher prices come
 * first, for example 120.0 before 80.0. getInstance creates one shared instance lazily.
 */
package com.fenbevio.booking;

import java.util.Comparator;

public class ComparatorPriceReverse implements Comparator<BookingListItem> 
{  
	private static ComparatorPriceReverse instance = null;
	
    public int compare(BookingListItem x, BookingListItem y) 
    {
    	float xPrice = x.getPrice();
    	float yPrice = y.getPrice();
    	
        return xPrice > yPrice ? -1 : xPrice < yPrice ? +1 : 0;
    }
    
    public static ComparatorPriceReverse getInstance()
    {
    	if (ComparatorPriceReverse.instance == null)
    		ComparatorPriceReverse.instance = new ComparatorPriceReverse();
    	
    	return ComparatorPriceReverse.instance;
    }
}
