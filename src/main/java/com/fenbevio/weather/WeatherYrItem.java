/*
 * Holds the values of one forecast period, all fixed by the constructor and returned unchanged by
 * the getters. Only weatherIcon, windDirection and colorOverlay are numbers; the others are
 * strings kept exactly as passed in.
 */
package com.fenbevio.weather;

public class WeatherYrItem {
	private String date;
	private int weatherIcon;
	private String temperature;
	private String windSpeed;
	private float windDirection;
	private String precipitation;
	private String timeFrom;
	private int colorOverlay;
	
	
	/**
	 * Five of the eight parameters are strings, so swapping two of them still compiles; callers
	 * must follow this order.
	 */
	public WeatherYrItem (String date, int weatherIcon, String temperature, String windSpeed, float windDirection, String precipitation, String timeFrom, int colorOverlay) {
		this.date = date;
		this.weatherIcon = weatherIcon;
		this.temperature = temperature;
		this.windSpeed = windSpeed;
		this.windDirection = windDirection;
		this.precipitation = precipitation;
		this.timeFrom = timeFrom;
		this.colorOverlay = colorOverlay;
	}
	
	
	public String getDate() {
		return this.date;
	}
	
	
	public int getWeatherIcon() {
		return this.weatherIcon;
	}
	
	
	public String getTemperature() {
		return this.temperature;
	}
	
	
	public String getWindSpeed() {
		return this.windSpeed;
	}
	
	
	public float getWindDirection() {
		return this.windDirection;
	}
	
	
	public String getPrecipitation () {
		return this.precipitation;
	}
	
	
	public String getTimeFrom () {
		return this.timeFrom;
	}
	
	
	public int getColorOverlay () {
		return this.colorOverlay;
	}
	
}
