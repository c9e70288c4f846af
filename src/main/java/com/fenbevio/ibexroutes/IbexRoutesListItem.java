package com.fenbevio.ibexroutes;

import android.content.Context;
import android.os.AsyncTask;

import com.fenbevio.manager.HttpManager;

import java.util.ArrayList;

/**
 * Class representing each item in IbexRoutesList
 */
public class IbexRoutesListItem {
	/** Title */
	private String title;
	
	/** Image url */
	private String imageUrl;

	/** Latitude */
	private double latitude;
	
	/** Longitude */
	private double longitude;
	
	/** Distance */
	private float distance;
	
	/** Url */
	private String url;
	
	/** Type */
	private String type;
	
	/** Icon */
	private int icon;
	
	/** Icon background color */
	private int iconBackgroundColor;
	
	/** Icon available */
	private boolean iconAvailable;
	
	/** Duration */
	private int duration;
	
	/** Duration formatted */
	private String durationFormatted;
	
	/** Length */
	private int length;
	
	/** Length formatted */
	private String lengthFormatted;
	
	/** Altitude up */
	private int altitudeUp;
	
	/** Altitude up formatted */
	private String altitudeUpFormatted;
	
	/** Altitude down */
	private int altitudeDown;
	
	/** Altitude down formatted */
	private String altitudeDownFormatted;
	
	/** Image data */
	private byte[] imageData;
	
	/** Queue */
	private static ArrayList<IbexRoutesListItem> queue = new ArrayList<IbexRoutesListItem>();
	
	/** LoadImageTask status */
	private static boolean loadImageTaskIsRunning = false;
	
	/** LoadImageTask */
	private static LoadImageTask loadImageTask = null;
	
	/** Max queue size */
	private static int maxQueueSize = 20;
	
	/** Context */
	private static Context context;
	
	/** Image loaded */
	private boolean imageLoaded = false;
	
	/** Class LoadImageTask */
	private class LoadImageTask extends AsyncTask<Void, Void, Integer> {
		/** Method called before task execution */
		@Override
	    protected void onPreExecute() {
			// This flag, not a null check on the task, decides in loadImage whether a new task
			// must be started.
			loadImageTaskIsRunning = true;
		}

		/** Method called during task execution */
		@Override
		protected Integer doInBackground(Void... params) {
			// Items added from the UI thread while this loop runs are picked up, because the loop
			// reads the shared static queue again on each pass.
			while(queue.size() > 0){				
				IbexRoutesListItem ibexRoutesListItem;
				synchronized(queue){
					if(queue.isEmpty()){
						break;
					}
					ibexRoutesListItem = queue.get(0);
				}
				// HttpManager and the progress callback both use the static context, so setContext
				// must be called before any item loads.
				byte[] byteArray = HttpManager.getInstance(context).httpGetByteArray(ibexRoutesListItem.getImageUrl());
				
				if(byteArray != null){
					ibexRoutesListItem.setImageData(byteArray);
					ibexRoutesListItem.setImageLoaded(true);				
				}else{
					// A failed download is still marked loaded, so the row is not queued again on
					// every redraw.
					ibexRoutesListItem.setImageLoaded(true);	
				}
				
				// Removal is by object, not index 0, because addToQueue may have trimmed the head
				// while the download ran.
				synchronized(queue){
					queue.remove(ibexRoutesListItem);
				}
				// Each finished image triggers a list refresh so its row can rebind.
				publishProgress();
			}
			
			return 0;
		}
		
		/** Method called to update UI during task execution */
		@Override
	    protected void onProgressUpdate(Void... progress) {	
			((IbexRoutesList)context).notifyDataSetChanged();
	    }
		
		/** Method called once task is completed */
		@Override
		protected void onPostExecute(Integer result) {
			// Items may have been queued after the loop ended. In that case a fresh task is
			// started instead of clearing the running flag.
			if(queue.size() == 0){
				loadImageTaskIsRunning = false;
			}else{
				loadImageTask = new LoadImageTask();
				loadImageTask.execute();
			}
		}
	}
	
	/** Initialize context */
	public static void setContext(Context context){
		IbexRoutesListItem.context = context;
	}
	
	/** Set max queue size */
	public static void setMaxQueueSize(int size){
		maxQueueSize = size;
	}
	
