/*
 * Holds one achievement row: the fields fixed from the JSON at construction, plus icon bytes and a
 * loaded flag that the image task sets and the adapter reads.
 */
package com.branofen.achievements;

public class AchievementsListItem {
	private int id;
	private boolean valid;
	private String iconUrl;
	private String title;
	private String subtitle;
	
	/**
	 * Stays null until a download succeeds, and also when it fails.
	 */
	private byte[] imageData = null;
	/**
	 * One-way flag, set after the download attempt whether or not it worked and never reset.
	 */
	private boolean imageDataLoaded = false;
	
	public AchievementsListItem(int id, boolean valid, String iconUrl, String title, String subtitle) {
		this.id = id;
		this.valid = valid;
		this.iconUrl = iconUrl;
		this.title = title;
		this.subtitle = subtitle;
	}
	
	/*
	 * Getters
	 */
	public int getId() {
		return id;
	}
	public boolean isValid() {
		return valid;
	}
	public String getIconUrl() {
		return iconUrl;
	}
	public String getTitle() {
		return title;
	}
	public String getSubtitle() {
		return subtitle;
	}
	public byte[] getImageData() {
		return imageData;
	}
	public boolean isImageLoaded() {
		return imageDataLoaded;
	}

	/*
	 * Setters
	 */
	public void setImageData(byte[] imageData) {
		this.imageData = imageData;
	}
	
	public void setImageDataLoaded() {
		imageDataLoaded = true;
	}
}
