/*
 * Orders items by title using a locale-aware Collator instead of raw character values.
 */
package com.fenbevio.bestof;

import java.text.Collator;
import java.util.Comparator;
import java.util.Locale;

public class ComparatorAz implements Comparator<BestOfListItem> {
	private static ComparatorAz instance;
	private static Collator collator;


	@Override
	public int compare(BestOfListItem item1, BestOfListItem item2) {
		String stringA = item1.getTitle();
		String stringB = item2.getTitle();
		return collator.compare(stringA, stringB);
	}     
  
	   
	/**
	 * Refreshes the collator from the current default locale on each call; compare relies on
	 * getInstance having run, because collator starts null.
	 */
	public static ComparatorAz getInstance(){
	    if(instance == null){
	        instance = new ComparatorAz();	        
	    }
	    collator = Collator.getInstance(Locale.getDefault());	    	
	    return instance;
	}


}
