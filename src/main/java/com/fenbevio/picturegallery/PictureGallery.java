/*
 * Full-screen image gallery that pages through pictures with a ViewPager and shows an index
 * counter, an optional caption bar and a share button. onCreate starts LoadXmlIntentTask, which
 * fills urls and captions from the intent extras in one of three ways: arrays passed directly, a
 * single image, or an XML list downloaded with a cache fallback. The task then builds the
 * PicturePagerAdapter, and onPostExecute either builds the view or shows the error message. After
 * that, page changes update position, the counter, the caption and the share button, and share()
 * writes the current picture to external storage and sends it with ACTION_SEND.
 */
package com.fenbevio.picturegallery;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.fenbevio.R;
import com.fenbevio.manager.CacheManager;
import com.fenbevio.manager.HttpManager;
import com.fenbevio.manager.ImageManager;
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
	
	private Context context;
	private String url;
	/**
	 * Stream of the XML picture list; the task sets it and generateArrays reads it.
	 */
	private InputStream data;
	private FrameLayout frameLayoutLoading;
	private ViewPager viewPager;
	private PicturePagerAdapter picturePagerAdapter;
	private LoadXmlIntentTask loadXmlIntentTask;
	private FrameLayout frameLayoutTopBar;
	private FrameLayout frameLayoutBottomBar;
	private TextView textViewDescription;
	private TextView textViewFirst;
	private TextView textViewSecond;
	private String[] urls;
	private String[] captions;
	private Bundle extras;
	private FrameLayout frameLayoutShare;
	private View layoutToast;
	/**
	 * Index of the page currently shown; setPosition, handleBars and share all read captions and
	 * fragments at this index.
	 */
	private int position = 0;
	/**
	 * Longer side of the display in pixels, used as the size limit when decoding images for
	 * sharing.
	 */
	private int maxSize;
	/**
	 * Set when the user presses back, so a task that finishes afterwards returns -1 and builds no
	 * view.
	 */
	private boolean backPressed = false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.picture_gallery);
		
		this.context = this;
		
		// Loading runs in an AsyncTask because it may perform a network request.
		loadXmlIntentTask = new LoadXmlIntentTask();
		loadXmlIntentTask.execute();
	}
	
	private void findViewsByID() {
		frameLayoutLoading = (FrameLayout)findViewById(R.id.frameLayoutLoading);
		viewPager = (ViewPager)findViewById(R.id.viewPager);
		frameLayoutTopBar = (FrameLayout)findViewById(R.id.frameLayoutTopBar);
		frameLayoutBottomBar = (FrameLayout)findViewById(R.id.frameLayoutBottomBar);
		textViewDescription = (TextView)findViewById(R.id.textViewDescription);
		textViewFirst =  (TextView)findViewById(R.id.textViewFirst);
		textViewSecond =  (TextView)findViewById(R.id.textViewSecond);
		frameLayoutShare = (FrameLayout)findViewById(R.id.frameLayoutShare);
		// showToast looks up its text view inside the view returned here and reuses that view for
		// each toast.
		layoutToast = getLayoutInflater().inflate(R.layout.layout_toast, (ViewGroup)findViewById(R.id.frameLayoutRoot));
	}
	
	private void createView() {
		// The adapter must already exist, so createView runs only after the task succeeds.
		viewPager.setAdapter(picturePagerAdapter);
		viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				setPosition(position);
			}
			@Override
			public void onPageScrollStateChanged(int state) {
				//DO NOTHING
			}
			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
				//DO NOTHING
			}
		});
		// The counter starts at 1 of urls.length, matching page 0.
		viewPager.setCurrentItem(0);
		
		textViewFirst.setText("1");
		textViewSecond.setText("/" + urls.length);
		
		// Page 0 gets no onPageSelected callback, so its caption bar is set here; an empty
		// captions array hides the bar.
		if(captions.length == 0 || captions[0] == null || captions[0].length() == 0) {
			frameLayoutBottomBar.setVisibility(View.GONE);
		} else {
			textViewDescription.setText(captions[0]);
		}
		
		frameLayoutShare.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				share();
			}
		});
		
		// Hiding the loading frame reveals the pager.
		frameLayoutLoading.setVisibility(View.GONE);
	}
	
	/**
	 * Parses the XML in data into urls and captions. Inside each element, the text of a web tag
	 * becomes the url and the text of a name tag the caption; the closing element tag stores the
	 * pair and resets both. A missing tag leaves an empty string, so the two arrays stay the same
	 * length. Returns false on a parse or read error and leaves urls and captions untouched.
	 */
	private boolean generateArrays() {
		List<String> list_urls = new ArrayList<String>();
		List<String> list_descriptions = new ArrayList<String>();
		
		 // we just need the url and the name
		 String url = "";
		 String name = "";
		 boolean success = false;
		
		 try {
			XmlPullParserFactory parserFactory = XmlPullParserFactory.newInstance();
			parserFactory.setNamespaceAware(true);
			XmlPullParser xmlPullParser = parserFactory.newPullParser();
			
			xmlPullParser.setInput(data, null);
			int eventType = xmlPullParser.getEventType();
	
			while (eventType != XmlPullParser.END_DOCUMENT) {
				switch(eventType) {
					case XmlPullParser.START_TAG:
						if(xmlPullParser.getName().compareToIgnoreCase("web") == 0) {
							// nextText moves the parser to the matching end tag, so the next()
							// below continues after this tag.
							url = xmlPullParser.nextText();
							break;
						} else if(xmlPullParser.getName().compareToIgnoreCase("name") == 0) {
							name = xmlPullParser.nextText();
							break;
						}
						break;
		    		case XmlPullParser.END_TAG:
		    			if(xmlPullParser.getName().compareToIgnoreCase("element") == 0) {
		    				// Spaces are escaped so the url can be requested as is, for example "a
		    				// b.jpg" becomes "a%20b.jpg".
		    				list_urls.add(url.replaceAll(" ", "%20"));
		    				list_descriptions.add(name);
		    				
		    				url = "";
		    				name = "";
		    				break;
		    			}
		    			break;
		    		default:
		    			break;
		    	}
		    	eventType = xmlPullParser.next();
		    }
		    
			urls = list_urls.toArray(new String[list_urls.size()]);
			captions = list_descriptions.toArray(new String[list_descriptions.size()]);
			success = true;
			
		} catch (XmlPullParserException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		return success;
	}
	
	private class LoadXmlIntentTask extends AsyncTask<Void, Void, Integer> {
		
		/**
		 * Returns 0 when the adapter is ready, 1 when nothing could be loaded or parsed, and -1
		 * when back was pressed in the meantime.
		 */
		@Override
		protected Integer doInBackground(Void... params) {
			Display display = ((Activity)context).getWindowManager().getDefaultDisplay();
			maxSize = Math.max(display.getWidth(), display.getHeight());
			
			extras = getIntent().getExtras();
			
			// check, if we have just a image link, not a picture set
			if(extras.getString("url") == null) {
				// in this case we have an array of urls and captions
				urls = extras.getStringArray("urls");
				captions = extras.getStringArray("captions");
				findViewsByID();
				picturePagerAdapter = new PicturePagerAdapter(getSupportFragmentManager(), context, urls, maxSize);
			} else if(extras.containsKey("type") && extras.getString("type").compareToIgnoreCase("image") == 0) {
				// in this case we have only one picture 
				urls = new String[]{extras.getString("url")};
				// A null caption makes createView hide the caption bar.
				captions = new String[]{null};
				findViewsByID();
				picturePagerAdapter = new PicturePagerAdapter(getSupportFragmentManager(), context, urls, maxSize);
			} else {
				url = extras.getString("url");
				
				// Otherwise url points to an XML picture list, which is fetched over HTTP.
				data = HttpManager.getInstance(context).httpGetInputStream(url);
				
				if(data != null) {
					// The downloaded stream is stored in the cache and, if that worked, read back
					// from it, so parsing reads the saved copy. If saving fails, the original
					// stream is parsed instead.
					if(CacheManager.getInstance(getApplicationContext()).saveInputStream(url, data)) {
						data = CacheManager.getInstance(getApplicationContext()).retrieveInputStream(url);
					}
					
					findViewsByID();
					if(generateArrays()) {
						picturePagerAdapter = new PicturePagerAdapter(getSupportFragmentManager(), context, urls, maxSize);
					} else {
						// in this case, there is an parsing error with the data
						return 1;
					}
				} else {
					// Without a network response, the last cached copy of the list is used.
					data = CacheManager.getInstance(getApplicationContext()).retrieveInputStream(url);
					if(data != null) {
						findViewsByID();
						if(generateArrays()) {
							picturePagerAdapter = new PicturePagerAdapter(getSupportFragmentManager(), context, urls, maxSize);
						} else {
							// in this case, there is an parsing error with the data
							return 1;
						}
					} else {
						// in this case, there is no internet connection and the cache is empty
						return 1;
					}
				}
			}
			
			if(backPressed) {
				return -1;
			} else {
				return 0;
			}
		}
		
		@Override
		protected void onPostExecute(Integer result) {
			// A result of -1 matches neither branch, so nothing is shown after back was pressed.
			if(result == 0) {
				// in this case, everything is ok
				createView();
			} else if(result == 1) {
				LinearLayout linearLayoutLoading = (LinearLayout)findViewById(R.id.linearLayoutLoading);
				LinearLayout linearLayoutMessage = (LinearLayout)findViewById(R.id.linearLayoutMessage);
				linearLayoutLoading.setVisibility(View.GONE);
				linearLayoutMessage.setVisibility(View.VISIBLE);
			}
		}
	}
	
	/**
	 * Runs on each page change. It updates the counter and caption, shows the caption bar again
	 * only while the top bar is visible, and asks the page's fragment whether its image can be
	 * shared.
	 */
	private void setPosition(int position) {
		this.position = position;
		textViewFirst.setText(String.valueOf(position + 1));
		if(captions[position] == null || captions[position].length() == 0) {
			frameLayoutBottomBar.setVisibility(View.GONE);
		} else {
			textViewDescription.setText(captions[position]);
			if(frameLayoutTopBar.getVisibility() == View.VISIBLE) {
				frameLayoutBottomBar.setVisibility(View.VISIBLE);
			}
		}
		
		// instantiateItem yields the fragment at this position, so the share button follows that
		// page's current state.
		if(((PicturePagerAdapter.FragmentPicture)picturePagerAdapter.instantiateItem(viewPager, position)).isShareable()) {
			showShareButton();
		} else {
			hideShareButton();
		}
	}
	
	/**
	 * Shows the button only if position is still the current page, so a late signal for a page the
	 * user has left does nothing.
	 */
	public void showShareButton(int position) {
		if(this.position == position) {
			showShareButton();
		}
	}
	
	public void showShareButton() {
		frameLayoutShare.setVisibility(View.VISIBLE);
	}
	
	public void hideShareButton() {
		frameLayoutShare.setVisibility(View.GONE);
	}
	
	/**
	 * Toggles both bars together; when they are shown, the bottom bar returns only if the current
	 * page has a caption.
	 */
	public void handleBars() {
		if(frameLayoutTopBar.getVisibility() == View.VISIBLE) {
			frameLayoutTopBar.setVisibility(View.GONE);
			frameLayoutBottomBar.setVisibility(View.GONE);
		} else {
			frameLayoutTopBar.setVisibility(View.VISIBLE);
			if(captions[position] == null || captions[position].length() == 0) {
				// do nothing
			} else {
				frameLayoutBottomBar.setVisibility(View.VISIBLE);
			}
		}
	}
	
	private void share() {
		if(Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			// Share files go in a share folder under the app's data path on external storage.
			File imagePath = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + context.getResources().getString(R.string.path_data) + "/share");
			// check, if path exist - and if not, create directory including parent directory
			imagePath.mkdirs();
			
			File file;
			String[] files = imagePath.list();
			// At most five images are kept. When five exist, all are deleted and naming restarts
			// at image1.jpg; otherwise the next name follows the count, so two existing files give
			// image3.jpg.
			if((files != null) && (files.length == 5)) {
				for(int i=0; i < files.length; i++) {
					file = new File(imagePath, files[i]);
					file.delete();
				}
				
				files = null;
			}
			
			
			if(files != null) {
				file = new File(imagePath, "image" + (files.length + 1) + ".jpg");
			} else {
				file = new File(imagePath, "image1.jpg");
			}
			
			// The raw bytes come from the current page's fragment.
			byte[] imageData = ((PicturePagerAdapter.FragmentPicture)picturePagerAdapter.instantiateItem(viewPager, position)).getImageData();
			
			// calculate the size for the decode
			BitmapFactory.Options options = new BitmapFactory.Options();
			// This first decode reads only the dimensions and allocates no bitmap.
			options.inJustDecodeBounds = true;
			BitmapFactory.decodeByteArray(imageData, 0, imageData.length, options);
			
	        int scale = 1;
	        if(options.outHeight > maxSize || options.outWidth > maxSize) {
	    		// Picks the power of two closest to the shrink factor. With maxSize 1280 and a
	    		// 4000 px side, log(0.32)/log(0.5) ≈ 1.64, which rounds to 2, so scale is 4 and
	    		// the image decodes at 1000 px.
	    		scale = (int) Math.pow(2, (int) Math.round(Math.log(maxSize / (double) Math.max(options.outHeight, options.outWidth)) / Math.log(0.5)));
	        }
			
	        BitmapFactory.Options options2 = new BitmapFactory.Options();
			options2.inSampleSize = scale;
			
			Bitmap bitmap = BitmapFactory.decodeByteArray(imageData, 0, imageData.length, options2);
			// The share icon is drawn onto the decoded picture before it is saved.
			bitmap = ImageManager.getInstance(getResources()).overlayImage(bitmap, R.drawable.share_icon);
			 
			try {
				FileOutputStream fileOutputStream = new FileOutputStream(file);
				// Writes the picture as JPEG at quality 100, then sends the file URI with
				// ACTION_SEND to an app that accepts image/jpeg.
				bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fileOutputStream);
				
				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("image/jpeg");
				shareIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file));
				startActivity(shareIntent);
			} catch (IOException e) {
				e.printStackTrace();
			}
		} else {
			showToast(getResources().getString(R.string.message_no_storage_media));
		}
	}
	
	/**
	 * Builds a short custom toast from the reused layout with the given text.
	 */
	private void showToast(String message) {
		TextView textViewMessage = (TextView)layoutToast.findViewById(R.id.textView);
		textViewMessage.setText(message);
		
		Toast toast = new Toast(context);
		toast.setDuration(Toast.LENGTH_SHORT);
		toast.setView(layoutToast);
		toast.show();
	}
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		// The loading task reads this flag so it skips building the view.
		backPressed = true;
	}
	
	protected void removeFragment(String tag) {
		FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
		// Removes the fragment found by tag in a new transaction; commit applies it
		// asynchronously.
		transaction.remove(getSupportFragmentManager().findFragmentByTag(tag));
		transaction.commit();
	}
}
