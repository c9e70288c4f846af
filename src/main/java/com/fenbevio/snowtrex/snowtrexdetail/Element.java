/*
 * Immutable value object for one detail-screen entry, holding its title, icon, links, type,
 * subtitle, price with its colour and offer id, all set once in the constructor.
 */
package com.fenbevio.snowtrex.snowtrexdetail;

public class Element {

	private String title;
	private String icon;
	private String url;
	private String type;
	private String subTitle;
	private String price;
	private int priceColor;
	private String offerId;
	private String snowtrexUrl;

	/**
	 * Stores every argument unchanged without checking for null, so getters return exactly what
	 * the caller supplied.
	 */
	public Element(String title, String icon, String url, String type, String subTitle, String price, int priceColor, String offerId, String snowtrexUrl) {
		this.title = title;
		this.icon = icon;
		this.url = url;
		this.type = type;
		this.subTitle = subTitle;
		this.price = price;
		this.priceColor = priceColor;
		this.offerId = offerId;
		this.snowtrexUrl = snowtrexUrl;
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

	public String getSubTitle() {
		return subTitle;
	}

	public String getPrice() {
		return price;
	}

	public int getPriceColor() {
		return priceColor;
	}

	public String getOfferId() {
		return offerId;
	}

	public String getSnowtrexUrl() {
		return snowtrexUrl;
	}

}
