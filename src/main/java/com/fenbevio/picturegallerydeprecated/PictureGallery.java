/*
 * Activity that shows a list of pictures in a Gallery with a counter, a caption bar and a share
 * button. LoadXmlIntentTask gets the URLs and captions either directly from intent extras or by
 * downloading an XML list, caching it and parsing it. It then builds a PictureAdapter sized to the
 * URL count. On success, LoadImagesTask downloads every picture in order, stores a sampled preview
 * and the raw bytes in the adapter, and periodically posts a refresh to the UI thread. share
 * re-decodes the current picture's bytes at screen size, writes a JPEG to external storage and
 * sends it with ACTION_SEND. A back press sets a flag that both tasks check to stop early.
 */
package com.fenbevio.picturegallerydeprecated;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.Gallery;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.fenbevio.R;
import com.fenbevio.manager.CacheManager;
import com.fenbevio.manager.HttpManager;
import com.fenbevio.statistics.ActivityStatistics;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class PictureGallery extends ActivityStatistics {

	//Instance variables
	private Bundle extras;
	private String url;
	private InputStream data;		
	private LoadXmlIntentTask loadXmlIntentTask;
	private String[] urls, captions;
	/**
	 * maxSize is the larger display dimension and is the bound used for every full-size decode.
	 * position is the gallery position last reported through setPosition.
	 */
	private int maxSize, position;
	private boolean backPressed = false;
	private Context context; 
	private FrameLayout frameLayoutLoading;
	private Gallery gallery;
	private TouchView touchView;
	private LinearLayout linearLayoutDescription;
	private TextView textViewDescription, textViewFirst, textViewSecond;
	private ImageView imageViewShare;
	private ImageButton imageButtonShare;
	private View layoutToast;
	private PictureAdapter pictureAdapter;
	private LoadImagesTask loadImagesTask;
	/**
	 * Created as a field, so it posts to the thread that builds the activity, the main thread,
	 * where the adapter refresh must run.
	 */
	private Handler handler = new Handler();
	private final Runnable updatePictureGallery = new Runnable() {
        public void run() {        		
            pictureAdapter.notifyDataSetChanged();            
        }
    };

	//On create method
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.picture_gallery_deprecated);

		context = this;

		loadXmlIntentTask = new LoadXmlIntentTask();
		loadXmlIntentTask.execute();
	}	

	//Class LoadXmlIntentTask
	private class LoadXmlIntentTask extends AsyncTask<Void, Void, Integer>
	{
		@Override
		protected Integer doInBackground(Void... params) 
		{			
			Display display = ((Activity) context).getWindowManager().getDefaultDisplay(); 
			// Using the longer side means a picture is never scaled below the screen in either
			// orientation.
			maxSize = Math.max(display.getWidth(), display.getHeight());
			extras = getIntent().getExtras();
			// Without a url extra, the URL and caption arrays come straight from the intent and no
			// XML is fetched.
			if(extras.getString("url") == null)
			{
				urls = extras.getStringArray("urls");
				captions = extras.getStringArray("captions");					
				findViewsByID();
				pictureAdapter = new PictureAdapter(context, new Bitmap[urls.length], new boolean[urls.length], maxSize);
			}
			else
			{
				url = extras.getString("url");
				data = HttpManager.getInstance(context).httpGetInputStream(url);
				if(data != null)
				{	
					// The downloaded stream is consumed by the cache write, so parsing reads the
					// copy back from the cache. If saving fails, data is left as it was.
					if(CacheManager.getInstance(getApplicationContext()).saveInputStream(url, data))
					{
						data = CacheManager.getInstance(getApplicationContext()).retrieveInputStream(url);	
					}			
					findViewsByID();
					if(generateArrays())
					{
						pictureAdapter = new PictureAdapter(context, new Bitmap[urls.length], new boolean[urls.length], maxSize);
					}
					else
					{
						return 1;
					}
				}
				else
				{
					// The download failed, so a previously cached list is used if one exists. With
					// neither, result 1 shows the message layout.
					data = CacheManager.getInstance(getApplicationContext()).retrieveInputStream(url);		
					if(data != null)
					{
						findViewsByID();
						if(generateArrays())
						{
							pictureAdapter = new PictureAdapter(context, new Bitmap[urls.length], new boolean[urls.length], maxSize);
						}
						else
						{
							return 1;
						}
					}
					else
					{
						return 1;
					}
				}
			}
			// Result -1 leaves onPostExecute doing nothing, so a gallery closed during loading
			// never builds its views or starts image downloads.
			if(backPressed)
			{
				return -1;
			}
			else
			{
				return 0;
			}
		}
		protected void onPostExecute(Integer integer)
		{
			// 0 builds the gallery and only then starts image downloads, which depend on
			// pictureAdapter and urls being set.
			if(integer == 0)
			{
				createView();
				loadImagesTask = new LoadImagesTask();
				loadImagesTask.execute();
			}
			else if(integer == 1)
			{
				LinearLayout linearLayoutLoading = (LinearLayout) findViewById(R.id.linearLayoutLoading);
				LinearLayout linearLayoutMessage = (LinearLayout) findViewById(R.id.linearLayoutMessage);
				linearLayoutLoading.setVisibility(View.GONE);
				linearLayoutMessage.setVisibility(View.VISIBLE);
			}
		}
	}

	//Find view by ID method
	private void findViewsByID()
	{
		frameLayoutLoading = (FrameLayout) findViewById(R.id.frameLayoutLoading);
		gallery = (Gallery) findViewById(R.id.gallery);
		touchView = (TouchView) findViewById(R.id.touchView);
		linearLayoutDescription = (LinearLayout) findViewById(R.id.linearLayoutDescription);
		textViewDescription = (TextView) findViewById(R.id.textViewDescription);
		textViewFirst = (TextView) findViewById(R.id.textViewFirst);
		textViewSecond = (TextView) findViewById(R.id.textViewSecond);
		imageViewShare = (ImageView) findViewById(R.id.imageViewShare);
		imageButtonShare = (ImageButton) findViewById(R.id.imageButtonShare);
		// Inflating with the root as parent returns the root, so layoutToast is the root view that
		// showToast later searches for its text view.
		layoutToast = getLayoutInflater().inflate(R.layout.layout_toast, (ViewGroup) findViewById(R.id.frameLayoutRoot));
	}

	//Generate arrays method
	private boolean generateArrays()
	{		
		List<String> urlTemp = new ArrayList<String>();
		List<String> captionTemp = new ArrayList<String>();
		try
		{
			String elementUrl = "";
			String elementCaption = "";
			XmlPullParserFactory xmlPullParserFactory = XmlPullParserFactory.newInstance();
			xmlPullParserFactory.setNamespaceAware(true);
			XmlPullParser xmlPullParser = xmlPullParserFactory.newPullParser();
			xmlPullParser.setInput(data, null);
			int eventType = xmlPullParser.getEventType();
			// Each element end tag commits the most recent web and name texts. Because both are
			// then reset to "", an element lacking either tag gets an empty string rather than the
			// previous element's value.
			while(eventType != XmlPullParser.END_DOCUMENT)
			{
				if(eventType == XmlPullParser.START_TAG) 
				{
					// Tag names are matched case-insensitively.
					if(xmlPullParser.getName().compareToIgnoreCase("web") == 0)
					{
						elementUrl = xmlPullParser.nextText();
					}
					else if(xmlPullParser.getName().compareToIgnoreCase("name") == 0)
					{
						elementCaption = xmlPullParser.nextText();
					}
				}
				else if(eventType == XmlPullParser.END_TAG) 
				{
					if(xmlPullParser.getName().compareToIgnoreCase("element") == 0)
					{
						// Spaces in a URL become %20; other characters are left unchanged.
						urlTemp.add(elementUrl.replaceAll(" ", "%20"));
						captionTemp.add(elementCaption);
						elementUrl = "";
						elementCaption = "";
					}
				}
				eventType = xmlPullParser.next();
			}
			urls = urlTemp.toArray(new String[urlTemp.size()]);			
			captions = captionTemp.toArray(new String[captionTemp.size()]);

		}
		catch(XmlPullParserException e)
		{
			e.printStackTrace();
			// A parse or read failure discards any partial lists; the caller then returns 1.
			return false;
		}
		catch(IOException e)
		{
			e.printStackTrace();
			return false;
		}
		return true;
	}

	//Create view method
	private void createView()
	{
		gallery.setAdapter(pictureAdapter);
		touchView.setGallery(gallery);
		frameLayoutLoading.setVisibility(View.GONE);			
		// The counter reads "n/total", with textViewSecond fixed to "/" plus the URL count and
		// textViewFirst set by setPosition.
		textViewSecond.setText("/" + urls.length);
		imageButtonShare.setOnClickListener(new View.OnClickListener() 
		{
			@Override
			public void onClick(View view) 
			{
				share();
			}
		});
	}

	//Set position method
	public void setPosition(int position)
	{
		this.position = position;
		// Shown 1-based: position 0 displays "1".
		textViewFirst.setText(String.valueOf(position+1));					
		// An empty or null caption hides the whole description bar instead of showing blank text.
		if(captions[position] == null || captions[position].length() == 0)
		{
			linearLayoutDescription.setVisibility(View.GONE);
		}
		else
		{
			textViewDescription.setText(captions[position]);
			linearLayoutDescription.setVisibility(View.VISIBLE);
		}
	}

	//Class LoadImagesTask
	private class LoadImagesTask extends AsyncTask<Void, Void, Integer> {

		//Do in background method
		@Override
		protected Integer doInBackground(Void... params) {
			BitmapFactory.Options options = new BitmapFactory.Options();
			// Previews are decoded at one eighth of each dimension to keep all of them in memory
			// at once.
			options.inSampleSize = 8;						
			for(int i=0; i<urls.length; i++)
			{
				if(!backPressed)
				{
					byte[] imageData = HttpManager.getInstance(context).httpGetByteArray(urls[i]);
					Bitmap bitmap = null;
					if(imageData != null) 
					{							
						bitmap = BitmapFactory.decodeByteArray(imageData, 0, imageData.length, options);
						if(bitmap == null)
						{
							// When the preview decode fails, the single byte in eof is appended
							// and the decode is retried. The extended array is what the adapter
							// keeps for full-size decoding and sharing.
							byte[] test = new byte[imageData.length+1];
							byte[] eof = { (byte) 0xD9 };					
							System.arraycopy(imageData, 0, test, 0, imageData.length);
							System.arraycopy(eof, 0, test, test.length-1, eof.length);
							bitmap = BitmapFactory.decodeByteArray(test, 0, test.length, options);
							pictureAdapter.addImageData(test);
						} 
						else
						{
							pictureAdapter.addImageData(imageData);
						}
					}
					else
					{
						// Keep the image data list aligned with the gallery positions
						pictureAdapter.addImageData(null);
					}
					// Called for every position, even with a null bitmap, so the adapter marks it
					// loaded and can show the text view there.
					pictureAdapter.setBitmap(i, bitmap);
					// A refresh is posted after images 0, 3, 6, and so on, plus once more after
					// the loop so the last ones appear.
					if((i%3) == 0)
					{
						handler.post(updatePictureGallery);
					}
				}
				else
				{
					// Checked before each download, so a back press stops the loop after the
					// current picture.
					return -1;
				}
			}
			handler.post(updatePictureGallery);
			return 0;			
		}

		//Post execute method
		protected void onPostExecute(Integer integer)
		{
			
		}		
	}

	public void showShareButton() {
		imageViewShare.setVisibility(View.VISIBLE);
		imageButtonShare.setVisibility(View.VISIBLE);		
	}
	
	public void hideShareButton() {
		imageViewShare.setVisibility(View.GONE);
		imageButtonShare.setVisibility(View.GONE);		
	}

	//Share method
	private void share()
	{
		if(Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
		{
			// The folder under external storage is created if missing.
			File folder = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + context.getResources().getString(R.string.path_data) + "/share");
			folder.mkdirs();	
			String[] children = folder.list();
			// The folder holds at most five shared files: when it reaches five, all are deleted
			// and numbering restarts at image1.jpg. Otherwise the next name follows the count,
			// e.g. two files give image3.jpg.
			if(children != null && children.length == 5)
			{
				for (int i = 0; i < children.length; i++)
				{
					File file = new File(folder, children[i]);
					file.delete();
				}
				children = null;
			}			
			File file;
			if(children != null)
			{				 
				file = new File(folder, "image" + String.valueOf(children.length + 1) + ".jpg");
			}
			else
			{
				file = new File(folder, "image1.jpg");
			}

			byte[] imageData = pictureAdapter.getImageData(position);
			Bitmap bitmap = null;
			BitmapFactory.Options bitmapFactoryOptions = new BitmapFactory.Options();		    		    		    		    		    
			// These options only read outWidth and outHeight after a full decode; the decoded
			// bitmap itself is discarded and a scaled decode follows.
			if(BitmapFactory.decodeByteArray(imageData, 0, imageData.length, bitmapFactoryOptions) != null)
			{
				int scaleImage = 1;
				if(bitmapFactoryOptions.outHeight > maxSize || bitmapFactoryOptions.outWidth > maxSize)
				{
					// Same power-of-two rounding as the adapter. Example: maxSize 1280 and a
					// 2560-pixel side give exactly 1, so inSampleSize is 2.
					scaleImage = (int) Math.pow(2, (int) Math.round(Math.log(maxSize / (double) Math.max(bitmapFactoryOptions.outHeight, bitmapFactoryOptions.outWidth)) / Math.log(0.5)));
				}
				BitmapFactory.Options options = new BitmapFactory.Options();	
				options.inSampleSize = scaleImage;	
				bitmap = BitmapFactory.decodeByteArray(imageData, 0, imageData.length, options);
			}
			else
			{
				// If the stored bytes do not decode, the same one-byte append used during loading
				// is tried before scaling.
				byte[] test = new byte[imageData.length+1];
				byte[] eof = { (byte) 0xD9 };					
				System.arraycopy(imageData, 0, test, 0, imageData.length);
				System.arraycopy(eof, 0, test, test.length-1, eof.length);
				if(BitmapFactory.decodeByteArray(test, 0, test.length, bitmapFactoryOptions) != null)
				{
					int scaleImage = 1;
					if(bitmapFactoryOptions.outHeight > maxSize || bitmapFactoryOptions.outWidth > maxSize)
					{
						scaleImage = (int) Math.pow(2, (int) Math.round(Math.log(maxSize / (double) Math.max(bitmapFactoryOptions.outHeight, bitmapFactoryOptions.outWidth)) / Math.log(0.5)));
					}
					BitmapFactory.Options options = new BitmapFactory.Options();	
					options.inSampleSize = scaleImage;	
					bitmap = BitmapFactory.decodeByteArray(test, 0, test.length, options);
				}					    		    
			}	        	       	           	        

			FileOutputStream fileOutputStream;
			try 
			{
				fileOutputStream = new FileOutputStream(file);
				// Written at JPEG quality 100, and the file URI is handed to whatever app handles
				// ACTION_SEND with type image/jpeg.
				bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fileOutputStream);
				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("image/jpeg");
				intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file));
				startActivity(intent);
			} 
			catch (IOException e) 
			{
				e.printStackTrace();
			}
		}
		else
		{
			// Without mounted external storage nothing is written; only the toast is shown.
			showToast(getResources().getString(R.string.message_no_storage_media));		
		}
	}

	//Show toast method
	private void showToast(String message)
	{
		TextView textView = (TextView) layoutToast.findViewById(R.id.textView);
		textView.setText(message);
		// The toast uses the custom layout inflated in findViewsByID instead of the default toast
		// view.
		Toast toast = new Toast(context);
		toast.setDuration(Toast.LENGTH_SHORT);
		toast.setView(layoutToast);
		toast.show();
	}		

	//Override on back pressed method
	@Override
	public void onBackPressed()  
	{
		super.onBackPressed();
		// The flag is polled by both background tasks, which return -1 instead of continuing.
		backPressed = true;
	}
}
