package com.fenbevio.main;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.location.Location;
import android.location.LocationManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.fenbevio.R;
import com.fenbevio.dialog.DialogResult;
import com.fenbevio.filterlist.FilterListAdapter;
import com.fenbevio.filterlist.FilterListItem;
import com.fenbevio.manager.UnitsManager;
import com.fenbevio.regions.SummerRegionsListAdapter;
import com.fenbevio.regions.SummerRegionsListComparatorAz;
import com.fenbevio.regions.SummerRegionsListComparatorDistance;
import com.fenbevio.regions.SummerRegionsListItem;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class AppSectionsPagerAdapter extends FragmentPagerAdapter {

	private static Context context;

	/**
	 * A fragment that shows the summer regions list and map view.
	 */
	public static class FragmentSummerRegionsView extends Fragment implements FragmentInterface, DialogResult {

		private Resources resources;
		/**
		 * Filled only by generateList, which appends without clearing; each call adds another full
		 * set of entries, as it does to the region lists.
		 */
		private List<FilterListItem> listFilterItems = new ArrayList<FilterListItem>();
		private SummerRegionsListAdapter adapterFavoritesAz, adapterFavoritesDistance;

		private DecimalFormat decimalFormat = new DecimalFormat("0.0");
		
		private Location userLocation;
		private MarkerOptions markerOptionsUserLocation;

		// variables for json loading
		private String data;
		
		private HashMap<String, SummerRegionsListItem> hashMapResorts = new HashMap<String, SummerRegionsListItem> ();
		private List<SummerRegionsListItem> listRegionsAz = new ArrayList<SummerRegionsListItem>();
		private List<SummerRegionsListItem> listRegionsDistance = new ArrayList<SummerRegionsListItem>();
		private List<SummerRegionsListItem> listFavoritesAz = new ArrayList<SummerRegionsListItem>();
		private List<SummerRegionsListItem> listFavoritesDistance = new ArrayList<SummerRegionsListItem>();
		private SummerRegionsListAdapter adapterAz, adapterDistance;
		private FilterListAdapter adapterFilter;

		// variable for favorites
		private SharedPreferences sharedPreferences;
		private SharedPreferences.Editor editor;

		/**
		 * Loads the regions list from json, sorts it and builds the favorites and filter items.
		 * @return false if the json data could not be parsed
		 */
		private boolean generateList() {
			// user location: the newer of the last known gps and network fixes
			markerOptionsUserLocation = new MarkerOptions();
			// Centre anchor, so the marker image is centred on the position.
			markerOptionsUserLocation.anchor(0.5f, 0.5f);
			LocationManager locationManager = (LocationManager) context.getSystemService("location");
			Location locationGps = locationManager.getLastKnownLocation("gps");
			Location locationNetwork = locationManager.getLastKnownLocation("network");
			if (locationGps != null) {
				if (locationNetwork != null) {
					// On equal timestamps the network fix wins.
					if (locationGps.getTime() > locationNetwork.getTime()) {
						markerOptionsUserLocation.position(new LatLng(locationGps.getLatitude(), locationGps.getLongitude()));
						userLocation = locationGps;
					} else {
						markerOptionsUserLocation.position(new LatLng(locationNetwork.getLatitude(), locationNetwork.getLongitude()));
						userLocation = locationNetwork;
					}
				} else {
					markerOptionsUserLocation.position(new LatLng(locationGps.getLatitude(), locationGps.getLongitude()));
					userLocation = locationGps;
				}
			} else if (locationNetwork != null) {
				markerOptionsUserLocation.position(new LatLng(locationNetwork.getLatitude(), locationNetwork.getLongitude()));
				userLocation = locationNetwork;
			}

			// parse resorts json
			try {
				JSONTokener tokenizer = new JSONTokener(data);
				// A second tokenizer is used for the type check, so the one read below still
				// starts at the beginning of data; reusing it would leave it past the top-level
				// value.
				if (!(new JSONTokener(data).nextValue() instanceof JSONObject)) {
					return false;
				}
				JSONObject jsonData = (JSONObject) tokenizer.nextValue();
				JSONArray jsonArrayData = jsonData.getJSONArray("items");
				float[] results = new float[3];
				UnitsManager unitsManager = UnitsManager.getInstance(context);

				for (int i = 0; i < jsonArrayData.length(); i++) {
					// A malformed item is logged and skipped so that one bad entry does not drop
					// the whole list.
					try {
						JSONObject jsonListItem = jsonArrayData.getJSONObject(i);
						String id = String.valueOf(jsonListItem.getInt("id"));
						String name = jsonListItem.getString("name");
						String subtitle = "";
						if (!jsonListItem.isNull("subtitle")) {
							subtitle = jsonListItem.getString("subtitle");
						}
						String keywords = jsonListItem.getString("keywords");
						String categories = "";
						if (!jsonListItem.isNull("categories")) {
							categories = jsonListItem.getString("categories");
						}

						JSONObject location = jsonListItem.getJSONObject("location");
						double latitude = location.getDouble("latitude");
						double longitude = location.getDouble("longitude");

						String distance = null;
						// 40075 is kept when no fix exists, so these items sort after any item
						// with a measured distance and their distance text stays null.
						float distanceFloat = 40075f;
						if (userLocation != null) {
							Location.distanceBetween(userLocation.getLatitude(), userLocation.getLongitude(), latitude, longitude, results);
							// distanceBetween writes metres into results[0]; dividing by 1000
							// gives kilometres before the unit conversion, e.g. 12345 m becomes
							// 12.345.
							distanceFloat = results[0] / 1000;
							distanceFloat = unitsManager.getDistance(distanceFloat);
							// The threshold applies to the converted value, so it means 5 of
							// whatever unit UnitsManager returns; 7.6 shows as "8", while 3.14
							// shows as "3.1".
							if (distanceFloat > 5) {
								distance = String.valueOf(Math.round(distanceFloat));
							} else {
								distance = decimalFormat.format(distanceFloat);
							}
						}

						int temperatureMin = jsonListItem.getInt("temperatureMin");
						temperatureMin = unitsManager.getTemperature(temperatureMin);

						int temperatureMax = jsonListItem.getInt("temperatureMax");
						temperatureMax = unitsManager.getTemperature(temperatureMax);

						String type = jsonListItem.getString("type");

						String url = jsonListItem.getString("url");

						int weatherIconResource = -1;
						try {
							String weatherIcon = jsonListItem.getString("weatherIcon");
							// The drawable is looked up by name through reflection: a weatherIcon
							// of "sun.png" looks for the field weather_sun. Any failure, including
							// a missing field, leaves the resource at -1.
							weatherIconResource = R.drawable.class.getField("weather_" + weatherIcon.split("\\.")[0]).getInt(null);
						} catch (Exception e) {
							e.printStackTrace();
						}
						
						boolean weatherWarning = false;
						if (!jsonListItem.isNull("weatherWarning")) {
							weatherWarning = jsonListItem.getBoolean("weatherWarning");
						}
						
						SummerRegionsListItem summerRegionsListItem = new SummerRegionsListItem(id, name, subtitle, keywords, 
								categories, temperatureMin, temperatureMax, weatherIconResource, weatherWarning, 
								latitude, longitude, distanceFloat, distance, type, url);
						
						// An id seen twice replaces the earlier map entry, but both items stay in
						// the sorted lists.
						hashMapResorts.put(id, summerRegionsListItem);
						listRegionsAz.add(summerRegionsListItem);
						listRegionsDistance.add(summerRegionsListItem);

					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
				return false;
			}

			Collections.sort(listRegionsAz, SummerRegionsListComparatorAz.getInstance());
			Collections.sort(listRegionsDistance, SummerRegionsListComparatorDistance.getInstance());

			adapterAz = new SummerRegionsListAdapter(context, listRegionsAz);
			adapterDistance = new SummerRegionsListAdapter(context, listRegionsDistance);

			// favoriten
			sharedPreferences = context.getSharedPreferences("sharedPreferences", 0);
			editor = sharedPreferences.edit();

			// Favorites are stored as ids joined by ";". Ids no longer in the loaded data are
			// ignored, and an empty string means no favorites.
			String stringIds = sharedPreferences.getString("favoritesSummer", "");
			if (stringIds.length() != 0) {
				String[] ids = stringIds.split(";");
				for (int i = 0; i < ids.length; i++) {
					// A stored id that appears twice adds the same item twice to both favorite
					// lists.
					if (hashMapResorts.containsKey(ids[i])) {
						listFavoritesDistance.add(hashMapResorts.get(ids[i]));
						listFavoritesAz.add(hashMapResorts.get(ids[i]));
					}
				}
			}

			// The favorite lists are separate copies sorted on their own, so each adapter keeps
			// its own order.
			Collections.sort(listFavoritesDistance, SummerRegionsListComparatorDistance.getInstance());
			adapterFavoritesDistance = new SummerRegionsListAdapter(context, listFavoritesDistance);
			Collections.sort(listFavoritesAz, SummerRegionsListComparatorAz.getInstance());
			adapterFavoritesAz = new SummerRegionsListAdapter(context, listFavoritesAz);

			// The order of these entries sets the order of the filter menu. The first three switch
			// between the two lists and the map; the items after the divider filter the list.
			listFilterItems.add(new FilterListItem(R.drawable.icon_az, resources.getString(R.string.alphabetic), adapterAz, "list", null));
			listFilterItems.add(new FilterListItem(R.drawable.icon_crosshair, resources.getString(R.string.distance), adapterDistance, "list", null));
			listFilterItems.add(new FilterListItem(R.drawable.icon_map, resources.getString(R.string.map), null, "map", null));

			listFilterItems.add(new FilterListItem(-1, null, null, "divider", null));
			// An empty filter value means no category restriction.
			listFilterItems.add(new FilterListItem(R.drawable.icon_expand, resources.getString(R.string.all), null, "filter", ""));
			listFilterItems.add(new FilterListItem(R.drawable.icon_heart, resources.getString(R.string.favorites), null, "favorites", ""));
			// The filter values are fixed category keys and must match the strings used in the
			// json "categories" field.
			listFilterItems.add(new FilterListItem(R.drawable.icon_mountain, resources.getString(R.string.mountain), null, "filter", "berg"));
			listFilterItems.add(new FilterListItem(R.drawable.icon_swimming, resources.getString(R.string.lake), null, "filter", "wasser"));
			listFilterItems.add(new FilterListItem(R.drawable.icon_wine, resources.getString(R.string.wine), null, "filter", "wein"));
			listFilterItems.add(new FilterListItem(R.drawable.icon_climbing, resources.getString(R.string.climbing), null, "filter", "klettern"));

			adapterFilter = new FilterListAdapter(context, listFilterItems);

			return true;
		}
	}
}
