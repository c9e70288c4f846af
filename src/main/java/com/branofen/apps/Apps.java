/*
 * Shows a list of apps read from a server JSON array, using a cached copy of that array when the
 * request returns nothing. LoadJsonTask runs the fetch off the main thread. generateContent turns
 * each entry into an AppsListItem, marks whether its package is installed, builds the adapter and
 * returns a status code, which onPostExecute turns into the list, an error message or a login
 * screen. Once the list is shown, LoadImagesTask downloads the icons into the same items and
 * refreshes the adapter as it goes. Tapping a row tries to open the installed app, else its store
 * page.
 */
package com.branofen.apps;

import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.branofen.BaseActivity;
import com.branofen.login.Login;
import com.branofen.manager.CacheManager;
import com.branofen.manager.HttpManager;

import fenbevio.branofen.R;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class Apps extends BaseActivity {

	private FrameLayout frameLayoutLoading;
	private TextView textViewMessage;
	private ProgressBar progressBar;
	private ListView listView;

	private LoadJsonTask loadJsonTask;
	private LoadImagesTask loadImagesTask;

	/**
	 * Filled by generateContent and given to the adapter, so icon data set on these items later
	 * shows on the next adapter refresh.
	 */
	private List<AppsListItem> appsListItems;
	private AppsListAdapter appsListAdapter;
	/**
	 * Filled on the first checkIfAppIsInstalled call and reused for every later entry, so
	 * installed packages are read once per load.
	 */
	private List<PackageInfo> listPackageInfo;

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.it_apps);

		appsListItems = new ArrayList<AppsListItem>();
		// Null means the installed-package list has not been read yet.
		listPackageInfo = null;

		loadJsonTask = new LoadJsonTask();
		loadJsonTask.execute();
	}

	/**
	 * Status codes from generateContent: 0 content ready, 1 nothing from network or cache, 2 the
	 * server answered "401", 3 not a JSON array or a parse error.
	 */
	private class LoadJsonTask extends AsyncTask<Void, Void, Integer> {

		@Override
		protected Integer doInBackground(final Void... params) {
			findViewsById();
			return generateContent();
		}

		@Override
		protected void onPostExecute(final Integer result) {
			// When the inherited backPressed flag is set, the result is dropped and no view is
			// changed.
			if (!backPressed) {
				if (result == 0) {
					createView();
				} else if (result == 1) {
					textViewMessage
							.setText(getResources()
									.getString(
											R.string.it_no_internet_connection_available));
					progressBar.setVisibility(View.GONE);
					textViewMessage.setVisibility(View.VISIBLE);
				} else if (result == 2) {
					final Intent intent = new Intent(getApplicationContext(),
							Login.class);
					intent.putExtra("cookie", "doesn't work");
					// Request code 0; onActivityResult restarts this screen whatever the login
					// returns, so the fetch runs again.
					startActivityForResult(intent, 0);
				} else {
					textViewMessage
							.setText(getResources()
									.getString(
											R.string.it_an_unknown_error_has_occurred));
					progressBar.setVisibility(View.GONE);
					textViewMessage.setVisibility(View.VISIBLE);
				}
			}
		}
	}

	private void findViewsById() {
		frameLayoutLoading = (FrameLayout) findViewById(R.id.frameLayoutLoading);
		textViewMessage = (TextView) findViewById(R.id.textViewMessage);
		progressBar = (ProgressBar) findViewById(R.id.progressBar);
		listView = (ListView) findViewById(R.id.listView);
	}

	/**
	 * Runs only after status 0, because both the icon task and the list use the appsListAdapter
	 * that generateContent built.
	 */
	private void createView() {
		loadImagesTask = new LoadImagesTask();
		loadImagesTask.execute();

		listView.setAdapter(appsListAdapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			public void onItemClick(final AdapterView<?> parent,
					final View view, final int position, final long id) {
				final AppsListItem appsListItem = (AppsListItem) parent
						.getItemAtPosition(position);
				if (appsListItem.isInstalled()) {
					final Intent intent = new Intent();
					// launch_url is used as the activity class name inside the item's package.
					intent.setComponent(new ComponentName(appsListItem
							.getPackageName(), appsListItem.getLaunchUrl()));
					try {
						startActivity(intent);
					} catch (ActivityNotFoundException e) {

						// Second attempt, used when launch_url names no activity: a fixed activity
						// name in the same package.
						final Intent intent2 = new Intent();
						intent2.setComponent(new ComponentName(appsListItem
								.getPackageName(),
								"com.fenbevio.main.CoverPicture"));
						try {
							startActivity(intent2);
						} catch (ActivityNotFoundException e2) {
							// Last fallback: the store_url is opened with ACTION_VIEW.
							final Uri uri = Uri.parse(appsListItem
									.getStoreUrl());
							final Intent intent3 = new Intent(Intent.ACTION_VIEW, uri);
							startActivity(intent3);
						}
					}
				} else {
					final Uri uri = Uri.parse(appsListItem.getStoreUrl());
					final Intent intent = new Intent(Intent.ACTION_VIEW, uri);
					startActivity(intent);
				}
			}
		});

		// Hiding the loading overlay reveals the list.
		frameLayoutLoading.setVisibility(View.GONE);
	}

	private class LoadImagesTask extends AsyncTask<Void, Void, Integer> {

		@Override
		protected Integer doInBackground(final Void... params) {
			for (int i = 0; i < appsListAdapter.getCount(); i++) {
				// Checked before each icon so that leaving the screen stops further downloads;
				// onPostExecute ignores the returned value and still refreshes.
				if (backPressed) {
					return -1;
				}
				final AppsListItem appsListItem = appsListAdapter
						.getItem(i);
				final byte[] imageData = HttpManager.getInstance(
						getApplicationContext()).httpGetImage(
						getResources().getString(R.string.url_base_no_versioning)
								+ appsListItem.getIconUrl());
				// The item is marked loaded either way; the adapter then shows the icon when bytes
				// exist and hides the icon view when they do not.
				if (imageData != null) {
					appsListItem.setImageData(imageData);
					appsListItem.setImageDataLoaded();
				} else {
					appsListItem.setImageDataLoaded();
				}
				// Refreshes after items 0, 3, 6 and so on; with 7 items it publishes at i = 0, 3
				// and 6, and onPostExecute covers anything loaded after the last publish.
				if (i % 3 == 0) {
					publishProgress();
				}
			}
			return 0;
		}

		@Override
		protected void onProgressUpdate(final Void... values) {
			appsListAdapter.notifyDataSetChanged();
		}

		@Override
		protected void onPostExecute(final Integer result) {
			appsListAdapter.notifyDataSetChanged();
		}
	}

	private int generateContent() {
		// The same url is the cache key for both reading and saving.
		final String url = getResources().getString(R.string.url_base)
				+ getResources().getString(R.string.url_apps);
		String jsonString = HttpManager.getInstance(getApplicationContext())
				.httpGet(url, true);

		// On a network miss the cached text goes through the same 401 and JSON checks below.
		if (jsonString == null) {
			jsonString = CacheManager.getInstance(getApplicationContext())
					.retrieveData(url);
			if (jsonString == null) {
				return 1;
			}
		}

		// un authorized
		if (jsonString.compareToIgnoreCase("401") == 0) {
			return 2;
		}

		try {
			final Object object = new JSONTokener(jsonString).nextValue();
			// Only a response that parses as a JSON array is saved, so an error object never
			// replaces the cached copy.
			if (object instanceof JSONArray) {
				CacheManager.getInstance(getApplicationContext()).saveData(url,
						jsonString);
			} else {
				return 3;
			}

			final JSONArray jsonArray = (JSONArray) new JSONTokener(jsonString)
					.nextValue();
			for (int i = 0; i < jsonArray.length(); i++) {
				// A missing entry or key throws JSONException and ends the load with status 3,
				// although entries already added stay in appsListItems.
				final JSONObject jsonObject = jsonArray.getJSONObject(i);
				// The package name is the part of store_url after the first "=" up to any "&", e.g.
				// "...details?id=com.example.app" gives "com.example.app". A store_url with no "="
				// gives an empty package name.
				final String packageName = packageNameFromStoreUrl(jsonObject
						.getString("store_url"));
				appsListItems.add(new AppsListItem(jsonObject
						.getString("name"), jsonObject
						.getString("launch_url"), jsonObject
						.getString("store_url"), jsonObject
						.getString("icon_url"), packageName,
						checkIfAppIsInstalled(packageName)));
			}
			// Built here, off the main thread; createView attaches it to the list.
			appsListAdapter = new AppsListAdapter(getApplicationContext(),
					appsListItems);
		} catch (final JSONException e) {
			e.printStackTrace();
			return 3;
		}

		return 0;
	}

	/**
	 * Takes the text after the first '=' up to the next '&'. For "x?id=a.b&hl=en", start is 4 and
	 * end is 8, giving "a.b".
	 */
	private String packageNameFromStoreUrl(final String storeUrl) {
		final int start = storeUrl.indexOf('=');
		if (start < 0) {
			return "";
		}
		final int end = storeUrl.indexOf('&', start + 1);
		return end < 0 ? storeUrl.substring(start + 1) : storeUrl.substring(
				start + 1, end);
	}

	/**
	 * Compares package names ignoring case, one installed package at a time.
	 */
	private boolean checkIfAppIsInstalled(final String appPackageName) {
		if (listPackageInfo == null) {
			// Flags 0 asks for basic package info only, which is enough to read packageName.
			listPackageInfo = getPackageManager().getInstalledPackages(0);
		}
		for (int i = 0; i < listPackageInfo.size(); i++) {
			if (listPackageInfo.get(i).packageName
					.compareToIgnoreCase(appPackageName) == 0) {
				return true;
			}
		}
		return false;
	}

	@Override
	protected void onActivityResult(final int requestCode,
			final int resultCode, final Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Starts a fresh copy of this screen, so the whole load and the installed checks run
		// again.
		startActivity(new Intent(getApplicationContext(), Apps.class));
		finish();
	}
}
