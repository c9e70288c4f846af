/*
 * Holds the data for one filter list entry: an icon resource id, a name, a type, a category and an
 * associated BaseAdapter. The active flag is read by FilterListAdapter to show the indicator.
 */
package com.fenbevio.filterlist;

import android.widget.BaseAdapter;

public class FilterListItem {
	
	private String type;
	private String category;
	
	private int icon;
	private String name;
	private BaseAdapter adapter;
	/**
	 * Starts false and changes only through setActive.
	 */
	private boolean active = false;
	
	public FilterListItem(int icon, String name, BaseAdapter adapter, String type, String category) {
		this.icon = icon;
		this.name = name;
		this.adapter = adapter;
		this.type = type;
		this.category = category;
	}
	
	public int getIcon() {
		return icon;
	}
	
	public String getName() {
		return name;
	}
	
	public BaseAdapter getAdapter() {
		return adapter;
	}
	
	public String getType() {
		return type;
	}

	public String getCategory() {
		return category;
	}
	
	public void setActive(boolean active) {
		this.active = active;
	}
	
	public boolean isActive() {
		return active;
	}
}
