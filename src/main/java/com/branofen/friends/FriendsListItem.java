package com.branofen.friends;

/**
 * One friend row. All fields are fixed at construction except the image, which is attached later
 * through setImageData and setImageDataLoaded.
 */
public class FriendsListItem {

	private String username = null;
	private String imageUrl = null;
	private int id = 0;
	private double latitude = 0.0;
	private double longitude = 0.0;
	private String lastLocationUpdate = null;
	/**
	 * Numeric value stored beside the display text lastLocationUpdate; the constructor docs call
	 * it a timestamp.
	 */
	private long lastLocationUpdateSort = 0;
	private String distance = null;

	private byte[] imageData = null;
	private boolean imageDataLoaded = false;

	/**
	 * Saves a network friend into a FriendsListItem
	 * 
	 * @param id Id of a network friend
	 * @param username Username of a network friend
	 * @param imageUrl ImageURL of a network friend
	 * @param latitude Latitude GPS coordinate of a network friend
	 * @param longitude Longitude GPS coordinate of a network friend
	 * @param lastLocationUpdate Timespan of the last location update of a network friend
	 * @param lastLocationUpdateSort Timestamp of a network friend
	*/
	public FriendsListItem(int id, String username, String imageUrl, double latitude, double longitude, String lastLocationUpdate, long lastLocationUpdateSort, String distance) {

		this.id = id;
		this.username = username;
		this.imageUrl = imageUrl;
		this.latitude = latitude;
		this.longitude = longitude;
		this.lastLocationUpdate = lastLocationUpdate;
		this.lastLocationUpdateSort = lastLocationUpdateSort;
		this.distance = distance;
	}

	public int getId() {

		return id;
	}

	public String getUsername() {

		return username;
	}

	public String getImageUrl() {

		return imageUrl;
	}

	public double getLatitude() {

		return latitude;
	}

	public double getLongitude() {

		return longitude;
	}

	public String getLastLocationUpdate() {

		return lastLocationUpdate;
	}

	public long getLastLocationUpdateSort() {

		return lastLocationUpdateSort;
	}

	public String getDistance() {

		return distance;
	}

	public byte[] getImageData() {

		return imageData;
	}

	public boolean isImageLoaded() {

		return imageDataLoaded;
	}

	/**
	 * Storing bytes alone does not show the image; setImageDataLoaded must also be called.
	 */
	public void setImageData(byte[] imageData) {

		this.imageData = imageData;
	}

	/**
	 * The flag only ever goes from false to true. Once it is set, null imageData hides the icon
	 * instead of keeping its space.
	 */
	public void setImageDataLoaded() {

		imageDataLoaded = true;
	}
}
