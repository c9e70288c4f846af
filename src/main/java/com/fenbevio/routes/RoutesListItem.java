/*
 * Holds one route's data plus its lazily fetched thumbnail, and runs one bounded download queue
 * shared by all items. loadImage adds an item to a static queue and starts an AsyncTask if none is
 * running. The task fetches queued images one at a time over HTTP, stores the bytes on each item,
 * and after each one refreshes the list through the static context. setContext must be called
 * first with a RoutesList, since the task both downloads through it and casts it to refresh.
 */
package com.fenbevio.routes;

import android.content.Context;
import android.os.AsyncTask;

import com.fenbevio.manager.HttpManager;

import java.util.ArrayList;

public class RoutesListItem {
	
	private String imageUrl;
	private String title;
	private String subTitle;
	private double latitude;
	private double longitude;
	private String detailUrl;
	private String type;
	private String icon;
	private int iconColor;
	private String keywords;
	private float duration;
	private float length;
	private int heightDifference;
	private boolean imageLoaded = false;
	private byte[] imageData;
	
	private static Context context;
	private static LoadImageTask loadImageTask = null;
	private static ArrayList<RoutesListItem> queue = new ArrayList<RoutesListItem>();
	private static boolean loadImageTaskIsRunning = false;
	/**
	 * Cap on pending downloads; when it is exceeded, the oldest queued entries are dropped.
	 */
	private static int maxQueueSize = 20;

	public RoutesListItem(String imageUrl, String title, String subTitle,
			double latitude, double longitude, String detailUrl, String keywords,  String type, String icon, int iconColor, float duration, float length, int heightDifference) {
		
		this.imageUrl = imageUrl;
		this.title = title;
		this.subTitle = subTitle;
		this.latitude = latitude;
		this.longitude = longitude;
		this.detailUrl = detailUrl;
		// Title and subtitle are put before the keywords, and toString returns the result: "Lake",
		// "Loop" and "water" give "Lake Loop water".
		this.keywords = title + " " + subTitle + " " + keywords;
		this.type = type;
		this.icon = icon;
		this.iconColor = iconColor;
		this.duration = duration;
		this.length = length;
		this.heightDifference = heightDifference;
		
		imageData = null;
	}
	
	public static void setContext (Context context) {
		RoutesListItem.context = context;
	}
	
	public static void setMaxQueueSize (int maxQueueSize) {
		RoutesListItem.maxQueueSize = maxQueueSize;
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

	public String getType() {
		return type;
	}

	public String getIcon() {
		return icon;
	}
	
	public int getIconColor() {
		return iconColor;
	}
	
	public float getDuration() {
		return duration;
	}
	
	public float getLength() {
		return length;
	}

	public int getHeightDifference() {
		return heightDifference;
	}

	public void setImageData(byte[] content) {
		this.imageData = content;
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
	
	public void loadImage() {
		// A task starts only when this item was newly queued and no task is running; otherwise the
		// running task picks the item up from the queue.
		if (addToQueue(this) && (loadImageTask == null || loadImageTaskIsRunning == false)) {
			loadImageTask = new LoadImageTask();
			loadImageTask.execute();
		}
	}
	
	
	private static synchronized boolean addToQueue(RoutesListItem routesListItem) {
		boolean added = false;
		// contains uses equals, which this class does not override, so only the same object counts
		// as a duplicate. Trimming drops from the head, e.g. a cap of 20 with 21 queued removes
		// the oldest one, which stays not loaded, so the adapter queues it again on its next
		// redraw.
		if (queue.contains(routesListItem) == false) {
			queue.add(routesListItem);
			added = true;
			if (queue.size() > maxQueueSize) {
				int difference = queue.size()-maxQueueSize;
				for (int i = 0; i < difference; i++) {
					queue.remove(0);
				}
			}
		}
		return added;
	}
	
	
	private class LoadImageTask extends AsyncTask<Void, Void, Integer> {
		
		@Override
		protected void onPreExecute() {
			loadImageTaskIsRunning = true;
		}
		
		@Override
		protected Integer doInBackground(Void... params) {
			
			// Runs off the UI thread while the queue list is changed from the UI thread by
			// addToQueue, so every access to it holds the class lock.
			while (true) {
				RoutesListItem routesListItem;
				synchronized (RoutesListItem.class) {
					if (queue.size() == 0) {
						break;
					}
					routesListItem = queue.get(0);
				}
				byte[] content = HttpManager.getInstance(context).httpGetByteArray(routesListItem.getImageUrl());
				if (content != null) {
					routesListItem.setImageData(content);
					routesListItem.setImageLoaded(true);
				}
				else {
					// A failed fetch still marks the item loaded, with no data, so the adapter
					// hides the thumbnail instead of queuing it again.
					routesListItem.setImageLoaded(true);
				}
				
				synchronized (RoutesListItem.class) {
					// Removes by object rather than by index, because addToQueue may have trimmed
					// the head during the download.
					queue.remove(routesListItem);
				}
				
				// Each finished item triggers onProgressUpdate on the UI thread, which redraws the
				// list.
				publishProgress();
			}
			
			return 0;
	    }
		
		@Override
	    protected void onProgressUpdate(Void... values) {
			((RoutesList)context).notifyDataSetChanged();
		}

		@Override
	    protected void onPostExecute(Integer result) {
			// Items queued after the loop found the queue empty, but before this runs, saw the
			// running flag still set and started no task, so a new task is started for them here.
			if (queue.size() == 0) {
				loadImageTaskIsRunning = false;
			}
			else {
				loadImageTask = new LoadImageTask();
				loadImageTask.execute();
			}
	    }
	}
}
