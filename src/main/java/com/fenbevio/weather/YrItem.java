package com.fenbevio.weather;

/**
 * One forecast day for the Yr list, as display strings plus a drawable id (-1 means no icon).
 */
public class YrItem {
	private String tempMin;
	private String tempMax;
	private String wind;
	private String day;
	private String date;
	private int icon;
	
	
	/**
	 * All values are display strings stored as given. The icon uses -1 for none, where Oberland's
	 * items use 0.
	 */
	public YrItem(String tempMin, String tempMax, String wind, String day, String date, int icon) {
		this.tempMin = tempMin;
		this.tempMax = tempMax;
		this.wind = wind;
		this.day = day;
		this.date = date;
		this.icon = icon;
	}
	
	
	public String getTempMin() {
		return this.tempMin;
	}
	
	
	public String getTempMax() {
		return this.tempMax;
	}
	
	
	public String getWind() {
		return this.wind;
	}
	
	
	public String getDay() {
		return this.day;
	}
	
	
	public String getDate() {
		return this.date;
	}
	
	
	public int getIcon() {
		return this.icon;
	}

}
