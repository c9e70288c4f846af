/*
 * Holds the data for one row of RegionsDetailAdapter, in one of three shapes chosen by
 * constructor. The first is a single icon with title, subtitle, type, url and tint colour. The
 * second is a single icon with parallel url and caption arrays. The third is an icon array and
 * string array for the weather row. Display flags, header settings and an optional cell image with
 * derived layout params are set afterwards through setters. The adapter picks a row layout from
 * the icon count and the url.
 */
package com.fenbevio.regions;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.LinearLayout.LayoutParams;

public class RegionsDetailItem {
	
	// Declaration
	private Drawable[] icons;
	private String[] strings;
	private String title, subTitle, type, url;
	private int color;
	/**
	 * background starts true, so rows use the picto layout unless it is turned off; weatherWarning
	 * starts false.
	 */
	private boolean background = true, weatherWarning;
	
	// Additional declaration
	private String[] urls, captions;
	
	// Declaration
	private boolean subtitleEqualTitle = false;
	
	// Declaration
	private Bitmap resortDetailCellImage = null;
	
	private LayoutParams resortDetailCellImageLayoutParams;

	// Setup
	private int headerHeight = -1;
	private String headerBackgroundImage = null, headerType = null, headerUrl = null;
	
	// Constructor
	public RegionsDetailItem(Drawable icon, String title, String subTitle, String type, String url, int color) {
		// A single-element array keeps getIcons().length at 1, which sends the row to the default
		// layout instead of the weather layout.
		this.icons = new Drawable[] { icon };
		this.title = title;
		this.subTitle = subTitle;
		this.type = type;
		this.url = url;
		this.color = color;
	}
	
	// Constructor
	public RegionsDetailItem(Drawable icon, String title, String subTitle, String type, String[] urls, String[] captions) {
		this.icons = new Drawable[] { icon };
		this.title = title;
		this.subTitle = subTitle;
		this.type = type;
		// The url is "" rather than null so the adapter's compareToIgnoreCase check works and the
		// row is never treated as a badge. Colour is white, so the background is drawn untinted.
		this.url = "";
		this.color = Color.WHITE;
		
		// Additional declaration
		this.urls = urls;
		this.captions = captions;
	}
	
	// Constructor
	public RegionsDetailItem(Drawable[] icons, String[] strings, String type, String url) {
		this.icons = icons;
		this.strings = strings;
		this.title = "";
		this.subTitle = "";
		this.type = type;
		this.url = url;
		this.color = Color.WHITE;
	}

	// Setup
	public void setHeader(int headerHeight, String headerBackgroundImage, String headerType, String headerUrl) {
		this.headerHeight = headerHeight;
		this.headerBackgroundImage = headerBackgroundImage;
		this.headerType = headerType;
		this.headerUrl = headerUrl;
	}
	
	public Drawable[] getIcons() {
		return icons;
	}
	
	public String[] getStrings() {
		return strings;
	}
	
	public String getTitle() {
		return title;
	}

	public String getSubTitle() {
		return subTitle;
	}
	
	public String getType() {
		return type;
	}
	
	public String getUrl() {
		return url;
	}

	public int getColor() {
		return color;
	}
	
	public String[] getUrls() {
		return urls;
	}
	
	public String[] getCaptions() {
		return captions;
	}
	
	// Setter
	public void setBackground(boolean background) {
		this.background = background;
	}

	// Getter
	public boolean getBackground() {
		return background;
	}
	
	// Setup
	public void setWeatherWarning(boolean weatherWarning) {
		this.weatherWarning = weatherWarning;
	}
	
	// Setup
	public boolean getWeatherWarning() {
		return weatherWarning;
	}	
	
	// Setup
	public int getHeaderHeight() {
		return headerHeight;
	}

	// Setup
	public String getHeaderBackgroundImage() {
		return headerBackgroundImage;
	}

	// Setup
	public String getHeaderType() {
		return headerType;
	}
	
	// Setup
	public String getHeaderUrl() {
		return headerUrl;
	}

	public void setSubtitleEqualTitle(boolean subtitleEqualTitle) {
		this.subtitleEqualTitle = subtitleEqualTitle;
	}
	
	public boolean isSubtitleEqualTitle() {
		return subtitleEqualTitle;
	}	
	
	public void setResortDetailCellImage(Bitmap resortDetailCellImage, DisplayMetrics displayMetrics) {
		this.resortDetailCellImage = resortDetailCellImage;
		
		// Width scaled so the image keeps its aspect ratio at a height of 42
		int newWidth = (int) (((float) resortDetailCellImage.getWidth()) * 42.0f / ((float) resortDetailCellImage.getHeight()));
		
		// In dp, the width keeps the bitmap's aspect ratio at a height of 42, while the box is 46
		// high. A 200 by 100 bitmap gives 84, so the box is 84dp by 46dp, converted to pixels with
		// the given display metrics. A bitmap of zero height makes the float division infinite,
		// and the int cast turns that into Integer.MAX_VALUE.
		this.resortDetailCellImageLayoutParams = new LayoutParams((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, newWidth, displayMetrics), (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 46.0f, displayMetrics));
		this.resortDetailCellImageLayoutParams.gravity = Gravity.CENTER;
	}	
	
	public Bitmap getResortDetailCellImage() {
		return resortDetailCellImage;
	}
	
	public LayoutParams getResortDetailCellImageLayoutParams() {
		return resortDetailCellImageLayoutParams;
	}	

}
