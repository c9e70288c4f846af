/*
 * Orders booking results by title using a Collator for the default locale, which gives
 * language-aware alphabetical order. getInstance returns one shared instance and refreshes the
 * collator on each call, so compare needs getInstance to have run at least once.
 */
package com.fenbevio.booking;

import java.text.Collator;
import java.util.Comparator;
import java.util.Locale;

public class ComparatorAz implements Comparator<BookingListItem> 
{  
	private static ComparatorAz instance = null;
	private static Collator collator = null;
	
    public int compare(BookingListItem x, BookingListItem y) 
    {
    	String xTitle = x.getTitle();
    	String yTitle = y.getTitle();
    	
        return collator.compare(xTitle, yTitle);
    }
    
    public static ComparatorAz getInstance()
    {
    	if (ComparatorAz.instance == null)
    		ComparatorAz.instance = new ComparatorAz();
    	
    	ComparatorAz.collator = Collator.getInstance(Locale.getDefault());
    	
    	return ComparatorAz.instance;
    }
}
