/*
 * Downloads a JSON list of routes, shows it in five differently sorted lists and, on demand, as
 * pins on a Google map. LoadJsonTask fetches the text in the background, falling back to a cached
 * copy, parses it into items and then builds the screen in createView on the UI thread. Each item
 * object is shared by five lists, each sorted by its own comparator and wrapped in its own
 * adapter; the bottom-bar buttons only swap which adapter the ListView shows. The map button hides
 * the list and runs DrawPinsTask, which reads adapterLength, prepares markers and camera bounds
 * off the UI thread and adds them in onPostExecute. Before a new pin run starts, a running one is
 * stopped through a volatile flag and a blocking get, and search filters all five adapters and
 * redraws pins only while the map is showing and the filter text changed.
 */
package com.fenbevio.ibexroutes;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Point;
import android.location.Location;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.fenbevio.R;
import com.fenbevio.infowindow.InfoWindowAdapterCustom;
import com.fenbevio.manager.CacheManager;
import com.fenbevio.manager.HttpManager;
import com.fenbevio.manager.TypeManager;
import com.fenbevio.manager.UnitsManager;
import com.fenbevio.radar.RadarView;
import com.fenbevio.statistics.ActivityStatistics;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * performSearch, lastSearch, initializeActionBar, setIgnoreOnRestartForCount and showButtons are
 * not declared here, so they come from ActivityStatistics or its parents.
 */
public class IbexRoutesList extends ActivityStatistics {
	// JSON
	private Context context;
	private Intent intent; // intent for list item and info window clicks
	/**
	 * Set by onDestroy and polled by both background tasks, which then return -1 so their
	 * onPostExecute draws nothing.
	 */
	private boolean onDestroy = false;

	/**
	 * The pin task started most recently; a finishing task compares itself with this field to
	 * discard results of a run that has been replaced.
	 */
	private DrawPinsTask drawPinsTask = null; 

	private RadarView radarView;
	private UnitsManager unitsManager;
	private LocationManager locationManager;

	private LoadJsonTask loadJsonTask;

	/**
	 * url comes from the intent extra "url"; data holds the raw JSON text from the network or from
	 * the cache.
	 */
	private String url, data;

	/**
	 * Filled in doInBackground and turned into real markers in onPostExecute; it runs parallel to
	 * listMarkerItemIndex, entry i of one belonging to entry i of the other.
	 */
	private List<MarkerOptions> listMarkerOptions;
	// The adapter position of the item behind each MarkerOptions in listMarkerOptions
	private List<Integer> listMarkerItemIndex;

	/**
	 * Maps a Marker id to the adapterLength position of its item; filled on the UI thread as
	 * markers are added and read by the info window click handler.
	 */
	private HashMap<String, Integer> hashMapMarkerMapping;

	/**
	 * Bounding box of the pins of the latest run; valid only once maxMinLatitudeSet and
	 * maxMinLongitudeSet are true.
	 */
	private double minLat, maxLat, minLon, maxLon;

	private LatLngBounds latLngBounds;
	/**
	 * Its position is set only when a last-known location exists, so getPosition stays null
	 * otherwise and callers check that before adding or centring on it.
	 */
	private MarkerOptions markerOptionsUserLocation;
	/**
	 * Stays null when neither provider has a last-known fix.
	 */
	private Location userLocation;

	/**
	 * All five lists hold the same item objects; only their order differs after generateList sorts
	 * them.
	 */
	private List<IbexRoutesListItem> listRoutesListAz = new ArrayList<IbexRoutesListItem>();
	private List<IbexRoutesListItem> listRoutesListDistance = new ArrayList<IbexRoutesListItem>();
	private List<IbexRoutesListItem> listRoutesListDuration = new ArrayList<IbexRoutesListItem>();
	private List<IbexRoutesListItem> listRoutesListLength = new ArrayList<IbexRoutesListItem>();
	private List<IbexRoutesListItem> listRoutesListAltitudeUp = new ArrayList<IbexRoutesListItem>();

	/**
	 * Reset at the start of every pin run so the first pin seeds both the minimum and the maximum.
	 */
	private boolean maxMinLatitudeSet = false;
	private boolean maxMinLongitudeSet = false;

	/**
	 * currentFilterText is updated by performSearch; previousFilterText only when
	 * checkIfDataChanged reports a change.
	 */
	private String currentFilterText = "";
	private String previousFilterText = "";

	/**
	 * Written on the UI thread and read and cleared by the worker thread, which is why it is
	 * volatile.
	 */
	private volatile boolean cancelDrawPinsTask = false; // indicates that the drawing of pins should be stopped
	/**
	 * True from onPreExecute until a successful onPostExecute; decides whether a new pin run must
	 * first stop the running one.
	 */
	private boolean drawPinsTaskIsRunning = false;

	/**
	 * One adapter per sorted list, so switching a button only calls setAdapter and keeps each
	 * list's order and filter.
	 */
	private IbexRoutesListAdapter adapterAz, adapterDistance, adapterDuration, adapterLength, adapterAltitudeUp;

	// UI
	private int activeButton;
	private ListView listView; 
	private LinearLayout.LayoutParams layoutParamsButton;
	private FrameLayout frameLayoutLoading, frameLayoutLoadingMap;
	private FrameLayout frameLayoutAz, frameLayoutDistance, frameLayoutDuration, frameLayoutLength, frameLayoutAltitudeUp, frameLayoutMap;
	private FrameLayout frameLayoutIndicatorAz, frameLayoutIndicatorDistance, frameLayoutIndicatorDuration, frameLayoutIndicatorLength, frameLayoutIndicatorAltitudeUp, frameLayoutIndicatorMap;
	private FrameLayout frameLayoutZoomIn, frameLayoutZoomOut, frameLayoutUserLocation;
	private LinearLayout linearLayoutButtons, linearLayoutList;
	private TextView textViewRadius;
	private ImageView imageViewAz, imageViewDistance, imageViewDuration, imageViewLength, imageViewAltitudeUp, imageViewMap;
	private ImageView imageViewZoomIn, imageViewZoomOut;
	private GoogleMap googleMap;
	private FrameLayout frameLayoutMapContainer;
	/**
	 * Both start false, so the first camera change styles each zoom button; later changes restyle
	 * a button only when it crosses a zoom limit.
	 */
	private boolean zoomInActive, zoomOutActive;
	
