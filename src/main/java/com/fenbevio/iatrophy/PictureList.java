package com.fenbevio.iatrophy;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.fenbevio.R;
import com.branofen.BaseActivity;
import com.branofen.login.Login;
import com.branofen.manager.CacheManager;
import com.branofen.manager.HttpManager;
import com.branofen.picturegallery.PictureGallery;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * The user's check-in photos as a list (thumbnail, place, check-in time). The list comes from the
 * tracker, signed in, as {"images":[{"image_url":"/path.jpg","title":"...","checked_in_at":"..."}]};
 * image paths are relative to url_base_no_versioning. The "url" extra is used when it is given,
 * otherwise url_base + url_check_in_photos. A tap opens the photo in the tracker's PictureGallery.
 */
public class PictureList extends BaseActivity {

	private LoadJsonTask loadJsonTask;
	private LoadThumbnailsTask loadThumbnailsTask;
	private FrameLayout frameLayoutLoading;
	private ProgressBar progressBar;
	private TextView textViewMessage;
	private ListView listView;
	private List<PictureListItem> pictureListItems = new ArrayList<PictureListItem>();
	private PictureListAdapter pictureListAdapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.picture_list);

		frameLayoutLoading = (FrameLayout) findViewById(R.id.frameLayoutLoading);
		progressBar = (ProgressBar) findViewById(R.id.progressBar);
		textViewMessage = (TextView) findViewById(R.id.textViewMessage);
		listView = (ListView) findViewById(R.id.listView);

		loadJsonTask = new LoadJsonTask();
		loadJsonTask.execute();
	}

	private void createView() {
		pictureListAdapter = new PictureListAdapter(this, pictureListItems);
		listView.setAdapter(pictureListAdapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Intent intent = new Intent(getApplicationContext(), PictureGallery.class);
				intent.putExtra("path", ((PictureListItem) parent.getItemAtPosition(position)).imageUrl);
				startActivity(intent);
			}
		});

		frameLayoutLoading.setVisibility(View.GONE);
	}

	/**
	 * Returns 0 on success, 1 when neither the network nor the cache gave data, 2 on a 401 and 3
	 * when the reply has no images.
	 */
	private int generateContent() {
		String url = null;
		if (getIntent().getExtras() != null) {
			url = getIntent().getExtras().getString("url");
		}
		if (url == null || url.length() == 0) {
			url = getResources().getString(R.string.url_base) + getResources().getString(R.string.url_check_in_photos);
		}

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

		SimpleDateFormat simpleDateFormatIn = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
		simpleDateFormatIn.setTimeZone(TimeZone.getTimeZone("UTC"));
		SimpleDateFormat simpleDateFormatOut = new SimpleDateFormat("dd.MM.yyyy HH:mm");

		try {
			Object object = new JSONTokener(data).nextValue();
			if (!(object instanceof JSONObject)) {
				return 3;
			}
			JSONArray jsonArray = ((JSONObject) object).getJSONArray("images");

			for (int i = 0; i < jsonArray.length(); i++) {
				JSONObject jsonObject = jsonArray.getJSONObject(i);
				if (jsonObject.isNull("image_url")) {
					continue;
				}
				String imageUrl = jsonObject.getString("image_url");
				if (!imageUrl.startsWith("http")) {
					imageUrl = getResources().getString(R.string.url_base_no_versioning) + imageUrl;
				}
				String title = jsonObject.isNull("title") ? "" : jsonObject.getString("title");
				String date = "";
				if (!jsonObject.isNull("checked_in_at")) {
					date = jsonObject.getString("checked_in_at");
					// Only the leading date and time are read, as UTC, and shown in local time;
					// text in another form is shown as it came.
					Date dateParsed = simpleDateFormatIn.parse(date, new ParsePosition(0));
					if (dateParsed != null) {
						date = simpleDateFormatOut.format(dateParsed);
					}
				}
				pictureListItems.add(new PictureListItem(imageUrl, title, date));
			}
		} catch (JSONException e) {
			e.printStackTrace();
			return 3;
		}

		return pictureListItems.size() == 0 ? 3 : 0;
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
				textViewMessage.setText(getResources().getString(result == 1 ? R.string.it_no_internet_connection_available : R.string.it_no_results_found));
				progressBar.setVisibility(View.GONE);
				textViewMessage.setVisibility(View.VISIBLE);
			}
		}
	}

	/**
	 * Loads the thumbnails one after another (network first, cached copy as fallback) and redraws
	 * the list after each.
	 */
	private class LoadThumbnailsTask extends AsyncTask<Void, Void, Void> {

		@Override
		protected Void doInBackground(Void... params) {
			int thumbnailSize = (int) (80 * getResources().getDisplayMetrics().density + 0.5f);

			for (int i = 0; i < pictureListItems.size(); i++) {
				if (backPressed) {
					return null;
				}
				PictureListItem item = pictureListItems.get(i);
				item.thumbnail = loadThumbnail(getApplicationContext(), item.imageUrl, thumbnailSize);
				item.thumbnailLoaded = true;
				publishProgress();
			}
			return null;
		}

		@Override
		protected void onProgressUpdate(Void... values) {
			pictureListAdapter.notifyDataSetChanged();
		}
	}

	/**
	 * Downloads an image (or takes it from the cache when the download fails) and decodes it
	 * scaled down by a power of two to about size pixels. Returns null when there is no image.
	 */
	static Bitmap loadThumbnail(Context context, String url, int size) {
		byte[] data = HttpManager.getInstance(context).httpGetImage(url);
		if (data != null) {
			CacheManager.getInstance(context).saveDataImage(url, data);
		} else {
			data = CacheManager.getInstance(context).retrieveDataImage(url);
			if (data == null) {
				return null;
			}
		}

		BitmapFactory.Options bounds = new BitmapFactory.Options();
		bounds.inJustDecodeBounds = true;
		BitmapFactory.decodeByteArray(data, 0, data.length, bounds);

		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inSampleSize = 1;
		while (bounds.outWidth / (options.inSampleSize * 2) >= size && bounds.outHeight / (options.inSampleSize * 2) >= size) {
			options.inSampleSize *= 2;
		}
		return BitmapFactory.decodeByteArray(data, 0, data.length, options);
	}

	/** one photo of the list */
	private static class PictureListItem {
		private String imageUrl;
		private String title;
		private String date;
		private Bitmap thumbnail;
		private boolean thumbnailLoaded = false;

		PictureListItem(String imageUrl, String title, String date) {
			this.imageUrl = imageUrl;
			this.title = title;
			this.date = date;
		}
	}

	/** rows from picture_list_row */
	private static class PictureListAdapter extends ArrayAdapter<PictureListItem> {
		private LayoutInflater layoutInflater;

		PictureListAdapter(Context context, List<PictureListItem> objects) {
			super(context, 0, objects);
			layoutInflater = LayoutInflater.from(context);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = convertView;
			if (view == null) {
				view = layoutInflater.inflate(R.layout.picture_list_row, null);
			}

			PictureListItem item = getItem(position);

			((TextView) view.findViewById(R.id.textViewTitle)).setText(item.title);
			((TextView) view.findViewById(R.id.textViewDate)).setText(item.date);

			// Set on every bind, so a recycled row never shows another photo. The spinner turns
			// off once the load is done, with or without a picture.
			ImageView imageViewThumbnail = (ImageView) view.findViewById(R.id.imageViewThumbnail);
			imageViewThumbnail.setImageBitmap(item.thumbnail);
			view.findViewById(R.id.progressBar).setVisibility(item.thumbnailLoaded ? View.GONE : View.VISIBLE);

			return view;
		}
	}
}
