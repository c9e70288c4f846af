/*
 * Holds one map marker's title, type, url and position, plus a subtitle and an int colour for each
 * of four forecast spans of 12, 24, 48 and 72 hours; getSubtitle and getColor pick the span from
 * an hour count.
 */
package com.fenbevio.snowforecastmap;

public class MapMarker {

	private String title;
	private String subtitle12h;
	private String subtitle24h;
	private String subtitle48h;
	private String subtitle72h;
	private String type;
	private String url;
	private double latitude;
	private double longitude;
	private int color12h;
	private int color24h;
	private int color48h;
	private int color72h;
	
	public MapMarker(String title, String subtitle12h, String subtitle24h, String subtitle48h, String subtitle72h, String type, String url, double latitude, double longitude, int color12h, int color24h, int color48h, int color72h) {
		this.title = title;
		this.subtitle12h = subtitle12h;
		this.subtitle24h = subtitle24h;
		this.subtitle48h = subtitle48h;
		this.subtitle72h = subtitle72h;
		this.type = type;
		this.url = url;
		this.latitude = latitude;
		this.longitude = longitude;
		this.color12h = color12h;
		this.color24h = color24h;
		this.color48h = color48h;
		this.color72h = color72h;
	}
	
	public String getTitle() {
		return title;
	}
	/**
	 * Any hours value other than 12, 24 or 48 returns the 72-hour subtitle, so 6 and 96 both give
	 * subtitle72h.
	 */
	public String getSubtitle(int hours) {
		return hours == 12 ? subtitle12h : 
	    	     hours == 24 ? subtitle24h : 
	    	     hours == 48 ? subtitle48h : subtitle72h;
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
	/**
	 * Uses the same selection as getSubtitle: 12, 24 and 48 map to their own colours, and every
	 * other value maps to color72h.
	 */
	public int getColor(int hours) {
		return hours == 12 ? color12h : 
	         hours == 24 ? color24h : 
	         hours == 48 ? color48h : color72h;
	}
	
}
