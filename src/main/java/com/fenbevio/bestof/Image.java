package com.fenbevio.bestof;

/**
 * A detail page image: its URL and the caption shown with it. Also used by the booking, events,
 * routes and snowtrex detail pages.
 */
public class Image {
	private String url, caption;

	
	/**
	 * Both values are stored as given, with no check for null or empty.
	 */
	public Image(String url, String caption) {
		this.url = url;
		this.caption = caption;
	}
	
	
	public String getUrl() {
		return url;
	}
	
	
	public String getCaption() {
		return caption;
	}

}