	/** Class constructor */
	public IbexRoutesListItem(String imageUrl, String title, double latitude, double longitude, float distance, String url, String type, int icon, int iconBackgroundColor, boolean iconAvailable, int duration, String durationFormatted, int length, String lengthFormatted, int altitudeUp, String altitudeUpFormatted, int altitudeDown, String altitudeDownFormatted){
		this.imageUrl = imageUrl;
		this.title = title;		
		this.latitude = latitude;
		this.longitude = longitude;
		this.distance = distance;
		this.url = url;
		this.type = type;
		this.icon = icon;
		this.iconBackgroundColor = iconBackgroundColor;
		this.iconAvailable = iconAvailable;
		this.duration = duration;
		this.durationFormatted = durationFormatted;
		this.length = length;
		this.lengthFormatted = lengthFormatted;
		this.altitudeUp = altitudeUp;
		this.altitudeUpFormatted = altitudeUpFormatted;
		this.altitudeDown = altitudeDown;
		this.altitudeDownFormatted = altitudeDownFormatted;
		this.imageData = null;		
	}
	
	/** Getter image url */
	public String getImageUrl(){
		return imageUrl;
	}
	
	/** Get title */
	public String getTitle(){
		return title;
	}	
	
	/** Get latitude */
	public double getLatitude() {
		return latitude;
	}

	/** Get longitude */
	public double getLongitude() {
		return longitude;
	}
	
	/** Get distance */
	public float getDistance() {
		return distance;
	}
	
	/** Get url */
	public String getUrl(){
		return url;
	}
	
	/** Get type */
	public String getType(){
		return type;
	}
	
	/** Get icon */
	public int getIcon() {
		return icon;
	}
	
	/** Get icon background color */
	public int getIconBackgroundColor() {
		return iconBackgroundColor;
	}
	
	/** Get icon available */
	public boolean isIconAvailable() {
		return iconAvailable;
	}
	
	/** Get duration */
	public int getDuration() {
		return duration;
	}
	
	/** Get duration formatted */
	public String getDurationFormatted() {
		return durationFormatted;
	}
	
	/** Get length */
	public int getLength() {
		return length;
	}
	
	/** Get length formatted */
	public String getLengthFormatted() {
		return lengthFormatted;
	}
	
	/** Get altitude up */
	public int getAltitudeUp() {
		return altitudeUp;
	}
	
	/** Get altitude up formatted */
	public String getAltitudeUpFormatted() {
		return altitudeUpFormatted;
	}
	
	/** Get altitude down */
	public int getAltitudeDown() {
		return altitudeDown;
	}
	
	/** Get altitude down formatted */
	public String getAltitudeDownFormatted() {
		return altitudeDownFormatted;
	}
	
	/** Setter image data */
	public void setImageData(byte[] imageData){
		this.imageData = imageData;
	}
	
	/** Getter image data */
	public byte[] getImageData(){
		return imageData;
	}
	
	/** Setter image loaded */
	public void setImageLoaded(boolean thumbnailLoaded){
		this.imageLoaded = thumbnailLoaded;
	}
	
	/** Getter image loaded */
	public boolean isImageLoaded(){
		return imageLoaded;
	}
	
	/** Method called when calling .toString() */
	@Override
	public String toString(){
		return title;
	}
	
	/** Load thumbnail */
	public void loadImage(){
		// A task is started only when the item is newly queued and no task is currently running.
		if(addToQueue(this) == true){
			if (loadImageTask == null || loadImageTaskIsRunning == false) {
				loadImageTask = new LoadImageTask();
				loadImageTask.execute();
			}		
		}
	}
	 
	/**
	 * Adds an item to the shared static queue unless the same item is already there. Returns true
	 * only when the item was added.
	 */
	private static boolean addToQueue(IbexRoutesListItem item){
		boolean addedToQueue = false;
		
		// contains uses equals, which this class does not override, so duplicates are detected by
		// instance identity.
		synchronized(queue){
		if(queue.contains(item) == false){
			queue.add(item);
			
			// The oldest entries are dropped from the front once the limit is passed. For example,
			// with a limit of 20 and 23 entries, the first 3 are removed.
			if(queue.size() > maxQueueSize){
				int removeCount = queue.size() - maxQueueSize;
				
				for(int i = 0; i < removeCount; i++){
					queue.remove(0);
				}
			}
			
			addedToQueue = true;
		}
		}
		
		return addedToQueue;
	}
}
