/*
 * Holds an older region row: id, name, icon, temperature text, lift count, snow height, position,
 * distance, subtitle and detail URL, all fixed at construction because there are no setters. Its
 * lift count and snow height feed WinterRegionsListComparatorLiftsDeprecated and
 * WinterRegionsListComparatorSnowDeprecated.
 */
package com.fenbevio.regions;

public class WinterRegionsListItemDeprecated {
	private String regionId;
	private String name;
	private int icon;
	private String temperature;
    private int lifts;
    private int snowheight;
	private String keywords;
	private double latitude, longitude;
	private float distance;
	private String subTitle;
	private String detailUrl;

	public WinterRegionsListItemDeprecated(String regionId, String name, int icon, String temperature, int lifts, int snowheight, String keywords, double latitude, double longitude, float distance, String subTitle, String detailUrl) {
		this.regionId = regionId;
		this.name = name;
		this.icon = icon;
		this.temperature = temperature;
		this.lifts = lifts;
		this.snowheight = snowheight;

		// The name and a space go in front of the given keywords, so "Alpine" and "glacier" give
		// "Alpine glacier", and a null keywords argument yields "Alpine null".
		this.keywords = this.name + " " + keywords;

		this.latitude = latitude;
		this.longitude = longitude;
		this.distance = distance;
		this.subTitle = subTitle;
		this.detailUrl = detailUrl;
	}

	public String getRegionId() {
		return regionId;
	}

	public String getName() {
		return name;
	}

	public int getIcon() {
		return icon;
	}

	public String getTemperature() {
		return temperature;
	}

	public int getLifts() {
		return lifts;
	}

	public int getSnowheight() {
		return snowheight;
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

	public String getSubTitle() {
		return subTitle;
	}

	public String getDetailUrl() {
	    return detailUrl;
	}

	/**
	 * Returns that combined keyword string, not the name alone, so text matched through toString
	 * also matches the region name.
	 */
	public String toString() {
		return keywords;
	}
}
