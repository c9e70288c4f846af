/*
 * Loading runs in two background steps started from onCreate. LoadJsonTask calls generateContent,
 * which fills imageUrls. On success, createView sizes the thumbnails array to match, and then
 * LoadThumbnailsTask fills that array one entry at a time. ThumbnailAdapter reads imageUrls and
 * thumbnails, which both tasks share, and is refreshed after each thumbnail. A 401 sends the user
 * to Login, and coming back from it restarts the activity. Once backPressed is set, LoadJsonTask
 * drops its result and LoadThumbnailsTask stops loading.
 */
package com.fenbevio.iatrophy;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.fenbevio.R;
import com.branofen.BaseActivity;
import com.branofen.login.Login;
import com.branofen.manager.CacheManager;
import com.branofen.manager.HttpManager;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * The check-in photos of one place (the "id" extra) as a grid of thumbnails. The photos come from
 * the tracker, signed in, in the same form as for PictureList:
 * {"images":[{"image_url":"/path.jpg", ...}]}, paths relative to url_base_no_versioning. The "url"
 * extra is used when it is given, otherwise url_base + url_check_in_gallery + "?id=" + id. A tap
 * opens the photo in the tracker's PictureGallery.
 */
public class PictureGallery extends BaseActivity {

	private LoadJsonTask loadJsonTask;
	private LoadThumbnailsTask loadThumbnailsTask;
	private FrameLayout frameLayoutLoading;
	private ProgressBar progressBar;
	private TextView textViewMessage;
	private GridView gridView;
	private List<String> imageUrls = new ArrayList<String>();
	/** thumbnails by position, null until loaded or when there is no image */
	private Bitmap[] thumbnails;
	private ThumbnailAdapter thumbnailAdapter;
	private int thumbnailSize;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.picture_gallery_ia);

		frameLayoutLoading = (FrameLayout) findViewById(R.id.frameLayoutLoading);
		progressBar = (ProgressBar) findViewById(R.id.progressBar);
		textViewMessage = (TextView) findViewById(R.id.textViewMessage);
		gridView = (GridView) findViewById(R.id.gridView);
		// 100 dp in pixels, rounded to the nearest pixel: density 1.5 gives 150 + 0.5, cut to 150,
		// and density 2.625 gives 262.5 + 0.5 = 263.
		thumbnailSize = (int) (100 * getResources().getDisplayMetrics().density + 0.5f);

		loadJsonTask = new LoadJsonTask();
		loadJsonTask.execute();
	}

	private void createView() {
		// Must be sized here, after generateContent has filled imageUrls and before
		// LoadThumbnailsTask writes into it. Every entry starts null, so a cell stays empty until
		// its thumbnail arrives.
		thumbnails = new Bitmap[imageUrls.size()];
		thumbnailAdapter = new ThumbnailAdapter(this);
		gridView.setAdapter(thumbnailAdapter);
		gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Intent intent = new Intent(getApplicationContext(), com.branofen.picturegallery.PictureGallery.class);
				// The position indexes imageUrls directly, because the adapter has one cell per
				// URL in the same order.
				intent.putExtra("path", imageUrls.get(position));
				startActivity(intent);
			}
		});

		// The loading overlay is hidden only when there is content to show; the error paths keep
		// it and show a message inside it instead.
		frameLayoutLoading.setVisibility(View.GONE);
	}

	/**
	 * Returns 0 on success, 1 when neither the network nor the cache gave data, 2 on a 401 and 3
	 * when the reply has no images.
	 */
	private int generateContent() {
		// Both extras are read from getExtras(), so the intent must carry extras.
		String url = getIntent().getExtras().getString("url");
		if (url == null || url.length() == 0) {
			url = getResources().getString(R.string.url_base) + getResources().getString(R.string.url_check_in_gallery) + "?id=" + getIntent().getExtras().getInt("id");
		}

		// Network first, then cache. A null reply falls back to the cached copy of the same URL,
		// and any other reply except "401" replaces the cache.
		String data = HttpManager.getInstance(getApplicationContext()).httpGet(url, true);

		if (data == null) {
			data = CacheManager.getInstance(getApplicationContext()).retrieveData(url);
			if (data == null) {
				return 1;
			}
		} else if (data.compareToIgnoreCase("401") == 0) {
			return 2;
		} else {
			CacheManager.getInstance(getApplicationContext()).saveData(url, data);
		}

		try {
			Object object = new JSONTokener(data).nextValue();
			if (!(object instanceof JSONObject)) {
				return 3;
			}
			// A reply object without an "images" array throws here and ends as 3.
			JSONArray jsonArray = ((JSONObject) object).getJSONArray("images");

			for (int i = 0; i < jsonArray.length(); i++) {
				JSONObject jsonObject = jsonArray.getJSONObject(i);
				if (jsonObject.isNull("image_url")) {
					continue;
				}
				String imageUrl = jsonObject.getString("image_url");
				// Relative paths get the unversioned base in front, so "/a.jpg" becomes
				// url_base_no_versioning + "/a.jpg". Absolute http or https URLs are kept as they
				// are.
				if (!imageUrl.startsWith("http")) {
					imageUrl = getResources().getString(R.string.url_base_no_versioning) + imageUrl;
				}
				imageUrls.add(imageUrl);
			}
		} catch (JSONException e) {
			e.printStackTrace();
			return 3;
		}

		// An array whose entries all lack image_url also ends as 3.
		return imageUrls.size() == 0 ? 3 : 0;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Back from Login (opened on a 401): load the screen again.
		finish();
		startActivity(getIntent());
	}

	private class LoadJsonTask extends AsyncTask<Void, Void, Integer> {

		@Override
		protected Integer doInBackground(Void... params) {
			return generateContent();
		}

		@Override
		protected void onPostExecute(Integer result) {
			if (backPressed) return;

			if (result == 0) {
				createView();
				loadThumbnailsTask = new LoadThumbnailsTask();
				loadThumbnailsTask.execute();
			} else if (result == 2) {
				backPressed = true;
				Intent intent = new Intent(getApplicationContext(), Login.class);
				intent.putExtra("cookie", "doesn't work");
				startActivityForResult(intent, 0);
			} else {
				// Result 1 shows the no-connection text; 3 and any other code show no results. The
				// overlay stays, with the spinner swapped for the text.
				textViewMessage.setText(getResources().getString(result == 1 ? R.string.it_no_internet_connection_available : R.string.it_no_results_found));
				progressBar.setVisibility(View.GONE);
				textViewMessage.setVisibility(View.VISIBLE);
			}
		}
	}

	private class LoadThumbnailsTask extends AsyncTask<Void, Void, Void> {

		@Override
		protected Void doInBackground(Void... params) {
			for (int i = 0; i < imageUrls.size(); i++) {
				// Checked before each download, so leaving the screen stops the loop at the next
				// image.
				if (backPressed) {
					return null;
				}
				// Writes into the shared array from the background thread. The grid picks the
				// value up only when the adapter is refreshed after publishProgress.
				thumbnails[i] = PictureList.loadThumbnail(getApplicationContext(), imageUrls.get(i), thumbnailSize);
				// Publishing after each thumbnail lets the grid fill in as images arrive instead
				// of all at once.
				publishProgress();
			}
			return null;
		}

		@Override
		protected void onProgressUpdate(Void... values) {
			thumbnailAdapter.notifyDataSetChanged();
		}
	}

	/** square thumbnail cells for the grid */
	private class ThumbnailAdapter extends BaseAdapter {
		private Context context;

		ThumbnailAdapter(Context context) {
			this.context = context;
		}

		@Override
		public int getCount() {
			return imageUrls.size();
		}

		@Override
		public Object getItem(int position) {
			return imageUrls.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// A recycled cell is reused as it is. setImageBitmap below always runs, even with
			// null, so a recycled cell never keeps another position's bitmap.
			ImageView imageView = (ImageView) convertView;
			if (imageView == null) {
				imageView = new ImageView(context);
				imageView.setLayoutParams(new GridView.LayoutParams(thumbnailSize, thumbnailSize));
				imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
			}
			imageView.setImageBitmap(thumbnails[position]);
			return imageView;
		}
	}
}
