/*
 * Holds one check-in place: display text, an icon resource id, coordinates, a formatted distance
 * string with a numeric sort distance, a type and URL, and flags for whether the user has checked
 * in and taken a photo. Only the two distances and the two flags can change after construction.
 */
package com.fenbevio.iatrophy;

public class CheckInListItem {
	private int id, icon;
	private String title, subtitle;
	private double latitude, longitude;
	/**
	 * The numeric distance used both for ordering and for the in-range test against the check-in
	 * radius, kept apart from the display string.
	 */
	private float distanceSort;
	/**
	 * An empty type gives a plain row background in CheckInListAdapter and hides the marker
	 * dialog's button.
	 */
	private String type, url;
	private String distance;
	private boolean checkedIn, photoTaken;

	public CheckInListItem(int id, String title, String subtitle, int icon, double latitude, double longitude, String distance, float distanceSort, String type, String url, boolean checkedIn, boolean photoTaken) {
		this.id = id;
		this.title = title;
		this.subtitle = subtitle;
		this.icon = icon;
		this.latitude = latitude;
		this.longitude = longitude;
		this.distance = distance;
		this.distanceSort = distanceSort;
		this.type = type;
		this.url = url;
		this.checkedIn = checkedIn;
		this.photoTaken = photoTaken;
	}

	public int getId() {
		return id;
	}

	public String getTitle() {
		return title;
	}

	public String getSubtitle() {
		return subtitle;
	}

	public int getIcon() {
		return icon;
	}

	public double getLatitude() {
		return latitude;
	}

	public double getLongitude() {
		return longitude;
	}

	public String getDistance() {
		return distance;
	}

	public void setDistance(String distance) {
		this.distance = distance;
	}

	public float getDistanceSort() {
		return distanceSort;
	}

	public void setDistanceSort(float distanceSort) {
		this.distanceSort = distanceSort;
	}

	public String getType() {
		return type;
	}

	public String getUrl() {
		return url;
	}

	public boolean getCheckedIn() {
		return checkedIn;
	}

	/**
	 * Named differently from getCheckedIn, but both read and write the same checkedIn flag.
	 */
	public void setCheckIn(boolean checkedIn) {
		this.checkedIn = checkedIn;
	}

	public boolean getPhotoTaken() {
		return photoTaken;
	}

	public void setPhotoTaken(boolean photoTaken) {
		this.photoTaken = photoTaken;
	}
}
