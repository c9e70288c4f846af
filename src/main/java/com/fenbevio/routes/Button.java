/*
 * Plain value holder for one button: an icon name, a target URL, a type, and a favorite title and
 * type, all fixed at construction. Only the ImageView can change later through setImageView, and
 * it stays null until that is called.
 */
package com.fenbevio.routes;

import android.widget.ImageView;

public class Button {
	
	private String type;
	private String icon;
	private String url;
	private ImageView imageView;
	private String favoriteType;
	private String favoriteTitle;

	public Button(String icon, String url, String type, String favoriteTitle, String favoriteType) {
		this.icon = icon;
		this.url = url;
		this.type = type;
		this.favoriteTitle = favoriteTitle;
		this.favoriteType = favoriteType;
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

	public String getFavoriteTitle() {
		return favoriteTitle;
	}

	public String getFavoriteType() {
		return favoriteType;
	}

	public ImageView getImageView() {
		return imageView;
	}

	public void setImageView(ImageView imageView) {
		this.imageView = imageView;
	}

	
}
