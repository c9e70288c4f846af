package com.fenbevio.main;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Color;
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
import com.fenbevio.regions.WinterRegionsListAdapter;
import com.fenbevio.regions.WinterRegionsListComparatorAz;
import com.fenbevio.regions.WinterRegionsListComparatorDistance;
import com.fenbevio.regions.WinterRegionsListComparatorLifts;
import com.fenbevio.regions.WinterRegionsListComparatorNewSnow;
import com.fenbevio.regions.WinterRegionsListComparatorSnow;
import com.fenbevio.regions.WinterRegionsListComparatorSnowForecast;
import com.fenbevio.regions.WinterRegionsListComparatorWeather;
import com.fenbevio.regions.WinterRegionsListItem;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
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
	private static List<WinterRegionsListItem> listFavoritesDistanceWinter = null;

	public static class FragmentWinterRegionsView extends Fragment implements FragmentInterface, DialogResult {
		
		private String data;
		private Resources resources;
		private Location userLocation;
		private SharedPreferences sharedPreferences;
		private SharedPreferences.Editor editor;
		private Intent broadcastIntent;
		private MarkerOptions markerOptionsUserLocation;
		private DecimalFormat decimalFormat = new DecimalFormat("0.0");
		private HashMap<String, WinterRegionsListItem> hashMapResorts = new HashMap<String, WinterRegionsListItem>();
		private List<WinterRegionsListItem> listRegionsAz = new ArrayList<WinterRegionsListItem>();
		private List<WinterRegionsListItem> listRegionsDistance = new ArrayList<WinterRegionsListItem>();
		private List<WinterRegionsListItem> listRegionsLifts = new ArrayList<WinterRegionsListItem>();
		private List<WinterRegionsListItem> listRegionsSnow = new ArrayList<WinterRegionsListItem>();
		private List<WinterRegionsListItem> listRegionsNewSnow = new ArrayList<WinterRegionsListItem>();
		private List<WinterRegionsListItem> listRegionsSnowForecast = new ArrayList<WinterRegionsListItem>();
		private List<WinterRegionsListItem> listRegionsWeather = new ArrayList<WinterRegionsListItem>();
		private List<WinterRegionsListItem> listFavoritesAz = new ArrayList<WinterRegionsListItem>();
		private List<WinterRegionsListItem> listFavoritesDistance = new ArrayList<WinterRegionsListItem>();
		private List<WinterRegionsListItem> listFavoritesLifts = new ArrayList<WinterRegionsListItem>();
		private List<WinterRegionsListItem> listFavoritesSnow = new ArrayList<WinterRegionsListItem>();
		private List<WinterRegionsListItem> listFavoritesNewSnow = new ArrayList<WinterRegionsListItem>();
		private List<WinterRegionsListItem> listFavoritesSnowForecast = new ArrayList<WinterRegionsListItem>();
		private List<WinterRegionsListItem> listFavoritesWeather = new ArrayList<WinterRegionsListItem>();
		private WinterRegionsListAdapter adapterAz;
		private WinterRegionsListAdapter adapterDistance;
		private WinterRegionsListAdapter adapterLifts;
		private WinterRegionsListAdapter adapterSnow;
		private WinterRegionsListAdapter adapterNewSnow;
		private WinterRegionsListAdapter adapterSnowForecast;
		private WinterRegionsListAdapter adapterWeather;
		private WinterRegionsListAdapter adapterFavoritesDistance;
		private WinterRegionsListAdapter adapterFavoritesAz;
		private WinterRegionsListAdapter adapterFavoritesLifts;
		private WinterRegionsListAdapter adapterFavoritesSnow;
		private WinterRegionsListAdapter adapterFavoritesNewSnow;
		private WinterRegionsListAdapter adapterFavoritesSnowForecast;
		private WinterRegionsListAdapter adapterFavoritesWeather;
		private List<FilterListItem> listFilterItems = new ArrayList<FilterListItem>();
		private FilterListAdapter adapterFilter;

		/**
		 * Builds every resort list, its favorites counterpart and its adapter from the JSON in
		 * data. It returns false if the top level is not a JSON object or cannot be parsed.
		 */
		private boolean generateList() {
			// Prepare my location
			markerOptionsUserLocation = new MarkerOptions();
			// Centering the anchor places the user marker's middle on the location point.
			markerOptionsUserLocation.anchor(0.5f, 0.5f);
			LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
			Location locationGPS = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
			Location locationNetwork = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
			// Whichever fix reported the later time wins, and on a tie the network fix is used. If
			// neither provider has a fix, userLocation keeps whatever value it had before and the
			// marker gets no position.
			if (locationGPS != null) {
				if (locationNetwork != null) {
					if (locationGPS.getTime() > locationNetwork.getTime()) {
						// GPS is newer
						markerOptionsUserLocation.position(new LatLng(locationGPS.getLatitude(), locationGPS.getLongitude()));
						userLocation = locationGPS;
					} else {
						// Network is newer
						markerOptionsUserLocation.position(new LatLng(locationNetwork.getLatitude(), locationNetwork.getLongitude()));
						userLocation = locationNetwork;
					}
				} else {
					// Network location is missing
					markerOptionsUserLocation.position(new LatLng(locationGPS.getLatitude(), locationGPS.getLongitude()));
					userLocation = locationGPS;
				}
			} else {
				// GPS location is missing
				if (locationNetwork != null) {
					markerOptionsUserLocation.position(new LatLng(locationNetwork.getLatitude(), locationNetwork.getLongitude()));
					userLocation = locationNetwork;
				}
			}
			// Parse JSON data
			try {					
				// The payload is tokenized twice: once to check that the top level is an object,
				// then again for the cast. Any other top-level value, such as an array, makes the
				// method return false before any list is filled.
				Object object = new JSONTokener(data).nextValue();
				if (object instanceof JSONObject) {
					object = (JSONObject) new JSONTokener(data).nextValue();
					
					JSONArray resorts = ((JSONObject) object).getJSONArray("items");

					// Date format yyyy-MM-dd
					SimpleDateFormat inputDateFormat = new SimpleDateFormat("yyyy-MM-dd");
					// Distance between user and resort
					float[] distanceResult = new float[3];
					UnitsManager unitsManager = UnitsManager.getInstance(context);

					for (int a = 0; a < resorts.length(); a++) {
						// Each resort is parsed in its own try block, so an entry that lacks a
						// required key or has a wrong type is skipped and the loop continues with
						// the next one.
						try {
							// Read data from JSON
							JSONObject entry = resorts.getJSONObject(a);								
							String resortID = String.valueOf(entry.getInt("id"));
							String resortName = entry.getString("name");
							int resortLiftsOpen;
							int resortLiftsTotal;
							String resortLifts;
							// Both lift counts must be present and positive to show "open/total",
							// for example 12 and 20 give "12/20". An open count of 0 or null falls
							// through to the next branch, which shows the total alone.
							if (!entry.isNull("liftsOpen") && entry.getInt("liftsOpen") > 0 && !entry.isNull("liftsTotal") && entry.getInt("liftsTotal") > 0) {
								resortLiftsOpen = entry.getInt("liftsOpen");
								resortLiftsTotal = entry.getInt("liftsTotal");
								resortLifts = resortLiftsOpen + "/" + resortLiftsTotal;
							}
							else if (!entry.isNull("liftsTotal") && entry.getInt("liftsTotal") > 0) {
								resortLiftsOpen = 0;
								resortLiftsTotal = entry.getInt("liftsTotal");
								resortLifts = String.valueOf(resortLiftsTotal);
							}
							else {
								resortLiftsOpen = 0;								
								resortLiftsTotal = 0;
								resortLifts = "";
							}
							String resortKeywords = entry.getString("keywords");
							JSONObject resortLocation = entry.getJSONObject("location");
							double resortLatitude = resortLocation.getDouble("latitude");
							double resortLongitude = resortLocation.getDouble("longitude");
							// 40075 is kept as the distance when no user location is known, so
							// those resorts sort as far away. It is not converted with
							// getDistance, unlike a measured distance.
							float dst = 40075.0f; // Equator circumference
							String resortDistance = null;
							if (userLocation != null) {
								Location.distanceBetween(userLocation.getLatitude(), userLocation.getLongitude(), resortLatitude, resortLongitude, distanceResult);
								// distanceBetween returns metres in element 0, so the value is
								// divided by 1000 to get kilometres before the unit conversion.
								dst = unitsManager.getDistance(distanceResult[0] / 1000.0f);
								// Distances above 5 units are rounded to a whole number, and
								// smaller ones keep one decimal. For example, 12.4 shows as "12"
								// and 3.46 shows as "3.5".
								if (dst > 5) {
									resortDistance = String.valueOf(Math.round(dst));
								} else {
									resortDistance = decimalFormat.format(dst);
								}
							}
							int resortTemperatureMin = entry.getInt("temperatureMin");
							resortTemperatureMin = unitsManager.getTemperature(resortTemperatureMin);
							int resortTemperatureMax = entry.getInt("temperatureMax");
							resortTemperatureMax = unitsManager.getTemperature(resortTemperatureMax);
							String resortType = entry.getString("type");
							String resortURL = entry.getString("url");
							// Weather icon
							int resourceIdWeatherIcon = -1;
							try {
								// The icon name picks a drawable field by reflection: "weather_"
								// plus the part of the name before its first dot. If no field
								// matches, the icon id stays -1 and the resort is still added.
								resourceIdWeatherIcon = R.drawable.class.getField("weather_" + entry.getString("weatherIcon").split("\\.")[0]).getInt(null);
							} catch (Exception e) {
								e.printStackTrace();
							}
							int resortFineWeatherValue = entry.getInt("fineWeatherValue");
							// New snow
							int resortNewSnowHeightInt = -1;
							if (!entry.isNull("newSnowHeight")) {
								resortNewSnowHeightInt  = entry.getInt("newSnowHeight");
								resortNewSnowHeightInt = unitsManager.getSnowHeight(resortNewSnowHeightInt);
							}
							String resortNewSnowDate = "";
							String resortNewSnowDateFormatted = null;
							if (!entry.isNull("newSnowDate")) {
								try {
									resortNewSnowDateFormatted = DateFormat.getDateInstance(DateFormat.SHORT).format(inputDateFormat.parse(entry.getString("newSnowDate")));
									// The raw date string is stored only after it parses, so both
									// date fields are filled together or both stay at their
									// defaults.
									resortNewSnowDate = entry.getString("newSnowDate");
								} catch (ParseException e) {
									e.printStackTrace();
								}
							}
							int resortNewSnowHighlight;
							if (!entry.isNull("newSnowHighlight")) {
								if (entry.getBoolean("newSnowHighlight")) {
									// Highlighted new snow
									resortNewSnowHighlight = resources.getColor(R.color.new_snow_highlight);
								} else {
									// No highlight for new snow
									resortNewSnowHighlight = Color.parseColor("#8892A3");
								}
							} else {
								// No highlight for new snow
								resortNewSnowHighlight = Color.parseColor("#8892A3");
							}
							// Is closed / open
							int resortIsClosedColor;
							// This sort rank ranks open resorts first (1), then closed ones (2),
							// then those with an unknown status (3).
							int resortIsClosedSorting = 3;
							if (!entry.isNull("isClosed")) {
								if (entry.getBoolean("isClosed")) {
									// Closed
									resortIsClosedColor = resources.getColor(R.color.resort_closed);
									resortIsClosedSorting = 2;
								} else {
									// Open
									resortIsClosedColor = resources.getColor(R.color.resort_open);
									resortIsClosedSorting = 1;
								}
							} else {
								// Not available
								resortIsClosedColor = Color.parseColor("#808080");
								resortIsClosedSorting = 3;
							}
							// Snow height
							int resortSnowHeightInt = -1;
							int resortSnowHeightMinInt = -1;
							int resortSnowHeightMaxInt = -1;
							// A single snowHeight takes precedence. The min/max pair is read only
							// when snowHeight is null, and snowHeightMax is then required or the
							// whole entry is skipped. Any value that is not set stays -1.
							if (!entry.isNull("snowHeight")) {
								// Snow only on one height
								resortSnowHeightInt = entry.getInt("snowHeight");
								resortSnowHeightInt = unitsManager.getSnowHeight(resortSnowHeightInt);
							} else if (!entry.isNull("snowHeightMin")) {
								// Difference between two heights
								resortSnowHeightMinInt = entry.getInt("snowHeightMin");
								resortSnowHeightMinInt = unitsManager.getSnowHeight(resortSnowHeightMinInt);
								resortSnowHeightMaxInt = entry.getInt("snowHeightMax");
								resortSnowHeightMaxInt = unitsManager.getSnowHeight(resortSnowHeightMaxInt);
							}
							// New snow forecast
							int resortSnowForecastInt = -1;
							if (!entry.isNull("snowHeightForecast")) {
								resortSnowForecastInt  = entry.getInt("snowHeightForecast");
								resortSnowForecastInt = unitsManager.getSnowHeight(resortSnowForecastInt);
							}
							
							// Add resort to lists
							WinterRegionsListItem resort = new WinterRegionsListItem(
									resortID,
									resortName,
									resortLiftsOpen,
									resortLiftsTotal,
									resortLifts,
									resortKeywords,
									resortLatitude,
									resortLongitude,
									dst,
									resortDistance,
									resortIsClosedColor,
									resortIsClosedSorting,
									resortSnowHeightInt,
									resortSnowHeightMinInt,
									resortSnowHeightMaxInt,
									resortTemperatureMin,
									resortTemperatureMax,
									resourceIdWeatherIcon,
									resortNewSnowHeightInt,
									resortNewSnowDate,
									resortNewSnowDateFormatted,
									resortNewSnowHighlight,
									resortFineWeatherValue,
									resortSnowForecastInt,
									resortType,
									resortURL,
									-1,
									""
							);
							// If two entries share an id, the map keeps the later one, but both
							// entries are still added to every sorted list.
							hashMapResorts.put(resortID, resort);
							listRegionsAz.add(resort);
							listRegionsDistance.add(resort);
							listRegionsLifts.add(resort);
							listRegionsSnow.add(resort);
							listRegionsNewSnow.add(resort);
							listRegionsSnowForecast.add(resort);
							listRegionsWeather.add(resort);
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
					
				} else {
					return false;
				}
			} catch (JSONException e1) {
				e1.printStackTrace();
				return false;
			}
			
			// Sort lists
			Collections.sort(listRegionsAz, WinterRegionsListComparatorAz.getInstance());
			Collections.sort(listRegionsDistance, WinterRegionsListComparatorDistance.getInstance());
			Collections.sort(listRegionsLifts, WinterRegionsListComparatorLifts.getInstance());
			Collections.sort(listRegionsSnow, WinterRegionsListComparatorSnow.getInstance());
			Collections.sort(listRegionsNewSnow, WinterRegionsListComparatorNewSnow.getInstance());
			Collections.sort(listRegionsSnowForecast, WinterRegionsListComparatorSnowForecast.getInstance());
			Collections.sort(listRegionsWeather, WinterRegionsListComparatorWeather.getInstance());

			// Set adapters
			adapterAz = new WinterRegionsListAdapter(context, listRegionsAz);
			adapterDistance = new WinterRegionsListAdapter(context, listRegionsDistance);
			adapterLifts = new WinterRegionsListAdapter(context, listRegionsLifts);
			adapterSnow = new WinterRegionsListAdapter(context, listRegionsSnow);
			adapterNewSnow = new WinterRegionsListAdapter(context, listRegionsNewSnow);
			adapterSnowForecast = new WinterRegionsListAdapter(context, listRegionsSnowForecast);
			adapterWeather = new WinterRegionsListAdapter(context, listRegionsWeather);
			
			// Get favorites from shared preferences
			sharedPreferences = context.getSharedPreferences("sharedPreferences", Context.MODE_PRIVATE);
			editor = sharedPreferences.edit();
			String stringFavorites = sharedPreferences.getString("favoritesWinter", "");
			// Favorites are stored as resort ids separated by ";". Ids that are not among the
			// parsed resorts are ignored, and a repeated id adds the same resort again.
			if (stringFavorites.length() != 0) {
				// There are some favorites
				String[] arrayFavorites = stringFavorites.split(";");
				for (int a = 0; a < arrayFavorites.length; a++) {
					// Add favorite
					if (hashMapResorts.containsKey(arrayFavorites[a])) {
						listFavoritesDistance.add(hashMapResorts.get(arrayFavorites[a]));
						listFavoritesAz.add(hashMapResorts.get(arrayFavorites[a]));
						listFavoritesLifts.add(hashMapResorts.get(arrayFavorites[a]));
						listFavoritesSnow.add(hashMapResorts.get(arrayFavorites[a]));
						listFavoritesNewSnow.add(hashMapResorts.get(arrayFavorites[a]));
						listFavoritesSnowForecast.add(hashMapResorts.get(arrayFavorites[a]));
						listFavoritesWeather.add(hashMapResorts.get(arrayFavorites[a]));
					}
				}
			}

			// Sort favorites lists			
			Collections.sort(listFavoritesDistance, WinterRegionsListComparatorDistance.getInstance());
			adapterFavoritesDistance = new WinterRegionsListAdapter(context, listFavoritesDistance);
			Collections.sort(listFavoritesAz, WinterRegionsListComparatorAz.getInstance());
			adapterFavoritesAz = new WinterRegionsListAdapter(context, listFavoritesAz);
			Collections.sort(listFavoritesLifts, WinterRegionsListComparatorLifts.getInstance());
			adapterFavoritesLifts = new WinterRegionsListAdapter(context, listFavoritesLifts);
			Collections.sort(listFavoritesSnow, WinterRegionsListComparatorSnow.getInstance());
			adapterFavoritesSnow = new WinterRegionsListAdapter(context, listFavoritesSnow);
			Collections.sort(listFavoritesNewSnow, WinterRegionsListComparatorNewSnow.getInstance());
			adapterFavoritesNewSnow = new WinterRegionsListAdapter(context, listFavoritesNewSnow);
			Collections.sort(listFavoritesSnowForecast, WinterRegionsListComparatorSnowForecast.getInstance());
			adapterFavoritesSnowForecast = new WinterRegionsListAdapter(context, listFavoritesSnowForecast);
			Collections.sort(listFavoritesWeather, WinterRegionsListComparatorWeather.getInstance());
			adapterFavoritesWeather = new WinterRegionsListAdapter(context, listFavoritesWeather);
			
			// Set adapter for filter list
			listFilterItems.add(new FilterListItem(R.drawable.icon_az, resources.getString(R.string.alphabetic), adapterAz, "list", null));
			listFilterItems.add(new FilterListItem(R.drawable.icon_gondolas, resources.getString(R.string.open_resorts), adapterLifts, "list", null));
			listFilterItems.add(new FilterListItem(R.drawable.icon_snow, resources.getString(R.string.snow_depth), adapterSnow, "list", null));
			listFilterItems.add(new FilterListItem(R.drawable.icon_snow_2, resources.getString(R.string.fresh_snow), adapterNewSnow, "list", null));
			listFilterItems.add(new FilterListItem(R.drawable.icon_snow_forecast, resources.getString(R.string.snow_forecast_48h), adapterSnowForecast, "list", null));
			listFilterItems.add(new FilterListItem(R.drawable.icon_sun, resources.getString(R.string.weather), adapterWeather, "list", null));
			listFilterItems.add(new FilterListItem(R.drawable.icon_crosshair, resources.getString(R.string.distance), adapterDistance, "list", null));
			listFilterItems.add(new FilterListItem(R.drawable.icon_map, resources.getString(R.string.map), null, "map", null));
			listFilterItems.add(new FilterListItem(-1, null, null, "divider", null));
			listFilterItems.add(new FilterListItem(R.drawable.icon_expand, resources.getString(R.string.all), null, "filter", ""));
			listFilterItems.add(new FilterListItem(R.drawable.icon_heart, resources.getString(R.string.favorites), null, "favorites", ""));
			adapterFilter = new FilterListAdapter(context, listFilterItems);
			
			// Share favorites sorted by distance
			listFavoritesDistanceWinter = listFavoritesDistance;
			
			Intent intent = new Intent();
			intent.setAction(context.getPackageName() + ".FAVORITES_LOADED_ACTION");
			context.sendBroadcast(intent);
			
			// Set broadcast intent
			broadcastIntent = new Intent();
			broadcastIntent.setAction(context.getPackageName() + ".FAVORITES_CHANGED_ACTION");
			
			return true;
		}
		
	}
	
}
