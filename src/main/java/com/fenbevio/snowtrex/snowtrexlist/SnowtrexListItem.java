/*
 * Holds one parsed list entry and loads its thumbnail in the background. All items share one
 * static queue and one LoadImageTask reference. loadImage enqueues the item and starts a task when
 * none is running. The task downloads queued images head first, marks each item loaded, and after
 * each one tells the SnowtrexList held in the static context to redraw.
 */
package com.fenbevio.snowtrex.snowtrexlist;

import android.content.Context;
import android.os.AsyncTask;

import com.fenbevio.manager.HttpManager;

import java.util.ArrayList;

public class SnowtrexListItem
{
	private String imageUrl;
	private String title;
	private String subTitle;
	private String detailUrl;
	private String type;
	private String price;
	private int priceColor;
	/**
	 * Title and subtitle joined by a space; toString returns it.
	 */
	private String keywords;
	
	private static Context context;
	
	/**
	 * Set true after any download attempt, even one that returned no data, so the adapter does not
	 * request a failed image again.
	 */
	private boolean imageLoaded = false;
	private byte[] imageData = null;
	
	private static LoadImageTask loadImageTask = null;
	private static ArrayList<SnowtrexListItem> queue = new ArrayList<SnowtrexListItem>();
	private static boolean loadImageTaskIsRunning = false;
	private static int maxQueueSize = 20;
	
	public SnowtrexListItem(String imageUrl, String title, String subTitle, String detailUrl, String type, String price, int priceColor)
	{
		this.imageUrl = imageUrl;
		this.title = title;
		this.subTitle = subTitle;
		this.detailUrl = detailUrl;
		this.type = type;
		this.price = price;
		this.priceColor = priceColor;
		keywords = title + " " + subTitle;
	}
	
	public static void setContext(Context context)
	{
		SnowtrexListItem.context = context;
	}
	
	public static void setMaxQueueSize(int maxQueueSize)
	{
		SnowtrexListItem.maxQueueSize = maxQueueSize;
	}

	public String getImageUrl()
	{
		return imageUrl;
	}

	public String getTitle()
	{
		return title;
	}
	
	public String getSubTitle()
	{
		return subTitle;
	}
	
	public String getDetailUrl()
	{
		return detailUrl;
	}
	
	public String getType()
	{
		return type;
	}

	public String getPrice()
	{
		return price;
	}

	public int getPriceColor()
	{
		return priceColor;
	}
	
	public void setImageData(byte[] imageData)
	{
		this.imageData = imageData;
	}
	
	public byte[] getImageData()
	{
		return imageData;
	}

	public void setImageLoaded(boolean thumbnailLoaded)
	{
		this.imageLoaded = thumbnailLoaded;
	}
	
	public boolean isImageLoaded()
	{
		return imageLoaded;
	}
	
	@Override
	public String toString()
	{
		return keywords;
	}
	
	private class LoadImageTask extends AsyncTask<Void, Void, Integer>
	{
		@Override
		protected void onPreExecute()
		{
			// onPreExecute runs inside execute on the calling thread, so the flag is already true
			// when loadImage next checks it.
			loadImageTaskIsRunning = true;
		}
		
		@Override
		protected Integer doInBackground(Void... params)
		{
			// The emptiness check is repeated under the lock because addToQueue may trim the queue
			// meanwhile. The head stays queued during its download, so addToQueue still treats it
			// as present.
			while (queue.size() > 0)
			{
				SnowtrexListItem item;
				synchronized (SnowtrexListItem.class)
				{
					if (queue.isEmpty())
						break;
					item = queue.get(0);
				}
				
				byte[] data = HttpManager.getInstance(context).httpGetByteArray(item.getImageUrl());

				if (data != null)
				{
					item.setImageData(data);
					item.setImageLoaded(true);
				}
				else
					item.setImageLoaded(true);
				
				synchronized (SnowtrexListItem.class)
				{
					// remove(Object) relies on equals, which this class leaves as identity;
					// nothing happens if trimming already dropped the item.
					queue.remove(item);
				}
				
				publishProgress();
			}
			
			return 0;
		}
		
		@Override
		protected void onProgressUpdate(Void... progress)
		{
			((SnowtrexList)context).notifyDataSetChanged();
		}
		
		@Override
		protected void onPostExecute(Integer result)
		{
			// Items queued after the loop ended are picked up here by starting a fresh task.
			if (queue.size() == 0)
				loadImageTaskIsRunning = false;
			else
			{
				loadImageTask = new LoadImageTask();
				loadImageTask.execute();
			}
		}
	}
	
	public void loadImage()
	{
		if (addToQueue(this))
			if (loadImageTask == null || !loadImageTaskIsRunning)
			{
				loadImageTask = new LoadImageTask();
				loadImageTask.execute();
			}
	}
	
	private static synchronized boolean addToQueue(SnowtrexListItem item)
	{
		// Returns false for an item already queued, so loadImage starts nothing. Trimming drops
		// the oldest requests: with maxQueueSize 3, adding a fourth item removes the first.
		if (!queue.contains(item))
		{
			queue.add(item);
			
			if (queue.size() > maxQueueSize)
			{
				int diff = queue.size() - maxQueueSize;
				for (int i=0; i<diff; i++)
					queue.remove(0);
			}
			
			return true;
		}
		else
			return false;
	}
}
