package com.branofen.poi;

/**
 * A point of interest that RecordingService announces when the user comes near it. type and url
 * are handed to the TypeManager to open the POI from the notification.
 */
public class Poi {

	private int id;
	private String title;
	private String type;
	private String url;
	private double latitude;
	private double longitude;

	public Poi(int id, String title, String type, String url, double latitude, double longitude) {
		this.id = id;
		this.title = title;
		this.type = type;
		this.url = url;
		this.latitude = latitude;
		this.longitude = longitude;
	}

	public int getId() {
		return id;
	}

	public String getTitle() {
		return title;
	}

	public String getType() {
		return type;
	}

	public String getUrl() {
		return url;
	}

	public double getLatitude() {
		return latitude;
	}

	public double getLongitude() {
		return longitude;
	}
}
