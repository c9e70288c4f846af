/*
 * Holds one region's list data as set by the constructor and hands it out through getters; no
 * method changes a field after construction. The categories argument is not kept as its own field
 * but folded into the search text that toString returns, so string-based matching sees that text
 * rather than the name.
 */
package com.fenbevio.regions;

public class SummerRegionsListItem {

	private String id;
	private String name;
	private String subtitle;
	private String keywords;
	private int    temperatureMin;
	private int    temperatureMax;
	private int    weatherIcon;
	private boolean weatherWarning;
	private double latitude;
	private double longitude;
	private float  distance;
	private String distanceFormatted;
	private String type;
	private String url;

	/**
	 * Example: name "Lakeside", keywords "swim hike" and categories "family" give the search text
	 * "Lakeside swim hike|family"; a null keywords or categories argument shows up as the word
	 * null through string concatenation.
	 */
	public SummerRegionsListItem(String id, String name,
			String subtitle, String keywords, String categories, int temperatureMin, int temperatureMax, int weatherIcon, boolean weatherWarning,
			double latitude, double longitude, float distance, String distanceFormatted,
			String type, String url) {
		super();
		this.id = id;
		this.name = name;
		this.subtitle = subtitle;
		// Search text, returned by toString()
		this.keywords = name + " " + keywords + "|" + categories;
		this.temperatureMin = temperatureMin;
		this.temperatureMax = temperatureMax;
		this.weatherIcon = weatherIcon;
		this.weatherWarning = weatherWarning;
		this.latitude = latitude;
		this.longitude = longitude;
		this.distance = distance;
		this.distanceFormatted = distanceFormatted;
		this.type = type;
		this.url = url;
	}

	public String getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public double getLatitude() {
		return latitude;
	}

	public double getLongitude() {
		return longitude;
	}

	public float getDistance() {
		return distance;
	}

	public String getDistanceFormatted() {
		return distanceFormatted;
	}

	public String getSubtitle() {
		return subtitle;
	}

	public int getTemperatureMin() {
		return temperatureMin;
	}

	public int getTemperatureMax() {
		return temperatureMax;
	}

	public int getWeatherIcon() {
		return weatherIcon;
	}

	public boolean getWeatherWarning() {
		return weatherWarning;
	}

	public String getType() {
		return type;
	}

	public String getUrl() {
		return url;
	}

	/**
	 * Overrides the default so the object's text form is the combined search string.
	 */
	@Override
	public String toString() {
		return keywords;
	}

}
