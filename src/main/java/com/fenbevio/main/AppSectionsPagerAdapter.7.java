package com.fenbevio.main;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.fenbevio.R;
import com.fenbevio.dialog.DialogCustom;
import com.fenbevio.dialog.DialogResult;
import com.fenbevio.filterlist.FilterListAdapter;
import com.fenbevio.filterlist.FilterListItem;
import com.fenbevio.manager.CacheManager;
import com.fenbevio.manager.HttpManager;
import com.fenbevio.regions.SummerRegionsListAdapter;
import com.fenbevio.regions.SummerRegionsListItem;
import com.fenbevio.regions.WinterRegionsListAdapter;
import com.fenbevio.regions.WinterRegionsListItem;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class AppSectionsPagerAdapter extends FragmentPagerAdapter {
	private static Context context;
	private static String summerRegionsListUrl;

	public static class FragmentSummerRegionsView extends Fragment implements FragmentInterface, DialogResult {
		private boolean currentFavorites = false;

		private FrameLayout frameLayoutLoadingMap;

		private boolean cancelDrawPinsTask = false, drawPinsTaskIsRunning = false;

		private SummerRegionsListAdapter adapterDistance;
		private SummerRegionsListAdapter adapterFavoritesDistance;

		private GoogleMap googleMap;
		private HashMap<String, Integer> hashMapMarkerMapping;
		private List<MarkerOptions> listMarkerOptions;
		private MarkerOptions markerOptionsUserLocation;

		private boolean maxMinLatitudeSet = false, maxMinLongitudeSet = false;
		private double maxLat, minLat, maxLon, minLon;

		private LatLngBounds latLngBounds;

		private boolean loadXmlTaskFinished = false;

		private Resources resources;
		private boolean xmlLoadedSuccessful;
		private String data;

		private CameraPosition cameraPosition = null;
		private int activeMarker = -1;

		private class DrawPinsTask extends AsyncTask<Void, Void, Integer> {
			@Override
			protected void onPreExecute() {
				drawPinsTaskIsRunning = true;

				frameLayoutLoadingMap.setVisibility(View.VISIBLE);

				// Clearing the map removes every earlier pin, so only the user-location marker
				// survives until onPostExecute adds the new pins.
				googleMap.clear();
				// The user-location marker is only added once it has a position.
				if (markerOptionsUserLocation.getPosition() != null)
					googleMap.addMarker(markerOptionsUserLocation);
			}

			@Override
			protected Integer doInBackground(Void... params) {
				// Create new marker options list.
				listMarkerOptions = new ArrayList<MarkerOptions>();
				hashMapMarkerMapping = new HashMap<String, Integer>();
				maxMinLatitudeSet = false;
				maxMinLongitudeSet = false;

				SummerRegionsListAdapter adapter;
				if (currentFavorites)
					adapter = adapterFavoritesDistance;
				else
					adapter = adapterDistance;

				// Blocks this background thread until the adapter reports it is finished; there is
				// no timeout, so if the adapter never finishes, the task never returns.
				while (adapter.isFinished() == false) {}

				// Add all filtered markers.
				SummerRegionsListItem summerRegionsListItem;
				for (int index = 0; index < adapter.getCount(); index++) {
					// The cancel flag is checked once per item. It is reset before returning -1,
					// so one request cancels only one run.
					if (cancelDrawPinsTask) {
						cancelDrawPinsTask = false;
						return -1;
					}

					summerRegionsListItem = adapter.getItem(index);
					// -1 in either coordinate marks an item without a usable position. Such items
					// get no pin and do not widen the bounds.
					if (summerRegionsListItem.getLatitude() != -1 && summerRegionsListItem.getLongitude() != -1) {
						double latitude = summerRegionsListItem.getLatitude();
						double longitude = summerRegionsListItem.getLongitude();

						listMarkerOptions.add(
								new MarkerOptions()
										.position(new LatLng(summerRegionsListItem.getLatitude(), summerRegionsListItem.getLongitude()))
										.title(summerRegionsListItem.getName()).snippet("")
										.icon(BitmapDescriptorFactory.fromResource(R.drawable.pin_blue_small))
						);

						// On the first valid item, min and max both take its value. After that an
						// else-if is enough: a value above the current max cannot also be below
						// the current min.
						if (maxMinLatitudeSet) {
							if (latitude > maxLat)
								maxLat = latitude;
							else if (latitude < minLat)
								minLat = latitude;
						} else {
							maxLat = latitude;
							minLat = latitude;
							maxMinLatitudeSet = true;
						}

						if (maxMinLongitudeSet) {
							if (longitude > maxLon)
								maxLon = longitude;
							else if (longitude < minLon)
								minLon = longitude;
						} else {
							maxLon = longitude;
							minLon = longitude;
							maxMinLongitudeSet = true;
						}
					}
				}

				// If no item had a position, the min and max values are still left over from an
				// earlier run, or are 0.0 on the first run, because the set flags were only
				// cleared.
				latLngBounds = new LatLngBounds(new LatLng(minLat, minLon), new LatLng(maxLat, maxLon));

				return 0;
			}

			@Override
			protected void onPostExecute(Integer result) {
				// A null cameraPosition means there is no saved view to restore, so the camera is
				// fitted to the pins. Otherwise the saved position and open info window are put
				// back.
				if (cameraPosition == null) {
					// Add all filtered markers.
					for (int index = 0; index < listMarkerOptions.size(); index++)
						hashMapMarkerMapping.put(googleMap.addMarker(listMarkerOptions.get(index)).getId(), index);

					// All markers are available on the map at this stage.
					if (listMarkerOptions.size() > 0) {
						// Bounds need at least two distinct pins. A single pin is centred at the
						// default zoom instead. The padding is 24 dp in pixels, for example 24 *
						// 2.0 + 0.5 = 48 at density 2.
						if (listMarkerOptions.size() > 1)
							googleMap.moveCamera(CameraUpdateFactory.newLatLngBounds(latLngBounds, (int) (24 * (resources.getDisplayMetrics().density) + 0.5f)));
						else
							googleMap.moveCamera(CameraUpdateFactory.newCameraPosition(new CameraPosition.Builder().target(listMarkerOptions.get(0).getPosition()).zoom(resources.getInteger(R.integer.default_zoom)).bearing(0).tilt(0).build()));
					}

					// A fresh fit of the camera discards any previously selected marker.
					if (activeMarker != -1)
						activeMarker = -1;
				} else {
					// Add all filtered markers.
					Marker marker;
					for (int index = 0; index < listMarkerOptions.size(); index++) {
						marker = googleMap.addMarker(listMarkerOptions.get(index));

						hashMapMarkerMapping.put(marker.getId(), index);
						// activeMarker is an index into listMarkerOptions. It reopens the info
						// window of the pin that was selected before the view was rebuilt.
						if (index == activeMarker)
							marker.showInfoWindow();
					}

					googleMap.moveCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
					// Cleared so that the next redraw fits the camera to the pins instead of
					// restoring again.
					cameraPosition = null;
				}

				// Clearing the running flag last keeps drawPinsTaskIsRunning true for the whole
				// draw, including the main-thread part.
				frameLayoutLoadingMap.setVisibility(View.GONE);

				drawPinsTaskIsRunning = false;
			}
		}

		private class LoadJsonTask extends AsyncTask<Void, Void, Integer> {
			@Override
			protected Integer doInBackground(Void... params) {
				// Network first. A non-null response refreshes the cache, and on a null response
				// the last cached copy is used.
				data = HttpManager.getInstance(context).httpGet(summerRegionsListUrl);

				if (data != null) {
					// Update the cache with the fresh data.
					CacheManager.getInstance(context).save(summerRegionsListUrl, data);

					// Result 1 means no data could be loaded or the list could not be generated.
					// Result 0 means success.
					if (generateList() == false)
						return 1;
				} else {
					data = CacheManager.getInstance(context).retrieve(summerRegionsListUrl);
					if (data != null) {
						if (generateList() == false)
							return 1;
					} else
						return 1;
				}
				return 0;
			}

			@Override
			protected void onPostExecute(Integer result) {
				if (result == 0)
					xmlLoadedSuccessful = true;
				else if (result == 1)
					xmlLoadedSuccessful = false;

				// The view is built only after loading, successful or not. The finished flag is
				// set afterwards so onCreateView can tell whether createView still has to run.
				createView();

				loadXmlTaskFinished = true;
			}
		}
	}

	public static class FragmentWinterRegionsView extends Fragment implements FragmentInterface, DialogResult {
		private static final String MAP_FRAGMENT_TAG = "mapFragmentTag";

		private DialogCustom dialogCustom;

		private DecimalFormat decimalFormat = new DecimalFormat("0.0");

		private ListView listView;
		private EditText editTextSearch;
		private String regionId;
		private View regionsView;
		private LayoutInflater layoutInflater;
		private LinearLayout linearLayoutList, linearLayoutButtons1, linearLayoutButtons2;
		private LinearLayout.LayoutParams layoutParamsButton;
		private FrameLayout frameLayoutZoomIn, frameLayoutZoomOut, frameLayoutUserLocation, frameLayoutDelete, frameLayoutLoadingMap, frameLayoutFilter, frameLayoutFilterContainer, frameLayoutFilterBackground, frameLayoutBorderLeft, frameLayoutBorderRight, frameLayoutBorderBottom, frameLayoutLock, frameLayoutLockOverlay;
		private ImageView imageViewZoomIn, imageViewZoomOut, imageViewLock;
		private ImageView imageViewFilter1, imageViewFilter2;
		private LinearLayout linearLayoutFilter;
		private ListView listViewFilter;
		private Animation filterTranslateIn, filterTranslateOut, filterAlphaIn, filterAlphaOut;
		private DrawPinsTask drawPinsTask;
		private Resources resources;
		private SupportMapFragmentCustom supportMapFragmentCustom;
		private GoogleMap googleMap;
		private InputMethodManager inputMethodManager;
		private WinterRegionsListAdapter adapterAz, adapterDistance, adapterLifts, adapterSnow, adapterNewSnow, adapterSnowForecast, adapterWeather, adapterFavoritesAz, adapterFavoritesDistance, adapterFavoritesLifts, adapterFavoritesSnow, adapterFavoritesNewSnow, adapterFavoritesSnowForecast, adapterFavoritesWeather;
		private FilterListAdapter adapterFilter;
		private TextView textViewFavorites;
		private TextWatcher textWatcher;

		private boolean xmlLoadedSuccessful;
		private String data;

		// Hash map and lists to contain all regions.
		private HashMap<String, WinterRegionsListItem> hashMapResorts = new HashMap<String, WinterRegionsListItem>();
		private List<WinterRegionsListItem> listRegionsAz = new ArrayList<WinterRegionsListItem>(), listRegionsDistance = new ArrayList<WinterRegionsListItem>(), listRegionsLifts = new ArrayList<WinterRegionsListItem>(), listRegionsSnow = new ArrayList<WinterRegionsListItem>(), listRegionsNewSnow = new ArrayList<WinterRegionsListItem>(), listRegionsSnowForecast = new ArrayList<WinterRegionsListItem>(), listRegionsWeather = new ArrayList<WinterRegionsListItem>(), listFavoritesAz = new ArrayList<WinterRegionsListItem>(), listFavoritesDistance = new ArrayList<WinterRegionsListItem>(), listFavoritesLifts = new ArrayList<WinterRegionsListItem>(), listFavoritesSnow = new ArrayList<WinterRegionsListItem>(), listFavoritesNewSnow = new ArrayList<WinterRegionsListItem>(), listFavoritesSnowForecast = new ArrayList<WinterRegionsListItem>(), listFavoritesWeather = new ArrayList<WinterRegionsListItem>();

		/**
		 * Button 6 selects the distance adapters. Any value outside 1 to 6 falls through to the
		 * A–Z adapters.
		 */
		private int activeButton = 6;
		// Control variables.
		private boolean currentFavorites = false, previousFavorites = false;
		private String currentFilterText = "", previousFilterText = "";
		private boolean cancelDrawPinsTask = false, drawPinsTaskIsRunning = false, mapClickedForFirstTime = true;
		private String currentCategoryText = "", previousCategoryText = "";
		private boolean maxMinLatitudeSet = false, maxMinLongitudeSet = false;
		private boolean loadXmlTaskFinished = false;
		private CameraPosition cameraPosition = null;
		private int activeMarker = -1;
		private double minLat, maxLat, minLon, maxLon;
		private boolean keyboardVisible = false;
		protected String lastSearch = "";

		private Intent broadcastIntent;

		// Object to contain all google markers and a hash map to keep track of all marker ids.
		private HashMap<String, Integer> hashMapMarkerMapping;
		private List<MarkerOptions> listMarkerOptions;
		private MarkerOptions markerOptionsUserLocation;

		private SharedPreferences.Editor editor;
		private SharedPreferences sharedPreferences;

		private LatLngBounds latLngBounds;

		private Location userLocation;

		private boolean zoomInActive, zoomOutActive;

		private boolean activeElementVisible = false;

		// Filters.
		private boolean locked = true;
		private FilterListItem filterListItemFilterFavoritesActive, filterListItemListMapActive;
		private List<FilterListItem> listFilterItems = new ArrayList<FilterListItem>();

		private boolean filterIn = false;

		private Handler handler = new Handler();
		/**
		 * Shows the favourites adapter that matches the active sort button.
		 */
		private Runnable setAdapter = new Runnable() {
			@Override
			public void run() {
				if (activeButton == 1)
					listView.setAdapter(adapterFavoritesLifts);
				else if (activeButton == 2)
					listView.setAdapter(adapterFavoritesSnow);
				else if (activeButton == 3)
					listView.setAdapter(adapterFavoritesNewSnow);
				else if (activeButton == 4)
					listView.setAdapter(adapterFavoritesSnowForecast);
				else if (activeButton == 5)
					listView.setAdapter(adapterFavoritesWeather);
				else if (activeButton == 6)
					listView.setAdapter(adapterFavoritesDistance);
				else
					listView.setAdapter(adapterFavoritesAz);
			}
		};

		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);

			// The static context is unset when the fragment is recreated without the pager
			// adapter, for example after process death. The fragment then removes itself instead
			// of loading.
			if (context == null)
				((CoverPicture)getActivity()).removeFragment(getTag());
			else {
				resources = getResources();

				LoadJsonTask loadJsonTask = new LoadJsonTask();
				loadJsonTask.execute();
			}
		}

		@Override
		public View onCreateView(LayoutInflater layoutInflater, ViewGroup container, Bundle savedInstanceState) {
			View view = null;
			if (context != null) {
				regionsView = LayoutInflater.from(context).inflate(R.layout.regions_list, null);

				// If loading has already finished, the view is built here. Otherwise
				// LoadJsonTask.onPostExecute builds it once the data arrives.
				if (loadXmlTaskFinished == true)
					createView();

				view = regionsView;
			}
			// Returns null when context is unset, which leaves the fragment without a view.
			return view;
		}
	}
}
