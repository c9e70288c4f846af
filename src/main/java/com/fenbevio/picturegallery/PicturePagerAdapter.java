/*
 * Shows a swipeable pager of pictures downloaded from a list of URLs, one fragment per URL. The
 * adapter's constructor stores the context, URL array and size limit in static fields, and every
 * FragmentPicture reads them from there. Each fragment starts a background download in onCreate
 * and inflates its page in onCreateView. Whichever of those two finishes last calls createView,
 * which decodes the bytes at a reduced sample size. createView then either shows the bitmap and
 * reports the page as shareable to the PictureGallery activity, or hides the progress bar and
 * shows the text view.
 */
package com.fenbevio.picturegallery;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.fenbevio.R;
import com.fenbevio.manager.HttpManager;

public class PicturePagerAdapter extends FragmentPagerAdapter {

	//Class variables
	private static Context context;
	/**
	 * Static so that the static nested FragmentPicture can read them; constructing a new adapter
	 * overwrites them for every existing fragment.
	 */
	private static String[] urls;
	private static int maxSize;

	//Constructor
	public PicturePagerAdapter(FragmentManager fragementManager, Context context, String[] urls, int maxSize) {
		super(fragementManager);
		PicturePagerAdapter.context = context;
		PicturePagerAdapter.urls = urls;
		PicturePagerAdapter.maxSize = maxSize;	
	}

	//Get item method
	@Override
	public Fragment getItem(int position) {
		// Only the position travels in the arguments bundle; the fragment looks up its URL in the
		// static array when it is created.
		Fragment f = new FragmentPicture();
		Bundle args = new Bundle();
		args.putInt("position", position);
		f.setArguments(args);
		return f;
	}

	//Get count method
	@Override
	public int getCount() {
		return urls.length;
	}

	//Fragment Picture class
	public static class FragmentPicture extends Fragment {

		//Instance variables
		private int position;
		private String url;
		private byte[] imageData;
		private BitmapFactory.Options options;
		private View view;
		private boolean imageDataLoaded = false;
		private boolean shareable = false;

		//Class variables
		private static Bitmap image;

		//On create method
		@Override
		public void onCreate(Bundle savedInstanceState) 
		{
			super.onCreate(savedInstanceState);
			// When no adapter has set the static context, the fragment cannot find its URL, so it
			// asks the activity to remove it instead of loading.
			if(context == null)
			{
				((PictureGallery) getActivity()).removeFragment(getTag());
			}
			else
			{
				position = getArguments().getInt("position");
				url = urls[position];
				LoadImageTask loadImageTask = new LoadImageTask();
				loadImageTask.execute();
			}
		}

		//On create view method
		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
		{
			if(context == null)
			{
				return null;
			}
			else
			{
				view = LayoutInflater.from(getActivity().getApplicationContext()).inflate(R.layout.picture_gallery_item, null);
				// A tap anywhere on the page is passed to the activity's handleBars.
				view.setOnClickListener(new View.OnClickListener() 
				{

					@Override
					public void onClick(View v) 
					{
						((PictureGallery) context).handleBars();									
					}
				});

				// If the download finished before the view existed, build the page now; otherwise
				// onPostExecute will do it once the task ends.
				if(imageDataLoaded)
				{
					createView();
				}
				return view;
			}			
		}

		//Create view method
		private void createView()
		{
			ProgressBar progressBar = (ProgressBar) view.findViewById(R.id.progressBar);		
			// options is only assigned when imageData is non-null, so this check also keeps the
			// decode below from running without options.
			if(imageData != null)
			{
				// image is static, so it holds the last bitmap decoded by any FragmentPicture, not
				// this page's.
				image = BitmapFactory.decodeByteArray(imageData, 0, imageData.length, options);
				if(image != null)
				{
					ImageView imageView = (ImageView) view.findViewById(R.id.imageView);	
					progressBar.setVisibility(View.GONE);					
					imageView.setImageBitmap(image);
					// shareable guards the callback so each fragment reports its position to the
					// activity at most once.
					if(!shareable)
					{
						shareable = true;
						((PictureGallery) context).showShareButton(position);
					}									
				}
				else
				{
					TextView textView = (TextView) view.findViewById(R.id.textView);
					progressBar.setVisibility(View.GONE);
					textView.setVisibility(View.VISIBLE);
				}			
			}
			else
			{
				TextView textView = (TextView) view.findViewById(R.id.textView);
				progressBar.setVisibility(View.GONE);
				textView.setVisibility(View.VISIBLE);
			}
		}

		//Class LoadImageTask
		private class LoadImageTask extends AsyncTask<Void, Void, Integer> {

			//Do in background method
			@Override
			protected Integer doInBackground(Void... params) {
				imageData = HttpManager.getInstance(getActivity().getApplicationContext()).httpGetByteArray(url);					
				if(imageData != null) 
				{
					BitmapFactory.Options options = new BitmapFactory.Options();
					// This sampled decode only tests whether the bytes can be decoded; the bitmap
					// is not kept.
					options.inSampleSize = 8;
					Bitmap image = BitmapFactory.decodeByteArray(imageData, 0, imageData.length, options);
					if(image == null)
					{
						// On a failed test decode, the single byte in eof is appended and the
						// longer array replaces imageData, both for display and for getImageData.
						byte[] test = new byte[imageData.length+1];
						byte[] eof = { (byte) 0xD9 };					
						System.arraycopy(imageData, 0, test, 0, imageData.length);
						System.arraycopy(eof, 0, test, test.length-1, eof.length);
						imageData = test;
					}	
					BitmapFactory.Options bitmapFactoryOptions = new BitmapFactory.Options();
					bitmapFactoryOptions.inJustDecodeBounds = true;
					BitmapFactory.decodeByteArray(imageData, 0, imageData.length, bitmapFactoryOptions);					
					int scaleImage = 1;
					// Bounds-only decode gives the real size. Example: maxSize 1280 and a
					// 5120-pixel side give log(0.25)/log(0.5) = 2, so inSampleSize = 2^2 = 4. A
					// 3000-pixel side gives about 1.23, rounds to 1, so inSampleSize = 2.
					if(bitmapFactoryOptions.outHeight > maxSize || bitmapFactoryOptions.outWidth > maxSize)
					{
						scaleImage = (int) Math.pow(2, (int) Math.round(Math.log(maxSize / (double) Math.max(bitmapFactoryOptions.outHeight, bitmapFactoryOptions.outWidth)) / Math.log(0.5)));
					}
					FragmentPicture.this.options = new BitmapFactory.Options();	
					FragmentPicture.this.options.inSampleSize = scaleImage;
				}				
				return 0;
			}

			//Post execute method
			protected void onPostExecute(Integer integer)
			{
				// Set before createView so a view created afterwards also builds itself. If the
				// view already exists, it is filled in here on the UI thread.
				imageDataLoaded = true;
				if(view != null)
				{
					createView();
				}
			}
		}		

		//Getters
		public boolean isShareable()
		{
			return shareable;
		}

		public byte[] getImageData()
		{
			return imageData;
		}
	}
}
