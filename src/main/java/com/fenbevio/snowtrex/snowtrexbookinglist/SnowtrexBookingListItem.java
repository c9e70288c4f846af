/*
 * Holds the data for one booking list row and loads its thumbnail through a queue shared by all
 * items. loadImage adds the item to a static queue capped at maxQueueSize and starts a
 * LoadImageTask if none is running. The task downloads queued images one at a time off the UI
 * thread and marks each item loaded even when the download returned nothing. After each image it
 * asks the list to redraw, either through the static context cast to SnowtrexBookingList or
 * through fragmentInterfaceHome, so one of these must be set before images load. All queue access
 * goes through the class monitor.
 */
package com.fenbevio.snowtrex.snowtrexbookinglist;

import android.content.Context;
import android.os.AsyncTask;

import com.fenbevio.main.FragmentInterfaceHome;
import com.fenbevio.manager.HttpManager;

import java.util.ArrayList;

public class SnowtrexBookingListItem {

	private String imageUrl;
	private String title;
	private String subTitle;
	private String detailUrl;
	private String type;
	private String price;
	private int priceColor;
	private float starsCount;
	private String starsType;
	private String offerId;
	private int flag;
	private boolean imageLoaded = false;
	private byte[] imageData = null;
	private String keywords;

	/**
	 * These static fields are shared by every item, so there is only one queue and at most one
	 * loader chain at a time.
	 */
	private static FragmentInterfaceHome fragmentInterfaceHome;
	private static LoadImageTask loadImageTask = null;
	private static ArrayList<SnowtrexBookingListItem> queue = new ArrayList<SnowtrexBookingListItem>();
	private static boolean loadImageTaskIsRunning = false;
	private static Context context = null;
	private static int maxQueueSize = 20;

	public SnowtrexBookingListItem(String imageUrl, String title, String subTitle, String detailUrl, String type, String price, int priceColor, float starsCount, String starsType, String offerId, int flag) {
		this.imageUrl = imageUrl;
		this.title = title;
		this.subTitle = subTitle;
		this.detailUrl = detailUrl;
		this.type = type;
		this.price = price;
		this.priceColor = priceColor;
		this.starsCount = starsCount;
		this.starsType = starsType;
		this.offerId = offerId;
		this.flag = flag;
		// The joined title and subtitle are what toString returns, so anything that matches items
		// by their text searches both.
		keywords = title + " " + subTitle;
	}

	public static void setFragementInterfaceHome(FragmentInterfaceHome fragmentInterfaceHome) {
		SnowtrexBookingListItem.fragmentInterfaceHome = fragmentInterfaceHome;
	}

	public static void setContext(Context context) {
		SnowtrexBookingListItem.context = context;
	}

	public static void setMaxQueueSize(int maxQueueSize) {
		SnowtrexBookingListItem.maxQueueSize = maxQueueSize;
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

	public String getDetailUrl() {
		return detailUrl;
	}

	public String getType() {
		return type;
	}

	public String getPrice() {
		return price;
	}

	public int getPriceColor() {
		return priceColor;
	}

	public float getStarsCount() {
		return starsCount;
	}

	public String getStarsType() {
		return starsType;
	}

	public String getOfferId() {
		return offerId;
	}

	public int getFlag() {
		return flag;
	}

	public void setImageData(byte[] thumbnail) {
		imageData = thumbnail;
	}

	public byte[] getImageData() {
		return imageData;
	}

	public void setImageLoaded(boolean thumbnailLoaded) {
		imageLoaded = thumbnailLoaded;
	}

	public boolean isImageLoaded() {
		return imageLoaded;
	}

	@Override
	public String toString() {
		return keywords;
	}

	public void loadImage() {
		// A task is started only when the item is newly queued; an item already waiting does not
		// trigger another task.
		if (addToQueue(this)) {
			// The running flag is set in onPreExecute and cleared only when onPostExecute finds
			// the queue empty.
			if (loadImageTask == null || !loadImageTaskIsRunning) {
				loadImageTask = new LoadImageTask();
				loadImageTask.execute();
			}
		}
	}

	/**
	 * contains uses the inherited identity equals, so two separate items with the same URL are
	 * both queued. When the size passes the cap the oldest entries go: with a cap of 20 and 21
	 * entries, diff is 1 and index 0 is removed.
	 */
	private static synchronized boolean addToQueue(SnowtrexBookingListItem snowtrexBookingListItem) {
		boolean added = false;
		if (!queue.contains(snowtrexBookingListItem)) {
			queue.add(snowtrexBookingListItem);
			if (queue.size() > maxQueueSize) {
				int diff = queue.size() - maxQueueSize;
				for (int i = 0; i < diff; i++) {
					queue.remove(0);
				}
			}
			added = true;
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
			while (true) {
				// Get first
				SnowtrexBookingListItem snowtrexBookingListItem;
				synchronized (SnowtrexBookingListItem.class) {
					if (queue.isEmpty()) {
						break;
					}
					// The head is read but left in the queue during the download, so loadImage
					// sees it as queued and does not add it again.
					snowtrexBookingListItem = queue.get(0);
				}
				byte[] imageData = HttpManager.getInstance(context).httpGetByteArray(snowtrexBookingListItem.getImageUrl());
				if (imageData != null) {
					snowtrexBookingListItem.setImageData(imageData);
					snowtrexBookingListItem.setImageLoaded(true);
				} else {
					snowtrexBookingListItem.setImageLoaded(true);
				}
				synchronized (SnowtrexBookingListItem.class) {
					// Removed by reference rather than by index because trimming or new additions
					// may have shifted the queue during the download.
					queue.remove(snowtrexBookingListItem);
				}
				// Triggers onProgressUpdate on the UI thread after each image.
				publishProgress();
			}
			return 0;
		}

		@Override
		protected void onProgressUpdate(Void... values) {
			// A set context takes priority over fragmentInterfaceHome.
			if (context != null) {
				((SnowtrexBookingList) context).notifyDataSetChanged();
			} else {
				fragmentInterfaceHome.notifyDataSetChanged();
			}
		}

		@Override
		protected void onPostExecute(Integer result) {
			boolean queueEmpty;
			synchronized (SnowtrexBookingListItem.class) {
				queueEmpty = queue.isEmpty();
			}
			// Items can arrive after the loop exits while the running flag is still true, and
			// loadImage then starts no task, so a new one is started here to pick them up.
			if (queueEmpty) {
				loadImageTaskIsRunning = false;
			} else {
				loadImageTask = new LoadImageTask();
				loadImageTask.execute();
			}
		}
	}

}
