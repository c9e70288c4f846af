/*
 * Lists the entries of an XML video feed whose URL comes from the intent extras. LoadXmlTask
 * fetches the feed from the network, saves it to CacheManager and reads it back, or reads the
 * cache alone when the download fails, then parses each entry into listYouTubeList. Its
 * onPostExecute builds the adapter and list, then starts LoadImagesTask, which downloads
 * thumbnails one item at a time and refreshes the list as it goes. Tapping a row opens the video
 * in an app that handles the vnd.youtube scheme, or else opens the plain video URL. The onDestroy
 * flag lets both tasks stop once the activity is gone.
 */
package com.fenbevio.youtube;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.fenbevio.R;
import com.fenbevio.manager.CacheManager;
import com.fenbevio.manager.HttpManager;
import com.fenbevio.statistics.ActivityStatistics;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class YouTubeList extends ActivityStatistics {

	// Variables
	private Context context;

	private String url;
	/**
	 * Set in onDestroy(); LoadXmlTask then returns -1, and LoadImagesTask stops before its next
	 * item.
	 */
	private boolean onDestroy = false;

	/**
	 * Parse input; after a successful save it is replaced by the stream read back from the cache,
	 * not the network stream.
	 */
	private InputStream data;

	/**
	 * Filled by generateList on the background thread and handed to the adapter only afterwards,
	 * in createView.
	 */
	private List<YouTubeListItem> listYouTubeList = new ArrayList<YouTubeListItem>();

	private YouTubeListAdapter adapter;

	private LoadXmlTask loadXmlTask;
	private LoadImagesTask loadImagesTask;

	private Intent intent;

	// Objects
	private ListView listView;
	private FrameLayout frameLayoutLoading;

	@Override
	protected void onCreate(Bundle icicle) {
		super.onCreate(icicle);

		// Set the view
		setContentView(R.layout.you_tube_list);

		initializeActionBar(true, true);

		context = this;

		// Load Xml
		loadXmlTask = new LoadXmlTask();
		loadXmlTask.execute();
	}

	/**
	 * Called from LoadXmlTask before parsing, so createView can use both views.
	 */
	private void findViewsByID() {
		listView = (ListView) findViewById(R.id.listView);
		frameLayoutLoading = (FrameLayout) findViewById(R.id.frameLayoutLoading);
	}

	// Returns true if parsing failed
	private boolean generateList() {
		// Walks the parser events, keeping entryTag true between an entry's start and end tags.
		// Inside an entry it takes the title whose type is "text", the content URL whose type is
		// the flash type, and the first thumbnail with height "90". Items added before a parse
		// error stay in the list.
		boolean failed = false;

		try {
			XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
			// With namespaces on, getName() returns the local name, so a prefixed tag such as
			// media:thumbnail compares as "thumbnail".
			factory.setNamespaceAware(true);
			XmlPullParser xrp = factory.newPullParser();

			// A null encoding lets the parser detect the encoding itself.
			xrp.setInput(data, null);

			// Fields start as "", so an entry that lacks one stores an empty string; the click
			// handler and the image loader both test for length 0.
			String title = "";
			String imageUrl = "";
			String videoUrl = "";
			boolean entryTag = false;
			boolean thumbnailTag = false;

			int event = xrp.getEventType();
			while (event != XmlPullParser.END_DOCUMENT) {

				// START_TAG
				if (event == XmlPullParser.START_TAG) {

					if (entryTag) {
						// Title
						if (xrp.getName().compareToIgnoreCase("title") == 0 && "text".equalsIgnoreCase(xrp.getAttributeValue(null, "type"))) {
							// nextText() reads the title's text and leaves the parser on its end
							// tag.
							title = xrp.nextText();
						} else {
							// Video URL
							if (xrp.getName().compareToIgnoreCase("content") == 0
									&& "application/x-shockwave-flash".equalsIgnoreCase(xrp.getAttributeValue(null, "type"))) {
								videoUrl = xrp.getAttributeValue(null, "url");
							} else {
								// Image URL
								if (thumbnailTag == false && xrp.getName().compareToIgnoreCase("thumbnail") == 0
										&& "90".equalsIgnoreCase(xrp.getAttributeValue(null, "height"))) {
									imageUrl = xrp.getAttributeValue(null, "url");
									// Keeps only the first 90-high thumbnail in each entry; the
									// flag is reset when the entry ends.
									thumbnailTag = true;
								}
							}
						}
					} else {
						// Outside an entry only an entry start tag matters, so feed-level title
						// tags are ignored.
						if (xrp.getName().compareToIgnoreCase("entry") == 0) {
							entryTag = true;
						}
					}
				} else {

					// END_TAG
					if (event == XmlPullParser.END_TAG) {
						if (xrp.getName().compareToIgnoreCase("entry") == 0) {

							// Add
							listYouTubeList.add(new YouTubeListItem(title, imageUrl, videoUrl));

							// Reinitialize
							title = "";
							imageUrl = "";
							videoUrl = "";
							thumbnailTag = false;
							entryTag = false;
						}
					}
				}

				event = xrp.next();
			}

		} catch (XmlPullParserException e) {
			failed = true;

			e.printStackTrace();
		} catch (IOException e) {
			failed = true;

			e.printStackTrace();
		}

		return failed;
	}

	private void createView() {

		// Array adapter
		adapter = new YouTubeListAdapter(context, listYouTubeList);

		listView.setAdapter(adapter);
		listView.setTextFilterEnabled(true);

		listView.setOnItemClickListener(new ListView.OnItemClickListener() {

			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

				YouTubeListItem item = (YouTubeListItem) parent.getItemAtPosition(position);

				if (item.getVideoUrl().length() == 0) {
					return;
				}

				// The video id is the last path segment; for example "a/b/v/abc123" gives
				// "abc123".
				String[] destination = item.getVideoUrl().split("/");

				intent = new Intent(Intent.ACTION_VIEW, Uri.parse("vnd.youtube:" + destination[destination.length - 1]));
				// With MATCH_DEFAULT_ONLY, an empty result means no app handles the vnd.youtube
				// scheme, so the plain video URL is used instead.
				List<ResolveInfo> list = getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
				if (list.size() == 0) {
					intent = new Intent(Intent.ACTION_VIEW, Uri.parse(item.getVideoUrl()));
				}
				startActivity(intent);
			}
		});

		// Hide loading
		frameLayoutLoading.setVisibility(View.GONE);

		// Show buttons
		showButtons();
	}

	@Override
	protected void performSearch() {
		// Filters the adapter with lastSearch, a field of the superclass.
		adapter.getFilter().filter(lastSearch);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		onDestroy = true;
	}

	// ASYNC TASKS
	private class LoadXmlTask extends AsyncTask<Void, Void, Integer> {

		/**
		 * Returns 1 when there is no data or parsing failed, -1 if the activity was destroyed, and
		 * 0 to show the list.
		 */
		@Override
		protected Integer doInBackground(Void... params) {

			// Get url
			url = getIntent().getExtras().getString("url");

			// Get data from HttpManager
			data = HttpManager.getInstance(context).httpGetInputStream(url);

			// Data was retrieved from HttpManager
			if (data != null) {

				// Save or Update data to CacheManager
				if (CacheManager.getInstance(getApplicationContext()).saveInputStream(url, data)) {
					// Then retrieve from CacheManager (Could be another data)
					data = CacheManager.getInstance(getApplicationContext()).retrieveInputStream(url);
				}

				// Find view by ID
				findViewsByID();

				// Response
				if (generateList()) {
					return 1;
				}
			} else {
				// Data could not be retrieved from HttpManager so retrieve from
				// CacheManager
				data = CacheManager.getInstance(getApplicationContext()).retrieveInputStream(url);

				if (data != null) {

					// Find view by ID
					findViewsByID();

					// Response
					if (generateList()) {
						return 1;
					}
				} else {

					// Nothing
					return 1;
				}
			}

			// Return
			return onDestroy ? -1 : 0;
		}

		@Override
		protected void onPostExecute(Integer result) {

			// createView must run before LoadImagesTask, because that task reads the adapter
			// created there.
			if (result == 0) {
				// Show content
				createView();

				loadImagesTask = new LoadImagesTask();
				loadImagesTask.execute();

			} else if (result == 1) {
				LinearLayout linearLayoutLoading = (LinearLayout) findViewById(R.id.linearLayoutLoading);
				LinearLayout linearLayoutMessage = (LinearLayout) findViewById(R.id.linearLayoutMessage);

				linearLayoutLoading.setVisibility(View.GONE);
				linearLayoutMessage.setVisibility(View.VISIBLE);
			}
		}
	}

	private class LoadImagesTask extends AsyncTask<Void, Void, Integer> {

		@Override
		protected Integer doInBackground(Void... params) {

			// Items are changed in place on the background thread; only the refresh runs on the UI
			// thread, through publishProgress.
			for (int i = 0; i < adapter.getCount(); i++) {

				// Activity destroyed?
				if (onDestroy) {
					return -1;
				}

				YouTubeListItem item = adapter.getItem(i);
				String imageUrl = item.getImageUrl();

				// Load image
				if (imageUrl.length() != 0) {

					byte[] data = HttpManager.getInstance(context).httpGetByteArray(imageUrl);

					// Image found
					if (data != null) {
						item.setImageData(data);
						item.setThumbnailLoaded(true);
					} else {
						// thumbnailLoaded is set in every branch, so the adapter drops the
						// placeholder even when a download fails.
						item.setThumbnailLoaded(true);
					}
				} else {
					// No image for this video
					item.setThumbnailLoaded(true);
				}

				// Refreshes after items 0, 3, 6 and so on; with 5 items that is after i=0 and i=3,
				// and the final call below covers the rest.
				if (i % 3 == 0) {
					publishProgress();
				}
			}

			// Completed
			publishProgress();

			return 0;
		}

		protected void onProgressUpdate(Void... values) {
			// Notify all data added
			adapter.notifyDataSetChanged();
		}
	}
}
