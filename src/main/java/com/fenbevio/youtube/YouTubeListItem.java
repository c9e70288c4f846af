package com.fenbevio.youtube;

/**
 * One feed entry. The thumbnail bytes are fetched later; thumbnailLoaded is set once the fetch has
 * finished, also when it failed and imageData stayed null.
 */
public class YouTubeListItem {
	private String title;
	private String imageUrl;
	private String videoUrl;
	private byte[] imageData = null;
	/**
	 * A finished fetch can leave imageData null, so imageData == null alone cannot tell a failed
	 * fetch from one not yet done.
	 */
	private boolean thumbnailLoaded = false;
	
	
	public YouTubeListItem(String title, String imageUrl, String videoUrl) {
		this.title = title;
		this.imageUrl = imageUrl;
		this.videoUrl = videoUrl;
	}
	
	
	public String getTitle() {
		return title;
	}
	
	
	public String getImageUrl() {
		return imageUrl;
	}
	
	
	public String getVideoUrl() {
		return videoUrl;
	}
	
	
	public byte[] getImageData() {
		return imageData;
	}
	
	
	/**
	 * Does not touch thumbnailLoaded; the caller sets that flag separately.
	 */
	public void setImageData(byte[] imageData) {
		this.imageData = imageData;
	}
	
	
	public boolean isThumbnailLoaded() {
		return thumbnailLoaded;
	}
	
	
	public void setThumbnailLoaded(boolean thumbnailLoaded) {
		this.thumbnailLoaded = thumbnailLoaded;
	}
	
	/** The adapter's text filter matches against the title. */
	@Override
	public String toString() {
		return title;
	}

}
