/*
 * Holds one event's display fields and thumbnail, and runs one image loader shared by all items
 * through static state. loadImage puts the item in a static queue capped at maxQueueSize and
 * starts a LoadImageTask when none is running. The task downloads queue entries one at a time,
 * marks each one loaded and asks the EventsList set as context to redraw. setContext must be
 * called before any image is loaded, and the context has to be an EventsList.
 */
package com.fenbevio.events;

import android.content.Context;
import android.os.AsyncTask;

import com.fenbevio.manager.HttpManager;

import java.util.ArrayList;

/**
 * Item of the list
 * 
 * Load image asynchronously for each item
 */
public class EventsListItem {
	private String imageUrl;
	private String title;
	private String subTitle;
	private long timestamp;
	private long timestampTo;
	private String detailUrl;
	private String keywords;
	private String type;
	private String dateFormatted;
	private boolean allDay;

	private byte[] imageData;
	private boolean imageLoaded=false;
	
	private static Context context;
	/**
	 * The task reference and running flag are used on the UI thread. The queue is shared with the
	 * background download loop and guarded by the class lock.
	 */
	private static LoadImageTask loadImageTask=null;
	private static ArrayList<EventsListItem> queue=new ArrayList<EventsListItem>();
	private static boolean loadImageTaskIsRunning=false;
	/**
	 * Default cap until EventsList sets it to its visible row count.
	 */
	private static int maxQueueSize=20;

	public EventsListItem(String imageUrl, String title, String subTitle, long timestamp, long timestampTo, String detailUrl, String keywords, String type, String dateFormatted, boolean allDay){
		this.imageUrl=imageUrl;
		this.title=title;
		this.subTitle=subTitle;
		this.timestamp=timestamp;
		this.timestampTo=timestampTo;
		this.detailUrl=detailUrl;
		// Search text joins the title, the subtitle as passed in (without the date) and the feed
		// keywords. toString returns it.
		this.keywords=title+" "+subTitle+" "+keywords;
		this.type=type;
		this.dateFormatted=dateFormatted;
		this.allDay=allDay;
		
		imageData=null;
		
		// The displayed subtitle gets the formatted date on its own line, or is just the date when
		// the subtitle is empty.
		if(subTitle.length()!=0){
			this.subTitle=subTitle+"\n"+dateFormatted;
		}else{
			this.subTitle=dateFormatted;
		}
	}
	
	public static void setContext(Context context){
		EventsListItem.context=context;
	}
	
	public static void setMaxQueueSize(int maxQueueSize){
		EventsListItem.maxQueueSize=maxQueueSize;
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

	public long getTimestamp() {
		return timestamp;
	}
	
	public long getTimestampTo(){
		return timestampTo;
	}
	
	public String getDetailUrl() {
		return detailUrl;
	}
	
	public String getType() {
		return type;
	}

	public String getDateFormatted() {
		return dateFormatted;
	}
	
	public boolean getAllDay() {
		return allDay;
	}
	
	public void setImageData(byte[] imageData){
		this.imageData=imageData;
	}
	
	public byte[] getImageData(){
		return imageData;
	}
	
	public void setImageLoaded(boolean thumbnailLoaded){
		this.imageLoaded=thumbnailLoaded;
	}

	public boolean isImageLoaded(){
		return imageLoaded;
	}

	@Override
	public String toString(){
		return keywords;
	}
	
	/**
	 * Start loading image asynchronously
	 */
	public void loadImage(){
		if(addToQueue(this)){
			// Only a newly queued item can start a task. While one is running, new entries are
			// taken up by its loop instead.
			if(loadImageTask==null||loadImageTaskIsRunning==false){
				loadImageTask=new LoadImageTask();
				loadImageTask.execute();
			}
		}
	}
	
	/**
	 * Add item to list of items to be loaded
	 * 
	 * Limit items list to maximum number of visible items
	 * 
	 * @param eventsListItem item to add
	 * @return true if added to list
	 */
	private static synchronized boolean addToQueue(EventsListItem eventsListItem){
		// An item already in the queue is not added again and false is returned.
		if(!queue.contains(eventsListItem)){
			queue.add(eventsListItem);
			
			// Oldest entries are dropped first: with a cap of 20 and 22 queued, the first two go.
			// Dropped items stay not loaded, so the adapter queues them again when their rows are
			// drawn.
			if(queue.size()>maxQueueSize){
				int diff=queue.size()-maxQueueSize;
				
				for(int i=0; i<diff; i++){
					queue.remove(0);
				}
			}
			
			return true;
		}
		
		return false;
	}
	
	/**
	 * Load thumbnails in the background due to take much time.
	 * 
	 * @see AsyncTask
	 */
    private class LoadImageTask extends AsyncTask<Void, Void, Integer> {
    	@Override
		protected void onPreExecute(){
    		loadImageTaskIsRunning=true;
		}
    	
		@Override
		protected Integer doInBackground(Void... unused) {
			while(true){
				EventsListItem eventsListItem;
				// Only the head is read under the lock. The download runs outside it so loadImage
				// can keep adding entries in the meantime.
				synchronized(EventsListItem.class){
					if(queue.size()==0) break;
					eventsListItem=queue.get(0);
				}
				byte[] data=HttpManager.getInstance(context).httpGetByteArray(eventsListItem.getImageUrl());
				if(data!=null){
					eventsListItem.setImageData(data);
					eventsListItem.setImageLoaded(true);
				}else{
					// A failed download still marks the item loaded, so it is never queued again
					// and the adapter hides both image views.
					eventsListItem.setImageLoaded(true);
				}
				synchronized(EventsListItem.class){
					// Removed by object rather than by index, because trimming may have shifted or
					// dropped the entry during the download.
					queue.remove(eventsListItem);
				}
				publishProgress();
			}
			
			return 0;
		}
			
		@Override
		protected void onProgressUpdate(Void... unused) {
			((EventsList)EventsListItem.context).notifyDataSetChanged();
		}
		
		@Override
		protected void onPostExecute(Integer result) {
			// Entries added after the loop saw an empty queue, but before this runs, get a new
			// task. Otherwise the running flag is cleared so the next loadImage can start one.
			if(queue.size()==0){
				loadImageTaskIsRunning=false;
			}else{
				loadImageTask=new LoadImageTask();
				loadImageTask.execute();
			}
		}
    }
}
