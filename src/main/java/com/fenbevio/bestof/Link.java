package com.fenbevio.bestof;

/**
 * A detail page link: the URL, the label shown for it ("" or "-" means show the URL) and the type
 * TypeManager uses to open it. Also used by the booking, events, routes and snowtrex detail pages.
 */
public class Link {
	private String url, text, type;

	
	/**
	 * The values are only stored; the label rule is not applied in this class.
	 */
	public Link(String url, String text, String type) {
		this.url = url;
		this.text = text;
		this.type = type;
	}
	
	
	public String getUrl() {
		return url;
	}
	
	
	public String getText() {
		return text;
	}
	
	
	public String getType() {
		return type;
	}

}
