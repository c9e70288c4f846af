/*
 * Shows the locations near the device as a list sorted by distance and as map pins, records daily
 * check-ins and photos for each location, and uploads them. LoadJsonTask prepares the preferences
 * and views, prunes and sends stored check-ins, then fetches locations (falling back to a cached
 * copy) before createView wires up the screen. Location updates keep userLocation current;
 * RefreshTask later either recomputes distances or refetches once the device has moved past
 * refreshDistance. CheckInTask and ProcessPhotoTask store check-ins and upload them. TakePhotoTask
 * must run before ProcessPhotoTask, which relies on the photo path, name and list index it leaves
 * in fields.
 */
package com.fenbevio.iatrophy;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapController;
import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;
import com.google.android.maps.OverlayItem;
import com.fenbevio.R;
import com.fenbevio.manager.ImageManager;
import com.fenbevio.manager.TypeManager;
import com.fenbevio.manager.UnitsManager;
import com.branofen.BaseMapActivity;
import com.branofen.dialog.ProgressDialogCustom;
import com.branofen.login.Login;
import com.branofen.manager.CacheManager;
import com.branofen.manager.HttpManager;
import com.branofen.overlay.UserLocationOverlay;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import org.apache.http.HttpStatus;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class CheckInList extends BaseMapActivity {

	private LoadJsonTask loadJsonTask;
	private RefreshTask refreshTask;
	private CheckInTask checkInTask;
	private TakePhotoTask takePhotoTask;
	private ProcessPhotoTask processPhotoTask;
	private ShareTask shareTask;
	private UnitsManager unitsManager;
	private LocationManager locationManager;
	/**
	 * Latest fix from either provider. It is replaced on each location update and read by the
	 * distance calculations and by the photo GPS tags.
	 */
	private Location userLocation = null;
	/**
	 * Where the device was when locations were last fetched; RefreshTask measures how far it has
	 * moved from here and compares that with refreshDistance.
	 */
	private double latitudeInit;
	private double longitudeInit;
	/**
	 * Coordinates of the fix before userLocation, -1 until a second fix arrives. RefreshTask
	 * returns early when both still equal the current fix.
	 */
	private double latitudePrev = -1;
	private double longitudePrev = -1;
	/**
	 * Thresholds sent by the server in the locations response; each keeps its previous value when
	 * its key is null.
	 */
	private int refreshDistance;
	private int listItemCount;
	private int checkInRadius;
	/**
	 * Two fixed decimals for kilometre values, so 1500 m becomes "1.50".
	 */
	private DecimalFormat decimalFormat = new DecimalFormat("0.00");
	/**
	 * Working list, sorted by distance after each load. The adapter is built over it, so
	 * RefreshTask swaps in a copy while it works off the UI thread.
	 */
	private List<CheckInListItem> checkInListItems = new ArrayList<CheckInListItem>();
	private CheckInListAdapter checkInListAdapter;
	/**
	 * Set when the first load had no location fix; the next location update then starts
	 * LoadJsonTask once more.
	 */
	private boolean executeLoadJsonTask = false;
	private TextView textViewMessage;
	private ProgressBar progressBar;
	private FrameLayout frameLayoutLoading;
	private ListView listView;
	private ImageButton imageButtonList;
	private ImageButton imageButtonMap;
	private ImageButton imageButtonRefresh;
	private TextView textViewInfo;
	private MapView mapView;
	private ImageButton imageButtonReceiveNotifications;
	private ImageButton imageButtonInfo;
	private View layoutToast;
	/**
	 * Bounding box of pinned coordinates, used to zoom and centre the map. The flags record
	 * whether min and max hold a real value yet.
	 */
	private boolean maxMinLatitudeSet = false;
	private boolean maxMinLongitudeSet = false;
	private double maxLat;
	private double minLat;
	private double maxLon;
	private double minLon;
	/**
	 * Number of locations in the last parsed response; zero keeps the map hidden and shows
	 * textViewInfo instead.
	 */
	private int locationsCount = 0;
	/**
	 * Either "list" or "map", set by the two toggle buttons; RefreshTask uses it to decide whether
	 * to show the map after a refresh.
	 */
	private String active = "list";
	private MapController mapController;
	private List<Overlay> overlays;
	/**
	 * Becomes true once the map has been fitted to at least one pin; after that majorRefresh
	 * leaves zoom and centre alone.
	 */
	private boolean correctMapZoom = false;
	private UserLocationOverlay userLocationOverlay;
	/**
	 * Set by TakePhotoTask: the camera's output path, and the base name "id_timestamp" that
	 * ProcessPhotoTask gives the processed copy.
	 */
	private String currentPhotoPath;
	private String currentPhotoName;
	/**
	 * Folder name under Pictures, worked out once on the first photo.
	 */
	private String photoDirectoryName = null;
	/**
	 * Maps an EXIF orientation value to the rotation applied; built lazily by ProcessPhotoTask.
	 */
	private HashMap<String, Float> hashMapExifOrientation = null;
	/**
	 * List index of the item being photographed, kept across the camera activity so
	 * ProcessPhotoTask can update that item.
	 */
	private int position;
	/**
	 * Degree/minute/second rationals and hemisphere letters produced by encodeExif and written
	 * into the photo by ProcessPhotoTask.
	 */
	private String exifLatitude;
	private String exifLongitude;
	private String exifLatitudeRef;
	private String exifLongitudeRef;
	/**
	 * Check-in store. Each key is a location id as a string and each value is a JSON array of
	 * objects with timestamp, photoTaken, checkInSent and photoSent. New entries are appended, so
	 * the last entry is the newest.
	 */
	private SharedPreferences sharedPreferencesCheckIns;
	private SharedPreferences.Editor editorCheckIns;
	/**
	 * Holds the receiveNotifications flag, which createView toggles and onStart and onStop read.
	 */
	private SharedPreferences sharedPreferencesNotifications;
	private SharedPreferences.Editor editorNotifications;
	/**
	 * UTC timestamp format used both for upload fields and for matching server responses back to
	 * stored entries.
	 */
	private SimpleDateFormat simpleDateFormat;
	/**
	 * Title of the item being shared, used by ShareTask.onPostExecute in the message body.
	 */
	private String title;
	/**
	 * Longest screen side in pixels; shareWithOverlay downsamples images larger than this.
	 */
	private int maxSize;
	/**
	 * Output file of shareWithOverlay, attached by ShareTask.onPostExecute as the shared stream.
	 */
	private File file;
	/**
	 * Temporary camera target created by TakePhotoTask and passed to the camera as EXTRA_OUTPUT.
	 */
	private File image;
	/**
	 * Results of the last checkIfCheckedIn call, read immediately afterwards by the list builders.
	 */
	private boolean checkedIn;
	private boolean photoTaken;
	/**
	 * Request code that onActivityResult uses to tell a camera result from the login result.
	 */
	private static final int REQUEST_CODE_PHOTO = 160387;
	/**
	 * Optional extras from the starting intent; when infoType is absent the info button is hidden.
	 */
	private String infoType = null;
	private String infoUrl = null;
	/**
	 * Shared progress dialog: each task creates a new one in onPreExecute and dismisses it in
	 * onPostExecute.
	 */
	private ProgressDialogCustom progressDialogCustom;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		// Only LoadJsonTask is started here. View lookup, preferences and content are all set up
		// in its doInBackground, so those fields stay null until that task has run.
		exception = true;
		super.onCreate(savedInstanceState);
		setContentView(R.layout.check_in_list);
		loadJsonTask = new LoadJsonTask();
		loadJsonTask.execute();
	}
	
	/**
	 * Caches view references and inflates the custom toast layout into the root frame. It also
	 * obtains the LocationManager if onResume has not done so already, because generateContent
	 * reads from it.
	 */
	private void findViewsById() {
		
		textViewMessage = (TextView) findViewById(R.id.textViewMessage);
		progressBar = (ProgressBar) findViewById(R.id.progressBar);
		frameLayoutLoading = (FrameLayout) findViewById(R.id.frameLayoutLoading);
		listView = (ListView) findViewById(R.id.listView);
		mapView = (MapView) findViewById(R.id.mapView);
		imageButtonList = (ImageButton) findViewById(R.id.imageButtonList);
		imageButtonMap = (ImageButton) findViewById(R.id.imageButtonMap);
		imageButtonRefresh = (ImageButton) findViewById(R.id.imageButtonRefresh);
		textViewInfo = (TextView) findViewById(R.id.textViewInfo);
		imageButtonReceiveNotifications = (ImageButton) findViewById(R.id.imageButtonReceiveNotifications);
		imageButtonInfo = (ImageButton) findViewById(R.id.imageButtonInfo);
		layoutToast = getLayoutInflater().inflate(R.layout.it_layout_toast, (ViewGroup) findViewById(R.id.frameLayoutRoot));
		
		if (locationManager == null) {
			locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		}
	}
	
	/**
	 * Runs on the UI thread after a successful load: it reflects the notification flag, wires the
	 * buttons and the list, then hides the loading overlay. It needs the checkInListAdapter that
	 * generateContent builds.
	 */
	private void createView() {
		
		// The icon follows the stored notification preference, which counts as off when nothing
		// has been stored.
		if (sharedPreferencesNotifications.getBoolean("receiveNotifications", false)) {
			imageButtonReceiveNotifications.setImageResource(R.drawable.icon_ok);
		}
		
		imageButtonReceiveNotifications.setOnClickListener(new View.OnClickListener() {
			
	     	@Override
			public void onClick(View view) {
				
	     		// The toggle reads the stored value rather than the icon, flips it and commits
	     		// straight away.
	     		if (sharedPreferencesNotifications.getBoolean("receiveNotifications", false)) {
	     			imageButtonReceiveNotifications.setImageDrawable(null);
	     			editorNotifications.putBoolean("receiveNotifications", false);
	     		} else {
	     			imageButtonReceiveNotifications.setImageResource(R.drawable.icon_ok);
	     			editorNotifications.putBoolean("receiveNotifications", true);
	     		}
	     		editorNotifications.commit();
			}
		});
		
		if (infoType != null) {
		
			imageButtonInfo.setOnClickListener(new View.OnClickListener() {
				
		     	@Override
				public void onClick(View view) {
					
		     		// TypeManager turns the type and URL into an intent; a null result means there
		     		// is nothing to open, so the click does nothing.
		     		Intent intent = TypeManager.getInstance(getApplicationContext()).getIntent(infoType, infoUrl, "", -1, -1, null);
		     		if (intent != null) {
		     			startActivity(intent);
		     		}
				}
			});
			
		} else {
			imageButtonInfo.setVisibility(View.GONE);
		}
		
		listView.setAdapter(checkInListAdapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			@SuppressWarnings("rawtypes")
			public void onItemClick(AdapterView parent, View view, int position, long id) {
				
				CheckInListItem checkInListItem = (CheckInListItem) parent.getItemAtPosition(position);
				// List items use the same type-and-URL lookup as the info button.
				Intent intent = TypeManager.getInstance(getApplicationContext()).getIntent(checkInListItem.getType(), checkInListItem.getUrl(), "", -1, -1, null);
				if(intent != null) startActivity(intent);
			}
		});
		
		imageButtonList.setOnClickListener(new View.OnClickListener() {
	        public void onClick(View v) {
	        	
	        	imageButtonMap.setBackgroundResource(R.drawable.button_sort_right_selector);
	    		imageButtonList.setBackgroundResource(R.drawable.button_sort_left_inverse_selector);
	    		mapView.setVisibility(View.GONE);
	    		active = "list";
	        }
		});
			
		imageButtonMap.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {

				imageButtonList.setBackgroundResource(R.drawable.button_sort_left_selector);
				imageButtonMap.setBackgroundResource(R.drawable.button_sort_right_inverse_selector);
				// The map appears only when at least one location exists, but active still becomes
				// "map" so a later refresh that finds locations can reveal it.
				if (locationsCount > 0) {
					mapView.setVisibility(View.VISIBLE);
				}
				active = "map";
			}
		});
		
		imageButtonRefresh.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				
				// Each click starts a new RefreshTask.
				refreshTask = new RefreshTask();
				refreshTask.execute();
			}
		});
		
		// With no locations, the info text stands in for the empty list.
		if (locationsCount == 0) {
			textViewInfo.setVisibility(View.VISIBLE);
		}
		frameLayoutLoading.setVisibility(View.GONE);
	}
	
	/**
	 * Picks a location fix, fetches nearby locations (or reads the cached copy), builds the sorted
	 * list and its adapter, then sets up the map pins and the user overlay. Returns 0 on success,
	 * 1 when neither the network nor the cache gave data, 3 when the data is not a JSON object,
	 * and 4 when no fix was known. LoadJsonTask.onPostExecute maps each code to a screen.
	 */
	private int generateContent() {
		
		unitsManager = UnitsManager.getInstance(getApplicationContext());
		
		// Of the two last known fixes, the one with the later time wins. If only one exists it is
		// used; if neither does, the method returns 4 before touching the map.
		Location gpsLocation = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
		Location networkLocation = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
		
		if (gpsLocation != null) {
			if (networkLocation != null) {
				if (gpsLocation.getTime() > networkLocation.getTime()) {
					userLocation = gpsLocation;
				} else {
					userLocation = networkLocation;
				}
			} else {
				userLocation = gpsLocation; 
			}
		} else if (networkLocation != null) {
			userLocation = networkLocation;
		}
		
		if (userLocation == null) {
			return 4;
		}
		
		// The query carries the fix as latitude and longitude parameters. The cache key is the
		// base URL without them, so a cached response may have been fetched at another position.
		String url = getResources().getString(R.string.url_base) + getResources().getString(R.string.url_ia_locations_around_me) + "?latitude=" + userLocation.getLatitude() + "&longitude=" + userLocation.getLongitude();
		String data = HttpManager.getInstance(getApplicationContext()).httpGet(url, true);
		
		if (data == null) {
			data = CacheManager.getInstance(getApplicationContext()).retrieveData(getResources().getString(R.string.url_base) + getResources().getString(R.string.url_ia_locations_around_me));
			if (data == null) {
				return 1;
			}
		}
		
		try {
			// The response is parsed twice: once to test its type and once to use it.
			if (new JSONTokener(data).nextValue() instanceof JSONObject) {
				
				// The fetch position is stored and the response cached only after it is known to
				// be a JSON object.
				latitudeInit = userLocation.getLatitude();
				longitudeInit = userLocation.getLongitude();
				CacheManager.getInstance(getApplicationContext()).saveData(getResources().getString(R.string.url_base) + getResources().getString(R.string.url_ia_locations_around_me), data);
				
				float[] results = new float[3];
				JSONObject jsonObject = (JSONObject) new JSONTokener(data).nextValue();
				
				if (!jsonObject.isNull("check_in_radius")) checkInRadius = jsonObject.getInt("check_in_radius");
				if (!jsonObject.isNull("refresh_distance")) refreshDistance = jsonObject.getInt("refresh_distance");
				if (!jsonObject.isNull("list_item_count")) listItemCount = jsonObject.getInt("list_item_count");
				
				JSONArray jsonArrayLocations = jsonObject.getJSONArray("locations");
				locationsCount = jsonArrayLocations.length();
				JSONObject jsonObjectLocation;
				JSONObject jsonObjectLocationLocation;
				int id;
				String title;
				String subtitle;
				int icon;
				double latitude;
				double longitude;
				String distance;
				float distanceSort;
				String type;
				String url2;

				for (int i = 0; i < jsonArrayLocations.length(); i++) {

					id = 0;
					title = "";
					subtitle = "";
					icon = -1;
					latitude = 0.0;
					longitude = 0.0;
					distance = "";
					// Fallback sort distance, kept when an item has no usable coordinates or the
					// distance call throws; the distance text then stays empty.
					distanceSort = 40075000.0f;
					type = "";
					url2 = "";

					jsonObjectLocation = jsonArrayLocations.getJSONObject(i);

					if (!jsonObjectLocation.isNull("id")) id = jsonObjectLocation.getInt("id");
					if (!jsonObjectLocation.isNull("title")) title = jsonObjectLocation.getString("title");
					if (!jsonObjectLocation.isNull("subtitle")) subtitle = jsonObjectLocation.getString("subtitle");

					if (!jsonObjectLocation.isNull("icon")) {
						try {
							// The resource name is the part before the first dot, so "pin.png"
							// looks up drawable "pin". getIdentifier gives 0 when no such drawable
							// exists, while -1 means no icon was sent.
							icon = getResources().getIdentifier(jsonObjectLocation.getString("icon").split("\\.")[0], "drawable", getPackageName());
						} catch (Exception e) {
							e.printStackTrace();
						}
					}

					if (!jsonObjectLocation.isNull("location")) {

						jsonObjectLocationLocation = jsonObjectLocation.getJSONObject("location");

						if (!jsonObjectLocationLocation.isNull("latitude") && !jsonObjectLocationLocation.isNull("longitude")) {

							latitude = jsonObjectLocationLocation.getDouble("latitude");
							longitude = jsonObjectLocationLocation.getDouble("longitude");
							
							if (userLocation != null) {
								try {
									// distanceBetween writes metres into results[0]. At 1000 m or
									// more the text uses UnitsManager's large unit with two
									// decimals; below that it shows the rounded value in the small
									// unit. A distance of 999.6 m takes the small-unit branch and
									// rounds to 1000.
									Location.distanceBetween(userLocation.getLatitude(), userLocation.getLongitude(), latitude, longitude, results);
									distanceSort = results[0];
									
									if (results[0] >= 1000) {
										distance = decimalFormat.format(unitsManager.getDistance(results[0] / 1000)) + " " + unitsManager.getKilometerMile();
									} else {
										distance = unitsManager.getDistance2(Math.round(results[0])) + " " + unitsManager.getMeterYard();
									}

								} catch (Exception e) {
									e.printStackTrace();
								}
							}
						}
					}

					if (!jsonObjectLocation.isNull("type")) type = jsonObjectLocation.getString("type");
					if (!jsonObjectLocation.isNull("url")) url2 = jsonObjectLocation.getString("url");

					// Sets checkedIn and photoTaken for this id, which the next line reads.
					checkIfCheckedIn(String.valueOf(id));
					checkInListItems.add(new CheckInListItem(id, title, subtitle, icon, latitude, longitude, distance, distanceSort, type, url2, checkedIn, photoTaken));
				}
				
				// The order comes from ComparatorDistance and is applied before the adapter is
				// built over the list.
				Collections.sort(checkInListItems, ComparatorDistance.getInstance());
				checkInListAdapter = new CheckInListAdapter(getApplicationContext(), checkInListItems, listItemCount, checkInRadius, this);
			} else {
				// Returning here skips the map setup.
				return 3;
			}
		} catch (JSONException e) {
			// A JSON error part-way through keeps the items parsed so far, and the method still
			// goes on to the map setup and returns 0.
			e.printStackTrace();
		}
		
		// Satellite map with a single itemized overlay for all pins; the user's position overlay
		// is added after it.
		mapView.setSatellite(true);
		overlays = mapView.getOverlays();
		mapController = mapView.getController();
		ItemizedOverlayIa itemizedOverlay = new ItemizedOverlayIa(getResources().getDrawable(R.drawable.pin_blue_small), getResources().getDrawable(R.drawable.pin_blue), this, mapView);
		
		CheckInListItem checkInListItem;
		double latitude;
		double longitude;
		int latitudeE6;
		int longitudeE6;

		for (int i = 0; i < checkInListItems.size(); i++) {

			checkInListItem = checkInListItems.get(i);

			// A coordinate of exactly 0.0 is the missing-value default set above, so such items
			// are listed but not pinned.
			if (checkInListItem.getLatitude() != 0.0 && checkInListItem.getLongitude() != 0.0) {

				latitude = checkInListItem.getLatitude();
				longitude = checkInListItem.getLongitude();
				// GeoPoint takes microdegrees, so 12.75 becomes 12750000.
				latitudeE6 = (int) (latitude * 1E6);
				longitudeE6 = (int) (longitude * 1E6);
				itemizedOverlay.addOverlay(new OverlayItem(new GeoPoint(latitudeE6, longitudeE6), checkInListItem.getTitle(), checkInListItem.getSubtitle()));
				itemizedOverlay.addUrlType(checkInListItem.getUrl(), checkInListItem.getType());

				// The first pinned item seeds both bounds and later items widen them. The else-if
				// is enough, because a value above max cannot also be below min.
				if (maxMinLatitudeSet) {
					if (latitude > maxLat) maxLat = latitude;
					else if (latitude < minLat) minLat = latitude;
				} else {
					maxLat = latitude;
					minLat = latitude;
					maxMinLatitudeSet = true;
				}

				if (maxMinLongitudeSet) {
					if (longitude > maxLon) maxLon = longitude;
					else if (longitude < minLon) minLon = longitude;
				} else {
					maxLon = longitude;
					minLon = longitude;
					maxMinLongitudeSet = true;
				}
			}
		}
		
		overlays.add(itemizedOverlay);

		// One pin gives a zero span, so the configured zoom level is used instead; for zero or
		// several pins the bounding-box span is used. With no pins the bounds stay at their 0
		// defaults and the map centres on 0,0.
		if (itemizedOverlay.size() != 1) {
			mapController.zoomToSpan((int) (Math.abs(maxLat - minLat) * 1E6), (int) (Math.abs(maxLon - minLon) * 1E6));
		} else {
			mapController.setZoom(getResources().getInteger(R.integer.zoom_level));
		}

		// The centre is the midpoint of the bounds: latitudes 10 and 12 give 11, which is
		// 11000000.
		mapController.setCenter(new GeoPoint((int) ((maxLat + minLat) / 2 * 1E6), (int) ((maxLon + minLon) / 2 * 1E6)));
		// Only a fit to real pins counts, so majorRefresh can still fit the map when this load had
		// none.
		if (itemizedOverlay.size() > 0) correctMapZoom = true;
		
		// The user's own position overlay is drawn after the pins.
		userLocationOverlay = new UserLocationOverlay(getApplicationContext());
		userLocationOverlay.setLatitudeLongitude(userLocation.getLatitude(), userLocation.getLongitude());
		userLocationOverlay.setAccuracy(userLocation.getAccuracy());
		overlays.add(userLocationOverlay);
		
		return 0;
	}
	
	/**
	 * Recomputes each item's distance from the current fix without a network call, re-sorts, and
	 * moves the user overlay. The text here is built directly in km and m, without UnitsManager:
	 * 1500 m gives "1.50 km" and 250.4 m gives "250 m". Items without coordinates are measured
	 * from 0,0.
	 */
	private void minorRefresh() {
		
		float[] results = new float[3];
		CheckInListItem checkInListItem;
		String distance;
		
		for (int i = 0; i < checkInListItems.size(); i++) {

			checkInListItem = checkInListItems.get(i);
			Location.distanceBetween(userLocation.getLatitude(), userLocation.getLongitude(), checkInListItem.getLatitude(), checkInListItem.getLongitude(), results);
			
			if (results[0] >= 1000) {
				distance = decimalFormat.format(results[0] / 1000) + " km";
			} else {
				distance = Math.round(results[0]) + " m";
			}
			
			checkInListItem.setDistance(distance);
			checkInListItem.setDistanceSort(results[0]);
      	}
		
		Collections.sort(checkInListItems, ComparatorDistance.getInstance());
		userLocationOverlay.setLatitudeLongitude(userLocation.getLatitude(), userLocation.getLongitude());
		userLocationOverlay.setAccuracy(userLocation.getAccuracy());
	}
	
	/**
	 * Refetches locations for the current fix and rebuilds the working list and the map overlays.
	 * Returns 1 without any cache fallback when the request fails, 3 for a response that is not an
	 * object, and otherwise 0; RefreshTask falls back to minorRefresh on any non-zero result.
	 */
	private int majorRefresh() {
		
		String url = getResources().getString(R.string.url_base) + getResources().getString(R.string.url_ia_locations_around_me) + "?latitude=" + userLocation.getLatitude() + "&longitude=" + userLocation.getLongitude();
		String data = HttpManager.getInstance(getApplicationContext()).httpGet(url, true);
		
		if (data == null) return 1;
		
		try {
			if (new JSONTokener(data).nextValue() instanceof JSONObject) {
				
				latitudeInit = userLocation.getLatitude();
				longitudeInit = userLocation.getLongitude();
				CacheManager.getInstance(getApplicationContext()).saveData(getResources().getString(R.string.url_base) + getResources().getString(R.string.url_ia_locations_around_me), data);
				
				float[] results = new float[3];
				JSONObject jsonObject = (JSONObject) new JSONTokener(data).nextValue();
				
				if (!jsonObject.isNull("check_in_radius")) checkInRadius = jsonObject.getInt("check_in_radius");
				if (!jsonObject.isNull("refresh_distance")) refreshDistance = jsonObject.getInt("refresh_distance");
				if (!jsonObject.isNull("list_item_count")) listItemCount = jsonObject.getInt("list_item_count");
				
				JSONArray jsonArrayLocations = jsonObject.getJSONArray("locations");
				locationsCount = jsonArrayLocations.length();

				// Grows or shrinks the working list to the new location count. The loop below can
				// then replace items by index.
				if (jsonArrayLocations.length() > checkInListItems.size()) {

					int dif = jsonArrayLocations.length() - checkInListItems.size();

					for (int i = 0; i < dif; i++) {
						// Placeholder items only reserve a slot; the loop below overwrites every
						// slot with set.
						checkInListItems.add(new CheckInListItem(0, "", "", 0, 0.0, 0.0, "", 0.0f, "", "", false, false));
					}

				} else if (jsonArrayLocations.length() < checkInListItems.size()) {

					int dif = checkInListItems.size() - jsonArrayLocations.length();

					for (int i = 0; i < dif; i++) {
						// Items are dropped from the end; the sort after the loop reorders the
						// whole list anyway.
						checkInListItems.remove(checkInListItems.size() - 1);
					}

				}
				
				JSONObject jsonObjectLocation;
				JSONObject jsonObjectLocationLocation;
				int id;
				String title;
				String subtitle;
				int icon;
				double latitude;
				double longitude;
				String distance;
				float distanceSort;
				String type;
				String url2;

				for (int i = 0; i < jsonArrayLocations.length(); i++) {

					id = 0;
					title = "";
					subtitle = "";
					icon = -1;
					latitude = 0.0;
					longitude = 0.0;
					distance = "";
					distanceSort = 40075000.0f;
					type = "";
					url2 = "";

					jsonObjectLocation = jsonArrayLocations.getJSONObject(i);

					if (!jsonObjectLocation.isNull("id")) id = jsonObjectLocation.getInt("id");
					if (!jsonObjectLocation.isNull("title")) title = jsonObjectLocation.getString("title");
					if (!jsonObjectLocation.isNull("subtitle")) subtitle = jsonObjectLocation.getString("subtitle");

					if (!jsonObjectLocation.isNull("icon")) {
						try {
							icon = getResources().getIdentifier(jsonObjectLocation.getString("icon").split("\\.")[0], "drawable", getPackageName());
						} catch (Exception e) {
							e.printStackTrace();
						}
					}

					if (!jsonObjectLocation.isNull("location")) {

						jsonObjectLocationLocation = jsonObjectLocation.getJSONObject("location");

						if (!jsonObjectLocationLocation.isNull("latitude") && !jsonObjectLocationLocation.isNull("longitude")) {

							latitude = jsonObjectLocationLocation.getDouble("latitude");
							longitude = jsonObjectLocationLocation.getDouble("longitude");
							
							if (userLocation != null) {
								try {
									Location.distanceBetween(userLocation.getLatitude(), userLocation.getLongitude(), latitude, longitude, results);
									distanceSort = results[0];
									
									if (results[0] >= 1000) {
										// Unlike generateContent, the text here is built directly
										// in km and m.
										distance = decimalFormat.format(results[0] / 1000) + " km";
									} else {
										distance = Math.round(results[0]) + " m";
									}

								} catch (Exception e) {
									e.printStackTrace();
								}
							}
						}
					}

					if (!jsonObjectLocation.isNull("type")) type = jsonObjectLocation.getString("type");
					if (!jsonObjectLocation.isNull("url")) url2 = jsonObjectLocation.getString("url");
					checkIfCheckedIn(String.valueOf(id));
					// Replaces by index, so the list size always matches the response after the
					// resize above.
					checkInListItems.set(i, new CheckInListItem(id, title, subtitle, icon, latitude, longitude, distance, distanceSort, type, url2, checkedIn, photoTaken));
				}
				
				Collections.sort(checkInListItems, ComparatorDistance.getInstance());
			} else {
				return 3;
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		// Clears every overlay, including the user overlay, which is re-added last so it stays on
		// top of the pins.
		overlays.clear();
		ItemizedOverlayIa itemizedOverlay = new ItemizedOverlayIa(getResources().getDrawable(R.drawable.pin_blue_small), getResources().getDrawable(R.drawable.pin_blue), this, mapView);
		CheckInListItem checkInListItem;
		double latitude;
		double longitude;
		int latitudeE6;
		int longitudeE6;

		for (int i = 0; i < checkInListItems.size(); i++) {

			checkInListItem = checkInListItems.get(i);

			if (checkInListItem.getLatitude() != 0.0 && checkInListItem.getLongitude() != 0.0) {

				latitude = checkInListItem.getLatitude();
				longitude = checkInListItem.getLongitude();
				latitudeE6 = (int) (latitude * 1E6);
				longitudeE6 = (int) (longitude * 1E6);
				itemizedOverlay.addOverlay(new OverlayItem(new GeoPoint(latitudeE6, longitudeE6), checkInListItem.getTitle(), checkInListItem.getSubtitle()));
				itemizedOverlay.addUrlType(checkInListItem.getUrl(), checkInListItem.getType());

				// The bounds are not reset first, so they also cover pins from earlier loads.
				if (maxMinLatitudeSet) {
					if (latitude > maxLat) maxLat = latitude;
					else if (latitude < minLat) minLat = latitude;
				} else {
					maxLat = latitude;
					minLat = latitude;
					maxMinLatitudeSet = true;
				}

				if (maxMinLongitudeSet) {
					if (longitude > maxLon) maxLon = longitude;
					else if (longitude < minLon) minLon = longitude;
				} else {
					maxLon = longitude;
					minLon = longitude;
					maxMinLongitudeSet = true;
				}
			}
		}
		
		overlays.add(itemizedOverlay);
		
		// Zoom and centre change only if no earlier load managed to fit the map to at least one
		// pin.
		if (!correctMapZoom) {

			if (itemizedOverlay.size() != 1) {
				mapController.zoomToSpan((int) (Math.abs(maxLat - minLat) * 1E6), (int) (Math.abs(maxLon - minLon) * 1E6));
			} else {
				mapController.setZoom(getResources().getInteger(R.integer.zoom_level));
			}

			mapController.setCenter(new GeoPoint((int) ((maxLat + minLat) / 2 * 1E6), (int) ((maxLon + minLon) / 2 * 1E6)));
			if (itemizedOverlay.size() > 0) correctMapZoom = true;
		}
		
		userLocationOverlay.setLatitudeLongitude(userLocation.getLatitude(), userLocation.getLongitude());
		userLocationOverlay.setAccuracy(userLocation.getAccuracy());
		overlays.add(userLocationOverlay);
		
		return 0;
	}
	
	/**
	 * Looks up the newest stored check-in for the id. If it is from today, checkedIn becomes true
	 * and photoTaken is read from that entry; with no entry, or an older one, both become false.
	 */
	private void checkIfCheckedIn(String siteId) {
	    
		if (sharedPreferencesCheckIns.contains(siteId)) {
	    	
	    	try {
	    		
				// The stored value must be a JSON array; its last element is the newest, because
				// CheckInTask appends.
				JSONArray jsonArrayCheckIns = (JSONArray) new JSONTokener(sharedPreferencesCheckIns.getString(siteId, "")).nextValue();
				JSONObject jsonObjectTemp = jsonArrayCheckIns.getJSONObject(jsonArrayCheckIns.length() - 1);
				
	    		if (isToday(jsonObjectTemp.getLong("timestamp"))) {
	    			checkedIn = true;
	    			photoTaken = jsonObjectTemp.getBoolean("photoTaken");
	    		} else {
	    			checkedIn = false;
	    			photoTaken = false;
	    		}
	    		
			} catch (JSONException e) {
	    		e.printStackTrace();
	    	}
	    	
	    } else {
	    	
	    	checkedIn = false;
	    	photoTaken = false;
	    }
	}
	
	/**
	 * Compares era, year and day of year in the default time zone, so "today" ends at local
	 * midnight rather than at UTC midnight.
	 */
	private boolean isToday(long timestamp) {
		
		Calendar calendarToCheck = Calendar.getInstance();
		calendarToCheck.setTimeInMillis(timestamp);
		Calendar calendarToday = Calendar.getInstance();

		return calendarToCheck.get(Calendar.ERA) == calendarToday.get(Calendar.ERA) && calendarToCheck.get(Calendar.YEAR) == calendarToday.get(Calendar.YEAR) && calendarToCheck.get(Calendar.DAY_OF_YEAR) == calendarToday.get(Calendar.DAY_OF_YEAR);
	}
	
	/**
	 * Entry point for the adapter, which receives this activity; position is an index into
	 * checkInListItems.
	 */
	public void checkInMethod(int position) {
		
		checkInTask = new CheckInTask();
		checkInTask.execute(position);
	}
	
	/**
	 * Starts the camera flow for the item at this list index.
	 */
	public void takePhotoMethod(int position) {
		
		takePhotoTask = new TakePhotoTask();
		takePhotoTask.execute(position);
	}
	
	/**
	 * Shares the newest check-in photo of the item at this list index.
	 */
	public void shareMethod(int position) {
		
		shareTask = new ShareTask();
		shareTask.execute(position);
	}
	
	/**
	 * Converts decimal degrees into the EXIF rational string "deg/1,min/1,sec*1000/1000" plus a
	 * hemisphere letter, flipping negative values to positive with S or W. For 12.75 this gives 12
	 * degrees, 0.75*60 = 45 minutes and 0 seconds, so "12/1,45/1,0/1000". A longitude of -0.5
	 * gives "W" and "0/1,30/1,0/1000". Each part is truncated, not rounded.
	 */
	private void encodeExif(double latitude, double longitude) {

		if (latitude >= 0) exifLatitudeRef = "N";
		else {
			exifLatitudeRef = "S";
			latitude *= -1;
		}
		
		if (longitude >= 0) exifLongitudeRef = "E";
		else {
			exifLongitudeRef = "W";
			longitude *= -1;
		}
		
		double modf = latitude % 1;
		int latitudeDegrees = (int) latitude;
		String latitudeDegreesString = String.valueOf(latitudeDegrees);

		latitude = modf * 60;
		modf = latitude % 1;
		int latitudeMinutes = (int) latitude;
		String latitudeMinutesString = String.valueOf(latitudeMinutes);

		latitude = modf * 60;
		// The seconds keep three decimals through the /1000 denominator and are cut off by the int
		// cast.
		int latitudeSecondsThousandths = (int) (latitude * 1000);
		String latitudeSecondsThousandthsString = String.valueOf(latitudeSecondsThousandths);

		exifLatitude = latitudeDegreesString + "/1," + latitudeMinutesString + "/1," + latitudeSecondsThousandthsString + "/1000";

		modf = longitude % 1;
		int longitudeDegrees = (int) longitude;
		String longitudeDegreesString = String.valueOf(longitudeDegrees);

		longitude = modf * 60;
		modf = longitude % 1;
		int longitudeMinutes = (int) longitude;
		String longitudeMinutesString = String.valueOf(longitudeMinutes);

		longitude = modf * 60;
		int longitudeSecondsThousandths = (int) (longitude * 1000);
		String longitudeSecondsThousandthsString = String.valueOf(longitudeSecondsThousandths);

		exifLongitude = longitudeDegreesString + "/1," + longitudeMinutesString + "/1," + longitudeSecondsThousandthsString + "/1000";
	}
	
	/**
	 * True when at least one activity resolves the bare action with the default-only match;
	 * TakePhotoTask uses it to detect a camera app.
	 */
	public static boolean isIntentAvailable(Context context, String action) {

		PackageManager packageManager = context.getPackageManager();
		Intent intent = new Intent(action);
		List<ResolveInfo> list = packageManager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);

		return list.size() > 0;

	}
	
	/**
	 * Reuses the one inflated layout for every toast and replaces only its text.
	 */
	private void showToast(String message) {
		
		TextView textView = (TextView) layoutToast.findViewById(R.id.textView);
		textView.setText(message);
		Toast toast = new Toast(getApplicationContext());
		toast.setDuration(Toast.LENGTH_LONG);
		toast.setView(layoutToast);
		toast.show();
	}
	
	/**
	 * Prunes the check-in store. Entries from today are kept, and older entries survive only while
	 * something is still unsent. An older entry whose check-in and photo were both sent is dropped
	 * and its image file deleted; one sent without a photo is dropped. Keys whose arrays end up
	 * empty are removed.
	 */
	private void deleteCheckIns() {
		
		Map<String, ?> map = sharedPreferencesCheckIns.getAll();
		
	    if (map.size() > 0) {
	    	
	    	// Creates the image folder before the per-entry deletes that address files inside it.
	    	File file = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + getResources().getString(R.string.path_recordings));
			file.mkdirs();
	    	
	    	for (Map.Entry<String, ?> entry : map.entrySet()) {
	    		
	    		try {
	    			
	    			JSONArray jsonArrayOrig = (JSONArray) new JSONTokener(entry.getValue().toString()).nextValue();
	    			JSONArray jsonArrayNew = new JSONArray();
	    			JSONObject jsonObjectTemp;
	    			
	    			for (int i = 0; i < jsonArrayOrig.length(); i++) {
	    				
	    				jsonObjectTemp = jsonArrayOrig.getJSONObject(i);
	    				
	    				if (isToday(jsonObjectTemp.getLong("timestamp"))) {
	    					jsonArrayNew.put(jsonObjectTemp);
	    				} else {
	    					
	    					if (jsonObjectTemp.getBoolean("checkInSent")) {
	    						
	    						if (jsonObjectTemp.getBoolean("photoTaken")) {
	    							
	    							if (jsonObjectTemp.getBoolean("photoSent")) {
	    								
	    								// The name matches the one ProcessPhotoTask writes:
	    								// "<id>_<timestamp millis>.jpg".
	    								File fileImage = new File(file, entry.getKey() + "_" + jsonObjectTemp.getLong("timestamp") + ".jpg");
	    								fileImage.delete();
	    								
	    							} else {
	    								jsonArrayNew.put(jsonObjectTemp);
	    							}
	    							
	    						}
	    						
	    					} else {
	    						jsonArrayNew.put(jsonObjectTemp);
	    					}
	    				}
	    			}
	    			
	    			if (jsonArrayNew.length() > 0) {
	    				editorCheckIns.putString(entry.getKey(), jsonArrayNew.toString());
	    			} else {
	    				editorCheckIns.remove(entry.getKey());
	    			}
	    			// Commits after each key, so a JSON error on one key leaves the keys before it
	    			// already rewritten.
	    			editorCheckIns.commit();
	    			
	    		} catch (JSONException e) {
					e.printStackTrace();
				}
	    	}
	    	
	    }
	}
	
	/**
	 * Uploads pending data in two passes over one read of the store. First, all check-ins not yet
	 * sent go out in one POST as {"checkins":[{tl_id, checked_in_at}]}; then every sent check-in
	 * with an unsent photo goes out as a multipart POST. In each pass, the server's array of
	 * {tl_id, checked_in_at} marks matching stored entries as sent. Returns
	 * HttpStatus.SC_UNAUTHORIZED if either response body is "401", otherwise 0.
	 */
	private int sendCheckIns() {
		
		// Logs the store before and after the upload through output.
		output("before");
	    Map<String, ?> map = sharedPreferencesCheckIns.getAll();
		
	    if (map.size() > 0) {
	    	
	    	JSONObject jsonObjectMain = new JSONObject();
			JSONArray jsonArraySend = new JSONArray();
			JSONArray jsonArrayPreferences;
			JSONObject jsonObjectSend;
			JSONObject jsonObjectPreferences;
	    	
	    	try {
				jsonObjectMain.put("checkins", jsonArraySend);
			} catch (JSONException e1) {
				e1.printStackTrace();
			}
	    	
			for (Map.Entry<String, ?> entry : map.entrySet()) {
	    		
	    		try {
	    			
					jsonArrayPreferences = (JSONArray) new JSONTokener(entry.getValue().toString()).nextValue();
					
					for (int i = 0; i < jsonArrayPreferences.length(); i++) {
						
						jsonObjectPreferences = jsonArrayPreferences.getJSONObject(i);
						
						if (!jsonObjectPreferences.getBoolean("checkInSent")) {
							
							jsonObjectSend = new JSONObject();
							// Keys must be numeric ids, because Integer.parseInt is applied to
							// them.
							jsonObjectSend.put("tl_id", Integer.parseInt(entry.getKey()));
							// The time is sent as UTC with milliseconds and a trailing Z, so
							// timestamp 0 becomes 1970-01-01T00:00:00.000Z.
							jsonObjectSend.put("checked_in_at", simpleDateFormat.format(new Date(jsonObjectPreferences.getLong("timestamp"))) + "Z");
							jsonArraySend.put(jsonObjectSend);
						}
					}
					
				} catch (JSONException e1) {
					e1.printStackTrace();
				}
			}
	    	
	    	if (jsonArraySend.length() > 0) {
	    		
	    		String data = HttpManager.getInstance(getApplicationContext()).httpPostIATrophy(getResources().getString(R.string.url_base) + getResources().getString(R.string.url_check_in), jsonObjectMain.toString());
	    		
	    		if (data != null) {
	    			
	    			// A body of "401", in any case, is treated as unauthorized and ends the method
	    			// before the photo pass.
	    			if (data.compareToIgnoreCase("401") == 0) {
	    				return HttpStatus.SC_UNAUTHORIZED;
	    			}
	    			
	    			try {
	    				
	    				if (new JSONTokener(data).nextValue() instanceof JSONArray) {
	    					
	    					JSONArray jsonArrayResponse = (JSONArray) new JSONTokener(data).nextValue();
	    					
	    					for (int i = 0; i < jsonArrayResponse.length(); i++) {
	    						
	    						jsonObjectMain = jsonArrayResponse.getJSONObject(i);
	    						jsonArrayPreferences = (JSONArray) new JSONTokener(sharedPreferencesCheckIns.getString(String.valueOf(jsonObjectMain.getInt("tl_id")), "")).nextValue();
	    						
	    						for (int j = 0; j < jsonArrayPreferences.length(); j++) {
	    							
	    							jsonObjectPreferences = jsonArrayPreferences.getJSONObject(j);
	    							
	    							// Matching uses the formatted UTC string, so the response must
	    							// carry checked_in_at exactly as it was sent.
	    							if ((simpleDateFormat.format(new Date(jsonObjectPreferences.getLong("timestamp"))) + "Z").compareToIgnoreCase(jsonObjectMain.getString("checked_in_at")) == 0) {
	    								
	    								jsonObjectPreferences.put("checkInSent", true);
	    								jsonArrayPreferences.put(j, jsonObjectPreferences);
	    								// The whole array is rewritten and committed on each
	    								// match.
	    								editorCheckIns.putString(String.valueOf(jsonObjectMain.getInt("tl_id")), jsonArrayPreferences.toString());
	    								editorCheckIns.commit();
	    							}
	    						}
	    					}
	    				}
	    				
	    			}  catch (JSONException e) {
	    				e.printStackTrace();
	    			}
	    		}
	    	}
	    	
	    	File file = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + getResources().getString(R.string.path_recordings));
	    	List<String> parameters = new ArrayList<String>();
	    	List<String> fileNames = new ArrayList<String>();
	    	
	    	for (Map.Entry<String, ?> entry : map.entrySet()) {
	    		
	    		try {
	    			
					jsonArrayPreferences = (JSONArray) new JSONTokener(entry.getValue().toString()).nextValue();
					
					for (int i = 0; i < jsonArrayPreferences.length(); i++) {
						
						jsonObjectPreferences = jsonArrayPreferences.getJSONObject(i);
						
						// A photo waits until its check-in has been sent.
						if (jsonObjectPreferences.getBoolean("checkInSent") && jsonObjectPreferences.getBoolean("photoTaken") && !jsonObjectPreferences.getBoolean("photoSent")) {
							// The form field "images[<id>_<UTC time>Z]" pairs with the file
							// "<id>_<millis>.jpg" at the same index in fileNames; the response is
							// matched by tl_id and checked_in_at below.
							parameters.add("images[" + entry.getKey() + "_" + simpleDateFormat.format(new Date(jsonObjectPreferences.getLong("timestamp"))) + "Z" + "]");
							fileNames.add(file.getAbsolutePath() + "/" + entry.getKey() + "_" + jsonObjectPreferences.getLong("timestamp") + ".jpg");
						}
					}
					
				} catch (JSONException e1) {
					e1.printStackTrace();
				}
			}
	    	
	    	if (parameters.size() > 0) {
	    		
	    		String data = HttpManager.getInstance(getApplicationContext()).httpPostIATrophy(getResources().getString(R.string.url_base) + getResources().getString(R.string.url_add_check_in_images), parameters, fileNames);
	    		
	    		if (data != null) {
	    			
	    			if (data.compareToIgnoreCase("401") == 0) {
	    				return HttpStatus.SC_UNAUTHORIZED;
	    			}
	    			
	    			try {
	    				
	    				if (new JSONTokener(data).nextValue() instanceof JSONArray) {
	    					
	    					JSONArray jsonArrayResponse = (JSONArray) new JSONTokener(data).nextValue();
	    					
	    					for (int i = 0; i < jsonArrayResponse.length(); i++) {
	    						
	    						jsonObjectMain = jsonArrayResponse.getJSONObject(i);
	    						jsonArrayPreferences = (JSONArray) new JSONTokener(sharedPreferencesCheckIns.getString(String.valueOf(jsonObjectMain.getInt("tl_id")), "")).nextValue();
	    						
	    						for (int j = 0; j < jsonArrayPreferences.length(); j++) {
	    							
	    							jsonObjectPreferences = jsonArrayPreferences.getJSONObject(j);
	    							
	    							if ((simpleDateFormat.format(new Date(jsonObjectPreferences.getLong("timestamp"))) + "Z").compareToIgnoreCase(jsonObjectMain.getString("checked_in_at")) == 0) {
	    								
	    								// Setting photoSent lets deleteCheckIns remove the file
	    								// once the day has passed.
	    								jsonObjectPreferences.put("photoSent", true);
	    								jsonArrayPreferences.put(j, jsonObjectPreferences);
	    								editorCheckIns.putString(String.valueOf(jsonObjectMain.getInt("tl_id")), jsonArrayPreferences.toString());
	    								editorCheckIns.commit();
	    							}
	    						}
	    					}
	    				}
	    				
	    			}  catch (JSONException e) {
	    				e.printStackTrace();
	    			}
	    		}
	    	}
	    }
	    
	    output("after");
	    return 0;
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		
		super.onActivityResult(requestCode, resultCode, data);

		// A camera result with RESULT_OK starts ProcessPhotoTask, and a cancelled capture does
		// nothing. The only other request code this class uses is 0, from the Login launches,
		// which restarts this activity so loading runs again.
		if (requestCode == REQUEST_CODE_PHOTO) {

			if (resultCode == RESULT_OK) {

				processPhotoTask = new ProcessPhotoTask();
				processPhotoTask.execute();

			}
		
		} else {
			
			finish();
			startActivity(new Intent(getApplicationContext(), CheckInList.class));
		}
	}
	
	@Override
	protected void onPause() {
		
		super.onPause();
		// Location updates stop while paused and are requested again in onResume.
		if (locationManager != null) locationManager.removeUpdates(locationListener);
	}
	
	@Override
	protected void onResume() {
		
		super.onResume();
		if (locationManager == null) locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		
		try {
			// Both providers feed the same listener. A provider that the device lacks throws
			// IllegalArgumentException, which is logged and skipped.
			locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, getResources().getInteger(R.integer.gps_interval), getResources().getInteger(R.integer.gps_distance), locationListener);
	   	} catch (IllegalArgumentException e) {
			e.printStackTrace();
		}
		
		try {
	   		locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, getResources().getInteger(R.integer.gps_interval), getResources().getInteger(R.integer.gps_distance), locationListener);
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		}
	}
	
	@Override
	protected void onStop() {
		
		super.onStop();
		 
		// The notifications service runs only while this screen is not visible, and only when the
		// user has opted in.
		if (getSharedPreferences("notifications", MODE_PRIVATE).getBoolean("receiveNotifications", false)) {
			startService(new Intent(this, NotificationsService.class));
		}
	}
	
	@Override
	protected void onStart() {
		
		super.onStart();
		
		if (getSharedPreferences("notifications", MODE_PRIVATE).getBoolean("receiveNotifications", false)) {
			stopService(new Intent(this, NotificationsService.class));	
		}
	}
	
	//---->Listeners
	
	private LocationListener locationListener = new LocationListener() {

		public void onStatusChanged(String provider, int status, Bundle extras) {}

		public void onProviderEnabled(String provider) {}

		public void onProviderDisabled(String provider) {}

		// Saves the previous fix in latitudePrev and longitudePrev before replacing userLocation.
		// If the first load stopped for lack of a fix, this starts it again once; otherwise a
		// change in both coordinates highlights the refresh button, which RefreshTask resets.
		public void onLocationChanged(Location location) {

			if (location != null) {

				if (userLocation != null) {

					latitudePrev = userLocation.getLatitude();
					longitudePrev = userLocation.getLongitude();
				}

				userLocation = location;

				if (executeLoadJsonTask) {

					executeLoadJsonTask = false;
					loadJsonTask = new LoadJsonTask();
					loadJsonTask.execute();

				} else {

					// The button is null until findViewsById has run.
					if (imageButtonRefresh != null) {

						if (latitudePrev != userLocation.getLatitude() && longitudePrev != userLocation.getLongitude()) {
							imageButtonRefresh.setBackgroundResource(R.drawable.button_refresh_selector);
						}

					}

				}

			}

		}

	};
	
	//---->Helpers
	
	private int shareWithOverlay(String path) {

		// Needs mounted external storage. Returns -1 otherwise, or when the source cannot be
		// decoded.
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {

			File file = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + getResources().getString(R.string.path_data) + "/share");
			file.mkdirs();

			String[] files = file.list();

			// The share folder holds at most ten images: at ten, all are deleted and numbering
			// restarts. With n files present the new file is image(n+1).jpg, so 3 files give
			// image4.jpg.
			if (files != null && files.length == 10) {

				for (int i = 0; i < files.length; i++) {
					this.file = new File(file, files[i]);
					this.file.delete();
				}

				files = null;
			}

			if (files != null) {
				this.file = new File(file, "image" + (files.length + 1) + ".jpg");
			} else {
				this.file = new File(file, "image1.jpg");
			}
			
			int scale = 1;
			Bitmap bm = null;
			BitmapFactory.Options options = new BitmapFactory.Options();
			
			// This first decode loads the whole image, only to check it is readable and to fill
			// outWidth and outHeight.
			if (BitmapFactory.decodeFile(path, options) != null) {
				
				if (options.outHeight > maxSize || options.outWidth > maxSize) {
			        // The scale is the power of two nearest the shrink ratio on a log scale. With
			        // maxSize 1280 and a 4000 px side, 1280/4000 = 0.32; log base 0.5 of that is
			        // about 1.64, which rounds to 2, so inSampleSize is 4.
			        scale = (int) Math.pow(2, (int) Math.round(Math.log(maxSize / (double) Math.max(options.outHeight, options.outWidth)) / Math.log(0.5)));
			    }
				
				BitmapFactory.Options options2 = new BitmapFactory.Options();
				options2.inSampleSize = scale;
				// ImageManager draws the share icon onto the downsampled bitmap.
				bm = ImageManager.getInstance(getResources()).overlayImage(BitmapFactory.decodeFile(path, options2), R.drawable.share_icon);
			}

			if (bm == null) return -1;

			try {
				FileOutputStream fileOutputStream = new FileOutputStream(this.file);
				// Writes a full-quality JPEG into this.file, which ShareTask then attaches.
				bm.compress(Bitmap.CompressFormat.JPEG, 100, fileOutputStream);
			} catch (IOException e) {
				e.printStackTrace();
			}
			
			return 0;
		}

		return -1;
	}
	
	/**
	 * Debug helper that logs every stored check-in array under the tag "log1".
	 */
	private void output(String text) {
		
		Log.d("log1", "~~~~~~~~~~ " + text + " ~~~~~~~~~~");
		Map<String, ?> map = sharedPreferencesCheckIns.getAll();
	
	    if (map.size() > 0) {
	    	
	    	for (Map.Entry<String, ?> entry : map.entrySet()) {
	    		
	    		try {
	    			
					JSONArray jsonArray = (JSONArray) new JSONTokener(entry.getValue().toString()).nextValue();
					Log.d("log1", "### array");
					Log.d("log1", jsonArray.toString());
					
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
	    }
	}
	
	//---->Tasks
	
	private class LoadJsonTask extends AsyncTask<Void, Void, Integer> {

		/**
		 * All setup happens here, before the helpers that read the preferences or the date format.
		 * deleteCheckIns runs before sendCheckIns, so old entries that are fully sent are removed
		 * before the upload scan; generateContent runs last and supplies the result code. The
		 * return value of sendCheckIns is ignored here.
		 */
		@Override
		protected Integer doInBackground(Void... params) {
			
			findViewsById();
			sharedPreferencesCheckIns = getSharedPreferences("checkIns", MODE_PRIVATE);
			editorCheckIns = sharedPreferencesCheckIns.edit();
			simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS");
			// The times sent end in "Z", so they are written in UTC.
			simpleDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
			sharedPreferencesNotifications = getSharedPreferences("notifications", MODE_PRIVATE);
			editorNotifications = sharedPreferencesNotifications.edit();
			Display display = getWindowManager().getDefaultDisplay();
			// The larger screen side, so 720x1280 gives 1280.
			maxSize = Math.max(display.getWidth(), display.getHeight());
			
			if (getIntent().getExtras() != null) {
				infoType = getIntent().getExtras().getString("infoType");
				infoUrl = getIntent().getExtras().getString("infoUrl");
			}
			
			deleteCheckIns();
			sendCheckIns();

			return generateContent();
		}

		@Override
		protected void onPostExecute(Integer result) {
			
			// backPressed is inherited; when it is set, the results are not shown.
			if (backPressed) return;
			
			if (result == 0) {
				createView();
			} else if (result == 1) {
				textViewMessage.setText(getResources().getString(R.string.it_no_internet_connection_available));
				progressBar.setVisibility(View.GONE);
				textViewMessage.setVisibility(View.VISIBLE);
			} else if (result == 3) {
				textViewMessage.setText(getResources().getString(R.string.it_an_unknown_error_has_occurred));
				progressBar.setVisibility(View.GONE);
				textViewMessage.setVisibility(View.VISIBLE);
			} else {
				// The only remaining code is 4 (no fix). The loading screen stays, and the
				// location listener reruns this task on the next fix.
				executeLoadJsonTask = true;
			}
		}

	}
	
	private class RefreshTask extends AsyncTask<Void, Void, Integer> {

		/**
		 * The list the adapter displays, kept so onPostExecute can copy results into it on the UI
		 * thread.
		 */
		private List<CheckInListItem> shownItems;

		@Override
		protected void onPreExecute() {
			
			progressDialogCustom = new ProgressDialogCustom(CheckInList.this);
			progressDialogCustom.setCancelable(false);
			progressDialogCustom.show();
		}

		@Override
		protected Integer doInBackground(Void... params) {

			// Works on a copy. The adapter's list is only updated on the UI thread.
			shownItems = checkInListItems;
			checkInListItems = new ArrayList<CheckInListItem>(shownItems);

			// Returns 1 when the latest fix equals the previous one. Otherwise, a move of more
			// than refreshDistance metres from the last fetch position refetches, and a shorter
			// move only recomputes distances.
			if (latitudePrev != userLocation.getLatitude() || longitudePrev != userLocation.getLongitude()) {
				
				float[] results = new float[3];
				Location.distanceBetween(userLocation.getLatitude(), userLocation.getLongitude(), latitudeInit, longitudeInit, results);
				
				if (results[0] > refreshDistance) {
					
					int temp = majorRefresh();

					if (temp != 0) {
						minorRefresh();
					}
					
				} else {
					minorRefresh();
				}
				
				return 0;
				
			} else {
				return 1;
			}
		}

		@Override
		protected void onPostExecute(Integer result) {
			
			if (result == 0) {
				
				// Copies the contents into the adapter's own list rather than swapping lists, so
				// the adapter sees the update.
				shownItems.clear();
				shownItems.addAll(checkInListItems);
				checkInListAdapter.notifyDataSetChanged();
				mapView.invalidate();
				
				if (locationsCount > 0) {

					textViewInfo.setVisibility(View.GONE);
					if (active.compareToIgnoreCase("map") == 0) {
						mapView.setVisibility(View.VISIBLE);
					}

				} else {

					if (active.compareToIgnoreCase("map") == 0) {
						mapView.setVisibility(View.GONE);
					}
					textViewInfo.setVisibility(View.VISIBLE);
				}
			}
			
			// Whatever the result, the field points back at the displayed list, so later tasks
			// index into what the user sees.
			checkInListItems = shownItems;
			// Clears the highlight that the location listener sets after a move.
			imageButtonRefresh.setBackgroundResource(R.drawable.button_sort_round_selector);
			progressDialogCustom.dismiss();
		}

	}
	
	private class CheckInTask extends AsyncTask<Integer, Void, Integer> {

		@Override
		protected void onPreExecute() {

			progressDialogCustom = new ProgressDialogCustom(CheckInList.this);
			progressDialogCustom.setCancelable(false);
			progressDialogCustom.show();
		}

		/**
		 * Appends a new unsent entry with the current time to the item's array, creating the array
		 * on its first check-in, then marks the item and uploads. Returns 2 on unauthorized so the
		 * UI can open Login, otherwise 0.
		 */
		@Override
		protected Integer doInBackground(Integer... params) {

			CheckInListItem checkInListItem = checkInListItems.get(params[0]);

			if (sharedPreferencesCheckIns.contains(String.valueOf(checkInListItem.getId()))) {
				
				try {
					
					JSONObject jsonObject = new JSONObject();
					jsonObject.put("timestamp", System.currentTimeMillis());
					jsonObject.put("photoTaken", false);
					jsonObject.put("checkInSent", false);
					jsonObject.put("photoSent", false);
					
					JSONArray jsonArray = (JSONArray) new JSONTokener(sharedPreferencesCheckIns.getString(String.valueOf(checkInListItem.getId()), "")).nextValue();
					jsonArray.put(jsonObject);
					editorCheckIns.putString(String.valueOf(checkInListItem.getId()), jsonArray.toString());
					editorCheckIns.commit();
					
				} catch (JSONException e1) {
					e1.printStackTrace();
				}

			} else {
				
				try {

					JSONObject jsonObject = new JSONObject();
					jsonObject.put("timestamp", System.currentTimeMillis());
					jsonObject.put("photoTaken", false);
					jsonObject.put("checkInSent", false);
					jsonObject.put("photoSent", false);
					
					JSONArray jsonArray = new JSONArray();
					jsonArray.put(jsonObject);
					editorCheckIns.putString(String.valueOf(checkInListItem.getId()), jsonArray.toString());
					editorCheckIns.commit();
					
				} catch (JSONException e1) {
					e1.printStackTrace();
				}
			}

			// The item's flags are updated directly, so the list shows the check-in whether or not
			// the upload succeeds.
			checkInListItem.setCheckIn(true);
			checkInListItem.setPhotoTaken(false);
			int temp = sendCheckIns();
			
			return temp == HttpStatus.SC_UNAUTHORIZED ? 2 : 0;
		}

		@Override
		protected void onPostExecute(Integer result) {
			
			if (result == 0) {
				checkInListAdapter.notifyDataSetChanged();
			} else if (result == 2) {
				Intent intent = new Intent(getApplicationContext(), Login.class);
				intent.putExtra("cookie", "doesn't work");
				// The login result comes back with request code 0, which onActivityResult handles
				// by restarting this screen.
				startActivityForResult(intent, 0);
			}
			
			progressDialogCustom.dismiss();
		}

	}
	
	private class TakePhotoTask extends AsyncTask<Integer, Void, Integer> {

		@Override
		protected void onPreExecute() {
			
			progressDialogCustom = new ProgressDialogCustom(CheckInList.this);
			progressDialogCustom.setCancelable(false);
			progressDialogCustom.show();
		}

		/**
		 * Result codes: 0 means ready to launch the camera, 1 no camera app, 2 folder or file
		 * creation failed, 3 storage not mounted.
		 */
		@Override
		protected Integer doInBackground(Integer... params) {

			if (!isIntentAvailable(getApplicationContext(), MediaStore.ACTION_IMAGE_CAPTURE)) {
				return 1;
			}

			if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {

				if (photoDirectoryName == null) {

					try {

						// The folder under Pictures is named after the last segment of the package
						// name. For example, "com.fenbevio.iatrophy" gives "iatrophy".
						String[] packageName = getPackageManager().getPackageInfo(getPackageName(), 0).packageName.split("\\.");
						photoDirectoryName = packageName[packageName.length - 1];

					} catch (PackageManager.NameNotFoundException e) {

						photoDirectoryName = "photos";
						e.printStackTrace();
					}

				}

				File storageDir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), photoDirectoryName);

				if (storageDir != null) {

					// mkdirs returns false when the folder already exists, hence the exists check.
					if (!storageDir.mkdirs() && !storageDir.exists()) {

						return 2;
					}

				}

				CheckInListItem checkInListItem = checkInListItems.get(params[0]);
				long timestamp = 0;
				
    			try {
    				// The photo is tied to the item's newest check-in; if parsing fails, the
    				// timestamp stays 0.
    				JSONArray jsonArray = (JSONArray) new JSONTokener(sharedPreferencesCheckIns.getString(String.valueOf(checkInListItem.getId()), "")).nextValue();
					JSONObject jsonObject = (JSONObject) jsonArray.get(jsonArray.length() - 1);
					timestamp = jsonObject.getLong("timestamp");
				} catch (JSONException e) {
					e.printStackTrace();
				}
				
				currentPhotoName = checkInListItem.getId() + "_" + timestamp;
				
				try {
					// createTempFile adds a random part to the name, so the camera file differs
					// from currentPhotoName. ProcessPhotoTask writes the exact "id_timestamp.jpg"
					// copy that uploads and shares look for.
					image = File.createTempFile(currentPhotoName, ".jpg", storageDir);
					currentPhotoPath = image.getAbsolutePath();
				} catch (IOException e) {
					e.printStackTrace();
					return 2;
				}
				
				// Saved for ProcessPhotoTask, which runs after the camera activity returns.
				position = params[0];
				return 0;
				
			} else {
				return 3;
			}
		}

		@Override
		protected void onPostExecute(Integer result) {

			if (result == 0) {

				Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
				intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(image));
				startActivityForResult(intent, REQUEST_CODE_PHOTO);

			} else if (result == 1) {
				
				showToast(getResources().getString(R.string.it_no_camera_app_installed));
				
			} else if (result == 2) {
				
				showToast(getResources().getString(R.string.it_an_unknown_error_has_occurred));
				
			} else if (result == 3) {
				
				showToast(getResources().getString(R.string.it_unable_to_access_storage_media));
			}
			
			progressDialogCustom.dismiss();
		}

	}
	
	private class ProcessPhotoTask extends AsyncTask<Void, Void, Integer> {

		@Override
		protected void onPreExecute() {
			
			progressDialogCustom = new ProgressDialogCustom(CheckInList.this);
			progressDialogCustom.setCancelable(false);
			progressDialogCustom.show();
		}

		/**
		 * Downsamples the camera file, rotates it upright and writes it as "<id>_<timestamp>.jpg"
		 * in the recordings folder with GPS tags. It then flags the newest check-in as having a
		 * photo and uploads. Returns -1 without storage, 2 on unauthorized, otherwise 0.
		 */
		@Override
		protected Integer doInBackground(Void... params) {
			
			if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
				return -1;
			}

			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inJustDecodeBounds = true;
			BitmapFactory.decodeFile(currentPhotoPath, options);
			int photoW = options.outWidth;
			int photoH = options.outHeight;
			// Integer division by 720: 3264x2448 gives max(4, 3) = 4. A photo under 720 on both
			// sides gives 0, which the decoder treats like 1.
			int scaleFactor = Math.max(photoW / 720, photoH / 720);
			
			options.inJustDecodeBounds = false;
			options.inSampleSize = scaleFactor;
			options.inPurgeable = true;
			Bitmap bitmap = BitmapFactory.decodeFile(currentPhotoPath, options);
			
			if (hashMapExifOrientation == null) {
	    		
	    		hashMapExifOrientation = new HashMap<String, Float>();
				hashMapExifOrientation.put("3", -180.0f);
				hashMapExifOrientation.put("6", 90.0f);
				hashMapExifOrientation.put("8", -90.0f);
	    	}
			
			try {
				
				ExifInterface exif = new ExifInterface(currentPhotoPath);
				
				// Rotation applies only to orientation values in the map; any other value, or a
				// missing tag, leaves the bitmap as decoded.
				if (hashMapExifOrientation.containsKey(exif.getAttribute(ExifInterface.TAG_ORIENTATION))) {
					
					float angle = hashMapExifOrientation.get(exif.getAttribute(ExifInterface.TAG_ORIENTATION));
					Matrix matrix = new Matrix();
					matrix.postRotate(angle);
					bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
				}
				
			} catch (IOException e) {
				e.printStackTrace();
			}
			
			File file = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + getResources().getString(R.string.path_recordings));
			file.mkdirs();
			
			// The GPS tags hold the device position at processing time, not the location's
			// coordinates.
			double latitude = userLocation.getLatitude();
			double longitude = userLocation.getLongitude();
			
			try {
				
				FileOutputStream fileOutputStream = new FileOutputStream(file.getAbsolutePath() + "/" + currentPhotoName + ".jpg");
				bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fileOutputStream);
				// The EXIF tags are set after the JPEG has been written, so saveAttributes edits
				// the saved copy.
				encodeExif(latitude, longitude);
				ExifInterface exif = new ExifInterface(file.getAbsolutePath() + "/" + currentPhotoName + ".jpg");
				exif.setAttribute(ExifInterface.TAG_GPS_LATITUDE, exifLatitude);
				exif.setAttribute(ExifInterface.TAG_GPS_LONGITUDE, exifLongitude);
				exif.setAttribute(ExifInterface.TAG_GPS_LATITUDE_REF, exifLatitudeRef);
				exif.setAttribute(ExifInterface.TAG_GPS_LONGITUDE_REF, exifLongitudeRef);
			    exif.saveAttributes();
				
			} catch (IOException e) {
				e.printStackTrace();
			}
			
			// Asks the media scanner to index the camera's original file in Pictures.
			Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
			Uri contentUri = Uri.fromFile(new File(currentPhotoPath));
			intent.setData(contentUri);
			sendBroadcast(intent);
			
			CheckInListItem checkInListItem = checkInListItems.get(position);
			
			try {
				JSONArray jsonArray = (JSONArray) new JSONTokener(sharedPreferencesCheckIns.getString(String.valueOf(checkInListItem.getId()), "")).nextValue();
				JSONObject jsonObject = (JSONObject) jsonArray.get(jsonArray.length() - 1);
				// Marks only the newest entry, which matches the timestamp in currentPhotoName
				// when no check-in was added in between.
				jsonObject.put("photoTaken", true);
				jsonArray.put(jsonArray.length() - 1, jsonObject);
				editorCheckIns.putString(String.valueOf(checkInListItem.getId()), jsonArray.toString());
				editorCheckIns.commit();
			} catch (JSONException e) {
				e.printStackTrace();
			}
			
			checkInListItem.setPhotoTaken(true);
			int temp = sendCheckIns();
			
			return temp == HttpStatus.SC_UNAUTHORIZED ? 2 : 0;
		}

		@Override
		protected void onPostExecute(Integer result) {
			
			if (result == 0) {
				checkInListAdapter.notifyDataSetChanged();
			} else if (result == 2) {
				
				Intent intent = new Intent(getApplicationContext(), Login.class);
				intent.putExtra("cookie", "doesn't work");
				startActivityForResult(intent, 0);
				
			} else {
				showToast(getResources().getString(R.string.it_unable_to_access_storage_media));
			}
			
			progressDialogCustom.dismiss();
		}

	}
	
	private class ShareTask extends AsyncTask<Integer, Void, Integer> {
		
		@Override
		protected void onPreExecute() {
			
			progressDialogCustom = new ProgressDialogCustom(CheckInList.this);
			progressDialogCustom.setCancelable(false);
			progressDialogCustom.show();
		}

		@Override
		protected Integer doInBackground(Integer... params) {

			// Shares the photo of the item's newest check-in with the share icon drawn on it; the
			// result is shareWithOverlay's code, 0 or -1.
			CheckInListItem checkInListItem = checkInListItems.get(params[0]);
			title = checkInListItem.getTitle();
			
			try {
    			JSONArray jsonArray = (JSONArray) new JSONTokener(sharedPreferencesCheckIns.getString(String.valueOf(checkInListItem.getId()), "")).nextValue();
				JSONObject jsonObject = (JSONObject) jsonArray.get(jsonArray.length() - 1);
				File file = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + getResources().getString(R.string.path_recordings));
				return shareWithOverlay(file.getAbsolutePath() + "/" + checkInListItem.getId() + "_" + jsonObject.getLong("timestamp") + ".jpg");
			} catch (JSONException e) {
				e.printStackTrace();
			}
			
			return 0;
		}
		
		@Override
		protected void onPostExecute(Integer result) {
			
			progressDialogCustom.dismiss();
			
			if (result == 0) {

				// ACTION_SEND with a JPEG stream, the subject string, and a body formatted with
				// the item title.
				Intent intent = new Intent(android.content.Intent.ACTION_SEND);
				intent.setType("image/jpeg");
				intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file));
				intent.putExtra(android.content.Intent.EXTRA_SUBJECT, getResources().getString(R.string.ia_trophy_subject));
				intent.putExtra(android.content.Intent.EXTRA_TEXT, String.format(getResources().getString(R.string.ia_trophy_body), title));
				startActivity(intent);
				
			} else {
				showToast(getResources().getString(R.string.it_unable_to_access_storage_media));
			}
		}
		
	}

}
