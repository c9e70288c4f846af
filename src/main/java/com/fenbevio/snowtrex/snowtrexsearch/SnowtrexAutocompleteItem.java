package com.fenbevio.snowtrex.snowtrexsearch;

/**
 * One autocomplete entry; a title starting with "#" makes it a section header in
 * SnowtrexAutocompleteAdapter.
 */
public class SnowtrexAutocompleteItem {

	private String title;
	private String parameter;
	private String value;
	/**
	 * Drawable resource id, or a negative value for no flag.
	 */
	private int flag;
	
	/**
	 * Constructor
	 * @param _title
	 * @param _parameter
	 * @param _value
	 * @param _flag
	 */
	public SnowtrexAutocompleteItem(String _title, String _parameter, String _value, int _flag) {
		
		title 		= _title;
		parameter 	= _parameter;
		value 		= _value;
		flag 		= _flag;
	}
	
	/** getter for title */
	public String getTitle() {
		
		return title;
	}
	
	/** getter for parameter */
	public String getParameter() {
		
		return parameter;
	}
	
	/** getter for value */
	public String getValue() {
		
		return value;
	}
	
	/** getter for flag */
	public int getFlag() {
		
		return flag;
	}
}
