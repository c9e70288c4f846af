/*
 * Value for one filter choice: an icon and name for display, plus the SummerRegionsListAdapter,
 * type and category it carries. All fields are set only in the constructor and exposed only
 * through getters.
 */
package com.fenbevio.regions;

import android.graphics.drawable.Drawable;

public class SummerRegionsListFilterItem {

	// Declaration
	private Drawable icon;
	private String name;
	private SummerRegionsListAdapter adapter;
	private String type;
	
	// Additional Declaration
	private String category;
	
	// Constructor
	public SummerRegionsListFilterItem(Drawable icon, String name, SummerRegionsListAdapter adapter, String type, String category) {
		this.icon = icon;
		this.name = name;
		this.adapter = adapter;
		this.type = type;
		this.category = category;
	}	
	
	public Drawable getIcon() {
		return icon;
	}
	
	public String getName() {
		return name;
	}
	
	public SummerRegionsListAdapter getAdapter() {
		return adapter;
	}
	
	public String getType() {
		return type;
	}
	
	public String getCategory() {
		return category;
	}
	
}
