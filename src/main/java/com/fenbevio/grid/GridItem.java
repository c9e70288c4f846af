/*
 * Holds one grid entry's display data and its loaded image, and runs one download queue shared by
 * all entries whose thumbnail comes from an image URL. loadImage adds the entry to a static list
 * capped at maxQueueSize and starts an AsyncTask when none is running. The task takes entries from
 * the head, fetches each URL through HttpManager, stores the bytes and asks the static fragment to
 * refresh after each one. setContext and setFragmentGrid must be called before the first
 * loadImage, since the task uses both.
 */
package com.fenbevio.grid;

import android.content.Context;
import android.os.AsyncTask;

import com.fenbevio.manager.HttpManager;

import java.util.ArrayList;

public class GridItem {
	private static Context context;
	private static FragmentGrid fragmentGrid;
	private static LoadImageTask loadImageTask = null;
	private static ArrayList<GridItem> queue = new ArrayList<GridItem>();
	/**
	 * Set in onPreExecute and cleared in onPostExecute only once the queue is empty, so loadImage
	 * starts a task only when none is running.
	 */
	private static boolean loadImageTaskIsRunning = false;
	private static int maxQueueSize = 20;
	private String imageUrl;
	private String title;
	private String detailUrl;
	private String type;
	private int backgroundColor;
	private String webUrl;
	private boolean webUrlError;

	private byte[] imageData;
	private boolean imageLoaded = false;

	public GridItem(String imageUrl, String title, String detailUrl, String type, int backgroundColor, String webUrl) {
		this.imageUrl = imageUrl;
		this.title = title;
		this.detailUrl = detailUrl;
		this.type = type;
		this.backgroundColor = backgroundColor;
		this.webUrl = webUrl;
	}

	public String getImageUrl() {
		return imageUrl;
	}

	public String getTitle() {
		return title;
	}

	public String getDetailUrl() {
		return detailUrl;
	}

	public String getType() {
		return type;
	}
	
	public int getBackgroundColor() {
		return backgroundColor;
	}

	public String getWebUrl() {
		return webUrl;
	}

	public boolean getWebUrlError() {
		return webUrlError;
	}

	public void setWebUrlError(boolean webUrlError) {
		this.webUrlError = webUrlError;
	}

	public void loadImage() {
		if (addToQueue(this)) {
			// A task is started only when addToQueue accepted the item.
			if (loadImageTask == null || !loadImageTaskIsRunning) {
				loadImageTask = new LoadImageTask();
				loadImageTask.execute();
			}
		}
	}

	private class LoadImageTask extends AsyncTask<Void, Void, Integer> {
		@Override
		protected void onPreExecute() {
			loadImageTaskIsRunning = true;
		}

		@Override
		protected Integer doInBackground(Void... params) {
			// The queue is read here off the main thread while addToQueue changes it on the main
			// thread; both hold the class lock while touching it.
			while (true) {
				GridItem gridItem;
				synchronized (GridItem.class) {
					if (queue.size() == 0) {
						break;
					}
					// Reads the head without removing it, so addToQueue still finds the item while
					// it downloads and does not add it again.
					gridItem = queue.get(0);
				}
				byte[] imageData = HttpManager.getInstance(context).httpGetByteArray(gridItem.getImageUrl());
				if (imageData != null) {
					gridItem.setImageData(imageData);
					gridItem.setImageLoaded(true);
				} else {
					// A failed download still marks the item loaded with null data, so later binds
					// do not queue it again.
					gridItem.setImageLoaded(true);
				}
				synchronized (GridItem.class) {
					// Removed by object rather than by index, because addToQueue may have dropped
					// head entries while the download ran.
					queue.remove(gridItem);
				}
				// Causes onProgressUpdate to run on the main thread, refreshing the grid once per
				// finished item.
				publishProgress();
			}

			return 0;
		}

		@Override
		protected void onProgressUpdate(Void... values) {
			fragmentGrid.notifyDataSetChanged();
		}

		@Override
		protected void onPostExecute(Integer result) {
			if (queue.size() == 0) {
				loadImageTaskIsRunning = false;
			} else {
				// Items queued after the loop found the queue empty are handled by a fresh task.
				loadImageTask = new LoadImageTask();
				loadImageTask.execute();
			}
		}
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

	public static void setContext(Context context) {
		GridItem.context = context;
	}

	public static void setFragmentGrid(FragmentGrid fragmentGrid) {
		GridItem.fragmentGrid = fragmentGrid;
	}

	public static void setMaxQueueSize(int maxQueueSize) {
		GridItem.maxQueueSize = maxQueueSize;
	}
	
	// Drops the oldest entries when the queue grows beyond maxQueueSize
	private static synchronized boolean addToQueue(GridItem gridItem) {
		boolean result = false;
		// GridItem declares no equals, so this only matches the same object.
		if (!queue.contains(gridItem)) {
			queue.add(gridItem);
			
			if (queue.size() > maxQueueSize) {
				// With the default cap of 20, a 21st entry gives diff 1 and removes index 0, the
				// oldest; dropped entries stay not loaded, so their next bind calls loadImage
				// again.
				int diff = queue.size() - maxQueueSize;
				for (int i = 0; i < diff; i++) {
					queue.remove(0);
				}
			}
			
			result = true;
		}
		
		return result;
	}
}