	/**
	 * One decimal digit, e.g. 12.46 formats as 12.5, with the decimal separator of the default
	 * locale.
	 */
	private DecimalFormat decimalFormat;

	// VALUES
	private int radius, displayWidth;

	/**
	 * Makes the first checkIfDataChanged call report a change even when both filter strings are
	 * still empty.
	 */
	private boolean mapClickedForFirstTime = true;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.routes_list);
		initializeActionBar(true, true);

		decimalFormat = new DecimalFormat("0.0");

		// slow loading stuff should happen here
		context = this;
		// Download and parsing run off the UI thread; the views are built only in the task's
		// onPostExecute.
		loadJsonTask = new LoadJsonTask();
		loadJsonTask.execute();				
	}

	/*
	 * Parse the json file and generate a list
	 * 
	 * @return boolean true if the list was generate else false
	 */
	private boolean generateList() {
		// Runs on the LoadJsonTask worker thread after findViewsByID, which sets the
		// locationManager used below. Returns false when data is not a JSON object or has no
		// "items" array; an item with a missing field is skipped and the others are still read.
		unitsManager = UnitsManager.getInstance(context);

		// -1 means no radius: the radar stays hidden and the map is fitted to the pins instead of
		// a circle around the user.
		radius = getIntent().getExtras().getInt("radius", -1);
		activeButton = getIntent().getExtras().getInt("activeButton", -1);

		markerOptionsUserLocation = new MarkerOptions();
		markerOptionsUserLocation.icon(BitmapDescriptorFactory.fromResource(R.drawable.user_location));
		markerOptionsUserLocation.anchor(0.5f, 0.5f);

		// The newer of the two last-known fixes wins by getTime, and on equal times the network
		// fix is used; e.g. gps at 1000 and network at 2000 picks network.
		Location gpsLocation = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
		Location networkLocation = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);

		if (gpsLocation != null) { // gps location exists
			if (networkLocation != null) { // both location exists
				if (gpsLocation.getTime() > networkLocation.getTime()) {
					markerOptionsUserLocation.position(new LatLng(gpsLocation.getLatitude(), gpsLocation.getLongitude()));
					userLocation = gpsLocation;
				} else {
					markerOptionsUserLocation.position(new LatLng(networkLocation.getLatitude(), networkLocation.getLongitude()));
					userLocation = networkLocation;
				}
			} else { // only gps location exists
				markerOptionsUserLocation.position(new LatLng(gpsLocation.getLatitude(), gpsLocation.getLongitude()));
				userLocation = gpsLocation;
			}
		} else { // gps location does not exists
			if (networkLocation != null) { // only network location exists
				markerOptionsUserLocation.position(new LatLng(networkLocation.getLatitude(), networkLocation.getLongitude()));
				userLocation = networkLocation;
			} else { // both locations isn't available
				// no icon for the user's location is displayed
			}
		}
		
		try {
			// The text is parsed once to check its type and again for the cast; a top-level array
			// returns false here.
			if (new JSONTokener(data).nextValue() instanceof JSONObject) { // Object
				JSONObject jsonObject = (JSONObject) new JSONTokener(data).nextValue();

				JSONArray jsonArray = jsonObject.getJSONArray("items");

				for (int i = 0; i < jsonArray.length(); ++i) {
					// Any JSONException inside one item, such as a missing title, url, type or
					// location, skips only that item.
					try {
						JSONObject jsonObjectDataSet = jsonArray.getJSONObject(i);

						JSONObject jsonObjectLocation = jsonObjectDataSet.getJSONObject("location");
						
						int categoryIconResource = -1;
						int categoryIconBackgroundColor = -1;
						boolean categoryIconAvailable = false;
						// The icon name is cut at the first dot and looked up as a drawable, e.g.
						// "hike.png" becomes "hike"; getIdentifier returns 0 if no such drawable
						// exists, and -1 means the item had no categoryIcon.
						if (jsonObjectDataSet.has("categoryIcon")) {
							categoryIconAvailable = true;
							JSONObject jsonObjectCategoryIcon = jsonObjectDataSet.getJSONObject("categoryIcon");
							categoryIconResource = getResources().getIdentifier(jsonObjectCategoryIcon.getString("name").split("\\.")[0], "drawable", getPackageName());
							if (jsonObjectCategoryIcon.has("color")) {
								// Color.parseColor takes strings such as "#FF0000"; without a
								// "color" key the colour stays -1.
								categoryIconBackgroundColor = Color.parseColor(jsonObjectCategoryIcon.getString("color"));
							}
						}

						String durationFormattedString = "";
						int duration = -1;
						// Formats the value as hours:minutes, padding single-digit minutes: 125
						// gives "2:05 h", 130 gives "2:10 h", while a null duration leaves -1 and
						// an empty string.
						if (!jsonObjectDataSet.isNull("duration")) {
							duration = jsonObjectDataSet.getInt("duration");
							if ((jsonObjectDataSet.getInt("duration") % 60) > 9) {
								durationFormattedString = duration / 60 + ":" + (duration % 60) + " h";
							} else {
								durationFormattedString = duration / 60 + ":0" + (duration % 60) + " h";
							}
						}

						String imageUrl = "";
						if (jsonObjectDataSet.has("imageUrl")) {
							imageUrl = jsonObjectDataSet.getString("imageUrl");
						}

						// Location.distanceBetween writes metres into results[0], which is divided
						// by 1000. If it throws, e.g. because userLocation is null, the generic
						// catch keeps the default of 40075.
						float[] results = new float[3];
						float distance = 40075f;
						try {
							Location.distanceBetween(userLocation.getLatitude(), userLocation.getLongitude(), jsonObjectLocation.getDouble("latitude"), jsonObjectLocation.getDouble("longitude"), results);
							distance = results[0] / 1000f;
						} catch (Exception e) {
							e.printStackTrace();
						}
						
						int length = -1;
						String lengthFormattedString = "";
						// The value is divided by 1000 before the unit conversion, e.g. 12500
						// becomes 12.5, then it is formatted with one decimal and the unit label.
						if (!jsonObjectDataSet.isNull("length")) {
							length = jsonObjectDataSet.getInt("length");
							lengthFormattedString = decimalFormat.format(unitsManager.getDistance((float) length / 1000f)) + " " + unitsManager.getKilometerMile();
						}

						// A null altitude keeps -1 and an empty string; otherwise UnitsManager
						// converts the number and the metre or foot label is appended.
						int altitudeUp = -1;
						String altitudeUpFormattedString = "";
						if (!jsonObjectDataSet.isNull("altitudeUp")) {
							altitudeUp = jsonObjectDataSet.getInt("altitudeUp");
							altitudeUpFormattedString = unitsManager.getAltitude(altitudeUp) + " " + unitsManager.getMeterFoot();						
						}
						
						int altitudeDown = -1;
						String altitudeDownFormattedString = "";
						if (!jsonObjectDataSet.isNull("altitudeDown")) {
							altitudeDown = jsonObjectDataSet.getInt("altitudeDown");
							altitudeDownFormattedString = unitsManager.getAltitude(altitudeDown) + " " + unitsManager.getMeterFoot();						
						}
						
						IbexRoutesListItem ibexRoutesListItem = new IbexRoutesListItem(imageUrl, jsonObjectDataSet.getString("title"), jsonObjectLocation.getDouble("latitude"),
								jsonObjectLocation.getDouble("longitude"), distance, jsonObjectDataSet.getString("url"), jsonObjectDataSet.getString("type"), categoryIconResource,
								categoryIconBackgroundColor, categoryIconAvailable, duration, durationFormattedString, length, lengthFormattedString, altitudeUp, altitudeUpFormattedString, altitudeDown, altitudeDownFormattedString);

						// The same object goes into all five lists, so it is parsed and formatted
						// once and shared by every adapter.
						listRoutesListAz.add(ibexRoutesListItem);
						listRoutesListDistance.add(ibexRoutesListItem);
						listRoutesListDuration.add(ibexRoutesListItem);
						listRoutesListLength.add(ibexRoutesListItem);
						listRoutesListAltitudeUp.add(ibexRoutesListItem);

					} catch (JSONException e) {
						e.printStackTrace(); // json exception parser iterates
						// further
					}
				}

			} else {
				return false; // the data probably isn't a valid JSON object
			}
		} catch (JSONException e1) {
			e1.printStackTrace();
			return false;
		}

		// Each list is sorted once here; later searches filter the adapters but never re-sort
		// them.
		Collections.sort(listRoutesListAz, ComparatorAz.getInstance());
		Collections.sort(listRoutesListDistance, ComparatorDistance.getInstance());
		Collections.sort(listRoutesListDuration, ComparatorDuration.getInstance());
		Collections.sort(listRoutesListLength, ComparatorLength.getInstance());
		Collections.sort(listRoutesListAltitudeUp, ComparatorAltitudeUp.getInstance());

		// The item class gets its context only when at least one item was parsed.
		if (listRoutesListDuration.size() > 0) {
			IbexRoutesListItem.setContext(context);
		}
		
		return true;
	}

	/**
	 * Looks up the screen views, inflates the six bottom-bar buttons from one layout and reads
	 * each button's own icon and indicator. It also sets locationManager and displayWidth, which
	 * generateList and createView rely on, so it must run before them.
	 */
	private void findViewsByID() {
		LayoutInflater layoutInflater = getLayoutInflater();

		layoutParamsButton = new LinearLayout.LayoutParams(getResources().getDimensionPixelSize(R.dimen.bottom_bar_button_width_icon), LinearLayout.LayoutParams.MATCH_PARENT);
		linearLayoutButtons = (LinearLayout) findViewById(R.id.linearLayoutButtons);
		// Inflated without a parent, so each button gets layoutParamsButton in createView before
		// being added to the bar.
		frameLayoutAz = (FrameLayout) layoutInflater.inflate(R.layout.frame_layout_bottom_bar_button_icon, null);
		frameLayoutDistance = (FrameLayout) layoutInflater.inflate(R.layout.frame_layout_bottom_bar_button_icon, null);
		frameLayoutDuration = (FrameLayout) layoutInflater.inflate(R.layout.frame_layout_bottom_bar_button_icon, null);
		frameLayoutLength = (FrameLayout) layoutInflater.inflate(R.layout.frame_layout_bottom_bar_button_icon, null);
		frameLayoutAltitudeUp = (FrameLayout) layoutInflater.inflate(R.layout.frame_layout_bottom_bar_button_icon, null);
		frameLayoutMap = (FrameLayout) layoutInflater.inflate(R.layout.frame_layout_bottom_bar_button_icon, null);

		imageViewAz = (ImageView) frameLayoutAz.findViewById(R.id.imageViewIcon);
		imageViewDistance = (ImageView) frameLayoutDistance.findViewById(R.id.imageViewIcon);
		imageViewDuration = (ImageView) frameLayoutDuration.findViewById(R.id.imageViewIcon);
		imageViewLength = (ImageView) frameLayoutLength.findViewById(R.id.imageViewIcon);
		imageViewAltitudeUp = (ImageView) frameLayoutAltitudeUp.findViewById(R.id.imageViewIcon);
		imageViewMap = (ImageView) frameLayoutMap.findViewById(R.id.imageViewIcon);

		frameLayoutIndicatorAz = (FrameLayout) frameLayoutAz.findViewById(R.id.frameLayoutIndicator);
		frameLayoutIndicatorDistance = (FrameLayout) frameLayoutDistance.findViewById(R.id.frameLayoutIndicator);
		frameLayoutIndicatorDuration = (FrameLayout) frameLayoutDuration.findViewById(R.id.frameLayoutIndicator);
		frameLayoutIndicatorLength = (FrameLayout) frameLayoutLength.findViewById(R.id.frameLayoutIndicator);
		frameLayoutIndicatorAltitudeUp = (FrameLayout) frameLayoutAltitudeUp.findViewById(R.id.frameLayoutIndicator);
		frameLayoutIndicatorMap = (FrameLayout) frameLayoutMap.findViewById(R.id.frameLayoutIndicator);

		listView = (ListView) findViewById(R.id.listView);
		frameLayoutLoading = (FrameLayout) findViewById(R.id.frameLayoutLoading);
		linearLayoutList = (LinearLayout) findViewById(R.id.linearLayoutList);
		frameLayoutLoadingMap = (FrameLayout) findViewById(R.id.frameLayoutLoadingMap);

		textViewRadius = (TextView) findViewById(R.id.textViewRadius);
		radarView = (RadarView) findViewById(R.id.radarView);

		frameLayoutZoomIn = (FrameLayout) findViewById(R.id.frameLayoutZoomIn);
		imageViewZoomIn = (ImageView) findViewById(R.id.ImageViewZoomIn);
		frameLayoutZoomOut = (FrameLayout) findViewById(R.id.frameLayoutZoomOut);
		imageViewZoomOut = (ImageView) findViewById(R.id.imageViewZoomOut);
		frameLayoutUserLocation = (FrameLayout) findViewById(R.id.frameLayoutUserLocation);
		frameLayoutMapContainer = (FrameLayout) findViewById(R.id.frameLayoutMapContainer);

		locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		
		// Width in pixels, later compared with 384dp converted to pixels.
		displayWidth = getWindowManager().getDefaultDisplay().getWidth();
	}

	/*
	 * Loads view by generating them dynamically
	 */
	private void createView() {
		// Runs on the UI thread after a successful load. Map wiring happens only when the map
		// fragment exists; the adapter, the indicator and the first view shown all follow
		// activeButton.
		if (getSupportFragmentManager().findFragmentById(R.id.map) != null) {
			googleMap = ((SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map)).getMap();
		}

		adapterAz = new IbexRoutesListAdapter(context, listRoutesListAz);
		adapterDistance = new IbexRoutesListAdapter(context, listRoutesListDistance);
		adapterDuration = new IbexRoutesListAdapter(context, listRoutesListDuration);
		adapterLength = new IbexRoutesListAdapter(context, listRoutesListLength);
		adapterAltitudeUp = new IbexRoutesListAdapter(context, listRoutesListAltitudeUp);

		// activeButton selects 0 A–Z, 2 duration, 3 length, 4 altitude up, 5 map; any other value,
		// e.g. -1 or 1, shows the distance list.
		if (activeButton == 0) {
			listView.setAdapter(adapterAz);
		} else if (activeButton == 2) {
			// 384dp converted to pixels, e.g. 768 px at density 2.0. A narrower screen gets no
			// duration button, so the distance list is used and activeButton becomes -1 so that
			// the indicator set later also shows distance.
			if (displayWidth >= TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 384, getResources().getDisplayMetrics())) {
				listView.setAdapter(adapterDuration);				
			} else {
				activeButton = -1;
				listView.setAdapter(adapterDistance);
			}
		} else if (activeButton == 3) {
			listView.setAdapter(adapterLength);
		} else if (activeButton == 4){
			listView.setAdapter(adapterAltitudeUp);
		} else {
			listView.setAdapter(adapterDistance);
		}

		if (googleMap != null) {
			googleMap.getUiSettings().setZoomControlsEnabled(false);

			googleMap.setMapType(GoogleMap.MAP_TYPE_HYBRID);
			googleMap.setInfoWindowAdapter(new InfoWindowAdapterCustom(this, true));

			frameLayoutZoomIn.setOnClickListener(new View.OnClickListener() {				
				@Override
				public void onClick(View v) {
					googleMap.animateCamera(CameraUpdateFactory.zoomIn());					
				}
			});

			frameLayoutZoomOut.setOnClickListener(new View.OnClickListener() {				
				@Override
				public void onClick(View v) {
					googleMap.animateCamera(CameraUpdateFactory.zoomOut());					
				}
			});

			// Only centres the map when generateList found a last-known location.
			frameLayoutUserLocation.setOnClickListener(new View.OnClickListener() {				
				@Override
				public void onClick(View v) {
					if (markerOptionsUserLocation.getPosition() != null) {
						googleMap.animateCamera(CameraUpdateFactory.newLatLng(markerOptionsUserLocation.getPosition()));											
					}
				}
			});

			// On every camera move the zoom buttons are greyed out at the map's maximum or minimum
			// zoom and restored once they leave it; the radius label is recomputed each time.
			googleMap.setOnCameraChangeListener(new GoogleMap.OnCameraChangeListener() {

				@Override
				public void onCameraChange(CameraPosition position) {

					if (googleMap.getCameraPosition().zoom >= googleMap.getMaxZoomLevel()) {
						frameLayoutZoomIn.setForeground(null);
						imageViewZoomIn.setBackgroundResource(R.drawable.background_map_button_inactive);						
						zoomInActive = false;
					} else if (zoomInActive == false) {
						frameLayoutZoomIn.setForeground(getResources().getDrawable(R.drawable.foreground_button_selector));
						imageViewZoomIn.setBackgroundResource(R.drawable.background_map_button);
						zoomInActive = true;
					}

					if (googleMap.getCameraPosition().zoom <= googleMap.getMinZoomLevel()) {
						frameLayoutZoomOut.setForeground(null);
						imageViewZoomOut.setBackgroundResource(R.drawable.background_map_button_inactive);
						zoomOutActive = false;
					} else if (zoomOutActive == false) {
						frameLayoutZoomOut.setForeground(getResources().getDrawable(R.drawable.foreground_button_selector));
						imageViewZoomOut.setBackgroundResource(R.drawable.background_map_button);
						zoomOutActive = true;
					} 

					setRadiusText();
				}
			});

			googleMap.setOnInfoWindowClickListener(new GoogleMap.OnInfoWindowClickListener() {

				@Override
				public void onInfoWindowClick(Marker marker) {
					// The marker id gives an adapterLength position, since DrawPinsTask built the
					// pins from adapterLength and recorded those positions.
					IbexRoutesListItem ibexRoutesListItem = adapterLength.getItem(hashMapMarkerMapping.get(marker.getId()));

					// TypeManager builds the intent from the item's type and url; a null intent
					// opens nothing.
					intent = TypeManager.getInstance(context).getIntent(ibexRoutesListItem.getType(), ibexRoutesListItem.getUrl(), "", -1, -1, null);

					if (intent != null) {
						// When the target intent carries ignoreOnRestartForCount,
						// setIgnoreOnRestartForCount is called before the activity is started.
						if ((intent.getExtras() != null) && (intent.getExtras().getBoolean("ignoreOnRestartForCount"))) {
							setIgnoreOnRestartForCount();
							startActivity(intent);
						} else {
							startActivity(intent);
						}
					}
				}
			});
		}

		listView.setTextFilterEnabled(true);

		// Every sort button follows the same pattern: width and height, add to the bar, icon, and
		// a click handler that hides the other indicators, shows its own, swaps the adapter and
		// shows the list again.
		frameLayoutAz.setLayoutParams(layoutParamsButton);
		linearLayoutButtons.addView(frameLayoutAz);
		imageViewAz.setImageResource(R.drawable.icon_az);
		frameLayoutAz.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// hide/show indicators
				frameLayoutIndicatorDistance.setVisibility(View.GONE);
				frameLayoutIndicatorDuration.setVisibility(View.GONE);
				frameLayoutIndicatorLength.setVisibility(View.GONE);
				frameLayoutIndicatorAltitudeUp.setVisibility(View.GONE);
				frameLayoutIndicatorMap.setVisibility(View.GONE);
				frameLayoutIndicatorAz.setVisibility(View.VISIBLE);
				// set list and adapter
				listView.setAdapter(adapterAz);
				linearLayoutList.setVisibility(View.VISIBLE);
			}
		});

		frameLayoutDistance.setLayoutParams(layoutParamsButton);
		linearLayoutButtons.addView(frameLayoutDistance);
		imageViewDistance.setImageResource(R.drawable.icon_crosshair);
		frameLayoutDistance.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// hide/show indicators
				frameLayoutIndicatorAz.setVisibility(View.GONE);
				frameLayoutIndicatorDuration.setVisibility(View.GONE);
				frameLayoutIndicatorLength.setVisibility(View.GONE);
				frameLayoutIndicatorAltitudeUp.setVisibility(View.GONE);
				frameLayoutIndicatorMap.setVisibility(View.GONE);
				frameLayoutIndicatorDistance.setVisibility(View.VISIBLE);
				// set list and adapter
				listView.setAdapter(adapterDistance);
				linearLayoutList.setVisibility(View.VISIBLE);
			}
		});

		// Same width test as above, so the duration button exists only when the duration list may
		// be chosen.
		if (displayWidth >= TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 384, getResources().getDisplayMetrics())) {
			frameLayoutDuration.setLayoutParams(layoutParamsButton);
			linearLayoutButtons.addView(frameLayoutDuration);
			imageViewDuration.setImageResource(R.drawable.icon_stopwatch);
			frameLayoutDuration.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// hide/show indicators
					frameLayoutIndicatorAz.setVisibility(View.GONE);
					frameLayoutIndicatorDistance.setVisibility(View.GONE);				
					frameLayoutIndicatorLength.setVisibility(View.GONE);
					frameLayoutIndicatorAltitudeUp.setVisibility(View.GONE);
					frameLayoutIndicatorMap.setVisibility(View.GONE);
					frameLayoutIndicatorDuration.setVisibility(View.VISIBLE);
					// set list and adapter
					listView.setAdapter(adapterDuration);
					linearLayoutList.setVisibility(View.VISIBLE);
				}
			});			
		}

		frameLayoutLength.setLayoutParams(layoutParamsButton);
		linearLayoutButtons.addView(frameLayoutLength);
		imageViewLength.setImageResource(R.drawable.icon_arrow_diagonal);

		frameLayoutLength.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// hide/show indicators
				frameLayoutIndicatorAz.setVisibility(View.GONE);
				frameLayoutIndicatorDistance.setVisibility(View.GONE);
				frameLayoutIndicatorDuration.setVisibility(View.GONE);
				frameLayoutIndicatorAltitudeUp.setVisibility(View.GONE);
				frameLayoutIndicatorMap.setVisibility(View.GONE);
				frameLayoutIndicatorLength.setVisibility(View.VISIBLE);
				// set list and adapter
				listView.setAdapter(adapterLength);
				linearLayoutList.setVisibility(View.VISIBLE);
			}
		});

		frameLayoutAltitudeUp.setLayoutParams(layoutParamsButton);
		linearLayoutButtons.addView(frameLayoutAltitudeUp);
		imageViewAltitudeUp.setImageResource(R.drawable.icon_profile);

		frameLayoutAltitudeUp.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// hide/show indicators
				frameLayoutIndicatorAz.setVisibility(View.GONE);
				frameLayoutIndicatorDistance.setVisibility(View.GONE);
				frameLayoutIndicatorDuration.setVisibility(View.GONE);
				frameLayoutIndicatorLength.setVisibility(View.GONE);
				frameLayoutIndicatorMap.setVisibility(View.GONE);
				frameLayoutIndicatorAltitudeUp.setVisibility(View.VISIBLE);
				// set list and adapter
				listView.setAdapter(adapterAltitudeUp);
				linearLayoutList.setVisibility(View.VISIBLE);
			}
		});

		frameLayoutMap.setLayoutParams(layoutParamsButton);
		linearLayoutButtons.addView(frameLayoutMap);
		imageViewMap.setImageResource(R.drawable.icon_map);

		// The map button redraws pins only when checkIfDataChanged reports a new filter or the
		// first map use; otherwise the markers from the last run stay on the map.
		frameLayoutMap.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				frameLayoutIndicatorAz.setVisibility(View.GONE);
				frameLayoutIndicatorDistance.setVisibility(View.GONE);
				frameLayoutIndicatorDuration.setVisibility(View.GONE);
				frameLayoutIndicatorLength.setVisibility(View.GONE);
				frameLayoutIndicatorAltitudeUp.setVisibility(View.GONE);
				frameLayoutIndicatorMap.setVisibility(View.VISIBLE);

				if (checkIfDataChanged()) { // filter string has changed so the
					// pins should
					// be redrawn
					if (drawPinsTaskIsRunning == false) { // task isn't running,
						// so start a new
						// one
						drawPinsTask = new DrawPinsTask();
						drawPinsTask.execute();
					} else { // a task is already running but the filter is
						// changed, so stop the
						// current task
						cancelDrawPinsTask = true;
						// This blocks until the running DrawPinsTask has returned from
						// doInBackground.
						try {drawPinsTask.get();} catch (Exception e) {e.printStackTrace();}
						cancelDrawPinsTask = false;
						drawPinsTask = new DrawPinsTask();
						drawPinsTask.execute();
					}
				}
				// Hiding the list leaves the map visible; performSearch uses this GONE state to
				// know the map is on screen.
				linearLayoutList.setVisibility(View.GONE);
			}
		});

		// Marks the button matching the list or map shown first, using activeButton as possibly
		// reset above.
		if (activeButton == 0) {
			frameLayoutIndicatorAz.setVisibility(View.VISIBLE);	
		} else if (activeButton == 2) {
			frameLayoutIndicatorDuration.setVisibility(View.VISIBLE);	
		} else if (activeButton == 3) {
			frameLayoutIndicatorLength.setVisibility(View.VISIBLE);	
		} else if (activeButton == 4) {
			frameLayoutIndicatorAltitudeUp.setVisibility(View.VISIBLE);	
		} else if (activeButton == 5) {
			frameLayoutIndicatorMap.setVisibility(View.VISIBLE);
		} else {
			frameLayoutIndicatorDistance.setVisibility(View.VISIBLE);	
		}
		
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

				// getItemAtPosition reads from the adapter currently set, so the item matches the
				// sorted and filtered row the user tapped.
				IbexRoutesListItem ibexRoutesListItem = (IbexRoutesListItem) parent.getItemAtPosition(position);	

				intent = TypeManager.getInstance(context).getIntent(ibexRoutesListItem.getType(), ibexRoutesListItem.getUrl(), "", -1, -1, null);

				if (intent != null) {					
					if ((intent.getExtras() != null) && (intent.getExtras().getBoolean("ignoreOnRestartForCount"))) {
						setIgnoreOnRestartForCount();
						startActivity(intent);
					} else {
						startActivity(intent);
					}
				}

			}
		});

		// The radius label and radar appear only when the intent supplied a radius.
		if (radius != -1) {
			textViewRadius.setVisibility(View.VISIBLE);
			radarView.setVisibility(View.VISIBLE);	
		}

		// When starting on the map the loading overlay stays until DrawPinsTask finishes.
		// checkIfDataChanged is not called on this path, so mapClickedForFirstTime stays true and
		// the first tap on the map button redraws the pins.
		if (activeButton != 5) {
			frameLayoutLoading.setVisibility(View.GONE);
			showButtons();
		} else {
			linearLayoutList.setVisibility(View.GONE);
			drawPinsTask = new DrawPinsTask();
			drawPinsTask.execute();
		}

	}

	/**
	 * Shows the ground distance from the map centre to the middle of the nearer screen edge, i.e.
	 * half the shorter side. For a 600 by 1000 container the point is (0, 500). Results from 1000
	 * m up show kilometres with one decimal, e.g. 2350 m passes 2.35 to getDistance; smaller
	 * values are rounded metres passed to getDistance2; beyond 1,000,000 m the label is "> " plus
	 * getDistance(1000).
	 */
	private void setRadiusText() {
		LatLng latLngCenter = googleMap.getCameraPosition().target;
		LatLng latLngEdge = null;

		if (frameLayoutMapContainer.getWidth() < frameLayoutMapContainer.getHeight()) {
			latLngEdge = googleMap.getProjection().fromScreenLocation(new Point(0, frameLayoutMapContainer.getHeight() / 2));
		} else {
			latLngEdge = googleMap.getProjection().fromScreenLocation(new Point(frameLayoutMapContainer.getWidth() / 2, 0));
		}

		float[] distance = new float[3];
		Location.distanceBetween(latLngEdge.latitude, latLngEdge.longitude, latLngCenter.latitude, latLngCenter.longitude, distance);

		if (distance[0] <= 1000000) {
			if (distance[0] >= 1000) {
				textViewRadius.setText(decimalFormat.format(unitsManager.getDistance(distance[0] / 1000)) + " " + unitsManager.getKilometerMile());
			} else {
				textViewRadius.setText(unitsManager.getDistance2(Math.round(distance[0])) + " " + unitsManager.getMeterYard());
			}
		} else {
			textViewRadius.setText("> " + decimalFormat.format(unitsManager.getDistance(1000f)) + " " + unitsManager.getKilometerMile());
		}
	}

	/**
	 * Calculates the end point reached from a starting point with a certain azimuth after some distance
	 * 
	 * @param latitude starting point geographical latitude (in WGS-84 system)
	 * @param longitude starting point geographical longitude (in WGS-84 system)
	 * @param connectingAzimuth bearing angle in degrees
	 * @param distance distance from starting point to endpoint in METER!
	 * @return result[0] - latitude, result[1] - longitude
	 */
	private double[] vincentyDirectFormulae(double latitude, double longitude, double connectingAzimuth, double distance) {
		// Vincenty's direct solution on the WGS-84 ellipsoid: a and b are the semi-axes in metres
		// and f the flattening. The start latitude becomes a reduced latitude, the arc length
		// sigma is refined iteratively, and the end point and longitude difference come from the
		// converged sigma.
		double a = 6378137, b = 6356752.3142, f = 1/298.257223563; 
		double s = distance ;
		double alpha1 = Math.toRadians(connectingAzimuth);
		double sinAlpha1 = Math.sin(alpha1), cosAlpha1 = Math.cos(alpha1);

		double tanU1 = (1-f) * Math.tan(Math.toRadians(latitude));
		double cosU1 = 1 / Math.sqrt((1 + tanU1*tanU1)), sinU1 = tanU1*cosU1;
		double sigma1 = Math.atan2(tanU1, cosAlpha1);
		double sinAlpha = cosU1 * sinAlpha1;
		double cosSqAlpha = 1 - sinAlpha*sinAlpha;
		double uSq = cosSqAlpha * (a*a - b*b) / (b*b);
		double A = 1 + uSq/16384*(4096+uSq*(-768+uSq*(320-175*uSq)));
		double B = uSq/1024 * (256+uSq*(-128+uSq*(74-47*uSq)));

		double cos2SigmaM=0;
		double sinSigma = 0, cosSigma = 0;
		double sigma = s / (b*A), sigmaP = 2*Math.PI;
		// Iterates until sigma changes by no more than 1e-12 radians between rounds; it starts
		// from s/(b·A), and sigmaP starts at 2π so the loop body runs at least once.
		while (Math.abs(sigma-sigmaP) > 1e-12) {
			cos2SigmaM = Math.cos(2*sigma1 + sigma);
			sinSigma = Math.sin(sigma);
			cosSigma = Math.cos(sigma);
			double deltaSigma = B*sinSigma*(cos2SigmaM+B/4*(cosSigma*(-1+2*cos2SigmaM*cos2SigmaM)-
					B/6*cos2SigmaM*(-3+4*sinSigma*sinSigma)*(-3+4*cos2SigmaM*cos2SigmaM)));
			sigmaP = sigma;
			sigma = s / (b*A) + deltaSigma;
		}


		double tmp = sinU1*sinSigma-cosU1*cosSigma*cosAlpha1;
		double lat2 = Math.atan2(sinU1*cosSigma+cosU1*sinSigma*cosAlpha1,
				(1-f)*Math.sqrt(sinAlpha*sinAlpha + tmp*tmp));
		double lambda = Math.atan2(sinSigma*sinAlpha1, cosU1*cosSigma-sinU1*sinSigma*cosAlpha1);
		double C = f/16*cosSqAlpha*(4+f*(4-3*cosSqAlpha));
		double L = lambda - (1-C) * f * sinAlpha * (sigma + C*sinSigma*(cos2SigmaM+C*cosSigma*(-1+2*cos2SigmaM*cos2SigmaM)));

		// Adding 3π, taking the remainder by 2π and subtracting π wraps the longitude into [-π,
		// π); e.g. 190° becomes 730° mod 360° = 10°, minus 180° gives -170°.
		double lon2 = (Math.toRadians(longitude) + L + 3*Math.PI)%(2*Math.PI) - Math.PI;  // normalize to -180...+180
		double[] result = new double[2];
		result[0] = Math.toDegrees(lat2); result[1] = Math.toDegrees(lon2);
		return result;
	}



	/**
	 * Draws the pins in three steps: onPreExecute clears the map on the UI thread, doInBackground
	 * collects marker options and bounds from adapterLength, and onPostExecute adds the markers
	 * and moves the camera.
	 */
	private class DrawPinsTask extends AsyncTask<Void, Void, Integer> {		

		@Override
		protected void onPreExecute() {
			drawPinsTaskIsRunning = true;
			frameLayoutLoadingMap.setVisibility(View.VISIBLE);			

			// clear also removes the user marker, so it is added again right after when a position
			// exists.
			googleMap.clear();						
			
			if (markerOptionsUserLocation.getPosition() != null) {
				googleMap.addMarker(markerOptionsUserLocation);
			}
		}

		@Override
		protected Integer doInBackground(Void... params) {
			// New containers each run. A caller that replaces a running task waits for it to
			// return first, so only one doInBackground writes these fields at a time.
			listMarkerOptions = new ArrayList<MarkerOptions>();
			listMarkerItemIndex = new ArrayList<Integer>();

			hashMapMarkerMapping = new HashMap<String, Integer>();

			maxMinLatitudeSet = false;
			maxMinLongitudeSet = false;

			// Loops without pause until adapterLength.isFinished() returns true; the pins are read
			// from adapterLength only after that.
			while (adapterLength.isFinished() == false) {
				// wait for generating list
			}
			
			// Iterates adapterLength positions so each recorded index can later be passed to
			// adapterLength.getItem by the info window handler.
			for (int i = 0; i < adapterLength.getCount(); i++) {
				// Stops when the activity is destroyed, or when a newer run requested
				// cancellation. The waiting caller continues once this task has returned.
				if (onDestroy == true) {
					// stop thread
					return -1;
				} else if (cancelDrawPinsTask == true) {
					cancelDrawPinsTask = false;
					return -1;
				} else {
					IbexRoutesListItem ibexRoutesListItem = adapterLength.getItem(i);
					// A latitude or longitude of -1.0 means the item gets no pin and does not
					// widen the bounds.
					if (ibexRoutesListItem.getLatitude() != -1.0 && ibexRoutesListItem.getLongitude() != -1.0) {
						double lat = ibexRoutesListItem.getLatitude();
						double lng = ibexRoutesListItem.getLongitude();
						
						listMarkerOptions.add(new MarkerOptions()
						.position(new LatLng(ibexRoutesListItem.getLatitude(), ibexRoutesListItem.getLongitude()))
						.title(ibexRoutesListItem.getTitle())
						.snippet("")
						.icon(BitmapDescriptorFactory.fromResource(R.drawable.pin_blue_small)));
						listMarkerItemIndex.add(i);
						
						if (maxMinLatitudeSet == true) {
							if (lat > maxLat) {
								maxLat = lat;
							} else if (lat < minLat) {
								minLat = lat;
							}
						} else {
							maxLat = lat;
							minLat = lat;
							maxMinLatitudeSet = true;
						}

						if (maxMinLongitudeSet == true) {
							if (lng > maxLon) {
								maxLon = lng;
							} else if (lng < minLon) {
								minLon = lng;
							}
						} else {
							maxLon = lng;
							minLon = lng;
							maxMinLongitudeSet = true;
						}
					}
				}
			}

			// calculate latLngBounds 
			if ((radius != -1) && (userLocation != null)) { // special case: show the radius around the user's location
				
				// Finds the points radius metres due west and due east of the user, giving bounds
				// that span the whole radius, e.g. 10 km across for a radius of 5000.
				double[] degreeArrayWest = vincentyDirectFormulae(userLocation.getLatitude(), userLocation.getLongitude(), -90, radius);
				double[] degreeArrayEast = vincentyDirectFormulae(userLocation.getLatitude(), userLocation.getLongitude(), 90, radius);
				
				latLngBounds = new LatLngBounds(new LatLng(degreeArrayWest[0], degreeArrayWest[1]), new LatLng(degreeArrayEast[0], degreeArrayEast[1]));
			} else { // default case: draw just the latLngBounds
				// Used only with more than one pin; with none or one onPostExecute does not use
				// these bounds.
				latLngBounds = new LatLngBounds(new LatLng(minLat, minLon), new LatLng(maxLat, maxLon));
			}			

			return 0;

		}

		@Override
		protected void onPostExecute(Integer result) {
			// A cancelled or replaced task draws nothing and leaves the running flag to the new one.
			if (result != 0 || this != drawPinsTask) {
				return;
			}

			for (int i = 0; i < listMarkerOptions.size(); i++) {
				// Markers must be added on the UI thread. Each id maps to the adapterLength
				// position of the pin's item, which listMarkerItemIndex keeps.
				hashMapMarkerMapping.put(googleMap.addMarker(listMarkerOptions.get(i)).getId(), listMarkerItemIndex.get(i));
			}

			if ((radius != -1) && (userLocation != null)) {
				// 24dp converted to pixels and rounded, e.g. density 1.5 gives 36.5 and so 36 px
				// of padding around the bounds.
				googleMap.moveCamera(CameraUpdateFactory.newLatLngBounds(latLngBounds, (int) (24 * context.getResources().getDisplayMetrics().density + 0.5f)));
				setRadiusText();
			} else {
				// One pin centres the camera on it at the default_zoom resource; with no pins the
				// camera is not moved.
				if (listMarkerOptions.size() > 0) {
					if (listMarkerOptions.size() > 1) {
						googleMap.moveCamera(CameraUpdateFactory.newLatLngBounds(latLngBounds, (int) (24 * context.getResources().getDisplayMetrics().density + 0.5f)));
					} else {
						googleMap.moveCamera(CameraUpdateFactory.newCameraPosition(
								new CameraPosition.Builder().target(listMarkerOptions.get(0).getPosition())
								.zoom(getResources().getInteger(R.integer.default_zoom)).bearing(0).tilt(0)
								.build()));
					}
				}
			}


			frameLayoutLoadingMap.setVisibility(View.GONE);
			// The full-screen loading overlay is still visible only on a first draw when the
			// activity started on the map, so only then are the buttons shown here.
			if (frameLayoutLoading.getVisibility() == View.VISIBLE) {
				frameLayoutLoading.setVisibility(View.GONE);
				showButtons();
			}
			drawPinsTaskIsRunning = false;
		}
	}

	/**
	 * perform the actual search action
	 */
	@Override
	protected void performSearch() {
		// Filters all five adapters so every sort button shows the same result set; lastSearch is
		// not declared here and comes from the parent class.
		adapterAz.getFilter().filter(lastSearch);
		adapterDistance.getFilter().filter(lastSearch);
		adapterDuration.getFilter().filter(lastSearch);
		adapterLength.getFilter().filter(lastSearch);
		adapterAltitudeUp.getFilter().filter(lastSearch);
		listView.setAdapter(listView.getAdapter()); // re-set the adapter so the list gets redrawn

		// Recorded so checkIfDataChanged can compare it with the text the pins were last drawn
		// for.
		currentFilterText = lastSearch;

		// A hidden list means the map is visible, so pins are redrawn for the new filter; while
		// the list is showing, the map is updated on the next map button tap instead.
		if (linearLayoutList.getVisibility() == View.GONE) {
			if (checkIfDataChanged()) { // filter string has changed so the pins should be redrawn
				if (drawPinsTaskIsRunning == false) { // task isn't running, so start a new one
					drawPinsTask = new DrawPinsTask(); 
					drawPinsTask.execute();
				} else { // a task is already running but the filter is changed, so stop the current task
					cancelDrawPinsTask = true;
					// wait till the running task has returned
					try {drawPinsTask.get();} catch (Exception e) {e.printStackTrace();}
					cancelDrawPinsTask = false;
					drawPinsTask = new DrawPinsTask(); 
					drawPinsTask.execute();
				}
			}
		}
	}

	/**
	 * Reports whether the pins must be redrawn: true when the filter differs from the last drawn
	 * one ignoring case, or on the first call. It also clears mapClickedForFirstTime and stores
	 * the filter as drawn, e.g. previous "Alp" and current "alp" return false.
	 */
	private boolean checkIfDataChanged() {
		boolean dataChanged = true;
		if ((currentFilterText.compareToIgnoreCase(previousFilterText) != 0) || (mapClickedForFirstTime == true)) {
			dataChanged = true;
		} else {
			dataChanged = false;
		}

		if (mapClickedForFirstTime == true) {
			mapClickedForFirstTime = false;
		}

		if (dataChanged == true) {
			previousFilterText = currentFilterText;
		}

		return dataChanged;
	}

	/**
	 * Refreshes the adapter currently on the list and sets the item queue size to the number of
	 * rows now on screen.
	 */
	public void notifyDataSetChanged() {
		((BaseAdapter) listView.getAdapter()).notifyDataSetChanged();
		IbexRoutesListItem.setMaxQueueSize(listView.getChildCount());
	}

	@Override
	protected void onRestart() {
		super.onRestart();

		// listView is null if loading has not yet reached findViewsByID, and has no adapter until
		// the list is built.
		if (listView != null && listView.getAdapter() != null) {
			((BaseAdapter) listView.getAdapter()).notifyDataSetChanged();
		}
	}

	/**
	 * The flag is set after super.onDestroy; running tasks notice it the next time they check.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();

		onDestroy = true;
	}

	/**
	 * AsyncTask for loading json and populate list with data
	 *
	 */
	private class LoadJsonTask extends AsyncTask<Void, Void, Integer> {

		/**
		 * Tries the network first and caches the text on success; on failure it falls back to the
		 * cache. Returns 1 when no data is available or parsing fails, -1 when the activity was
		 * destroyed meanwhile, and 0 otherwise.
		 */
		@Override
		protected Integer doInBackground(Void... params) {
			url = getIntent().getExtras().getString("url");

			data = HttpManager.getInstance(context).httpGet(url);

			if (data == null) { // the getJson failed, so try cache				
				data = CacheManager.getInstance(getApplicationContext()).retrieve(url);

				if (data != null) {
					// findViewsByID must come first because generateList reads locationManager,
					// which it sets.
					findViewsByID();
					if (generateList() == false) {
						return 1;
					}
				} else {
					return 1;
				}
			} else {
				// cache the json
				CacheManager.getInstance(context).save(url, data);

				findViewsByID();
				if (generateList() == false) {
					return 1;
				}
			}

			if (onDestroy == true) {
				// stop thread
				return -1;
			}

			return 0;

		}

		@Override
		protected void onPostExecute(Integer result) {
			// 0 builds the screen, 1 swaps the loading view for the message view, and -1 does
			// nothing because the activity is gone.
			if (result == 0) {									
				createView();
			} else if (result == 1) {
				LinearLayout linearLayoutLoading = (LinearLayout) findViewById(R.id.linearLayoutLoading);
				LinearLayout linearLayoutMessage = (LinearLayout) findViewById(R.id.linearLayoutMessage);
				linearLayoutLoading.setVisibility(View.GONE);
				linearLayoutMessage.setVisibility(View.VISIBLE);
			}
		}

	}
}
