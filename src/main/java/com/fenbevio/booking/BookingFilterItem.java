/*
 * Holds one filter option's display data, set once in the constructor and only read afterwards
 * through getters. Its type decides how BookingFilterAdapter renders it: "text" shows the name,
 * and any other value, null included, shows the icon resource.
 */
package com.fenbevio.booking;

import android.widget.BaseAdapter;

public class BookingFilterItem
{
	private int icon;
	private String name;
	private BaseAdapter adapter;
	private String type;
	private String category;

	public BookingFilterItem(int icon, String name, BaseAdapter adapter, String type, String category) {
		this.icon = icon;
		this.name = name;
		this.adapter = adapter;
		this.type = type;
		this.category = category;
	}

	/**
	 * @return the icon
	 */
	public int getIcon() {
		return icon;
	}

	/**
	 * @return the name
	 */
	public String getName() {
		return name;
	}

	/**
	 * @return the adapter
	 */
	public BaseAdapter getAdapter() {
		return adapter;
	}
	
	/**
	 * @return the type of filter
	 */
	public String getType() { return this.type; }

	public String getCategory() {
		return category;
	}
}
