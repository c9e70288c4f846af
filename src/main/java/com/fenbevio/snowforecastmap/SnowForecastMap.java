/*
 * Shows a map of locations with snow forecasts, each pin coloured by its forecast for a chosen
 * 12h, 24h, 48h or 72h window. LoadJsonTask reads the data URL and optional header settings from
 * the intent extras. It fetches the JSON, falling back to the cached copy when the download
 * returns null, binds the views and parses everything into MapMarker objects through generateList.
 * On the UI thread, createView then wires the map, the zoom, location and forecast buttons, and
 * the optional header, which LoadHeaderTask downloads. DrawPinsTask builds the marker icons in the
 * background and adds them to the map on the UI thread; each forecast button starts a new one,
 * first stopping a running task through the cancelDrawPinsTask flag.
 */
package com.fenbevio.snowforecastmap;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.location.Location;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptor;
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
import com.fenbevio.statistics.ActivityStatistics;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class SnowForecastMap extends ActivityStatistics {
	
	/**
	 * Set by onDestroy and polled by LoadJsonTask and DrawPinsTask, so work that finishes after
	 * the activity is gone returns -1 and touches no views.
	 */
	private boolean onDestroy = false;
	
	private Context context;
	private String url;
	private String data;
	/**
	 * Range of forecast values from the JSON. forecastMax scales every forecast to a 0..1 ratio
	 * for getColor, and both values are shown as the legend labels; they stay 0 when the JSON
	 * omits them.
	 */
	private int forecastMin = 0;
	private int forecastMax = 0;
	private LoadJsonTask loadJsonTask;
	/**
	 * One entry per JSON item that has both latitude and longitude, in JSON order.
	 * listMarkerOptions is built in the same order, so an index means the same location in both
	 * lists.
	 */
	private List<MapMarker> listMapMarkers;
	private List<MarkerOptions> listMarkerOptions;
	private MarkerOptions markerOptionsUserLocation;
	private LatLngBounds latLngBounds;
	/**
	 * Maps the id of each forecast marker currently on the map to its index in listMapMarkers.
	 * Each DrawPinsTask rebuilds it, and its onPostExecute fills it as markers are added.
	 */
	private HashMap<String,Integer> hashMapMarkerMapping;
	/**
	 * Index of the marker whose info window was last opened, or -1 when none is. DrawPinsTask
	 * reopens that info window after a redraw, so switching the forecast window keeps the open
	 * window.
	 */
	private int activeMarker;
	private LinearLayout.LayoutParams layoutParamsButton;
	private LinearLayout linearLayoutButtons;
	private FrameLayout frameLayout12h;
	private FrameLayout frameLayout24h;
	private FrameLayout frameLayout48h;
	private FrameLayout frameLayout72h;
	private TextView textView12h;
	private TextView textView24h;
	private TextView textView48h;
	private TextView textView72h;
	private FrameLayout frameLayoutIndicator12h;
	private FrameLayout frameLayoutIndicator24h;
	private FrameLayout frameLayoutIndicator48h;
	private FrameLayout frameLayoutIndicator72h;
	private GoogleMap googleMap;
	private FrameLayout frameLayoutZoomIn;
	private boolean zoomInActive;
	private ImageView imageViewZoomIn;
	private FrameLayout frameLayoutZoomOut;
	private boolean zoomOutActive;
	private ImageView imageViewZoomOut;
	private FrameLayout frameLayoutLoadingMap;
	private FrameLayout frameLayoutUserLocation;
	private TextView textViewForecastMin;
	private TextView textViewForecastMax;
	/**
	 * The three gradient colours, each also split into red, green and blue components once in
	 * generateList, so getColor can interpolate without unpacking a colour per call.
	 */
	private int startColor;
	private int startColorRed;
	private int startColorGreen;
	private int startColorBlue;
	private int centerColor;
	private int centerColorRed;
	private int centerColorGreen;
	private int centerColorBlue;
	private int endColor;
	private int endColorRed;
	private int endColorGreen;
	private int endColorBlue;
	/**
	 * Forecast window in hours (12, 24, 48 or 72) that DrawPinsTask passes to MapMarker when
	 * choosing each pin's subtitle and colour. It starts at 12, matching the indicator shown
	 * first.
	 */
	private int forcastTime;
	private float iconSizeDp;
	/**
	 * Kept as a float, including its +0.5 rounding offset, so createIcon can centre the circle and
	 * the snow icon with fractional precision; it is cast to int only for the bitmap size.
	 */
	private float iconSizePx;
	private int iconPaddingDp;
	private int iconPaddingPx;
	private FrameLayout frameLayoutLoading;
	/**
	 * Become true with the first marker position seen and are never reset, so later DrawPinsTask
	 * runs keep widening the same min/max bounds instead of starting over.
	 */
	private boolean maxMinLatitudeSet;
	private boolean maxMinLongitudeSet;
	private double maxLat;
	private double minLat;
	private double maxLon;
	private double minLon;
	/**
	 * True from a DrawPinsTask's onPreExecute until the current task finishes drawing. The
	 * forecast buttons read it to decide whether a running task must be stopped first.
	 */
	private boolean drawPinsTaskIsRunning;
	/**
	 * Volatile because it is written on the UI thread and read inside DrawPinsTask.doInBackground
	 * on a background thread.
	 */
	private volatile boolean cancelDrawPinsTask;
	private DrawPinsTask drawPinsTask;
	private FrameLayout frameLayoutHeader;
	private ImageView imageViewHeader;
	private FrameLayout frameLayoutLoadingHeader;
	/**
	 * Header height taken from the extras, -1 when there is none. createView scales it by the
	 * display width.
	 */
	private int headerHeight;
	private String headerBackgroundImage;
	/**
	 * Decoded header image, set by LoadHeaderTask.doInBackground and shown by its onPostExecute.
	 */
	private Bitmap bitmap;
	private String headerType;
	private String headerUrl;
	
	@Override
	protected void onCreate(Bundle icicle) {
		
		super.onCreate(icicle);
		setContentView(R.layout.snow_forecast_map);
		
		// These defaults are set before LoadJsonTask starts, because its background work and every
		// later step read them.
		drawPinsTaskIsRunning = false;
		cancelDrawPinsTask = false;
		forcastTime = 12;
		maxMinLatitudeSet = false;
		maxMinLongitudeSet = false;
		activeMarker = -1;
		iconSizeDp = 32;
		iconPaddingDp = 4;
		headerHeight = -1;
		headerBackgroundImage = null;
		headerType = null;
		headerUrl = null;
		
		initializeActionBar(true, false);
		
		// The application context is what the singleton managers and the resource lookups in the
		// background tasks are given.
		context = getApplicationContext();
		
		// All loading starts here, and nothing else is drawn until LoadJsonTask's onPostExecute
		// calls createView with a result of 0.
		loadJsonTask = new LoadJsonTask();
		loadJsonTask.execute();
		
	}
	
	/**
	 * Binds every view field used later and inflates the four forecast buttons from one shared
	 * layout. It must run before createView, which adds those buttons to linearLayoutButtons and
	 * sets their listeners.
	 */
	private void findViewsByID() {
		
		LayoutInflater inflater = getLayoutInflater();
		
		// All four forecast buttons share this fixed width and fill the bar's height.
		layoutParamsButton = new LinearLayout.LayoutParams(
			getResources().getDimensionPixelSize(R.dimen.bottom_bar_button_width_text),
			LinearLayout.LayoutParams.MATCH_PARENT
		);
		linearLayoutButtons = (LinearLayout)findViewById(R.id.linearLayoutButtons);
		
		frameLayout12h = (FrameLayout)inflater.inflate(R.layout.frame_layout_bottom_bar_button_text, null);
		frameLayout24h = (FrameLayout)inflater.inflate(R.layout.frame_layout_bottom_bar_button_text, null);
		frameLayout48h = (FrameLayout)inflater.inflate(R.layout.frame_layout_bottom_bar_button_text, null);
		frameLayout72h = (FrameLayout)inflater.inflate(R.layout.frame_layout_bottom_bar_button_text, null);
		
		textView12h = (TextView)frameLayout12h.findViewById(R.id.textViewText);
		textView24h = (TextView)frameLayout24h.findViewById(R.id.textViewText);
		textView48h = (TextView)frameLayout48h.findViewById(R.id.textViewText);
		textView72h = (TextView)frameLayout72h.findViewById(R.id.textViewText);
		
		frameLayoutIndicator12h = (FrameLayout)frameLayout12h.findViewById(R.id.frameLayoutIndicator);
		frameLayoutIndicator24h = (FrameLayout)frameLayout24h.findViewById(R.id.frameLayoutIndicator);
		frameLayoutIndicator48h = (FrameLayout)frameLayout48h.findViewById(R.id.frameLayoutIndicator);
		frameLayoutIndicator72h = (FrameLayout)frameLayout72h.findViewById(R.id.frameLayoutIndicator);
		
		frameLayoutZoomIn = (FrameLayout)findViewById(R.id.frameLayoutZoomIn);
		imageViewZoomIn = (ImageView)findViewById(R.id.ImageViewZoomIn);
		frameLayoutZoomOut = (FrameLayout)findViewById(R.id.frameLayoutZoomOut);
		imageViewZoomOut = (ImageView)findViewById(R.id.imageViewZoomOut);
		frameLayoutLoadingMap = (FrameLayout)findViewById(R.id.frameLayoutLoadingMap);
		frameLayoutUserLocation = (FrameLayout)findViewById(R.id.frameLayoutUserLocation);
		textViewForecastMin = (TextView)findViewById(R.id.textViewForecastMin);
		textViewForecastMax = (TextView)findViewById(R.id.textViewForecastMax);
		frameLayoutLoading = (FrameLayout)findViewById(R.id.frameLayoutLoading);
		frameLayoutHeader = (FrameLayout)findViewById(R.id.frameLayoutHeader);
		frameLayoutLoadingHeader = (FrameLayout)findViewById(R.id.frameLayoutLoadingHeader);
		imageViewHeader = (ImageView)findViewById(R.id.imageViewHeader);
		
	}
	
	/**
	 * Returns true when data holds a JSON object with an items array, and false when the top-level
	 * value is not an object or parsing throws. It also prepares the icon sizes, gradient colours
	 * and user location marker that DrawPinsTask uses.
	 */
	private boolean generateList() {
		
		// Converts dp to pixels with +0.5 rounding. At density 2, 32dp gives 64.5 and the 4dp
		// padding gives (int)8.5 = 8.
		iconSizePx = iconSizeDp * context.getResources().getDisplayMetrics().density + 0.5f;
		iconPaddingPx = (int)(iconPaddingDp * context.getResources().getDisplayMetrics().density + 0.5f);
		startColor = getResources().getColor(R.color.snow_forecast_map_start);
		startColorRed = Color.red(startColor);
		startColorGreen = Color.green(startColor);
		startColorBlue = Color.blue(startColor);
		centerColor = getResources().getColor(R.color.snow_forecast_map_center);
		centerColorRed = Color.red(centerColor);
		centerColorGreen = Color.green(centerColor);
		centerColorBlue = Color.blue(centerColor);
		endColor = getResources().getColor(R.color.snow_forecast_map_end);
		endColorRed = Color.red(endColor);
		endColorGreen = Color.green(endColor);
		endColorBlue = Color.blue(endColor);
		// If neither provider has a last known fix, the position stays null, and both the user
		// location button and DrawPinsTask then skip the user marker.
		markerOptionsUserLocation = new MarkerOptions();
		markerOptionsUserLocation.icon(BitmapDescriptorFactory.fromResource(R.drawable.user_location));
		markerOptionsUserLocation.anchor(0.5f, 0.5f);
		//Get last known location of device for the user location marker
		LocationManager locationManager = (LocationManager)getSystemService(LOCATION_SERVICE);
		Location locationGPS = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
		Location locationNetwork = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
		if(locationGPS != null) {
			if(locationNetwork != null) {
				// When both providers have a fix, the one with the later timestamp is used.
				if(locationGPS.getTime() > locationNetwork.getTime()) {
					markerOptionsUserLocation.position(
						new LatLng(
							locationGPS.getLatitude(),
							locationGPS.getLongitude()
						)
					);
				} else {
					markerOptionsUserLocation.position(
						new LatLng(
							locationNetwork.getLatitude(),
							locationNetwork.getLongitude()
						)
					);
				}
			} else {
				markerOptionsUserLocation.position(
					new LatLng(
						locationGPS.getLatitude(),
						locationGPS.getLongitude()
					)
				);
			}
		} else if(locationNetwork != null) {
			markerOptionsUserLocation.position(
				new LatLng(
					locationNetwork.getLatitude(),
					locationNetwork.getLongitude()
				)
			);
		}
		
		try {
			// The text is tokenized twice: once to check that the top-level value is an object,
			// and again to read it.
			if (new JSONTokener(data).nextValue() instanceof JSONObject) {
				JSONObject jsonObject = (JSONObject)new JSONTokener(data).nextValue();
				
				if(!jsonObject.isNull("forecastMin")) {
					forecastMin = jsonObject.getInt("forecastMin");
				}
				if(!jsonObject.isNull("forecastMax")) {
					forecastMax = jsonObject.getInt("forecastMax");
				}
				// getJSONArray throws when items is missing, and the catch below then turns that
				// into a false result.
				JSONArray jsonArrayItems = jsonObject.getJSONArray("items");
				listMapMarkers = new ArrayList<MapMarker>();
				//Fill list with items
				for(int i=0; i<jsonArrayItems.length(); i++) {
					// Every missing field falls back to an empty string or a forecast of 0, so one
					// incomplete item does not stop the loop.
					String title = "";
					String type = "";
					String url = "";
					String subtitle12h = "";
					String subtitle24h = "";
					String subtitle48h = "";
					String subtitle72h = "";
					String snowHeight = "";
					int forecast12h = 0;
					int forecast24h = 0;
					int forecast48h = 0;
					int forecast72h = 0;
					
					jsonObject = jsonArrayItems.getJSONObject(i);
					if(!jsonObject.isNull("title")) {
						title = jsonObject.getString("title");
					}
					if(!jsonObject.isNull("type")) {
						type = jsonObject.getString("type");
					}
					if(!jsonObject.isNull("url")) {
						url = jsonObject.getString("url");
					}
					if(!jsonObject.isNull("snowHeight")) {
						// The snow height is prefixed with its unit and a trailing comma, so it
						// can lead each forecast subtitle. A single value takes priority over a
						// min-max range, and the range is used only when both ends are present.
						snowHeight = UnitsManager.getInstance(context).getSnowHeight(jsonObject.getInt("snowHeight")) + " " + UnitsManager.getInstance(context).getCentimeterInch() + ", ";
					} else if(!jsonObject.isNull("snowHeightMin") && !jsonObject.isNull("snowHeightMax")) {
						snowHeight = 
							UnitsManager.getInstance(context).getSnowHeight(jsonObject.getInt("snowHeightMin")) + 
							"-" + 
							UnitsManager.getInstance(context).getSnowHeight(jsonObject.getInt("snowHeightMax")) + 
							" " + UnitsManager.getInstance(context).getCentimeterInch() + ", ";
					}
					if(!jsonObject.isNull("forecast")) {
						JSONObject jsonObjectTemp = jsonObject.getJSONObject("forecast");
						if(!jsonObjectTemp.isNull("12h")) {
							forecast12h = jsonObjectTemp.getInt("12h");
							// Each subtitle reads like "<height> <unit>, 12h <forecast>: <value>
							// <unit>". A window without a forecast keeps an empty subtitle and a
							// value of 0.
							subtitle12h = snowHeight + "12h " + getResources().getString(R.string.forecast) + ": " + UnitsManager.getInstance(context).getSnowHeight(forecast12h) + " " + UnitsManager.getInstance(context).getCentimeterInch();
						}
						if(!jsonObjectTemp.isNull("24h")) {
							forecast24h = jsonObjectTemp.getInt("24h");
							subtitle24h = snowHeight + "24h " + getResources().getString(R.string.forecast) + ": " + UnitsManager.getInstance(context).getSnowHeight(forecast24h) + " " + UnitsManager.getInstance(context).getCentimeterInch();
						}
						if(!jsonObjectTemp.isNull("48h")) {
							forecast48h = jsonObjectTemp.getInt("48h");
							subtitle48h = snowHeight + "48h " + getResources().getString(R.string.forecast) + ": " + UnitsManager.getInstance(context).getSnowHeight(forecast48h) + " " + UnitsManager.getInstance(context).getCentimeterInch();
						}
						if(!jsonObjectTemp.isNull("72h")) {
							forecast72h = jsonObjectTemp.getInt("72h");
							subtitle72h = snowHeight + "72h " + getResources().getString(R.string.forecast) + ": " + UnitsManager.getInstance(context).getSnowHeight(forecast72h) + " " + UnitsManager.getInstance(context).getCentimeterInch();
						}
					}
					if(!jsonObject.isNull("location")) {
						JSONObject jsonObjectTemp = jsonObject.getJSONObject("location");
						// Items lacking either coordinate are dropped here, so listMapMarkers can
						// be shorter than the items array.
						if(!jsonObjectTemp.isNull("latitude") && !jsonObjectTemp.isNull("longitude")) {
							listMapMarkers.add(
								new MapMarker(
									title,
									subtitle12h,
									subtitle24h,
									subtitle48h,
									subtitle72h,
									type,
									url,
									jsonObjectTemp.getDouble("latitude"),
									jsonObjectTemp.getDouble("longitude"),
									getColor((float)forecast12h/(float)forecastMax),
									getColor((float)forecast24h/(float)forecastMax),
									getColor((float)forecast48h/(float)forecastMax),
									getColor((float)forecast72h/(float)forecastMax)
								)
							);
						}
					}
				}
				return true;
			} else {
				return false;
			}
		} catch (JSONException e) {
			e.printStackTrace();
			return false;
		}
	}
	
	/**
	 * Runs on the UI thread after a successful load. It sets up the map and its listeners when the
	 * map fragment is present, sizes and starts the header load when one is configured, fills the
	 * legend, and adds the four forecast buttons. The first DrawPinsTask is started at the end.
	 */
	private void createView() {
		
		if(getSupportFragmentManager().findFragmentById(R.id.map) != null) {
			googleMap = ((SupportMapFragment)getSupportFragmentManager().findFragmentById(R.id.map)).getMap();
		}
		
		if(headerBackgroundImage != null) {
			Display display = getWindowManager().getDefaultDisplay();
			int displayWidth = display.getWidth();
			// The header keeps the proportion headerHeight : 640 at full display width. For
			// example, a display 1080 px wide and headerHeight 100 give a height of round(1.6875 *
			// 100) = 169.
			int displayHeight = Math.round(((float)displayWidth / 640.0f) * headerHeight);
			LinearLayout.LayoutParams layoutParamsTemp = new LinearLayout.LayoutParams(displayWidth, displayHeight);
			frameLayoutHeader.setLayoutParams(layoutParamsTemp);
			frameLayoutHeader.setVisibility(View.VISIBLE);
			loadHeaderTask = new LoadHeaderTask();
			loadHeaderTask.execute();
		}
		
		if(googleMap != null) {
			googleMap.getUiSettings().setZoomControlsEnabled(false);
			googleMap.setMapType(GoogleMap.MAP_TYPE_HYBRID);
			// The second argument is a flag passed to InfoWindowAdapterCustom.
			googleMap.setInfoWindowAdapter(new InfoWindowAdapterCustom(this, true));
			
			frameLayoutZoomIn.setOnClickListener(new View.OnClickListener() {
				
				public void onClick(View view) {
					googleMap.animateCamera(CameraUpdateFactory.zoomIn());
				}
			});
			
			frameLayoutZoomOut.setOnClickListener(new View.OnClickListener() {
				
				public void onClick(View view) {
					googleMap.animateCamera(CameraUpdateFactory.zoomOut());
				}
			});
			
			frameLayoutUserLocation.setOnClickListener(new View.OnClickListener() {

				public void onClick(View v) {
					if(markerOptionsUserLocation.getPosition() != null) {
						googleMap.animateCamera(CameraUpdateFactory.newLatLng(markerOptionsUserLocation.getPosition()));
					}
				}
			});
			
			// Greys out a zoom button when the camera reaches the maximum or minimum zoom. The
			// zoomInActive and zoomOutActive flags mean the drawables are only swapped when a
			// button's state changes.
			googleMap.setOnCameraChangeListener(new GoogleMap.OnCameraChangeListener() {
				
				public void onCameraChange(CameraPosition position) {
					if(googleMap.getCameraPosition().zoom >= googleMap.getMaxZoomLevel()) {
						frameLayoutZoomIn.setForeground(null);
						imageViewZoomIn.setBackgroundResource(R.drawable.background_map_button_inactive);
						zoomInActive = false;
					} else if(!zoomInActive) {
						frameLayoutZoomIn.setForeground(getResources().getDrawable(R.drawable.foreground_button_selector));
						imageViewZoomIn.setBackgroundResource(R.drawable.background_map_button);
						zoomInActive = true;
					}
					
					if(googleMap.getCameraPosition().zoom <= googleMap.getMinZoomLevel()) {
						frameLayoutZoomOut.setForeground(null);
						imageViewZoomOut.setBackgroundResource(R.drawable.background_map_button_inactive);
						zoomOutActive = false;
					} else if(!zoomOutActive) {
						frameLayoutZoomOut.setForeground(getResources().getDrawable(R.drawable.foreground_button_selector));
						imageViewZoomOut.setBackgroundResource(R.drawable.background_map_button);
						zoomOutActive = true;
					}
				}
			});
			
			googleMap.setOnInfoWindowClickListener(new GoogleMap.OnInfoWindowClickListener() {
				
				public void onInfoWindowClick(Marker marker) {
					MapMarker mapMarker = listMapMarkers.get(hashMapMarkerMapping.get(marker.getId()));
					// Opens the screen for the tapped location's type and URL, as resolved by
					// TypeManager. When TypeManager returns no intent, nothing happens.
					Intent intent = TypeManager.getInstance(context).getIntent(mapMarker.getType(), mapMarker.getUrl(), "", -1, -1, null);
					if(intent != null) {
						// If the intent carries the ignoreOnRestartForCount extra,
						// setIgnoreOnRestartForCount is called before the launch.
						if(intent.getExtras() != null && intent.getExtras().getBoolean("ignoreOnRestartForCount")) {
							setIgnoreOnRestartForCount();
							startActivity(intent);
						} else {
							startActivity(intent);
						}
					}
				}
			});
			
			googleMap.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
				
				public boolean onMarkerClick(Marker marker) {
					if(hashMapMarkerMapping.containsKey(marker.getId())) {
						activeMarker = hashMapMarkerMapping.get(marker.getId());
					}
					// Returning false keeps the map's default behaviour on a marker tap, which
					// centres the marker and opens its info window.
					return false;
				}
			});
			
			googleMap.setOnMapClickListener(new GoogleMap.OnMapClickListener() {
				
				public void onMapClick(LatLng point) {
					// Tapping empty map closes any info window, so -1 stops the next redraw from
					// reopening one.
					activeMarker = -1;
				}
			});
		}
		
		textViewForecastMin.setText(UnitsManager.getInstance(context).getSnowHeight(forecastMin) + " " + UnitsManager.getInstance(context).getCentimeterInch());
		textViewForecastMax.setText(UnitsManager.getInstance(context).getSnowHeight(forecastMax) + " " + UnitsManager.getInstance(context).getCentimeterInch());
		
		frameLayout12h.setLayoutParams(layoutParamsButton);
		linearLayoutButtons.addView(frameLayout12h);
		textView12h.setText("12h");
		frameLayoutIndicator12h.setVisibility(View.VISIBLE);
        // Each forecast button shows only its own indicator, and redraws the pins only when the
        // window actually changes.
        frameLayout12h.setOnClickListener(new View.OnClickListener() {
        	
            @Override
            public void onClick(View v) {
            	frameLayoutIndicator24h.setVisibility(View.GONE);
            	frameLayoutIndicator48h.setVisibility(View.GONE);
            	frameLayoutIndicator72h.setVisibility(View.GONE);
            	frameLayoutIndicator12h.setVisibility(View.VISIBLE);
        		if(forcastTime != 12) {
        			forcastTime = 12;
        			if(!drawPinsTaskIsRunning) {
	        			drawPinsTask = new DrawPinsTask();
						// No task is running, so a fresh one can start right away.
						drawPinsTask.execute();
        			} else {
        				// A task is already running: set the cancel flag, wait until that task has
        				// returned, then start a fresh one for the new time.
        				cancelDrawPinsTask = true;
        				try {drawPinsTask.get();} catch (Exception e) {e.printStackTrace();}
        				cancelDrawPinsTask = false;
        				drawPinsTask = new DrawPinsTask();
    					drawPinsTask.execute();
        			}
        		}
            }
        });
		
		// Same pattern as the 12h button, for the 24h window.
		frameLayout24h.setLayoutParams(layoutParamsButton);
		linearLayoutButtons.addView(frameLayout24h);
		textView24h.setText("24h");
        frameLayout24h.setOnClickListener(new View.OnClickListener() {
        	
            @Override
            public void onClick(View v) {
            	frameLayoutIndicator12h.setVisibility(View.GONE);
            	frameLayoutIndicator48h.setVisibility(View.GONE);
            	frameLayoutIndicator72h.setVisibility(View.GONE);
            	frameLayoutIndicator24h.setVisibility(View.VISIBLE);
        		if(forcastTime != 24) {
        			forcastTime = 24;
        			if(!drawPinsTaskIsRunning) {
	        			drawPinsTask = new DrawPinsTask();
						drawPinsTask.execute();
        			} else {
        				cancelDrawPinsTask = true;
        				try {drawPinsTask.get();} catch (Exception e) {e.printStackTrace();}
        				cancelDrawPinsTask = false;
        				drawPinsTask = new DrawPinsTask();
    					drawPinsTask.execute();
        			}
        		}
            }
        });
		
		// Same pattern as the 12h button, for the 48h window.
		frameLayout48h.setLayoutParams(layoutParamsButton);
		linearLayoutButtons.addView(frameLayout48h);
		textView48h.setText("48h");
        frameLayout48h.setOnClickListener(new View.OnClickListener() {
        	
            @Override
            public void onClick(View v) {
            	frameLayoutIndicator12h.setVisibility(View.GONE);
            	frameLayoutIndicator24h.setVisibility(View.GONE);
            	frameLayoutIndicator72h.setVisibility(View.GONE);
            	frameLayoutIndicator48h.setVisibility(View.VISIBLE);
        		if(forcastTime != 48) {
        			forcastTime = 48;
        			if(!drawPinsTaskIsRunning) {
	        			drawPinsTask = new DrawPinsTask();
						drawPinsTask.execute();
        			} else {
        				cancelDrawPinsTask = true;
        				try {drawPinsTask.get();} catch (Exception e) {e.printStackTrace();}
        				cancelDrawPinsTask = false;
        				drawPinsTask = new DrawPinsTask();
    					drawPinsTask.execute();
        			}
        		}
            }
        });
		
		// Same pattern as the 12h button, for the 72h window.
		frameLayout72h.setLayoutParams(layoutParamsButton);
		linearLayoutButtons.addView(frameLayout72h);
		textView72h.setText("72h");
        frameLayout72h.setOnClickListener(new View.OnClickListener() {
        	
            @Override
            public void onClick(View v) {
            	frameLayoutIndicator12h.setVisibility(View.GONE);
            	frameLayoutIndicator24h.setVisibility(View.GONE);
            	frameLayoutIndicator48h.setVisibility(View.GONE);
            	frameLayoutIndicator72h.setVisibility(View.VISIBLE);
        		if(forcastTime != 72) {
        			forcastTime = 72;
        			if(!drawPinsTaskIsRunning) {
	        			drawPinsTask = new DrawPinsTask();
						drawPinsTask.execute();
        			} else {
        				cancelDrawPinsTask = true;
        				try {drawPinsTask.get();} catch (Exception e) {e.printStackTrace();}
        				cancelDrawPinsTask = false;
        				drawPinsTask = new DrawPinsTask();
    					drawPinsTask.execute();
        			}
        		}
            }
        });
		
		// The first draw, using the default 12h window.
		drawPinsTask = new DrawPinsTask();
		drawPinsTask.execute();
		
	}
	
	/**
	 * Returns 0 when data was loaded and parsed. It returns 1 when neither the network nor the
	 * cache gave data, or when parsing failed. It returns -1 when the activity was destroyed
	 * meanwhile.
	 */
	private class LoadJsonTask extends AsyncTask<Void, Void, Integer> {
		
		@Override
		protected Integer doInBackground(Void... params) {
			
			Bundle extras = getIntent().getExtras();
			// The header fields are read only when a header image is named, so headerHeight stays
			// -1 and headerType and headerUrl stay null without one.
			headerBackgroundImage = extras.getString("headerBackgroundImage");
			if(headerBackgroundImage != null) {
				headerHeight = extras.getInt("headerHeight");
				if(extras.getString("headerType") != null) {
					headerType = extras.getString("headerType");
					headerUrl = extras.getString("headerUrl");
				}
			}
			
			url = extras.getString("url");
			
			data = HttpManager.getInstance(context).httpGet(url);
			
			if(data != null) {
				// Fresh network data replaces the cached copy, so a later offline start can still
				// show the last successful result.
				CacheManager.getInstance(context).save(url, data);
				findViewsByID();
				if(!generateList()) {
					return 1;
				}
			} else {
				data = CacheManager.getInstance(context).retrieve(url);
				if(data != null) {
					findViewsByID();
					if(!generateList()) {
						return 1;
					}
				} else {
					return 1;
				}
			}
			
			if(onDestroy) {
				return -1;
			} else {
				return 0;
			}
			
		}
		
		@Override
		protected void onPostExecute(Integer result) {
			// Result 1 swaps the loading layout for the message layout, and -1 leaves the screen
			// as it is.
			if(result == 0) {
				createView();
			} else if(result == 1) {
				LinearLayout linearLayoutLoading = (LinearLayout)findViewById(R.id.linearLayoutLoading);
				LinearLayout linearLayoutMessage = (LinearLayout)findViewById(R.id.linearLayoutMessage);
				linearLayoutLoading.setVisibility(View.GONE);
				linearLayoutMessage.setVisibility(View.VISIBLE);
			}
		}
		
	}
	
	/**
	 * Rebuilds all forecast pins for the current forcastTime. onPreExecute clears the map on the
	 * UI thread, doInBackground builds the MarkerOptions and icons, and onPostExecute adds them
	 * and sets the camera.
	 */
	private class DrawPinsTask extends AsyncTask<Void, Void, Integer> {
		
		@Override
		protected void onPreExecute() {
			drawPinsTaskIsRunning = true;
			frameLayoutLoadingMap.setVisibility(View.VISIBLE);
			
			// clear removes every marker, including the user location marker, which is added back
			// at once so it stays visible while the pins are rebuilt.
			googleMap.clear();
			if(markerOptionsUserLocation.getPosition() != null) {
				googleMap.addMarker(markerOptionsUserLocation);
			}
		}
		
		@Override
		protected Integer doInBackground(Void... params) {
			
			// New collections are made for each run, and onPostExecute reads them through the
			// fields.
			listMarkerOptions = new ArrayList<MarkerOptions>();
			hashMapMarkerMapping = new HashMap<String,Integer>();
			for(int i=0; i<listMapMarkers.size(); i++) {
				// onDestroy is checked once per marker so a destroyed activity stops building
				// icons early. Returning -1 makes onPostExecute do nothing.
				if(onDestroy) {
					return -1;
				}
				// The flag is reset by this task itself before it returns. A forecast button click
				// waits for this task to return before it starts the next DrawPinsTask, so only one
				// task fills listMarkerOptions and hashMapMarkerMapping at a time.
				if(cancelDrawPinsTask) {
					cancelDrawPinsTask = false;
					return -1;
				}
				
				MapMarker mapMarker = listMapMarkers.get(i);
				double latitude = mapMarker.getLatitude();
				double longitude = mapMarker.getLongitude();
				listMarkerOptions.add(
					new MarkerOptions()
					.position(new LatLng(latitude, longitude))
					.title(mapMarker.getTitle())
					.snippet(mapMarker.getSubtitle(forcastTime))
					.icon(createIcon(mapMarker.getColor(forcastTime)))
				);
				
				// Initialising min and max from the first position makes the else-if safe, since
				// one value cannot be both above the max and below the min.
				if(maxMinLatitudeSet) {
					if(latitude > maxLat) {
						maxLat = latitude;
					} else if(latitude < minLat) {
						minLat = latitude;
					}
				} else {
					maxLat = latitude;
					minLat = latitude;
					maxMinLatitudeSet = true;
				}
				if(maxMinLongitudeSet) {
					if(longitude > maxLon) {
						maxLon = longitude;
					} else if(longitude < minLon) {
						minLon = longitude;
					}
				} else {
					maxLon = longitude;
					minLon = longitude;
					maxMinLongitudeSet = true;
				}
			}
			
			// With no markers the bounds keep the default zeros, but onPostExecute only uses them
			// when more than one marker exists.
			latLngBounds = new LatLngBounds(
				new LatLng(minLat, minLon),
				new LatLng(maxLat, maxLon)
			);
			
			return 0;
			
		}
		
		@Override
		protected void onPostExecute(Integer result) {
			// A cancelled or replaced task draws nothing and leaves the running flag to the new one.
			if(result != 0 || this != drawPinsTask) {
				return;
			}
			if(result == 0) {
				for(int i=0; i<listMarkerOptions.size(); i++) {
					// Indices here match listMapMarkers, which is what the info window click
					// listener looks up through the new ids.
					Marker marker = googleMap.addMarker(listMarkerOptions.get(i));
					hashMapMarkerMapping.put(marker.getId(), i);
					if(i == activeMarker) {
						marker.showInfoWindow();
					}
				}
				
				if(listMarkerOptions.size() > 0) {
					// The full-screen loading layout is visible only before the first successful
					// draw, so the camera is fitted only once and later window switches keep the
					// user's view.
					if(frameLayoutLoading.getVisibility() == View.VISIBLE) {
						if(listMarkerOptions.size() > 1) {
							googleMap.moveCamera(
								CameraUpdateFactory.newLatLngBounds(
									latLngBounds,
									(int)(24 * context.getResources().getDisplayMetrics().density + 0.5f)
								)
							);
						} else {
							// A single marker gives no real area to fit, so the camera centres on
							// it at the default zoom instead.
							googleMap.moveCamera(
								CameraUpdateFactory.newCameraPosition(
									new CameraPosition.Builder()
									.target(listMarkerOptions.get(0).getPosition())
									.zoom(getResources().getInteger(R.integer.default_zoom))
									.bearing(0)
									.tilt(0)
									.build()
								)
							);
						}
					}
				}
				frameLayoutLoadingMap.setVisibility(View.GONE);
				if(frameLayoutLoading.getVisibility() == View.VISIBLE) {
					frameLayoutLoading.setVisibility(View.GONE);
				}
			}
			// Only the current task gets here, so a replaced task never clears the new task's
			// running flag.
			drawPinsTaskIsRunning = false;
		}
		
	}
	
	/**
	 * Builds a marker icon: a filled circle of the given colour, iconSizePx across, with the snow
	 * drawable scaled into it and centred. For example, at 64.5 px with padding 8, a 100x50
	 * drawable is scaled to 56x28 and drawn 4.25 px from the left.
	 */
	private BitmapDescriptor createIcon(int color) {
		Bitmap bitmap = Bitmap.createBitmap(
			(int)iconSizePx,
			(int)iconSizePx,
			Bitmap.Config.ARGB_8888
		);
		Canvas canvas = new Canvas(bitmap);
		Paint paint = new Paint();
		paint.setAntiAlias(true);
		paint.setColor(color);
		canvas.drawCircle(
			iconSizePx/2,
			iconSizePx/2,
			iconSizePx/2,
			paint
		);
		
		Bitmap bitmapIcon = BitmapFactory.decodeResource(getResources(), R.drawable.icon_snow);
		int iconHeight;
		int iconWidth;
		// The longer side of the drawable is set to the circle size minus padding, and the other
		// side is scaled by the same factor to keep the aspect ratio.
		if(bitmapIcon.getHeight() >= bitmapIcon.getWidth()) {
			iconHeight = (int)(iconSizePx-iconPaddingPx);
			iconWidth = (int)(bitmapIcon.getWidth()*((iconSizePx-iconPaddingPx)/(float)bitmapIcon.getHeight()));
		} else {
			iconWidth = (int)(iconSizePx-iconPaddingPx);
			iconHeight = (int)(bitmapIcon.getHeight()*((iconSizePx-iconPaddingPx)/(float)bitmapIcon.getWidth()));
		}
		bitmapIcon = Bitmap.createScaledBitmap(bitmapIcon, iconWidth, iconHeight, true);
		canvas.drawBitmap(
			bitmapIcon,
			(iconSizePx - (float)bitmapIcon.getWidth())/2,
			(iconSizePx - (float)bitmapIcon.getHeight())/2,
			null
		);
		
		return BitmapDescriptorFactory.fromBitmap(bitmap);
	}
	
	/**
	 * Maps a ratio to a two-stage gradient: start to center for ratios below 0.5, and center to
	 * end above 0.5. For example, 0.25 becomes 0.5 and lands halfway between start and center,
	 * while 0.75 becomes (0.75-0.5)*2 = 0.5 between center and end. Exactly 0.5 returns
	 * centerColor, and the components are truncated to int.
	 */
	private int getColor(float percentage) {
		int firstColorRed;
		int firstColorGreen;
		int firstColorBlue;
		int lastColorRed;
		int lastColorGreen;
		int lastColorBlue;
		if(percentage < 0.5f) {
			firstColorRed = startColorRed;
			firstColorGreen = startColorGreen;
			firstColorBlue = startColorBlue;
			lastColorRed = centerColorRed;
			lastColorGreen = centerColorGreen;
			lastColorBlue = centerColorBlue;
		} else if(percentage > 0.5f) {
			firstColorRed = centerColorRed;
			firstColorGreen = centerColorGreen;
			firstColorBlue = centerColorBlue;
			lastColorRed = endColorRed;
			lastColorGreen = endColorGreen;
			lastColorBlue = endColorBlue;
			percentage = percentage - 0.5f;
		} else {
			return centerColor;
		}
		percentage = percentage*2;
		return Color.rgb(
			(int)(firstColorRed+((lastColorRed-firstColorRed)*percentage)),
			(int)(firstColorGreen+((lastColorGreen-firstColorGreen)*percentage)),
			(int)(firstColorBlue+((lastColorBlue-firstColorBlue)*percentage))
		);

	}
	
	private LoadHeaderTask loadHeaderTask;
	/**
	 * Downloads and decodes the image at headerBackgroundImage, returning 0 on success and 1 when
	 * the download or both decode attempts fail.
	 */
	private class LoadHeaderTask extends AsyncTask<Void, Void, Integer> {
		
		@Override
		protected Integer doInBackground(Void... params) {
			byte[] data = HttpManager.getInstance(context).httpGetByteArray(headerBackgroundImage);
			if(data != null) {
				bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
				if(bitmap == null) {
					//Retry with an end-of-image byte appended, for truncated JPEG data
					final byte[] fixedData = new byte[data.length + 1];
					byte[] EOI_MARKER = {(byte) 0xD9};
					System.arraycopy(data, 0, fixedData, 0, data.length);
					System.arraycopy(EOI_MARKER, 0, fixedData, fixedData.length-1, EOI_MARKER.length);
					bitmap = BitmapFactory.decodeByteArray(fixedData, 0, fixedData.length);
					if(bitmap == null) {
						return 1;
					}
				}
			} else {
				return 1;
			}
			return 0;
		}
		
		@Override
		protected void onPostExecute(Integer result) {
			// On success the image is shown and the header's loading view is hidden. A click
			// action and the foreground selector are added only when a header type was given, and
			// on failure the header is hidden.
			if(result == 0) {
				imageViewHeader.setImageBitmap(bitmap);
				if(headerType != null) {
					frameLayoutHeader.setOnClickListener(new View.OnClickListener() {
						
						public void onClick(View v) {
							Intent intent = TypeManager.getInstance(context).getIntent(headerType, headerUrl, "", -1, -1, null);
							if(intent != null) {
								if(intent.getExtras() != null && intent.getExtras().getBoolean("ignoreOnRestartForCount")) {
									setIgnoreOnRestartForCount();
									startActivity(intent);
								} else {
									startActivity(intent);
								}
							}
						}
					});
					frameLayoutHeader.setForeground(getResources().getDrawable(R.drawable.foreground_selector));
				}
				frameLayoutLoadingHeader.setVisibility(View.GONE);
			} else if(result == 1) {
				frameLayoutHeader.setVisibility(View.GONE);
			}
		}
		
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The flag is set after super.onDestroy, and background tasks check it when they next
		// poll.
		onDestroy = true;
	}

}
