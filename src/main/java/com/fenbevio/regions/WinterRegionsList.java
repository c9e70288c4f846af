/*
 * Downloads an XML feed of winter regions, turns each region element into a
 * WinterRegionsListItemDeprecated and shows the items in a searchable list whose rows open
 * WinterRegionsDetail. onCreate starts LoadXmlTask, whose background step fetches the feed from
 * the intent's url and tries to cache it, using the cached copy instead when the download gives no
 * data. It then looks up views and calls generateList. onPostExecute runs on the UI thread and
 * either builds the list through createView or shows the error message. The fields data,
 * listWinterRegionsList and userLocation are written in the background and read later on the UI
 * thread.
 */
package com.fenbevio.regions;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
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
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class WinterRegionsList extends ActivityStatistics {

	private Context context;

	private String url;
	/**
	 * Stream the parser reads; after a successful save it is replaced by the cached copy, so
	 * parsing reads from the cache.
	 */
	private InputStream data;

	private Intent intent;

	private boolean onDestroy = false; // ASYNC (load logic) Activity disposed, prevents drawing UI with destroyed activity

	/**
	 * Filled by generateList in the background and handed to the adapter in createView.
	 */
	private List<WinterRegionsListItemDeprecated> listWinterRegionsList = new ArrayList<WinterRegionsListItemDeprecated>();

	private LoadXmlTask loadXmlTask;

	private FrameLayout frameLayoutLoading;
	private ListView listView;

	private WinterRegionsListAdapterDeprecated adapter; // Extends Filterable to enable searching

	/**
	 * One decimal place: 12.36 km is shown as "12.4 km".
	 */
	private DecimalFormat decimalFormat = new DecimalFormat("0.0");

	private LocationManager locationManager;
	/**
	 * Stays null when neither provider has a last known fix, and the distance calculation then
	 * falls back to a fixed value.
	 */
	private Location userLocation;

	@Override
	protected void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		setContentView(R.layout.you_tube_list);

		initializeActionBar(true, true);

		context = this;

		loadXmlTask = new LoadXmlTask();
		loadXmlTask.execute();

	}

	/**
	 * Called from the background task before generateList, which needs locationManager; the views
	 * found here are only touched later on the UI thread.
	 */
	private void findViewsByID() {
		listView = (ListView) findViewById(R.id.listView);
		frameLayoutLoading = (FrameLayout) findViewById(R.id.frameLayoutLoading);

		locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
	}

	/**
	 * Parses data into listWinterRegionsList and returns true when the document was read to its
	 * end; an XmlPullParserException or IOException returns false and keeps any items added before
	 * the failure.
	 */
	private boolean generateList() {

		boolean result = false;

		// Maps the feed's weatherStatus text to a drawable; a status with no entry gives a null
		// Integer, whose unboxing below throws and is caught as icon -1.
		HashMap<String, Integer> hashMapWeatherStatus = new HashMap<String, Integer>();
		hashMapWeatherStatus.put("19",  R.drawable.w03);
		hashMapWeatherStatus.put("102", R.drawable.w11);
		hashMapWeatherStatus.put("131", R.drawable.w02);
		hashMapWeatherStatus.put("151", R.drawable.w15);
		hashMapWeatherStatus.put("227", R.drawable.w10);
		hashMapWeatherStatus.put("235", R.drawable.w13);
		hashMapWeatherStatus.put("237", R.drawable.w12);
		hashMapWeatherStatus.put("238", R.drawable.w14);
		hashMapWeatherStatus.put("239", R.drawable.w01);
		hashMapWeatherStatus.put("255", R.drawable.w04);
		hashMapWeatherStatus.put("280", R.drawable.w01);
		hashMapWeatherStatus.put("281", R.drawable.w05);
		hashMapWeatherStatus.put("282", R.drawable.w10);
		hashMapWeatherStatus.put("283", R.drawable.w08);
		hashMapWeatherStatus.put("284", R.drawable.w15);
		hashMapWeatherStatus.put("311", R.drawable.w03);
		hashMapWeatherStatus.put("406", R.drawable.w06);

		// Get value from SharedPreferences
		SharedPreferences sharedPreferences = context.getSharedPreferences("sharedPreferences", Context.MODE_PRIVATE);
		// Prefix for each item's detail URL, with regionId appended; without a stored value the
		// URL is just the regionId.
		String winterRegionsDetailUrl = sharedPreferences.getString("winterRegionsDetailUrl", "");

		Location gpsLocation = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
		Location networkLocation = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);

		// Uses the more recent of the GPS and network fixes by timestamp, or whichever one exists;
		// with neither, userLocation keeps its previous value.
		if ( gpsLocation != null ) {
			if ( networkLocation != null ) {
				if ( gpsLocation.getTime() > networkLocation.getTime() ) {
					userLocation = gpsLocation;
				}
				else {
					userLocation = networkLocation;
				}
			}
			else {
				userLocation = gpsLocation;
			}
		}
		else {
			if ( networkLocation != null ) {
				userLocation = networkLocation;
			}
		}

		try {
			// Factory
			XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
			factory.setNamespaceAware(true);
			XmlPullParser xpp = factory.newPullParser();

			xpp.setInput(data, null);

			// Data
			String regionId = "";
			String name = "";
			String weatherStatus = "";
			String temperature = "";
			String liftsTotal = "";
			String liftsOpen = "";
			String snowheight = "";
			String keywords = "";
			String latitude = "";
			String longitude = "";
			String subTitle = "";

			// Parser
			int eventType = xpp.getEventType();
			while (eventType != XmlPullParser.END_DOCUMENT) {
				if(eventType == XmlPullParser.START_TAG) {

					// Element names match case-insensitively; nextText returns the element's text
					// and moves the parser to its end tag.
					if (xpp.getName().compareToIgnoreCase("regionId") == 0) {
						regionId = xpp.nextText();
					}
					else if (xpp.getName().compareToIgnoreCase("name") == 0) {
						name = xpp.nextText();
					}
					else if (xpp.getName().compareToIgnoreCase("weatherStatus") == 0) {
						weatherStatus = xpp.nextText();
					}
					else if (xpp.getName().compareToIgnoreCase("temperature") == 0) {
						temperature = xpp.nextText();
					}
					else if (xpp.getName().compareToIgnoreCase("liftsTotal") == 0) {
						liftsTotal = xpp.nextText();
					}
					else if (xpp.getName().compareToIgnoreCase("liftsOpen") == 0) {
						liftsOpen = xpp.nextText();
					}
					else if (xpp.getName().compareToIgnoreCase("snowheight") == 0) {
						snowheight = xpp.nextText();
					}
					else if (xpp.getName().compareToIgnoreCase("keywords") == 0) {
						keywords = xpp.nextText();
					}
					else if (xpp.getName().compareToIgnoreCase("latitude") == 0) {
						latitude = xpp.nextText();
					}
					else if (xpp.getName().compareToIgnoreCase("longitude") == 0) {
						longitude = xpp.nextText();
					}
					else if (xpp.getName().compareToIgnoreCase("subTitle") == 0) {
						subTitle = xpp.nextText();
					}

				}
				else if(eventType == XmlPullParser.END_TAG) {

					if (xpp.getName().compareToIgnoreCase("region") == 0) {
						double lat;
						double lng;
						float distance;
						String distanceFormatted = "";
						// Calculate distance
						try {
							// An empty or malformed coordinate lands in the outer catch: lat and
							// lng become -1, distance becomes 40075 and distanceFormatted stays
							// empty.
							lat = Double.parseDouble(latitude);
							lng = Double.parseDouble(longitude);
							float distanceArray[] = new float[3]; // 0 = meters, 1 = initial bearing, 2 = final bearing
							try {
								// With no location fix userLocation is null and the
								// NullPointerException is caught: the coordinates are kept, but
								// distance becomes 40075 with no formatted text.
								Location.distanceBetween(userLocation.getLatitude(), userLocation.getLongitude(), lat, lng, distanceArray);
								// distanceBetween gives meters, so 12360 m becomes 12.36 km.
								distance = distanceArray[0] / 1000; //km
								distanceFormatted = decimalFormat.format(distance) + " km";
							}
							catch (NullPointerException e) {
								e.printStackTrace();
								distance = 40075.0f;
							}
						}
						catch (Exception e) {
							e.printStackTrace();
							lat = -1;
							lng = -1;
							distance = 40075.0f;
						}
						// Setup icons
						int weatherIcon;
						try {
							weatherIcon = hashMapWeatherStatus.get(weatherStatus);
						}
						catch (Exception e) {
							weatherIcon = -1;
						}
						// Parse integers
						int liftCount;
						try {
							// Lift count encoding: a parsable liftsOpen of "7" gives 1007; if
							// liftsOpen fails to parse, a liftsTotal of "20" gives 20; if both
							// fail, the count is 0.
							liftCount = 1000 + Integer.parseInt(liftsOpen);
						}
						catch (Exception e) {
							try {
								liftCount = Integer.parseInt(liftsTotal);
							}
							catch (Exception ee) {
								liftCount = 0;
							}
						}
						int snowHeight;
						try {
							snowHeight = Integer.parseInt(snowheight);
						}
						catch (Exception e) {
							snowHeight = 0;
						}
						// The subtitle joins the feed subtitle and the distance, so "Valley" and
						// "12.4 km" give "Valley, 12.4 km"; without a distance it ends in ", ".
						WinterRegionsListItemDeprecated winterRegionsListItem = new WinterRegionsListItemDeprecated(regionId, name, weatherIcon, temperature, liftCount, snowHeight, keywords, lat, lng, distance, subTitle + ", " + distanceFormatted, winterRegionsDetailUrl + regionId);
						listWinterRegionsList.add(winterRegionsListItem);

						// Clean up (on closing tag)
						regionId = "";
						name = "";
						weatherStatus = "";
						temperature = "";
						liftsTotal = "";
						liftsOpen = "";
						snowheight = "";
						keywords = "";
						latitude = "";
						longitude = "";
						subTitle = "";

					}

				}

				eventType = xpp.next();
			} // While ( end document )

			result = true;

		}
		catch (XmlPullParserException e) {
			e.printStackTrace();
		}
		catch (IOException e){
			e.printStackTrace();
		}

		return result;
	}

	private void createView() {

		// Create the adapter to convert the array to views
		adapter = new WinterRegionsListAdapterDeprecated(context, listWinterRegionsList);

		// Attach adapter to listView
		listView.setAdapter(adapter);

		// Enable search results
		listView.setTextFilterEnabled(true);

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

				// getItemAtPosition reads through the adapter, so a tap on a filtered list opens
				// the item actually shown at that position.
				WinterRegionsListItemDeprecated entry = (WinterRegionsListItemDeprecated) parent.getItemAtPosition(position);
				String url = entry.getDetailUrl();

				intent = new Intent().setClass(context, WinterRegionsDetail.class);
				intent.putExtra("url", url);
				setIgnoreOnRestartForCount();
				startActivity(intent);

			}

		});

		// Display view
		frameLayoutLoading.setVisibility(View.GONE);
		showButtons();

	}

	/**
	 * Passes lastSearch to the adapter's filter; this relies on createView having run, since
	 * adapter is set there.
	 */
	@Override
	protected void performSearch() {
		adapter.getFilter().filter(lastSearch);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		// Read at the end of doInBackground so that no UI is built for a destroyed activity.
		onDestroy = true;

	}

	// LoadXmlTask
	private class LoadXmlTask extends AsyncTask<Void, Void, Integer> {

		/**
		 * Returns 0 when the list was built, 1 when neither download nor cache gave data or
		 * parsing failed, and -1 when the activity was destroyed in the meantime, a status that
		 * onPostExecute ignores.
		 */
		@Override
		protected Integer doInBackground(Void... params) {
			// Get extra from intent
			url = getIntent().getExtras().getString("url");

			// Perform web request
			data = HttpManager.getInstance(context).httpGetInputStream(url);

			// Check for errors
			if ( data != null ) {

				// Cache
				boolean saveXmlSuccess = CacheManager.getInstance(getApplicationContext()).saveInputStream(url, data);
				// The stream is swapped for the cached copy only after a successful save;
				// otherwise the downloaded stream is parsed directly.
				if ( saveXmlSuccess ) {
					data = CacheManager.getInstance(getApplicationContext()).retrieveInputStream(url);
				}

				findViewsByID();

				boolean parseXmlSuccess = generateList();
				if ( !parseXmlSuccess ) {
					return 1;
				}

			}
			// Get cached XML
			else {
				// The download gave no data, so the last cached copy for the same url is used if
				// one exists.
				data = CacheManager.getInstance(getApplicationContext()).retrieveInputStream(url);
				if ( data != null ) {
					findViewsByID();

					boolean parseXmlSuccess = generateList();
					if ( !parseXmlSuccess ) {
						return 1;
					}
				}
				else {
					return 1;
				}
			}

			// Return status
			if ( onDestroy ) {
				return -1;
			}
			else {
				return 0;
			}
		}

		@Override
		protected void onPostExecute(Integer status) {
			if ( status == 0 ) { // Success
				createView();
			}
			else if ( status == 1 ) { // Failure
				// Failure hides the loading layout and shows the message layout; status -1 matches
				// neither branch and changes nothing.
				LinearLayout linearLayoutLoading = (LinearLayout) findViewById(R.id.linearLayoutLoading);
				LinearLayout linearLayoutMessage = (LinearLayout) findViewById(R.id.linearLayoutMessage);

				linearLayoutLoading.setVisibility(View.GONE);
				linearLayoutMessage.setVisibility(View.VISIBLE);
			}
		}

	}

}
