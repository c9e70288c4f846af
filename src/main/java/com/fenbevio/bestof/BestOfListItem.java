/*
 * Holds the data for one list row and shares one static download queue across all items for their
 * thumbnails. loadImage adds the item to the queue and starts a LoadImageTask when none is
 * running; the task fetches queued images one at a time off the main thread, marks each item
 * loaded, and after each asks the list to refresh, through the registered fragment or else the
 * context cast to BestOfList. setContext must be called before any load, since downloads use the
 * static context.
 */
package com.fenbevio.bestof;

import android.content.Context;
import android.os.AsyncTask;

import com.fenbevio.manager.HttpManager;

import java.util.ArrayList;

public class BestOfListItem {
	private static LoadImageTask loadImageTask = null;
	/**
	 * Pending items, oldest first; the UI thread adds to it and the task's background thread reads
	 * and removes from it, hence the synchronized blocks on it.
	 */
	private static ArrayList<BestOfListItem> queue = new ArrayList<BestOfListItem>();
	/**
	 * Set in onPreExecute and cleared in onPostExecute only once the queue is empty; read and
	 * written only on the main thread.
	 */
	private static boolean loadImageTaskIsRunning = false;
	private static Context context;
	private static FragmentBestOfList fragmentBestOfList = null;
	/**
	 * Upper bound on queue length; when an add exceeds it, the oldest entries are dropped.
	 */
	private static int maxQueueSize = 20;
	
	private boolean imageLoaded = false;
	private String imageUrl, title, subTitle, detailUrl, keywords;
	private double latitude, longitude;
	private float distance;
	private String distanceFormatted;
	private byte[] imageData;
	private String type;
	private String pathAddition;
	private int backgroundColor;
	private int icon;
	private boolean usesLocation;
	
	

	public BestOfListItem(String imageUrl, String title, String subTitle, double latitude, double longitude, float distance, String distanceFormatted, String detailUrl, String keywords, String type, String pathAddition, int backgroundColor, int icon, boolean usesLocation) {
		this.imageUrl = imageUrl;
		this.title = title;
		this.subTitle = subTitle;		
		this.latitude = latitude;
		this.longitude = longitude;
		this.distance = distance;
		this.distanceFormatted = distanceFormatted;
		this.detailUrl = detailUrl;
		// Example: title "Cafe", subtitle "Main St" and keywords "coffee" give "Cafe Main St
		// coffee", which toString returns.
		this.keywords = title + " " + subTitle + " " + keywords;
		this.type = type;
		this.pathAddition = pathAddition;
		this.backgroundColor = backgroundColor;
		this.icon = icon;
		this.usesLocation = usesLocation;
		
		imageData = null;
	}
	
	
	public static void setContext(Context con) {
		context = con;
	}

	
	public static void setFragmentBestOfList(FragmentBestOfList fragment) {
		fragmentBestOfList = fragment;
	}
	
	
	public static void setMaxQueueSize(int maxSize) {
		maxQueueSize = maxSize;
	}

	
	public String getImageUrl() {
		return imageUrl;
	}


	public String getTitle() {
		return title;
	}
	
	
	public String getSubTitle() {
		return subTitle;
	}

	
	public double getLatitude() {
		return latitude;
	}
	
	
	public double getLongitude() {
		return longitude;
	}


	public String getDetailUrl() {
		return detailUrl;
	}


	public float getDistance() {
		return distance;
	}
	

	public String getDistanceFormatted() {
		return distanceFormatted;
	}
	

	public String getType() {
		return type;
	}
	
	
	public String getPathAddition() {
		return pathAddition;
	}
	
	
	public int getBackgroundColor() {
		return backgroundColor;
	}
	
	
	public int getIcon() {
		return icon;
	}
	

	public boolean getUsesLocation() {
		return usesLocation;
	}
	
	
	public void setImageData(byte[] imageData) {
		this.imageData = imageData;
	}


	public byte[] getImageData() {
		return imageData;
	}


	public void setImageLoaded(boolean thumbnailLoaded) {
		this.imageLoaded = thumbnailLoaded;
	}
	

	public boolean isImageLoaded() {
		return imageLoaded;
	}
	
	
	@Override
	public String toString() {
		return keywords;
	}


	/**
	 * Does nothing if the item is already queued, including while its own download runs. An item
	 * dropped from the queue by the size limit stays unloaded, so the next getView for it queues
	 * it again.
	 */
	public void loadImage() {
		if (addToQueue(this)) {
			// A new task starts only when none is running; a running task picks the item up
			// because its loop rereads the queue head each round.
			if (loadImageTask == null || !loadImageTaskIsRunning) {
				loadImageTask = new LoadImageTask();
				loadImageTask.execute();
			}
		}

	}

	
	/**
	 * Example with maxQueueSize 20: a 21st add makes the size 21 and diff 1, so the head is
	 * removed, even if it is the item being downloaded; the task's later remove then finds nothing
	 * and has no effect.
	 */
	private static boolean addToQueue(BestOfListItem listItem) {
		boolean added = false;
		synchronized (queue) {
		if (!queue.contains(listItem)) {
			queue.add(listItem);

			//remove images if queue is getting too long
			if (queue.size() > maxQueueSize) {
				int diff = queue.size() - maxQueueSize;
				for (int i = 0; i < diff; i ++) {
					queue.remove(0);
				}
			}

			added = true;
		}		
		}
		
		return added;
		
	}


	private class LoadImageTask extends AsyncTask<Void, Void, Integer> {
		@Override
		protected void onPreExecute() {
			loadImageTaskIsRunning = true;
		}


		/**
		 * Reads the head without removing it, so addToQueue keeps rejecting the item during its
		 * download; it leaves the queue only after being marked loaded. A null download still
		 * marks the item loaded with null data, which the adapter shows as no image.
		 */
		@Override
		protected Integer doInBackground(Void... params) {

	        // The queue is changed from the UI thread while this loop runs, so every access
	        // locks on the queue.
	        while (true) {
	        	BestOfListItem listItem;
	        	synchronized (queue) {
	        		if (queue.size() == 0) {
	        			break;
	        		}
	        		listItem = queue.get(0);
	        	}
				
				byte[] imageData = HttpManager.getInstance(context).httpGetByteArray(listItem.getImageUrl());
				if (imageData != null) {
					listItem.setImageData(imageData);
					listItem.setImageLoaded(true);
				} else {
					listItem.setImageLoaded(true);
				}
				
				synchronized (queue) {
					queue.remove(listItem);
				}
				
				publishProgress();
	        }
			
			return 0;
		}


		/**
		 * Runs on the main thread after each image; with no fragment registered, the static
		 * context must be a BestOfList or the cast fails.
		 */
		@Override
		protected void onProgressUpdate(Void... values) {	           
			if (fragmentBestOfList == null) {
				((BestOfList) context).notifyDataSetChanged();
			} else {
				fragmentBestOfList.notifyDataSetChanged();
			}
		}


		/**
		 * An item queued after the loop found the queue empty, but while loadImageTaskIsRunning
		 * was still true, started no task; seeing a non-empty queue here, a fresh task is started
		 * so that item still loads.
		 */
		@Override
		protected void onPostExecute(Integer result) {
	        boolean queueEmpty;
	        synchronized (queue) {
	        	queueEmpty = queue.size() == 0;
	        }
	        if (queueEmpty) {
	        	loadImageTaskIsRunning = false;
	        } else {
	        	loadImageTask = new LoadImageTask();
	        	loadImageTask.execute();        	
	        }
		}

		
	}


}
