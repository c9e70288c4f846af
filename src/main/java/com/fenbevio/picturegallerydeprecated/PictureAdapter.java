/*
 * Feeds the pages of a Gallery widget from two parallel arrays filled by PictureGallery:
 * low-resolution preview bitmaps and flags marking which positions have finished loading. The raw
 * bytes for each position are kept in a list. getView shows the preview, or the text view once
 * loading ended without a bitmap, and toggles the activity's share button. When bytes and a
 * preview exist, it starts DecodeBitmapTask to decode a screen-sized bitmap and swap it into the
 * most recently built ImageView. getItemId also reports each position to the activity.
 */
package com.fenbevio.picturegallerydeprecated;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.fenbevio.R;

import java.util.ArrayList;
import java.util.List;

public class PictureAdapter extends BaseAdapter {

	//Instance variables
	private Context context;
	private LayoutInflater layoutInflater;
	private Bitmap bitmap[];
	private DecodeBitmapTask decodeBitmapTask;
	private Bitmap image;
	private List<byte[]> imageData = new ArrayList<byte[]>();
	private boolean loaded[];
	/**
	 * positionPrev starts at -1 so the first getView call never takes the already-decoded branch.
	 */
	private int maxSize, position, positionPrev = -1;
	private ProgressBar progressBar;
	private ImageView imageView;
	private TextView textView;

	//Constructor
	public PictureAdapter(Context context, Bitmap[] bitmap, boolean[] loaded, int maxSize)  
	{	
		this.context = context;
		this.bitmap = bitmap;		
		this.loaded = loaded; 
		layoutInflater = ((Activity) context).getLayoutInflater();
		this.maxSize = maxSize;
	}

	//Get count method
	@Override
	public int getCount()
	{
		return bitmap.length;
	}

	//Get item method
	@Override
	public Object getItem(int position) 
	{
		return position;
	}

	//Get item id method
	@Override
	public long getItemId(int position) 
	{
		((PictureGallery) context).setPosition(position);
		// Besides returning the position as the id, the call above makes the activity update its
		// counter and caption for that position.
		return position;
	}

	//Get view method
	@Override
	public View getView(int position, View view, ViewGroup parent)
	{				
		// position and the three views are stored in fields because DecodeBitmapTask reads them:
		// position when it is built, imageView when it finishes.
		this.position = position;
		// A new row is inflated on every call; the passed-in view is not reused.
		view = layoutInflater.inflate(R.layout.picture_gallery_item_deprecated, parent, false);

		progressBar = (ProgressBar) view.findViewById(R.id.progressBar);
		imageView = (ImageView) view.findViewById(R.id.imageView);
		textView = (TextView) view.findViewById(R.id.textView);

		// Rebuilding the same position after its full-size bitmap was decoded reuses that bitmap
		// instead of decoding again.
		if(position == positionPrev && image != null)
		{
			imageView.setImageBitmap(image);
			((PictureGallery) context).showShareButton();
		}
		else
		{
			if(bitmap[position] != null)
			{
				progressBar.setVisibility(View.GONE);				
				imageView.setImageBitmap(bitmap[position]);
				((PictureGallery) context).showShareButton();
			}
			else
			{
				if(loaded[position])
				{
					progressBar.setVisibility(View.GONE);
					textView.setVisibility(View.VISIBLE);
				}
				((PictureGallery) context).hideShareButton();
			}
			// Clearing image before the new decode means a later call for this same position only
			// reuses a bitmap decoded for it.
			image = null;
			positionPrev = position;
			// Decoding needs bytes at this position and a preview. The size check covers positions
			// whose bytes have not been appended yet.
			if(position < imageData.size() && imageData.get(position) != null && bitmap[position] != null)
			{
				// Only one decode runs at a time; an earlier one is cancelled before a new task is
				// created for the current position.
				if(decodeBitmapTask != null)
				{
					decodeBitmapTask.cancel(true);
					decodeBitmapTask = new DecodeBitmapTask();
					decodeBitmapTask.execute();
				}
				else
				{
					decodeBitmapTask = new DecodeBitmapTask();	
					decodeBitmapTask.execute();
				}
			}	
		}				
		return view;
	}

	//Decode bitmap class
	private class DecodeBitmapTask extends AsyncTask<Void, Void, Void> {

		// Bytes of the position requested when the task was created on the UI thread.
		private final byte[] data = imageData.get(position);

		//Do in background method
		@Override
		protected Void doInBackground(Void... params) {							
			BitmapFactory.Options bitmapFactoryOptions = new BitmapFactory.Options();
			bitmapFactoryOptions.inJustDecodeBounds = true;
			BitmapFactory.decodeByteArray(data, 0, data.length, bitmapFactoryOptions);
			int scaleImage = 1;
			if(bitmapFactoryOptions.outHeight > maxSize || bitmapFactoryOptions.outWidth > maxSize)
			{
				// Example: maxSize 1920 and a 4000-pixel longest side give log(0.48)/log(0.5) ≈
				// 1.06, rounded to 1, so every second pixel is kept (inSampleSize 2).
				scaleImage = (int) Math.pow(2, (int) Math.round(Math.log(maxSize / (double) Math.max(bitmapFactoryOptions.outHeight, bitmapFactoryOptions.outWidth)) / Math.log(0.5)));
			}
			BitmapFactory.Options options = new BitmapFactory.Options();	
			options.inSampleSize = scaleImage;
			// Stored in the shared field so getView can reuse it when the same position is
			// rebuilt.
			image = BitmapFactory.decodeByteArray(data, 0, data.length, options);
			return null;					
		}

		//Post execute method
		protected void onPostExecute(Void result)
		{
			if(image != null)
			{
				// imageView is whatever getView found last, i.e. the view for the position this
				// task was created for.
				imageView.setImageBitmap(image);
			}
		}
	}

	//Add image data method
	public void addImageData(byte[] imageData)
	{
		// Entries are appended in loading order, so list index i matches gallery position i only
		// while every position adds exactly one entry.
		this.imageData.add(imageData);
	}

	//Get image data method
	public byte[] getImageData(int position)
	{
		return imageData.get(position);
	}

	//Set method
	public void setBitmap(int position, Bitmap bitmap)
	{
		this.bitmap[position] = bitmap;
		// loaded is set even when bitmap is null, which lets getView replace the progress bar with
		// the text view.
		this.loaded[position] = true;
	}
}
