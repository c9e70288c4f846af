/*
 * Describes one entry by title, icon, url and type; the usesLocation flag defaults to false and is
 * the only field that can change after construction.
 */
package com.fenbevio.bestof;

public class Element {
	private String title, icon, url, type;
	private boolean usesLocation = false;

	
	public Element(String title, String icon, String url, String type) {
		this.title = title;
		this.icon = icon;
		this.url = url;			
		this.type = type;			
	}
	
	
	public String getTitle() {
		return title;
	}
	
	
	public String getIcon() {
		return icon;
	}
	
	
	public String getUrl() {
		return url;
	}
	
	
	public String getType() {
		return type;
	}

	
	public void setUsesLocation(boolean usesLocation) {
		this.usesLocation = usesLocation;
	}
	
	
	public boolean getUsesLocation() {
		return usesLocation;
	}

}
