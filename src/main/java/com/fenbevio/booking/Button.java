package com.fenbevio.booking;

import android.widget.ImageView;

/**
 * A holder for an action button. The imageView starts null and is attached later through
 * setImageView.
 */
public class Button
{
	private String icon = "";
	private String url = "";
	private String type = "";
	private ImageView imageView = null;
	private String favoriteTitle = "";
	/**
	 * All string fields default to "", but the constructor may overwrite them with null.
	 */
	private String favoriteType = "";
	
	public Button (String icon, String url, String type, String favoriteTitle, String favoriteType)
	{
		this.icon = icon;
		this.url = url;
		this.type = type;
		this.favoriteTitle = favoriteTitle;
		this.favoriteType = favoriteType;
	}

	/**
	 * @return the icon
	 */
	public String getIcon() {
		return icon;
	}

	/**
	 * @return the url
	 */
	public String getUrl() {
		return url;
	}
	
	/**
	 * @return the type
	 */
	public String getType() {
		return type;
	}
	
	/**
	 * @return the favoriteTitle
	 */
	public String getFavoriteTitle() {
		return favoriteTitle;
	}
	
	/**
	 * @return the favoriteType
	 */
	public String getFavoriteType() {
		return favoriteType;
	}

	/**
	 * @return the imageView
	 */
	public ImageView getImageView() {
		return imageView;
	}

	/**
	 * @param imageView the imageView to set
	 */
	public void setImageView(ImageView imageView) {
		this.imageView = imageView;
	}
	
}
