package com.fenbevio.routes;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Point;
import android.location.Location;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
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

import java.io.IOException;
import java.io.InputStream;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class RoutesList extends ActivityStatistics {

	private Context context;
	private InputStream data;
	// boolean to indicate when the activity is being destroyed, so that no
	// further asynchronous tasks are executed
	private boolean onDestroy = false;
	private LoadXmlTask loadXmlTask;
	private DrawPinsTask drawPinsTask = null;
	private Intent intent;

	private RoutesListAdapter adapterDuration;
	private RoutesListAdapter adapterLength;
	private RoutesListAdapter adapterHeightDifference;

	private int radius;
	private TextView textViewRadius;
	private RadarView radarView;
	private List<RoutesListItem> listRoutesListDuration = new ArrayList<RoutesListItem>();
	private List<RoutesListItem> listRoutesListLength = new ArrayList<RoutesListItem>();
	private List<RoutesListItem> listRoutesListHeightDifference = new ArrayList<RoutesListItem>();

	private LinearLayout.LayoutParams layoutParamsButton;
	private LinearLayout linearLayoutButtons;
	private FrameLayout frameLayoutDuration;
	private FrameLayout frameLayoutLength;
	private FrameLayout frameLayoutHeightDifference;
	private FrameLayout frameLayoutMap;
	private ImageView imageViewDuration;
	private ImageView imageViewLength;
	private ImageView imageViewHeightDifference;
	private ImageView imageViewMap;
	private FrameLayout frameLayoutLoading;
	private FrameLayout frameLayoutIndicatorDuration;
	private FrameLayout frameLayoutIndicatorLength;
	private FrameLayout frameLayoutIndicatorHeightDifference;
	private FrameLayout frameLayoutIndicatorMap;
	private ListView listView;
	private int activeButton;
	private GoogleMap googleMap;
	private FrameLayout frameLayoutLoadingMap;
	private MarkerOptions markerOptionsUserLocation;
	private Location userLocation;
	private List<MarkerOptions> listMarkerOptions;
	// The adapter position of the item behind each MarkerOptions in listMarkerOptions
	private List<Integer> listMarkerItemIndex;
	private LatLngBounds latLngBounds;
	private FrameLayout frameLayoutZoomIn;
	private FrameLayout frameLayoutZoomOut;
	private FrameLayout frameLayoutUserLocation;
	private ImageView imageViewZoomIn;
	private ImageView imageViewZoomOut;
	private boolean zoomInActive;
	private boolean zoomOutActive;
	private FrameLayout frameLayoutMapContainer;

	private LinearLayout linearLayoutList;

	private HashMap<String, Integer> hashMapMarkerMapping;

	private double minLat;
	private double minLon;
	private double maxLat;
	private double maxLon;
	private boolean maxMinLatitudeSet = false;
	private boolean maxMinLongitudeSet = false;
	private UnitsManager unitsManager;
	private DecimalFormat decimalFormat = new DecimalFormat("0.0");
	private String url;

	private String currentFilterText = "";
	private String previousFilterText = "";
	private volatile boolean cancelDrawPinsTask = false;
	private boolean drawPinsTaskIsRunning = false;
	private boolean mapClickedForFirstTime = true;
	private LocationManager locationManager;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.routes_list);
		initializeActionBar(true, true);

		context = this;

		/* If the web service call is successful, from the list of the entries that were returned
		   from the web service , it creates an object list that implements the ListAdapter class */
		loadXmlTask = new LoadXmlTask();
		loadXmlTask.execute();
	}

	private boolean generateList() {
		// UnitsManager instance
		unitsManager = UnitsManager.getInstance(context);

		// get the parameters
		Bundle bundle = getIntent().getExtras();
		// -1 means no radius was passed; it hides the radius views and the bounds then come from
		// the pins. activeButton: 0 duration, 2 height difference, 3 map, anything else length.
		radius = bundle.getInt("radius", -1);
		activeButton = bundle.getInt("activeButton", -1);

		markerOptionsUserLocation = new MarkerOptions();
		markerOptionsUserLocation.icon(BitmapDescriptorFactory.fromResource(R.drawable.user_location));
		markerOptionsUserLocation.anchor(0.5f, 0.5f);

		// user location
		Location userLocationGps = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
		Location userLocationNetwork = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);

		if(userLocationGps != null) {
			if(userLocationNetwork != null) {
				if(userLocationGps.getTime() > userLocationNetwork.getTime()) {
					markerOptionsUserLocation.position(new LatLng(userLocationGps.getLatitude(), userLocationGps.getLongitude()));
					userLocation = userLocationGps;
				}
				else {
					markerOptionsUserLocation.position(new LatLng(userLocationNetwork.getLatitude(), userLocationNetwork.getLongitude()));
					userLocation = userLocationNetwork;
				}
			} else {
				markerOptionsUserLocation.position(new LatLng(userLocationGps.getLatitude(), userLocationGps.getLongitude()));
				userLocation = userLocationGps;
			}
		} else if(userLocationNetwork != null) {
			markerOptionsUserLocation.position(new LatLng(userLocationNetwork.getLatitude(), userLocationNetwork.getLongitude()));
			userLocation = userLocationNetwork;
		}

		try {
			// initialize the parser
			XmlPullParserFactory factory = XmlPullParserFactory.newInstance(); // create a parser factory
			factory.setNamespaceAware(true); // enable XML namespaces
			XmlPullParser parser = factory.newPullParser(); // create parser
			parser.setInput(data, null); // set XML input

			// get the entries and save them in RoutesListItem objects
			String ImageUrl="", Title="", SubTitle="", Latitude="", Longitude="", DetailUrl="";
			String Keywords="", Type="", Icon="";
			// -1 means no iconColor was given. Color.parseColor throws on malformed text, and that
			// is not caught here, so it aborts the whole parse.
			int IconColor = -1;
			String duration = "";
			String length = "";
			String heightDifference = "";

			int eventType = parser.getEventType();
			while (eventType != XmlPullParser.END_DOCUMENT) { // parse until document ends
				if(eventType == XmlPullParser.START_TAG) {
					if(parser.getName().compareToIgnoreCase("imageUrl") == 0) // tag: imageUrl
						ImageUrl = parser.nextText(); // move to text inside tag
					else if(parser.getName().compareToIgnoreCase("title") == 0) // tag: title
						Title = parser.nextText(); // move to text inside tag
					else if(parser.getName().compareToIgnoreCase("subTitle") == 0) // tag: subTitle
						SubTitle = parser.nextText(); // move to text inside tag
					else if(parser.getName().compareToIgnoreCase("latitude") == 0) // tag: latitude
						Latitude = parser.nextText(); // move to text inside tag
					else if(parser.getName().compareToIgnoreCase("longitude") == 0) // tag: longitude
						Longitude = parser.nextText(); // move to text inside tag
					else if(parser.getName().compareToIgnoreCase("detailUrl") == 0) // tag: detailUrl
						DetailUrl = parser.nextText(); // move to text inside tag
					else if(parser.getName().compareToIgnoreCase("keywords") == 0) // tag: keywords
						Keywords = parser.nextText(); // move to text inside tag
					else if(parser.getName().compareToIgnoreCase("type") == 0) // tag: type
						Type = parser.nextText(); // move to text inside tag
					else if(parser.getName().compareToIgnoreCase("icon") == 0) // tag: icon
						Icon = parser.nextText(); // move to text inside tag
					else if(parser.getName().compareToIgnoreCase("iconColor") == 0) // tag: iconColor
						IconColor = Color.parseColor(parser.nextText()); // move to text inside tag
					else if(parser.getName().compareToIgnoreCase("duration") == 0) // tag: duration
						duration = parser.nextText(); // move to text inside tag
					else if(parser.getName().compareToIgnoreCase("length") == 0) // tag: length
						length = parser.nextText(); // move to text inside tag
					else if(parser.getName().compareToIgnoreCase("heightDifference") == 0) // tag: heightDifference
						heightDifference = parser.nextText(); // move to text inside tag
				} else if(eventType == XmlPullParser.END_TAG) { // tag: end tag
					// Each closing element tag produces one item from the fields gathered since
					// the last one; the fields are then reset so values never carry over to the
					// next element.
					if(parser.getName().compareToIgnoreCase("element") == 0) { // open and close tag: element
						// create new item and add it to the list
						double tmpLatitude;
						double tmpLongitude;
						try {
							tmpLatitude = Double.parseDouble(Latitude);
							tmpLongitude = Double.parseDouble(Longitude);
						} catch(Exception e) {
							e.printStackTrace();
							tmpLatitude = -1;
							tmpLongitude = -1;
						}
						// Unparseable or missing numbers default to 1000000 so such routes sort
						// after real values in the ascending comparators.
						float tmpDuration = 1000000;
						try {
							tmpDuration = Float.parseFloat(duration);
						} catch(Exception e) {
							e.printStackTrace();
						}
						float tmpLength = 1000000;
						try {
							tmpLength = Float.parseFloat(length);
						} catch(Exception e) {
							e.printStackTrace();
						}
						int tmpHeightDifference = 1000000;
						try {
							tmpHeightDifference = Integer.parseInt(heightDifference);
						} catch(Exception e) {
							e.printStackTrace();
						}
						RoutesListItem tmpRoutesListItem = new RoutesListItem(ImageUrl, Title, SubTitle, tmpLatitude, tmpLongitude, DetailUrl, Keywords, Type, Icon, IconColor, tmpDuration, tmpLength, tmpHeightDifference);
						// The same item objects are shared by all three lists; only their order
						// differs after sorting.
						listRoutesListDuration.add(tmpRoutesListItem);
						listRoutesListLength.add(tmpRoutesListItem);
						listRoutesListHeightDifference.add(tmpRoutesListItem);

						// reset data order to start with a new element
						ImageUrl = "";
						Title = "";
						SubTitle = "";
						Latitude = "";
						Longitude = "";
						DetailUrl = "";
						Keywords = "";
						Type = "";
						Icon = "";
						IconColor = -1;
						duration = "";
						length = "";
						heightDifference = "";
					}
				}
				eventType = parser.next(); // move to next event
			}
		} catch (XmlPullParserException e) {
			e.printStackTrace();
			return false;
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}

		// sort the elements by order that we want them to be displayed
		Collections.sort(listRoutesListDuration, ComparatorDuration.getInstance());
		Collections.sort(listRoutesListLength, ComparatorLength.getInstance());
		Collections.sort(listRoutesListHeightDifference, ComparatorHeightDifference.getInstance());

		// RoutesListItem gets the context only when at least one route was parsed.
		if(listRoutesListDuration.size() > 0) {
			RoutesListItem.setContext(context);
		}

		return true;
	}

	private void findViewsByID() {
		// create layout inflater to inflate the buttons
		LayoutInflater li = getLayoutInflater();

		// and parameters the buttons we created above will have
		layoutParamsButton = new LinearLayout.LayoutParams(getResources().getDimensionPixelSize(R.dimen.bottom_bar_button_width_icon), LinearLayout.LayoutParams.MATCH_PARENT);

		// buttons
		linearLayoutButtons = (LinearLayout)this.findViewById(R.id.linearLayoutButtons);

		frameLayoutDuration = (FrameLayout)li.inflate(R.layout.frame_layout_bottom_bar_button_icon, null);
		frameLayoutLength = (FrameLayout)li.inflate(R.layout.frame_layout_bottom_bar_button_icon, null);
		frameLayoutHeightDifference = (FrameLayout)li.inflate(R.layout.frame_layout_bottom_bar_button_icon, null);
		frameLayoutMap = (FrameLayout)li.inflate(R.layout.frame_layout_bottom_bar_button_icon, null);

		imageViewDuration = (ImageView)frameLayoutDuration.findViewById(R.id.imageViewIcon);
		imageViewLength = (ImageView)frameLayoutLength.findViewById(R.id.imageViewIcon);
		imageViewHeightDifference = (ImageView)frameLayoutHeightDifference.findViewById(R.id.imageViewIcon);
		imageViewMap = (ImageView)frameLayoutMap.findViewById(R.id.imageViewIcon);

		frameLayoutIndicatorDuration = (FrameLayout)frameLayoutDuration.findViewById(R.id.frameLayoutIndicator);
		frameLayoutIndicatorLength = (FrameLayout)frameLayoutLength.findViewById(R.id.frameLayoutIndicator);
		frameLayoutIndicatorHeightDifference = (FrameLayout)frameLayoutHeightDifference.findViewById(R.id.frameLayoutIndicator);
		frameLayoutIndicatorMap = (FrameLayout)frameLayoutMap.findViewById(R.id.frameLayoutIndicator);

		listView = (ListView)this.findViewById(R.id.listView);

		// loading
		frameLayoutLoading = (FrameLayout)this.findViewById(R.id.frameLayoutLoading);

		// list
		linearLayoutList = (LinearLayout)this.findViewById(R.id.linearLayoutList);

		// loading map
		frameLayoutLoadingMap = (FrameLayout)this.findViewById(R.id.frameLayoutLoadingMap);

		// text view for radius information
		textViewRadius = (TextView)this.findViewById(R.id.textViewRadius);

		// radar view
		radarView = (RadarView)this.findViewById(R.id.radarView);

		// zoom in/out buttons
		frameLayoutZoomIn = (FrameLayout)this.findViewById(R.id.frameLayoutZoomIn);
		imageViewZoomIn = (ImageView)this.findViewById(R.id.ImageViewZoomIn);
		frameLayoutZoomOut = (FrameLayout)this.findViewById(R.id.frameLayoutZoomOut);
		imageViewZoomOut = (ImageView)this.findViewById(R.id.imageViewZoomOut);
		frameLayoutUserLocation = (FrameLayout)this.findViewById(R.id.frameLayoutUserLocation);
		frameLayoutMapContainer = (FrameLayout)this.findViewById(R.id.frameLayoutMapContainer);

		// location manager
		locationManager = (LocationManager)getSystemService(Context.LOCATION_SERVICE);
	}

	private void createView() {

		// google map
		if(getSupportFragmentManager().findFragmentById(R.id.map) != null)
			googleMap = ((SupportMapFragment)getSupportFragmentManager().findFragmentById(R.id.map)).getMap();

		// first create adapters
		adapterDuration = new RoutesListAdapter(context, listRoutesListDuration);
		adapterLength = new RoutesListAdapter(context, listRoutesListLength);
		adapterHeightDifference = new RoutesListAdapter(context, listRoutesListHeightDifference);

		// add the adapter we are going to use
		if(activeButton == 0)
			listView.setAdapter(adapterDuration);
		else if(activeButton == 2)
			listView.setAdapter(adapterHeightDifference);
		else
			listView.setAdapter(adapterLength);

		// set some settings for google map
		if(googleMap != null) {
			// hide default buttons
			googleMap.getUiSettings().setZoomControlsEnabled(false);

			// set map type
			googleMap.setMapType(GoogleMap.MAP_TYPE_TERRAIN);

			// Use a custom info window adapter to handle multiple lines of text in the
			// info window contents. - set to true
			googleMap.setInfoWindowAdapter(new InfoWindowAdapterCustom(this, true));

			// zoom in listener
			frameLayoutZoomIn.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View view) {
					googleMap.animateCamera(CameraUpdateFactory.zoomIn());
				}
			});

			// zoom out listener
			frameLayoutZoomOut.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View view) {
					googleMap.animateCamera(CameraUpdateFactory.zoomOut());
				}
			});

			// user location listener
			frameLayoutUserLocation.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View view) {
					if(markerOptionsUserLocation.getPosition() != null)
						googleMap.animateCamera(CameraUpdateFactory.newLatLng(markerOptionsUserLocation.getPosition()));
				}
			});

			googleMap.setOnCameraChangeListener(new GoogleMap.OnCameraChangeListener() {

				@Override
				public void onCameraChange(CameraPosition position) {
					// Greys out and disables the zoom-in look at max zoom. The zoomInActive flag
					// avoids reassigning drawables on every camera change once the button is
					// already active. Zoom-out below works the same way against the min zoom.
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

					// set center text information, if needed
					setRadiusText();
				}
			});

			// set the listener, that will start the corresponding activity for the clicked item
			googleMap.setOnInfoWindowClickListener(new GoogleMap.OnInfoWindowClickListener() {
				@Override
				public void onInfoWindowClick(Marker marker) {
					// Uses adapterLength positions because the pins were built from adapterLength;
					// the marker id must be in hashMapMarkerMapping, which holds only content
					// pins, not the user location marker.
					RoutesListItem item = adapterLength.getItem(hashMapMarkerMapping.get(marker.getId()));

					intent = TypeManager.getInstance(context).getIntent(item.getType(), item.getDetailUrl(), "", -1, -1, null);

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
		}

		// enable list view filtering
		listView.setTextFilterEnabled(true);

		// Buttons
		// duration
		// set layout params, add to linear layout, set icon, set listener
		frameLayoutDuration.setLayoutParams(layoutParamsButton);
		linearLayoutButtons.addView(frameLayoutDuration);
		imageViewDuration.setImageResource(R.drawable.icon_stopwatch);
		frameLayoutDuration.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				frameLayoutIndicatorLength.setVisibility(View.GONE);
				frameLayoutIndicatorHeightDifference.setVisibility(View.GONE);
				frameLayoutIndicatorMap.setVisibility(View.GONE);
				frameLayoutIndicatorDuration.setVisibility(View.VISIBLE);
				listView.setAdapter(adapterDuration);
				linearLayoutList.setVisibility(View.VISIBLE);
			}
		});

		// length
		// set layout params, add to linear layout, set icon, set listener
		frameLayoutLength.setLayoutParams(layoutParamsButton);
		linearLayoutButtons.addView(frameLayoutLength);
		imageViewLength.setImageResource(R.drawable.icon_arrow_diagonal);
		frameLayoutLength.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				frameLayoutIndicatorDuration.setVisibility(View.GONE);
				frameLayoutIndicatorHeightDifference.setVisibility(View.GONE);
				frameLayoutIndicatorMap.setVisibility(View.GONE);
				frameLayoutIndicatorLength.setVisibility(View.VISIBLE);
				listView.setAdapter(adapterLength);
				linearLayoutList.setVisibility(View.VISIBLE);
			}
		});

		// height difference
		// set layout params, add to linear layout, set icon, set listener
		frameLayoutHeightDifference.setLayoutParams(layoutParamsButton);
		linearLayoutButtons.addView(frameLayoutHeightDifference);
		imageViewHeightDifference.setImageResource(R.drawable.icon_profile);
		frameLayoutHeightDifference.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				frameLayoutIndicatorDuration.setVisibility(View.GONE);
				frameLayoutIndicatorLength.setVisibility(View.GONE);
				frameLayoutIndicatorMap.setVisibility(View.GONE);
				frameLayoutIndicatorHeightDifference.setVisibility(View.VISIBLE);
				listView.setAdapter(adapterHeightDifference);
				linearLayoutList.setVisibility(View.VISIBLE);
			}
		});

		// map
		// set layout params, add to linear layout, set icon, set listener
		frameLayoutMap.setLayoutParams(layoutParamsButton);
		linearLayoutButtons.addView(frameLayoutMap);
		imageViewMap.setImageResource(R.drawable.icon_map);
		frameLayoutMap.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				frameLayoutIndicatorDuration.setVisibility(View.GONE);
				frameLayoutIndicatorLength.setVisibility(View.GONE);
				frameLayoutIndicatorHeightDifference.setVisibility(View.GONE);
				frameLayoutIndicatorMap.setVisibility(View.VISIBLE);
				if(checkIfDataChanged()) {
					if(!drawPinsTaskIsRunning) {
						drawPinsTask = new DrawPinsTask();
						drawPinsTask.execute();
					} else {
						cancelDrawPinsTask = true;
						// Waits until the running DrawPinsTask has returned from doInBackground,
						// then resets the flag itself, since a task already past its item loop
						// never clears it.
						try {drawPinsTask.get();} catch(Exception e) {e.printStackTrace();}
						cancelDrawPinsTask = false;
						drawPinsTask = new DrawPinsTask();
						drawPinsTask.execute();
					}
				}
				linearLayoutList.setVisibility(View.GONE);
			}
		});

		// initialize indicator views
		if(activeButton == 0)
			frameLayoutIndicatorDuration.setVisibility(View.VISIBLE);
		else if(activeButton == 2)
			frameLayoutIndicatorHeightDifference.setVisibility(View.VISIBLE);
		else if(activeButton == 3)
			frameLayoutIndicatorMap.setVisibility(View.VISIBLE);
		else
			frameLayoutIndicatorLength.setVisibility(View.VISIBLE);

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> av, View view, int position, long id) {

				RoutesListItem item = (RoutesListItem)av.getItemAtPosition(position);

				intent = TypeManager.getInstance(context).getIntent(item.getType(), item.getDetailUrl(), "", -1, -1, null);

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

		// check if a radius value was given and show the corresponding views
		if(radius != -1) {
			textViewRadius.setVisibility(View.VISIBLE);

			radarView.setVisibility(View.VISIBLE);
		}

		// if the active button is different to the map, we show the buttons, else we start the async task to show the pins
		if(activeButton != 3) {
			frameLayoutLoading.setVisibility(View.GONE);
			showButtons();
		} else {
			linearLayoutList.setVisibility(View.GONE);
			drawPinsTask = new DrawPinsTask();
			drawPinsTask.execute();
		}
	}

	private class DrawPinsTask extends AsyncTask<Void, Void, Integer> {

		@Override
		protected void onPreExecute() {
			// indicate that the task is running
			drawPinsTaskIsRunning = true;

			// show the initial loading screen
			frameLayoutLoadingMap.setVisibility(View.VISIBLE);

			// clear the map from any markers in it
			googleMap.clear();

			// add the user location information
			if(markerOptionsUserLocation.getPosition() != null) {
				googleMap.addMarker(markerOptionsUserLocation);
			}
		}

		@Override
		protected Integer doInBackground(Void... params) {
			listMarkerOptions = new ArrayList<MarkerOptions>();
			listMarkerItemIndex = new ArrayList<Integer>();
			hashMapMarkerMapping = new HashMap<String, Integer>();
			maxMinLatitudeSet = false;
			maxMinLongitudeSet = false;

			// wait for the adapter to finish, if needed
			while(!adapterLength.isFinished()) {
			}

			// Pins come from adapterLength, so they reflect its current filter, and
			// listMarkerItemIndex keeps the adapter position later used by the info window click.
			for(int i=0;i<adapterLength.getCount();i++) {
				if(onDestroy) {
					return -1;
				}
				// The caller waits for this task to return; the task then returns -1, and
				// onPostExecute ignores the partial marker list.
				if(cancelDrawPinsTask) {
					cancelDrawPinsTask = false;
					return -1;
				}
				RoutesListItem item = adapterLength.getItem(i);
				// only add entries with a valid latitude and longitude
				if(item.getLatitude() != -1 &&
						item.getLongitude() != -1) {

					double latitude = item.getLatitude();
					double longitude = item.getLongitude();

					listMarkerOptions.add(new MarkerOptions()
					.position(new LatLng(item.getLatitude(), item.getLongitude()))
					.title(item.getTitle()).snippet(item.getSubTitle())
					.icon(BitmapDescriptorFactory.fromResource(R.drawable.pin_blue_small)));
					listMarkerItemIndex.add(i);

					// latitude
					if(maxMinLatitudeSet) {
						// The else-if is valid because the first value set min and max equal, so a
						// later value can only exceed max or fall below min, not both.
						if(latitude > maxLat)
							maxLat = latitude;
						else if(latitude < minLat)
							minLat = latitude;
					} else {
						maxLat = latitude;
						minLat = latitude;
						maxMinLatitudeSet = true;
					}

					// longitude
					if(maxMinLongitudeSet) {
						if(longitude > maxLon)
							maxLon = longitude;
						else if(longitude < minLon)
							minLon = longitude;
					} else {
						maxLon = longitude;
						minLon = longitude;
						maxMinLongitudeSet = true;
					}
				}
			}

			// calculate min max lat lon from vincenty
			if(radius != -1 && userLocation != null) {
				// west
				double []vincentyReturn = vincentyDirectFormulae(userLocation.getLatitude(), userLocation.getLongitude(), -90, radius);
				double minLat = vincentyReturn[0];
				double minLon = vincentyReturn[1];
				// east
				vincentyReturn = vincentyDirectFormulae(userLocation.getLatitude(), userLocation.getLongitude(), 90, radius);
				double maxLat = vincentyReturn[0];
				double maxLon = vincentyReturn[1];

				latLngBounds = new LatLngBounds(new LatLng(minLat, minLon), new LatLng(maxLat, maxLon));
			} else {
				// When no pin had a valid position, the min/max fields keep their previous values
				// (0.0 initially), so these bounds are not derived from any pin.
				latLngBounds = new LatLngBounds(new LatLng(minLat, minLon), new LatLng(maxLat, maxLon));
			}

			return 0; // success
		}

		@Override
        protected void onPostExecute(Integer result) {
			// A cancelled or replaced task draws nothing and leaves the running flag to the new one.
			if(result != 0 || this != drawPinsTask) {
				return;
			}

			// draw pins
			for(int i=0;i<listMarkerOptions.size();i++) {
				// Maps each marker id to the adapterLength position of its item, so
				// onInfoWindowClick can find the item. The map is rebuilt for every run.
				hashMapMarkerMapping.put(googleMap.addMarker(listMarkerOptions.get(i)).getId(), listMarkerItemIndex.get(i));
			}

			// if we have a radius and the user location, then we zoom to the area defined by the latLngBounds
			if(radius != -1 && userLocation != null) {
				// Padding is 24 dp in pixels, rounded: for example density 2.0 gives (int)(48 +
				// 0.5) = 48 px.
				googleMap.moveCamera(CameraUpdateFactory.newLatLngBounds(latLngBounds, (int)(context.getResources().getDisplayMetrics().density*24.0f + 0.5f)));
				setRadiusText();
			} else { // else we zoom on the content pins
				// check to see how many markers there are. if there are more than 1, then we zoom in the area defined by the latLngBounds
				if(listMarkerOptions.size() > 0) {
					if(listMarkerOptions.size() > 1) {
						googleMap.moveCamera(CameraUpdateFactory.newLatLngBounds(latLngBounds, (int)(context.getResources().getDisplayMetrics().density*24.0f + 0.5f)));
					} else {
						googleMap.moveCamera(CameraUpdateFactory.newCameraPosition(
								new CameraPosition.Builder().target(listMarkerOptions.get(0).getPosition()).zoom(getResources().getInteger(R.integer.default_zoom)).bearing(0).tilt(0).build()));
					}
				}
			}

			// dismiss the initial loading screen
			frameLayoutLoadingMap.setVisibility(View.GONE);
			// When the activity opened directly on the map tab, the list loading screen is still
			// up until the first pin draw ends, and the buttons are only shown here.
			if(frameLayoutLoading.getVisibility() == View.VISIBLE) {
				frameLayoutLoading.setVisibility(View.GONE);
				showButtons();
			}

			// indicate that the task has finished
			drawPinsTaskIsRunning = false;
        }
	}

	private void setRadiusText() {
		LatLng centerCoordinate = googleMap.getCameraPosition().target;
		LatLng edgeCoordinate;
		// Measures from the map centre to the midpoint of the shorter screen edge, so the text
		// gives the radius of the largest circle that fits on screen.
		if(frameLayoutMapContainer.getWidth() < frameLayoutMapContainer.getHeight()) {
			edgeCoordinate = googleMap.getProjection().fromScreenLocation(new Point(0, frameLayoutMapContainer.getHeight()/2));
		} else {
			edgeCoordinate = googleMap.getProjection().fromScreenLocation(new Point(frameLayoutMapContainer.getWidth()/2, 0));
		}

		float []distance = new float[3];

		Location.distanceBetween(edgeCoordinate.latitude, edgeCoordinate.longitude, centerCoordinate.latitude, centerCoordinate.longitude, distance);

		// set different text, depending on the distance
		// if the distance is bigger than 1000 km, we return > 1000
		if(distance[0] <= 1000000.0f) {
			// lower than 1 kilometer we return in meters
			if(distance[0] < 1000.0f) { // meters
				textViewRadius.setText(unitsManager.getDistance2(Math.round(distance[0])) + " " + unitsManager.getMeterYard());
			} else { // kilometers
				textViewRadius.setText(decimalFormat.format(unitsManager.getDistance(distance[0] / 1000.0f)) + " " + unitsManager.getKilometerMile());
			}
		} else {
			textViewRadius.setText("> " + decimalFormat.format(unitsManager.getDistance(1000.0f)) + " " + unitsManager.getKilometerMile());
		}
	}

	/**
	 * Vincenty's direct solution on the WGS-84 ellipsoid: it returns {latitude, longitude} in
	 * degrees of the point reached from (lat1, lon1) after distance metres along the bearing in
	 * degrees.
	 */
	private double[] vincentyDirectFormulae(double lat1, double lon1, double bearing, double distance) {

		double a = 6378137.0;
	    double b = 6356752.3142;
	    double f = 1.0 / 298.257223563;
	    double s = distance;
	    double alpha1 = Math.toRadians(bearing);
	    double sinAlpha1 = Math.sin(alpha1);
	    double cosAlpha1 = Math.cos(alpha1);
	    double tanU1 = (1-f) * Math.tan(Math.toRadians(lat1));
	    double cosU1 = 1 / Math.sqrt((1 + tanU1*tanU1));
	    double sinU1 = tanU1*cosU1;
	    double sigma1 = Math.atan2(tanU1, cosAlpha1);
	    double sinAlpha = cosU1 * sinAlpha1;
	    double cosSqAlpha = 1 - sinAlpha*sinAlpha;
	    double uSq = cosSqAlpha * (a*a - b*b) / (b*b);
	    double A = 1 + uSq/16384*(4096+uSq*(-768+uSq*(320-175*uSq)));
	    double B = uSq/1024 * (256+uSq*(-128+uSq*(74-47*uSq)));

	    double sigma = s / (b*A);
	    double sigmaP = 2*Math.PI;
	    double sinSigma = 0;
	    double cosSigma = 0;
	    double cos2SigmaM = 0;

	    // Iterates until sigma changes by no more than 1e-12 radians.
	    while (Math.abs(sigma-sigmaP) > 1e-12) {
	      cos2SigmaM = Math.cos(2*sigma1 + sigma);
	      sinSigma = Math.sin(sigma);
	      cosSigma = Math.cos(sigma);
	      double deltaSigma = B*sinSigma*(cos2SigmaM+B/4*(cosSigma*(-1+2*cos2SigmaM*cos2SigmaM)-
	        B/6*cos2SigmaM*(-3+4*sinSigma*sinSigma)*(-3+4*cos2SigmaM*cos2SigmaM)));
	      sigmaP = sigma;
	      sigma = s / (b*A) + deltaSigma;
	    }

	    double tmp = sinU1*sinSigma - cosU1*cosSigma*cosAlpha1;
	    double lat2 = Math.atan2(sinU1*cosSigma + cosU1*sinSigma*cosAlpha1,
	      (1-f)*Math.sqrt(sinAlpha*sinAlpha + tmp*tmp));
	    double lambda = Math.atan2(sinSigma*sinAlpha1, cosU1*cosSigma - sinU1*sinSigma*cosAlpha1);
	    double C = f/16*cosSqAlpha*(4+f*(4-3*cosSqAlpha));
	    double L = lambda - (1-C) * f * sinAlpha *
	                        (sigma + C*sinSigma*(cos2SigmaM+C*cosSigma*(-1+2*cos2SigmaM*cos2SigmaM)));

	    // Adding 3π before the modulo keeps the operand positive, so the result lands in [-π, π).
	    double lon2 = (Math.toRadians(lon1) + L + 3*Math.PI)%(2*Math.PI) - Math.PI;  // normalise to -180...+180

	    return new double[]{Math.toDegrees(lat2), Math.toDegrees(lon2)};
	}

	private class LoadXmlTask extends AsyncTask<Void, Void, Integer> {

		@Override
		protected Integer doInBackground(Void... params) {
			// get XML string from web service
			Bundle bundle = getIntent().getExtras();
			url = bundle.getString("url");

			// This runs on a background thread and also calls findViewsByID and generateList, so
			// view lookups and parsing happen off the UI thread.
			data = HttpManager.getInstance(context).httpGetInputStream(url);

			if(data != null) { // success
				// caching
				// save web service result in cache
				if(CacheManager.getInstance(getApplicationContext()).saveInputStream(url, data)) { // if caching was successful, we retrieve the entry from the cache
					data = CacheManager.getInstance(getApplicationContext()).retrieveInputStream(url);
				}

				findViewsByID();
				if(!generateList())
					return 1;
			} else { // error, try to retrieve from cache
				// If the network fails, the cached copy of the same URL is used; with no cache
				// entry the error message is shown.
				data = CacheManager.getInstance(getApplicationContext()).retrieveInputStream(url);
				if(data == null)
					return 1;
				findViewsByID();
				if(!generateList())
					return 1;
			}

			// -1 means destroyed: onPostExecute then neither builds the view nor shows the error.
			if(onDestroy) {
				return -1;
			} else {
				return 0; // success
			}
        }

		@Override
        protected void onPostExecute(Integer result) {
			if(result == 0) { // success
				createView();
			} else if(result == 1) { // error
				LinearLayout linearLayoutLoading = (LinearLayout)findViewById(R.id.linearLayoutLoading);
				LinearLayout linearLayoutMessage = (LinearLayout)findViewById(R.id.linearLayoutMessage);
				linearLayoutLoading.setVisibility(View.GONE);
				linearLayoutMessage.setVisibility(View.VISIBLE);
			}
        }
	}

	@Override
	protected void performSearch() {

		// notify the listView so that the contents are updated
		adapterDuration.getFilter().filter(lastSearch);
		adapterLength.getFilter().filter(lastSearch);
		adapterHeightDifference.getFilter().filter(lastSearch);
		// Re-setting the current adapter makes the list refresh after the three filters are
		// applied.
		listView.setAdapter(listView.getAdapter());

		// remember the filter text
		currentFilterText = lastSearch;

		// if we are in map mode, then we update it
		if(linearLayoutList.getVisibility() == View.GONE && checkIfDataChanged()) {
			if(!drawPinsTaskIsRunning) {
				drawPinsTask = new DrawPinsTask();
				drawPinsTask.execute();
			} else {
				cancelDrawPinsTask = true;
				// Same wait as in the map button: until the running DrawPinsTask has returned.
				try {drawPinsTask.get();} catch(Exception e) {e.printStackTrace();}
				cancelDrawPinsTask = false;
				drawPinsTask = new DrawPinsTask();
				drawPinsTask.execute();
			}
		}
	}

	private boolean checkIfDataChanged() {
		boolean dataChanged;

		// Reports a change on the first call, or when the filter text differs ignoring case;
		// previousFilterText is updated only when a change is reported.
		if(currentFilterText.compareToIgnoreCase(previousFilterText) == 0 && !mapClickedForFirstTime) {
			dataChanged = false;
		} else {
			dataChanged = true;
		}

		// in any case, we set mapClickedForFirstTime  to false, as soon as we enter this function
		if(mapClickedForFirstTime)
			mapClickedForFirstTime = false;

		if(dataChanged)
			previousFilterText = currentFilterText;

		return dataChanged;
	}

	public void notifyDataSetChanged() {
		((BaseAdapter)listView.getAdapter()).notifyDataSetChanged();
		// Limits the RoutesListItem queue to the number of rows currently on screen.
		RoutesListItem.setMaxQueueSize(listView.getChildCount());
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// informs the adapter that the data may have changed while paused
		if(listView != null && listView.getAdapter() != null)
			((BaseAdapter)listView.getAdapter()).notifyDataSetChanged();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Set after super.onDestroy; background tasks read this flag to stop early.
		onDestroy = true;
	}
}
