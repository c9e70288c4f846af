/*
 * Holds one button's icon, url and type together with a favorite title and type, plus an ImageView
 * that stays null until setImageView is called; every field except the ImageView is fixed at
 * construction.
 */
package com.fenbevio.bestof;

import android.widget.ImageView;

public class Button {
	private String icon, url, type, favoriteTitle, favoriteType;
	private ImageView imageView;

	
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
