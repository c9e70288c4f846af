package com.branofen.settings;

/**
 * One row of the Settings and More menus: an icon and the text that also identifies the entry.
 */
public class ListItem {

	private int icon;
	private String text;

	public ListItem(int icon, String text) {
		this.icon = icon;
		this.text = text;
	}

	public int getIcon() {
		return icon;
	}

	public String getText() {
		return text;
	}
}
