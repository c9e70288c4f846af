/*
 * Shows a route loaded as JSON on a Google map, with point markers, an altitude profile, the
 * user's position and a button that opens directions. onCreate starts LoadJsonTask, which reads
 * the JSON from CacheManager or fetches it with HttpManager and caches it, then looks up views and
 * runs generateContent to turn the GeoJSON features into polyline, bounds and marker options.
 * onPostExecute then calls createView, which puts those options on the map and wires the buttons,
 * or shows a message when loading failed. The location listener registered in onResume and removed
 * in onPause keeps the user's coordinates and marker current, and the map type follows the choice
 * returned through dialogResult.
 */
package com.fenbevio.ibexroutes;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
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
import com.google.android.gms.maps.model.PolylineOptions;
import com.fenbevio.R;
import com.fenbevio.dialog.DialogCustom;
import com.fenbevio.dialog.DialogResult;
import com.fenbevio.infowindow.InfoWindowAdapterCustom;
import com.fenbevio.manager.CacheManager;
import com.fenbevio.manager.HttpManager;
import com.fenbevio.manager.UnitsManager;
import com.fenbevio.statistics.ActivityStatistics;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class IbexMapKml extends ActivityStatistics implements DialogResult {
	private LinearLayout.LayoutParams layoutParamsButton;
	private LinearLayout linearLayoutButtons;
	private FrameLayout frameLayoutDirections;
	private FrameLayout frameLayoutLayers;
	private FrameLayout frameLayoutZoomIn;
	private FrameLayout frameLayoutZoomOut;
	private FrameLayout frameLayoutUserLocation;
	private FrameLayout frameLayoutLoading;
	private ImageView imageViewDirections;
	private ImageView imageViewLayers;
	private ImageView imageViewZoomIn;
	private ImageView imageViewZoomOut;
	private GoogleMap googleMap;
	/**
	 * Built in generateContent and given a position only once a last-known or live fix exists; a
	 * null position means the marker has not been added yet.
	 */
	private MarkerOptions markerOptionsUserLocation;
	private PolylineOptions polylineOptions;
	/**
	 * Box around the route's points, used by createView to fit the camera to the route.
	 */
	private LatLngBounds latLngBounds;
	/**
	 * Raw JSON text from the cache or the network; generateContent parses it.
	 */
	private String data;
	private String url;
	/**
	 * Latitude and longitude of the route's first point, used as the destination of the directions
	 * link.
	 */
	private double latitude;
	private double longitude;
	/**
	 * -1 marks "no user fix yet"; the directions button checks longitudeUser against it before
	 * opening a link.
	 */
	private double latitudeUser = -1;
	private double longitudeUser = -1;
	/**
	 * Set by onBackPressed and read by LoadJsonTask when it finishes, so a result arriving after
	 * the user left does not build the view.
	 */
	private boolean backPressed = false;
	/**
	 * zoomInActive and zoomOutActive remember whether each zoom button already has its active
	 * look, so the camera listener only swaps drawables when the state changes.
	 */
	private boolean zoomInActive;
	private boolean zoomOutActive;
	/**
	 * Tells the location listener whether createView has run, so a live fix only adds the marker
	 * to a map that is set up.
	 */
	private boolean viewCreated = false;
	private Context context;
	private LoadJsonTask loadJsonTask;
	private DialogCustom dialogCustom;
	private LocationManager locationManager;
	/**
	 * Stays null until the first Point feature, and createView skips markers while it is null.
	 */
	private List<MarkerOptions> listMarkerOptions = null;
	private Marker markerUserLocation = null;
	private TextView textViewAltitudeMin;
	private TextView textViewAltitudeMax;
	private AltitudeProfileView altitudeProfileView;
	private LinearLayout linearLayoutAltitudeProfile;
	private String altitudeMin = "";
	private String altitudeMax = "";
	/**
	 * altitudeMinValue and altitudeDifference use -1 for "not given"; createView hides the
	 * altitude profile if either is still -1.
	 */
	private int altitudeMinValue = -1;
	private int altitudeDifference = -1;
	/**
	 * Altitudes taken from the third element of each route coordinate, in route order.
	 */
	private List<Integer> altitudeValues = new ArrayList<Integer>();
	private UnitsManager unitsManager;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ibex_map_kml);
		initializeActionBar(true, false);
		context = this;

		/**
		 * 
		 * Calling LoadJsonTask.
		 * 
		 **/
		loadJsonTask = new LoadJsonTask();
		// Loading and parsing run in the task's background step; the view is only built in
		// onPostExecute once the data is ready.
		loadJsonTask.execute();
	}

	/**********************************************************************************************************************************************/

	/**
	 * 
	 * Generating content to display.
	 * 
	 **/
	private boolean generateContent() {
		// Returns true once the JSON is a top-level object and all fields parsed, false if the
		// top-level value is not an object or any JSONException is thrown.
		try {
			if (new JSONTokener(data).nextValue() instanceof JSONObject) {

				unitsManager = UnitsManager.getInstance(getApplicationContext());
				// The text is tokenized a second time here; the first pass only checked the type
				// of the top-level value.
				JSONObject jsonObject = (JSONObject) new JSONTokener(data).nextValue();

				if (jsonObject.has("altitudeMin")) {
					altitudeMin = unitsManager.getAltitude(jsonObject.getInt("altitudeMin")) + " " + unitsManager.getMeterFoot();
					altitudeMinValue = jsonObject.getInt("altitudeMin");
				}
				if (jsonObject.has("altitudeMax")) {
					altitudeMax = unitsManager.getAltitude(jsonObject.getInt("altitudeMax")) + " " + unitsManager.getMeterFoot();
					// The difference is taken against altitudeMinValue, so altitudeMin must be
					// read first; for example a minimum of 400 and a maximum of 1250 give a
					// difference of 850, the range the profile view is scaled to.
					altitudeDifference = jsonObject.getInt("altitudeMax") - altitudeMinValue;
				}

				if (jsonObject.has("geoJson")) {

					JSONObject jsonObjGeoJson = jsonObject.getJSONObject("geoJson");

					JSONArray jsonArrayFeatures = jsonObjGeoJson.getJSONArray("features");
					for (int i = 0; i < jsonArrayFeatures.length(); i++) {

						JSONObject jsonObjectFeatures = jsonArrayFeatures.getJSONObject(i);

						JSONObject jsonObjectGeometry = jsonObjectFeatures.getJSONObject("geometry");

						// Only LineString and Point geometries are handled; other feature types
						// are ignored.
						if (jsonObjectGeometry.getString("type").compareToIgnoreCase("LineString") == 0) {

							// Each LineString starts a fresh polylineOptions and sets latLngBounds
							// anew, so after the loop they hold the last LineString in the feature
							// list.
							polylineOptions = new PolylineOptions();
							// Converts 3 dp to pixels, with + 0.5f for rounding; at density 2.0
							// the width is 6.5.
							polylineOptions.width(3 * context.getResources().getDisplayMetrics().density + 0.5f);
							polylineOptions.color(getResources().getColor(R.color.kml_overlay));
							polylineOptions.geodesic(true);

							JSONArray jsonArrayCoordinates = jsonObjectGeometry.getJSONArray("coordinates");
							// GeoJSON stores each coordinate as [longitude, latitude, altitude],
							// which is why index 1 is read as latitude and index 0 as longitude
							// throughout.
							JSONArray coordinates = jsonArrayCoordinates.getJSONArray(0);
							// The first point seeds all four extremes, so the bounds are valid
							// even for a one-point line.
							double latMax = coordinates.getDouble(1);
							double latMin = coordinates.getDouble(1);
							double lngMax = coordinates.getDouble(0);
							double lngMin = coordinates.getDouble(0);
							latitude = coordinates.getDouble(1);
							longitude = coordinates.getDouble(0);
							polylineOptions.add(new LatLng(coordinates.getDouble(1), coordinates.getDouble(0)));

							// Altitude is optional per coordinate; a point with only two values
							// adds nothing to the profile.
							if (coordinates.length() > 2) {
								altitudeValues.add(coordinates.getInt(2));
							}

							// Starts at 1 because index 0 was handled above.
							for (int j = 1; j < jsonArrayCoordinates.length(); j++) {

								coordinates = jsonArrayCoordinates.getJSONArray(j);
								polylineOptions.add(new LatLng(coordinates.getDouble(1), coordinates.getDouble(0)));

								if (coordinates.length() > 2) {
									altitudeValues.add(coordinates.getInt(2));
								}

								// The else-if is enough because a value larger than the current
								// maximum cannot also be smaller than the current minimum.
								if (coordinates.getDouble(1) > latMax) {
									latMax = coordinates.getDouble(1);
								} else if (coordinates.getDouble(1) < latMin) {
									latMin = coordinates.getDouble(1);
								}
								if (coordinates.getDouble(0) > lngMax) {
									lngMax = coordinates.getDouble(0);
								} else if (coordinates.getDouble(0) < lngMin) {
									lngMin = coordinates.getDouble(0);
								}
							}

							// LatLngBounds takes the south-west corner first and the north-east
							// corner second.
							latLngBounds = new LatLngBounds(new LatLng(latMin, lngMin), new LatLng(latMax, lngMax));

						} else if (jsonObjectGeometry.getString("type").compareToIgnoreCase("Point") == 0) {

							if (listMarkerOptions == null) {
								listMarkerOptions = new ArrayList<MarkerOptions>();
							}

							JSONArray jsonArrayCoordinates = jsonObjectGeometry.getJSONArray("coordinates");

							// A Point without properties or without a title gets an empty marker
							// title.
							String name = "";

							if (jsonObjectFeatures.has("properties")) {
								JSONObject jsonObjectProperties = jsonObjectFeatures.getJSONObject("properties");

								if (jsonObjectProperties.has("title")) {
									name = jsonObjectProperties.getString("title");
								}
							}

							listMarkerOptions.add(
									new MarkerOptions()
											.position(
													new LatLng(jsonArrayCoordinates.getDouble(1), jsonArrayCoordinates.getDouble(0)))
											.title(name)
											.snippet("")
											.icon(BitmapDescriptorFactory.fromResource(R.drawable.pin_blue_small)));
						}
					}
				}

				// Anchor 0.5, 0.5 centres the icon on the position instead of placing its bottom
				// edge there.
				markerOptionsUserLocation = new MarkerOptions();
				markerOptionsUserLocation.icon(BitmapDescriptorFactory.fromResource(R.drawable.user_location));
				markerOptionsUserLocation.anchor(0.5f, 0.5f);

				// last known GPS location
				Location locationLastKnownGPS = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
				// last known network location
				Location locationLastKnownNetwork = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);

				// With both fixes present the one with the larger getTime, the newer one, wins;
				// for example a GPS fix at time 2000 ms beats a network fix at time 1500 ms.
				if (locationLastKnownGPS != null && locationLastKnownNetwork != null) {
					if (locationLastKnownGPS.getTime() > locationLastKnownNetwork.getTime()) {
						markerOptionsUserLocation.position(new LatLng(locationLastKnownGPS.getLatitude(), locationLastKnownGPS
								.getLongitude()));
						latitudeUser = locationLastKnownGPS.getLatitude();
						longitudeUser = locationLastKnownGPS.getLongitude();
					} else {
						markerOptionsUserLocation.position(new LatLng(locationLastKnownNetwork.getLatitude(),
								locationLastKnownNetwork.getLongitude()));
						latitudeUser = locationLastKnownNetwork.getLatitude();
						longitudeUser = locationLastKnownNetwork.getLongitude();
					}
				} else if (locationLastKnownGPS != null) {
					markerOptionsUserLocation.position(new LatLng(locationLastKnownGPS.getLatitude(), locationLastKnownGPS
							.getLongitude()));
					latitudeUser = locationLastKnownGPS.getLatitude();
					longitudeUser = locationLastKnownGPS.getLongitude();
				} else if (locationLastKnownNetwork != null) {
					markerOptionsUserLocation.position(new LatLng(locationLastKnownNetwork.getLatitude(),
							locationLastKnownNetwork.getLongitude()));
					latitudeUser = locationLastKnownNetwork.getLatitude();
					longitudeUser = locationLastKnownNetwork.getLongitude();
				}

				return true;

			} else {
				return false;
			}

		} catch (JSONException e) {
			e.printStackTrace();
		}
		return false;
	}

	/**********************************************************************************************************************************************/

	/**
	 * 
	 * Find id of views.
	 * 
	 **/
	private void findViewsByID() {
		// Looks up the views createView needs and inflates the two bottom-bar buttons; it runs in
		// the task before generateContent.
		LayoutInflater layoutInflater = getLayoutInflater();

		layoutParamsButton = new LinearLayout.LayoutParams(
				getResources().getDimensionPixelSize(R.dimen.bottom_bar_button_width_icon),
				LinearLayout.LayoutParams.MATCH_PARENT);

		linearLayoutButtons = (LinearLayout) findViewById(R.id.linearLayoutButtons);

		// The directions and layers buttons are inflated from the same layout without a parent;
		// createView gives them layoutParamsButton and adds them to linearLayoutButtons.
		frameLayoutDirections = (FrameLayout) layoutInflater.inflate(R.layout.frame_layout_bottom_bar_button_icon, null);
		frameLayoutLayers = (FrameLayout) layoutInflater.inflate(R.layout.frame_layout_bottom_bar_button_icon, null);

		imageViewDirections = (ImageView) frameLayoutDirections.findViewById(R.id.imageViewIcon);
		imageViewLayers = (ImageView) frameLayoutLayers.findViewById(R.id.imageViewIcon);

		frameLayoutZoomIn = (FrameLayout) findViewById(R.id.frameLayoutZoomIn);
		imageViewZoomIn = (ImageView) findViewById(R.id.ImageViewZoomIn);

		frameLayoutZoomOut = (FrameLayout) findViewById(R.id.frameLayoutZoomOut);
		imageViewZoomOut = (ImageView) findViewById(R.id.imageViewZoomOut);

		frameLayoutUserLocation = (FrameLayout) findViewById(R.id.frameLayoutUserLocation);

		frameLayoutLoading = (FrameLayout) findViewById(R.id.frameLayoutLoading);

		textViewAltitudeMin = (TextView) findViewById(R.id.textViewAltitudeMin);
		textViewAltitudeMax = (TextView) findViewById(R.id.textViewAltitudeMax);
		altitudeProfileView = (AltitudeProfileView) findViewById(R.id.altitudeProfileView);
		linearLayoutAltitudeProfile = (LinearLayout) findViewById(R.id.linearLayoutAltitudeProfile);

		// Getting Location Manager object from System Service LOCATION_SERVICE
		if (locationManager == null) {
			locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
		}
	}

	/**********************************************************************************************************************************************/

	/**
	 * 
	 * Creating view.
	 * 
	 **/
	private void createView() {
		// Set first so the location listener can add the user marker from now on.
		viewCreated = true;

		// The map is fetched here, on the main thread. The map fragment may be absent from the
		// layout. In that case googleMap stays null and createView skips all map setup.
		if (getSupportFragmentManager().findFragmentById(R.id.map) != null) {
			googleMap = ((SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map)).getMap();
		}

		// The profile is shown only when the JSON gave both altitude bounds and the route had at
		// least one altitude value.
		if (altitudeMinValue != -1 && altitudeDifference != -1 && altitudeValues.size() > 0) {
			altitudeProfileView.setValues(altitudeMinValue, altitudeDifference, altitudeValues);
			textViewAltitudeMin.setText(altitudeMin);
			textViewAltitudeMax.setText(altitudeMax);
		} else {
			linearLayoutAltitudeProfile.setVisibility(View.GONE);
		}

		if (googleMap != null) {

			googleMap.getUiSettings().setZoomControlsEnabled(false);
			// The map starts as hybrid, which dialogResult treats as the satellite choice.
			googleMap.setMapType(GoogleMap.MAP_TYPE_HYBRID);

			googleMap.setInfoWindowAdapter(new InfoWindowAdapterCustom(this, false));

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

			frameLayoutUserLocation.setOnClickListener(new android.view.View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Does nothing until a user marker exists, whether from a last-known fix or
					// from the location listener.
					if (markerUserLocation != null) {
						googleMap.animateCamera(CameraUpdateFactory.newLatLng(markerUserLocation.getPosition()));
					}
				}
			});

			// The layers button is added only when a map exists, since its dialog result changes
			// the map type.
			frameLayoutLayers.setLayoutParams(layoutParamsButton);
			linearLayoutButtons.addView(frameLayoutLayers);
			imageViewLayers.setImageResource(R.drawable.icon_list_2);
			frameLayoutLayers.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					dialogCustom = new DialogCustom(
							context,
							R.style.dialog,
							0,
							IbexMapKml.this,
							new String[] { getResources().getString(R.string.map_view),
									getResources().getString(R.string.satellite_view) }, null, null, null, null);
					dialogCustom.show();
				}
			});

			googleMap.setOnCameraChangeListener(new GoogleMap.OnCameraChangeListener() {
				@Override
				public void onCameraChange(CameraPosition cameraPosition) {
					// At the maximum zoom level the zoom-in button gets the inactive background
					// and loses its press foreground; below it the active look is restored once.
					if (googleMap.getCameraPosition().zoom >= googleMap.getMaxZoomLevel()) {
						frameLayoutZoomIn.setForeground(null);
						imageViewZoomIn.setBackgroundResource(R.drawable.background_map_button_inactive);
						zoomInActive = false;
					} else {
						if (!zoomInActive) {
							frameLayoutZoomIn.setForeground(getResources().getDrawable(R.drawable.foreground_button_selector));
							imageViewZoomIn.setBackgroundResource(R.drawable.background_map_button);
							zoomInActive = true;
						}
					}

					if (googleMap.getCameraPosition().zoom <= googleMap.getMinZoomLevel()) {
						frameLayoutZoomOut.setForeground(null);
						imageViewZoomOut.setBackgroundResource(R.drawable.background_map_button_inactive);
						zoomOutActive = false;
					} else {
						if (!zoomOutActive) {
							frameLayoutZoomOut.setForeground(getResources().getDrawable(R.drawable.foreground_button_selector));
							imageViewZoomOut.setBackgroundResource(R.drawable.background_map_button);
							zoomOutActive = true;
						}
					}
				}
			});

			// The polyline and markers are added after the listeners are set up; the camera is
			// moved last.
			googleMap.addPolyline(polylineOptions);

			if (listMarkerOptions != null) {
				for (int i = 0; i < listMarkerOptions.size(); i++) {
					googleMap.addMarker(listMarkerOptions.get(i));
				}
			}

			// Adds the user marker only if generateContent found a last-known fix; otherwise the
			// location listener adds it on the first live fix.
			if (markerOptionsUserLocation.getPosition() != null) {
				markerUserLocation = googleMap.addMarker(markerOptionsUserLocation);
			}

			// 24 dp of padding in pixels, rounded down after + 0.5f; at density 2.0 this is (int)
			// 48.5 = 48.
			int paddingNew = (int) (24 * context.getResources().getDisplayMetrics().density + 0.5f);
			googleMap.moveCamera(CameraUpdateFactory.newLatLngBounds(latLngBounds, paddingNew));
		}

		// The directions button is added whether or not a map exists.
		frameLayoutDirections.setLayoutParams(layoutParamsButton);
		linearLayoutButtons.addView(frameLayoutDirections);
		imageViewDirections.setImageResource(R.drawable.icon_car);
		frameLayoutDirections.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Opens a maps URL from the user's position to the first route point in whatever
				// app handles ACTION_VIEW for it.
				if (longitudeUser != -1) {
					Intent intent = new Intent(android.content.Intent.ACTION_VIEW, Uri
							.parse("http://maps.google.com/maps?saddr=" + latitudeUser + "," + longitudeUser + "&daddr=" + latitude
									+ "," + longitude));
					startActivity(intent);
				}
			}
		});

		// Hides the loading overlay once the view is built.
		frameLayoutLoading.setVisibility(View.GONE);
	}

	/**********************************************************************************************************************************************/

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		// Read later by LoadJsonTask; see backPressed.
		backPressed = true;
	}

	/**********************************************************************************************************************************************/

	@Override
	public void dialogResult(int requestId, int which) {
		// 0 and 1 follow the order of the two labels given to the dialog in the layers click
		// handler: map view, then satellite view shown as hybrid.
		if (which == 0) {
			if (googleMap.getMapType() != GoogleMap.MAP_TYPE_NORMAL) {
				googleMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
			}
		} else if (which == 1) {
			if (googleMap.getMapType() != GoogleMap.MAP_TYPE_HYBRID) {
				googleMap.setMapType(GoogleMap.MAP_TYPE_HYBRID);
			}
		}
	}

	/**********************************************************************************************************************************************/

	/**
	 * 
	 * LoadJsonTask
	 * 
	 **/
	private class LoadJsonTask extends AsyncTask<Void, Void, Integer> {
		@Override
		protected Integer doInBackground(Void... params) {

			// The activity must be started with a "url" extra; it is the cache key and the address
			// fetched.
			url = getIntent().getExtras().getString("url");

			// The cache is tried first; only a miss goes to the network, and a fetched body is
			// saved under the same url.
			data = CacheManager.getInstance(getApplicationContext()).retrieve(url);
			if (data != null) {
				findViewsByID();
				if (generateContent() == false) {
					return 1;
				}
			} else {
				data = HttpManager.getInstance(context).httpGet(url);
				if (data != null) {
					CacheManager.getInstance(getApplicationContext()).save(url, data);
					findViewsByID();
					if (generateContent() == false) {
						return 1;
					}
				} else {
					// 1 tells onPostExecute to show the error message; it covers a failed fetch
					// and JSON that generateContent rejects.
					return 1;
				}
			}

			// -1 means the user backed out while loading, and onPostExecute then does nothing.
			if (backPressed) {
				return -1;
			} else {
				return 0;
			}
		}

		@Override
		protected void onPostExecute(Integer result) {
			// Runs on the main thread, so view changes and map setup happen here rather than in
			// doInBackground.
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

	/**********************************************************************************************************************************************/

	@Override
	protected void onPause() {
		super.onPause();

		// stop location listener
		if (locationManager != null) {
			// Stops location callbacks while the activity is paused; onResume registers them
			// again.
			locationManager.removeUpdates(locationListener);
		}
	}

	/**********************************************************************************************************************************************/

	@Override
	protected void onResume() {
		super.onResume();

		// getting Location Manager object from System Service LOCATION_SERVICE
		if (locationManager == null) {
			// onResume may run before LoadJsonTask's findViewsByID, so the manager is created here
			// as well.
			locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
		}

		// requesting GPS updates
		try {
			// Each request is guarded; requestLocationUpdates throws
			// IllegalArgumentException for an unknown provider, and that is logged and skipped.
			locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, getResources().getInteger(R.integer.gps_interval),
					getResources().getInteger(R.integer.gps_distance), locationListener);
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		}
		// requesting network updates
		try {
			// Both providers use the same listener with the same interval and distance from
			// resources, so whichever reports updates the same state.
			locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, getResources().getInteger(R.integer.gps_interval),
					getResources().getInteger(R.integer.gps_distance), locationListener);
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		}
	}

	/**********************************************************************************************************************************************/
	
	/**
	 * 
	 * LocationListener
	 * 
	 **/
	private LocationListener locationListener = new LocationListener() {

		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {

		}

		@Override
		public void onProviderEnabled(String provider) {

		}

		@Override
		public void onProviderDisabled(String provider) {

		}

		@Override
		public void onLocationChanged(Location location) {
			// Every fix updates latitudeUser and longitudeUser, which the directions button reads,
			// even before the map exists.
			if (location != null) {

				latitudeUser = location.getLatitude();
				longitudeUser = location.getLongitude();

				// Only the first fix that reaches options without a position sets it; the marker
				// is added only if createView has already run and a map exists.
				if (markerOptionsUserLocation != null && markerOptionsUserLocation.getPosition() == null) {
					markerOptionsUserLocation.position(new LatLng(latitudeUser, longitudeUser));
					if (viewCreated && googleMap != null) {
						markerUserLocation = googleMap.addMarker(markerOptionsUserLocation);
					}
				}

				// Once the marker exists, each later fix just moves it.
				if (markerUserLocation != null) {
					markerUserLocation.setPosition(new LatLng(latitudeUser, longitudeUser));
				}
			}
		}
	};

	/**********************************************************************************************************************************************/
}
