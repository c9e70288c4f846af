/*
 * Holds one search result's display data and runs a thumbnail loader shared by the whole class.
 * loadImage puts the item on a static bounded queue and starts a LoadImageTask when none is
 * running. That task downloads the queued images one at a time in the background and stores the
 * bytes, or marks the item loaded with no data. After each image it asks the BookingList held in
 * the static context to refresh.
 */
package com.fenbevio.booking;

import android.content.Context;
import android.os.AsyncTask;
import android.widget.LinearLayout;

import com.fenbevio.manager.HttpManager;

import java.util.ArrayList;
import java.util.List;

public class BookingListItem
{
	/**
	 * The loader casts this to BookingList when it publishes progress, so setContext must receive
	 * that BookingList before any image loads; any other Context throws ClassCastException.
	 */
	private static Context context = null;
	private static LoadImageTask loadImageTask = null;
	private static ArrayList<BookingListItem> queue = new ArrayList<BookingListItem>();
	private static boolean loadImageTaskIsRunning = false;
	private static int maxQueueSize = 20;
	
	private boolean imageLoaded = false;	
	private String imageUrl = "";
	private String title = "";
	private String subTitle = "";
	private double latitude = 0.0;
	private double longitude = 0.0;
	private float distance = 0;
	private String distanceFormatted = "";
	private String detailUrl = "";
	private String keywords = "";
	private String type = "";
	private float starsCount = 0.0f;
	private String starsText = "";
	private float price = 0.0f; 
	private String priceText = "";
	private List<Offer> listOffers = null;
	private LinearLayout linearLayoutStars = null;
	
	private byte[] imageData = null;

	public BookingListItem(
			String imageUrl, 
			String title, 
			String subTitle, 
			double latitude,
			double longitude,
			float distance,
			String distanceFormatted,
			String detailUrl,
			String keywords,
			String type,
			float starsCount, 
			String starsText,
			String categories,
			float price, 
			String priceText,
			List<Offer> listOffers,
			LinearLayout linearLayoutStars)
	{
		this.imageUrl = imageUrl;
		this.title = title;
		this.subTitle = subTitle;
		this.latitude = latitude;
		this.longitude = longitude;
		this.distance = distance;
		this.distanceFormatted = distanceFormatted;
		this.detailUrl = detailUrl;
		// Folds title, subtitle, keywords and categories into the one string that toString
		// returns; for example "Park", "Berlin", "spa" and "hotel" give "Park Berlin spa|hotel".
		this.keywords = title + " " + subTitle + " " + keywords + "|" + categories;
		this.type = type;
		this.starsCount = starsCount;
		this.starsText = starsText;
		this.price = price;
		this.priceText = priceText;
		this.listOffers = listOffers;
		this.linearLayoutStars = linearLayoutStars;
		this.imageData = null;
	}
	
	public static void setContext(Context context)
	{
		BookingListItem.context = context;
	}
	
	public static void setMaxQueueSize(int maxQueueSize)
	{
		BookingListItem.maxQueueSize = maxQueueSize;
	}
	
	/**
	 * @return the imageUrl
	 */
	public String getImageUrl() {
		return imageUrl;
	}

	/**
	 * @return the title
	 */
	public String getTitle() {
		return title;
	}

	/**
	 * @return the subTitle
	 */
	public String getSubTitle() {
		return subTitle;
	}

	/**
	 * @return the latitude
	 */
	public double getLatitude() {
		return latitude;
	}

	/**
	 * @return the longitude
	 */
	public double getLongitude() {
		return longitude;
	}
	
	public String getDetailUrl() {
		return detailUrl;
	}

	/**
	 * @return the distance
	 */
	public float getDistance() {
		return distance;
	}

	/**
	 * @return the formatted distance
	 */
	public String getDistanceFormatted() {
		return distanceFormatted;
	}
		
	public String getType() {
		return type;
	}

	public float getStarsCount() {
		return starsCount;
	}

	public String getStarsText() {
		return starsText;
	}

	public float getPrice() {
		return price;
	}

	public String getPriceText() {
		return priceText;
	}

	public LinearLayout getLinearLayoutStars() {
		return linearLayoutStars;
	}
	
	public List<Offer> getOffers() {
		return listOffers;
	}

	public void setImageData(byte[] imageData)
	{
		this.imageData = imageData;
	}
	
