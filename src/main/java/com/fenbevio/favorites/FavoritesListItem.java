package com.fenbevio.favorites;

/**
 * One stored favorite: its title, the type TypeManager opens it with, and its url.
 */
public class FavoritesListItem {
	private String title;
	private String type;
	private String url;
	
	
	public FavoritesListItem(String title, String type, String url) {
		this.title = title;
		this.type = type;
		this.url = url;
	}
	
	
	/**
	 * toString returns this same title, so the row text and the text the search matches are always
	 * the same.
	 */
	public String getTitle() {
		return title;
	}
	
	
	public String getType() {
		return type;
	}
	
	
	public String getUrl() {
		return url;
	}
	
	/** The adapter's text filter matches against the title. */
	@Override
	public String toString() {
		return title;
	}

}
