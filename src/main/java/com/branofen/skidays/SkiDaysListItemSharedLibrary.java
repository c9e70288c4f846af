/*
 * Holds the display data for one row of the shared-library list, set in the constructor and only
 * read afterwards. Besides the resort name and start date, it carries three generic slots, each a
 * drawable id, a numeric value and a text. SkiDaysListAdapterSharedLibrary shows the icon and
 * text, and ComparatorValue1 to ComparatorValue3 sort on the value, largest first.
 */
package com.branofen.skidays;

public class SkiDaysListItemSharedLibrary {

	/**
	 * Drawable resource id of the track-type icon, or -1 to hide the icon in the row.
	 */
	private int trackTypeIcon;
	private String resortName;
	private String startdate;
	private long startdateSort;
	private int icon1;
	/**
	 * Sort key for slot 1; for example, values 12.5 and 8.0 make ComparatorValue1 return -1, so
	 * the 12.5 row comes first.
	 */
	private double value1;
	private String text1;
	private int icon2;
	private double value2;
	private String text2;
	private int icon3;
	private double value3;
	private String text3;
	private int trackId;
	private boolean unsent;
	private boolean divider;
	private boolean geometryProcessed;
	private boolean hasPhotos;
	
	/**
	 * The icon, value and text of each slot are passed as consecutive triples, and the argument
	 * order must match the field order.
	 */
	public SkiDaysListItemSharedLibrary(int trackTypeIcon, String resortName, String startdate, long startdateSort, int icon1, double value1, String text1, int icon2, double value2, 
			String text2, int icon3, double value3, String text3, int trackId, boolean unsent, boolean divider, boolean geometryProcessed, boolean hasPhotos) {
		
		this.trackTypeIcon = trackTypeIcon;
		this.resortName = resortName;
		this.startdate = startdate;
		this.startdateSort = startdateSort;
		this.icon1 = icon1;
		this.value1 = value1;
		this.text1 = text1;
		this.icon2 = icon2;
		this.value2 = value2;
		this.text2 = text2;
		this.icon3 = icon3;
		this.value3 = value3;
		this.text3 = text3;
		this.trackId = trackId;
		this.unsent = unsent;
		this.divider= divider;
		this.geometryProcessed = geometryProcessed;
		this.hasPhotos = hasPhotos;
		
	}
	
	public int getTrackTypeIcon() {
		return trackTypeIcon;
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
	
	public int getIcon1() {
		return icon1;
	}
	
	public double getValue1() {
		return value1;
	}
	
	public String getText1() {
		return text1;
	}
	
	public int getIcon2() {
		return icon2;
	}
	
	public double getValue2() {
		return value2;
	}
	
	public String getText2() {
		return text2;
	}
	
	public int getIcon3() {
		return icon3;
	}
	
	public double getValue3() {
		return value3;
	}
	
	public String getText3() {
		return text3;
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