	public byte[] getImageData()
	{
		return imageData;
	}
	
	/**
	 * @param thumbnailLoaded whether the image has been loaded
	 */
	public void setImageLoaded(boolean thumbnailLoaded) {
		this.imageLoaded = thumbnailLoaded;
	}
	
	/**
	 * @return whether the image has been loaded
	 */
	public boolean isImageLoaded() {
		return imageLoaded;
	}
	
	@Override
	public String toString()
	{
		return keywords;
	}
	
	public void loadImage()
	{
		// addToQueue returns false for an item already waiting, so repeated getView calls for one
		// row start no extra tasks.
		if (BookingListItem.addToQueue(this))
		{
			// onPreExecute sets the running flag and runs at once inside execute on the calling
			// thread, so a second call right after finds the flag true and only queues its item.
			if (	  BookingListItem.loadImageTask == null
					||BookingListItem.loadImageTaskIsRunning == false)
			{
				BookingListItem.loadImageTask = new LoadImageTask();
				BookingListItem.loadImageTask.execute();
			}
		}
	}
	
	private static synchronized boolean addToQueue(BookingListItem bookingListItem)
	{
		boolean retVal = false;
		
		// equals is not overridden here, so duplicates are detected by identity.
		if (!BookingListItem.queue.contains(bookingListItem))
		{		
			BookingListItem.queue.add(bookingListItem);  
			
			// drop the oldest entries once the queue exceeds its maximum size
			if (BookingListItem.queue.size() > BookingListItem.maxQueueSize)
			{
				// With the default maximum of 20, a 21st entry gives excessCount 1 and removes
				// index 0, the oldest entry. The maximum is expected to be zero or more, since a
				// negative value makes excessCount larger than the list.
				int excessCount = BookingListItem.queue.size() - BookingListItem.maxQueueSize;
				
				for (int i = 0; i < excessCount; i++)
					BookingListItem.queue.remove(0);				
			}
			
			retVal = true;
		}
		
		return retVal;
	}
	
	private static synchronized BookingListItem peekQueue()
	{
		// Returns the head without removing it, so an item stays queued while its image downloads
		// and loadImage cannot queue it a second time meanwhile.
		return BookingListItem.queue.isEmpty() ? null : BookingListItem.queue.get(0);
	}
	
    private class LoadImageTask extends AsyncTask<Void, Void, Integer>
    {
		@Override
        protected void onPreExecute()
        {  
			BookingListItem.loadImageTaskIsRunning = true;
        }
        
        @Override
        protected Integer doInBackground(Void... args)
        {
        	BookingListItem bookingListItem;
        	// Keeps going until the queue is empty, so items queued while the task runs are
        	// handled by this same task.
        	while ((bookingListItem = BookingListItem.peekQueue()) != null)
        	{
	    		
		    	HttpManager httpManager = HttpManager.getInstance(BookingListItem.context);
		    	byte[] imageData = httpManager.httpGetByteArray(bookingListItem.getImageUrl());
		    	
		    	if (imageData != null)
		    	{
		    		bookingListItem.setImageData(imageData);
		    		bookingListItem.setImageLoaded(true);		
		    	}
		    	else 
		    	{
		    		// A failed download still marks the item loaded, so the adapter stops
		    		// requesting it and shows no image instead of retrying.
		    		bookingListItem.setImageLoaded(true);
		    	}	    	
		    	
		    	synchronized (BookingListItem.class)
		    	{
		    		// Removes by object rather than index, because trimming in addToQueue may have
		    		// shifted or already dropped this entry.
		    		BookingListItem.queue.remove(bookingListItem);
		    	}
		    	
		    	publishProgress();
        	}
       	
        	return 0;
        }
        
        @Override
        protected void onProgressUpdate(Void... args)
        {    	
        	((BookingList)BookingListItem.context).notifyDataSetChanged();
        }
        
        @Override
        protected void onPostExecute(Integer result) {        	
	    	// Handles items queued after the loop ended but before the flag was cleared by
	    	// starting a new task for them.
	    	if (BookingListItem.queue.size() == 0)
	    	{
	    		BookingListItem.loadImageTaskIsRunning = false;
	    	}
	    	else 
	    	{
	    		BookingListItem.loadImageTask = new LoadImageTask();
				BookingListItem.loadImageTask.execute();
	    	}
        }
    }
}
