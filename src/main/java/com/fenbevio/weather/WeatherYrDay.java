/*
 * Holds one day's forecast values as given to the constructor. There are no setters, so an
 * instance never changes after construction, and the temperatures and wind speed are kept as
 * strings without parsing or checks.
 */
package com.fenbevio.weather;

public class WeatherYrDay {
	private String weekday;
	private int weatherIcon;
	private String temperatureMax;
	private String temperatureMin;
	private String windSpeed;
	
	
	public WeatherYrDay (String weekday, int weatherIcon, String temperatureMax, String temperatureMin, String windSpeed) {
		this.weekday = weekday;
		this.weatherIcon = weatherIcon;
		this.temperatureMax = temperatureMax;
		this.temperatureMin = temperatureMin;
		this.windSpeed = windSpeed;
	}

	
	public String getWeekday() {
		return this.weekday;
	}
	
	
	public int getWeatherIcon() {
		return this.weatherIcon;
	}
	
	
	public String getTemperatureMax() {
		return this.temperatureMax;
	}
	
	
	public String getTemperatureMin() {
		return this.temperatureMin;
	}
	
	
	public String getWindSpeed() {
		return this.windSpeed;
	}
	
}
