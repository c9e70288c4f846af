/*
 * Holds the display data for one row of the ski-days list, set in the constructor and only read
 * afterwards. Each shown quantity comes twice: as a preformatted string that SkiDaysListAdapter
 * puts into a TextView, and as a numeric sort key that the matching comparator reads, such as
 * distanceDownSort for ComparatorDistanceDown.
 */
package com.branofen.skidays;

public class SkiDaysListItem {

	private String resortName;
	private String startdate;
	/**
	 * Numeric key for ordering by start date; ComparatorStartdate puts larger values first.
	 */
	private long startdateSort; 
	private String distanceDown;
	private double distanceDownSort;
	private String altitudeDown;
	private int altitudeDownSort;
	private String speedMax;
	private double speedMaxSort;
	private int trackId;
	private boolean unsent;
	private boolean divider;
	private boolean geometryProcessed;
	private boolean hasPhotos;
	
	/**
	 * Arguments are positional and several share a type, so swapping a display string with its
	 * neighbour, or one sort key with another, still compiles but shows or sorts the wrong value.
	 */
	public SkiDaysListItem(String resortName, String startdate, long startdateSort, String distanceDown, double distanceDownSort, String altitudeDown, int altitudeDownSort, 
			String speedMax, double speedMaxSort, int trackId, boolean unsent, boolean divider, boolean geometryProcessed, boolean hasPhotos) {
		
		this.resortName = resortName;
		this.startdate = startdate;
		this.startdateSort = startdateSort;
		this.distanceDown = distanceDown;
		this.distanceDownSort = distanceDownSort;
		this.altitudeDown = altitudeDown;
		this.altitudeDownSort = altitudeDownSort;
		this.speedMax = speedMax;
		this.speedMaxSort = speedMaxSort;
		this.trackId = trackId;
		this.unsent = unsent;
		this.divider= divider;
		this.geometryProcessed = geometryProcessed;
		this.hasPhotos = hasPhotos;
		
	}
	
	public String getResortName() {
		return resortName;
	}
	
	public String getStartdate() {
		return startdate;
	}
	
	public long getStartdateSort() {
		return startdateSort;
	}
	
	public String getDistanceDown() {
		return distanceDown;
	}
	
	public double getDistanceDownSort() {
		return distanceDownSort;
	}
	
	public String getAltitudeDown() {
		return altitudeDown;
	}
	
	public int getAltitudeDownSort() {
		return altitudeDownSort;
	}
	
	public String getSpeedMax() {
		return speedMax;
	}
	
	public double getSpeedMaxSort() {
		return speedMaxSort;
	}
	
	public int getTrackId() {
		return trackId;
	}
	
	public boolean isUnsent() {
		return unsent;
	}
	
	public boolean isDivider() {
		return divider;
	}
	
	public boolean isGeometryProcessed() {
		return geometryProcessed;
	}
	
	public boolean hasPhotos() {
		return hasPhotos;
	}
	
}
