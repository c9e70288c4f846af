/*
 * Holds one filter entry: its icon, display name, an associated
 * WinterRegionsListAdapterDeprecated, and type and category strings, all fixed at construction
 * since there are no setters.
 */
package com.fenbevio.regions;

import android.graphics.drawable.Drawable;

public class WinterRegionsListFilterItem {
	private Drawable icon;
	private String name;
	private String type;
	private String category;
	private WinterRegionsListAdapterDeprecated adapter;

	/**
	 * Arguments arrive as icon, name, adapter, type, category, so callers pass the adapter before
	 * the two strings.
	 */
	public WinterRegionsListFilterItem(Drawable icon, String name, WinterRegionsListAdapterDeprecated adapter, String type, String category) {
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

	public WinterRegionsListAdapterDeprecated getAdapter() {
	    return adapter;
	}

	public String getType() {
		return this.type;
	}

	public String getCategory() {
		return this.category;
	}

}
