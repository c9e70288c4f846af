/*
 * Holds one station's readings as display-ready strings, its image URLs and captions, and a
 * preview bitmap that a background task fills in later. The bitmapLoaded flag separates "still
 * loading" from "loaded", and once loaded a null bitmap means there is no picture.
 */
package com.fenbevio.weatherstations;

import android.graphics.Bitmap;

public class WeatherStationsItem
{
	private String 		name;
	private String 		date;
	private String 		meter;
	private String 		temperatur;
	private String 		luftfeuchte;
	private String 		wind;
	private String 		windrichtung;
	private String 		luftdruck;
	/**
	 * Null until LoadImagesTask sets it, and it stays null when no picture could be decoded.
	 */
	private Bitmap		bitmap;
	private String[]	urls;
	private String[]	captions;
	/**
	 * Written by the image loading task and read by the adapter to choose between the spinner and
	 * the picture or message.
	 */
	private boolean		bitmapLoaded = false;
	/**
	 * Livestream URL; it is empty when the feed has no video tag.
	 */
	private String		video;
	
	//**********************************************************************************************
	
	public WeatherStationsItem (
		final String 	name, 
		final String 	date,
		final String	day,
		final String 	meter, 
		final String 	temperatur, 
		final String 	luftfeuchte, 
		final String 	wind, 
		final String	windrichtung, 
		final String 	luftdruck, 
		final String[]	urls,
		final String[]	captions,
		final String	video
	)
	{
		this.name = name;
		// Stored as day, then a space, then date, so a day part X and a short part Y become "X Y";
		// when both are empty the result is a single space.
		this.date = day + " " + date;
		this.meter = meter;
		this.temperatur = temperatur;
		this.luftfeuchte = luftfeuchte;
		this.wind = wind;
		this.windrichtung = windrichtung;
		this.luftdruck = luftdruck;
		this.urls = urls;
		this.captions = captions;
		this.video = video;
		
		bitmapLoaded = false;
	}
	
	//**********************************************************************************************
	
	public String getName()
	{
		return name;
	}
	
	//**********************************************************************************************
	
	public String getMeter()
	{
		return meter;
	}
	
	//**********************************************************************************************
	
	public String getTemperatur()
	{
		return temperatur;
	}
	
	//**********************************************************************************************
	
	public String getDate()
	{
		return date;
	}
	
	//**********************************************************************************************
	
	public String getWind()
	{
		return wind;
	}
	
	//**********************************************************************************************

	public String getWindrichtung()
	{
		return windrichtung;
	}
	
	//**********************************************************************************************
	
	public String getLuftdruck()
	{
		return luftdruck;
	}
	
	//**********************************************************************************************
	
	public String getLuftfeuchte()
	{
		return luftfeuchte;
	}	

	//**********************************************************************************************
	
	public void setBitmap(final Bitmap bitmap)
	{
		this.bitmap = bitmap;
	}
	
	//**********************************************************************************************
	
	public Bitmap getBitmap()
	{
		return bitmap;
	}
	
	//**********************************************************************************************
	
	public void setBitmapLoaded(boolean bitmapLoaded)
	{
		this.bitmapLoaded = bitmapLoaded;
	}
	
	//**********************************************************************************************
	
	public boolean isBitmapLoaded()
	{
		return bitmapLoaded;
	}
	
	//**********************************************************************************************
	
	public String getUrl()
	{
		// Returns the first URL, which is the last image listed in the feed, or null when urls is
		// null or empty, since the exception is caught and ignored.
		String url = null;
		
		try
		{
			url = urls[0];
		}
		catch (Exception e)
		{
			
		}
		
		return url;
	}
	
	//**********************************************************************************************
	
	public String[] getUrls()
	{
		return urls;
	}
	
	//**********************************************************************************************
	
	public String[] getCaptions()
	{
		return captions;
	}
	
	//**********************************************************************************************
	
	public String getVideo()
	{
		return video;
	}
}
