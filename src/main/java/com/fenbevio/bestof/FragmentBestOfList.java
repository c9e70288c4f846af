package com.fenbevio.bestof;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Point;
import android.location.Location;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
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
import com.fenbevio.infowindow.InfoWindowAdapterCustom;
import com.fenbevio.main.CoverPicture;
import com.fenbevio.manager.CacheManager;
import com.fenbevio.manager.HttpManager;
import com.fenbevio.manager.TypeManager;
import com.fenbevio.manager.UnitsManager;
import com.fenbevio.radar.RadarView;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

/************************************************************************************************
 * FragmentBestOfList
 *
 * Displays a list and a map with best of tips.
 ************************************************************************************************/

public class FragmentBestOfList extends Fragment implements FragmentInterfaceBestOfList
{
	// The context of this fragment
	private Context context;
	// The root view of this fragment
	private View rootView;
	// The AsyncTask that loads the content of this fragment
	private LoadXmlTask loadXmlTask;
	// The async task that loads the header
	private LoadHeaderTask loadHeaderTask;
	// The bundle from the previous activity
	private Bundle extras;
	// The intent
	private Intent intent;
	// The InputStream of the XML document
	private InputStream data;
	// The reference to the map
	private GoogleMap googleMap;
	// The LayoutParams object for the 3 buttons at the bottom
	private LinearLayout.LayoutParams layoutParamsButton;
	// True if locked, false if unlocked
	private boolean locked = true;
	// True if onDestroy() is called, false if not
	private boolean onDestroy = false;
	// The AsyncTask to draw the pins on the map
	private DrawPinsTask drawPinsTask = null;
	// The LocationManager to get the user's last known location
	private LocationManager locationManager;
	// The layout that holds the 3 bottom bar buttons to switch between the list of tips and the map
	private LinearLayout linearLayoutButtons;
	// The layout that holds the lock button for the view pager
	private LinearLayout linearLayoutButtons2;
	// The layout that holds the list
	private LinearLayout linearLayoutList;
	// The ListView to display the list of tips
	private ListView listView;
	// The layout that holds the LoadingView to indicate that loading of the map view is busy
	private FrameLayout frameLayoutLoadingMap;
	// The layout that holds the loading view to indicate that loading of the fragment is busy
	private FrameLayout frameLayoutLoading;
	// The layout that holds the zoom in and out, and user location buttons on the map
	private FrameLayout frameLayoutMapContainer;
	// The id of the button that is selected
	private int activeButton;
	// A variable that defines the radius of which tips are displayed on the map view
	private int radius;
	// The 3 buttons at the bottom
	private FrameLayout frameLayoutAz, frameLayoutDistance, frameLayoutMap;
	// The icons on the 3 buttons at the bottom
	private ImageView imageViewAz, imageViewDistance, imageViewMap;
	// The indicators at the bottom that indicate which button is active
	private FrameLayout frameLayoutIndicatorAz, frameLayoutIndicatorDistance, frameLayoutIndicatorMap;
	// The Layout for the zoom in button in the map view
	private FrameLayout frameLayoutZoomIn;
	// The ImageView for the zoom in button in the map view
	private ImageView imageViewZoomIn;
	// The Layout for the zoom out button in the map view
	private FrameLayout frameLayoutZoomOut;
	// The ImageView for the zoom out button in the map view
	private ImageView imageViewZoomOut;
	// The Layout for the user location button in the map view
	private FrameLayout frameLayoutUserLocation;
	// The Layout for the lock button
	private FrameLayout frameLayoutLock;
	// The imageView for the lock button
	private ImageView imageViewLock;
	// A frameLayout that when visible blocks touches of the swipeable views behind this view
	private FrameLayout frameLayoutLockOverlay;
	// The TextView that displays the radius of the circle in the map view
	private TextView textViewRadius;
	// The custom view for the radar in the map view
	private RadarView radarView;
	// The FrameLayout that holds the ImageView for the header
	private FrameLayout frameLayoutHeader;
	// The ImageView that loads the background for the header
	private ImageView imageViewHeader;
	// The loading view for the header
	private FrameLayout frameLayoutLoadingHeader;
	// This list object contains all marker options to store every marker that should be added to the map
	private List<MarkerOptions> listMarkerOptions;
	// The list that keeps track which MarkerOption in listMarkerOptions refers to which item in the ListView
	private HashMap<String,Integer> hashMapMarkerMapping;
	// The adapter position of the item behind each MarkerOptions in listMarkerOptions
	private List<Integer> listMarkerItemIndex;
	// The min and max Latitude and Longitude of all markers
	private double maxLat, minLat, maxLon, minLon;
	// The bounds to which the map should zoom in to see all markers
	private LatLngBounds latLngBounds;
	// True if maxLat and minLat have been set, false if not
	private boolean maxMinLatitudeSet = false;
	// True if maxLon and minLon have been set, false if not
	private boolean maxMinLongitudeSet = false;
	// The list of items used by the list to display which has been sorted on AZ
	private List<BestOfListItem> listBestOfListAz = new ArrayList<BestOfListItem>();
	// The list of items used to sort on distance
	private List<BestOfListItem> listBestOfListDistance = new ArrayList<BestOfListItem>();
	// The adapters for the ListView
	private BestOfListAdapter adapterAz, adapterDistance;
	// The filterString used for the adapters that filter the list
	private String currentFilterText = "";
	// The filterString used for the adapters that filter the list
	private String previousFilterText = "";
	// True if we need to cancel the DrawPinsTask
	private volatile boolean cancelDrawPinsTask = false;
	// True if the DrawPinsTask is running
	private boolean drawPinsTaskIsRunning = false;
	// True if the tips have latitude and longitude, false if not
	private boolean latLngAvailable = false;
	// The user's last known location
	private Location userLocation;
	// The marker options to represent the user's location
	private MarkerOptions markerOptionsUserLocation;
	// Used to format the distance values
	private DecimalFormat decimalFormat = new DecimalFormat("0.0");
	// True until the map button is clicked for the first time, so that the pins are drawn at least once
	private boolean mapClickedForFirstTime = true;
	// This variable will hold the position of this instance of FragmentBestOfList, so that we can manipulate certain things. For example the view pager lock/unlock.
	private int position;
	// True if the list can be sorted by distance and shown on the map, false if not
	private boolean sortable = false;
    // The height of the header image at a width of 640
    private int headerHeight = -1;
	// The url from where the header image will be downloaded
	private String headerBackgroundImage = null;
	// The type of which the event started if you click on the image
	private String headerType = null;
	// The url where you end up if you click on the image
	private String headerUrl = null;
	// A bitmap to load the header image
	private Bitmap bitmap;
	// The UnitsManager object that retrieves the correct text for km/mile and converts the values
	private UnitsManager unitsManager;
	// Defines whether or not the zoom in button is active
	private boolean zoomInActive;
	// Defines whether or not the zoom out button is active
	private boolean zoomOutActive;
	// The url of the XML file
	private String url;

	/****************************************************************************************************************************
	 * onCreate()
	 *
	 * Called when the Fragment is created for the first time use.
	 *
	 * @param Bundle savedInstanceState The previous saved state
	 ****************************************************************************************************************************/

	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		// The application context is kept because the background tasks use it after the activity
		// may be gone.
		context = getActivity().getApplicationContext();
	}

	/***************************************************************************************************************************
	 * onCreateView()
	 *
	 * The system calls this when it's time for the Fragment to draw its UI.
	 *
	 * @param LayoutInflater inflater The LayoutInflater object that can be used to inflate any views in the fragment,
	 * @param ViewGroup container viewGroup The This is the parent view that the Fragment's UI should be attached to,
	 * @param Bundle savedInstanceState The Bundle that provides data about the previous instance of the Fragment.
	 * @return View The inflated XML layout definition for the Fragment
	 ***************************************************************************************************************************/

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) 
	{
		// Inflate the layout for this fragment
		rootView = inflater.inflate(R.layout.fragment_best_of_list, container, false);

		// Obtain the map from the map fragment of the parent activity, if there is one
		if (getActivity().getSupportFragmentManager().findFragmentById(R.id.map) != null)
		{
			// The map comes from the activity's fragment. When there is no such fragment,
			// googleMap stays null and createView() skips all map features.
			NiceSupportMapFragment supportMapFragment = (NiceSupportMapFragment) getActivity().getSupportFragmentManager().findFragmentById(R.id.map);
			googleMap = supportMapFragment.getMap();
		}
		// Start from empty lists, because the fragment instance can outlive its view
		listBestOfListAz.clear();
		listBestOfListDistance.clear();
		// Execute the loadXmlTask in the background
		loadXmlTask = new LoadXmlTask();
		// The views are looked up only after the XML has loaded, in onPostExecute, so only
		// rootView exists at this point.
		loadXmlTask.execute();

		return rootView;
	}

	/***************************************************************************************************************************
	 * generateList()
	 *
	 * Generates the list using an XML document.
	 *
	 * @return boolean True if the list is successfully created, false if not
	 ***************************************************************************************************************************/

	private boolean generateList()
	{
		// The UnitsManager that retrieves the correct text for km/mile and converts the values
		unitsManager = UnitsManager.getInstance(context);
		
		// Retrieve the radius
		radius = extras.getInt("radius", -1);

		// Retrieve which button was the last active button so that we can select the proper button to start the activity the right way
		activeButton = extras.getInt("activeButton", -1);

		// Define a MarkerOptions object to represent the user's location
		markerOptionsUserLocation = new MarkerOptions();
		markerOptionsUserLocation.icon(BitmapDescriptorFactory.fromResource(R.drawable.user_location));
		markerOptionsUserLocation.anchor(0.5f, 0.5f);

		// Get the user's location. Choose the most recent one 
		Location locationGps = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
		Location locationNetwork = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
		// If neither provider has a fix, userLocation stays null and the marker has no position.
		// Later code checks getPosition() or userLocation for null before using either.
		if (locationGps != null) 
		{
			if (locationNetwork != null) 
			{
				// When both providers have a fix, the newer one is used, judged by getTime().
				if (locationGps.getTime() > locationNetwork.getTime()) 
				{
					markerOptionsUserLocation.position(new LatLng(locationGps.getLatitude(), locationGps.getLongitude()));
					userLocation = locationGps;
				} 
				else 
				{
					markerOptionsUserLocation.position(new LatLng(locationNetwork.getLatitude(), locationNetwork.getLongitude()));
					userLocation = locationNetwork;
				}
			}
			else
			{
				markerOptionsUserLocation.position(new LatLng(locationGps.getLatitude(), locationGps.getLongitude()));
				userLocation = locationGps;
			}
		}
		else
		{
			if (locationNetwork != null)
			{
				markerOptionsUserLocation.position(new LatLng(locationNetwork.getLatitude(), locationNetwork.getLongitude()));
				userLocation = locationNetwork;
			}
		}

		try
		{
			// Instantiate a new XmlPullParser object using a new instance of XmlPullParserFactory
			XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
			factory.setNamespaceAware(true);
			XmlPullParser parser = factory.newPullParser();

			// Set the InputStream as the input for the parser
			parser.setInput(data, null);

			// The following values are needed temporarily before we create a new BestOfListItem object
			String imageUrl = "";
			String title = "";
			String subTitle = "";
			String stringLat = "";
			String stringLng = "";
			String detailUrl = "";
			String keywords = "";
			String type = "";
			String pathAddition = "";
			int backgroundColor = -1;
			int iconResourceId = -1;
			boolean usesLocation = false;
			boolean hasSubElements = false;

			// Get the eventType
			int eventType = parser.getEventType();

			// While it's not the end of the document
			while (eventType != XmlPullParser.END_DOCUMENT)
			{
				// Depending on what type of event it is, do something
				// Check if it is an start tag
				if (eventType == XmlPullParser.START_TAG)
				{
					if (parser.getName().compareToIgnoreCase("imageUrl") == 0) // The image url of the tip
					imageUrl = parser.nextText();
					else if (parser.getName().compareToIgnoreCase("title") == 0) // The title of the tip
					title = parser.nextText();
					else if (parser.getName().compareToIgnoreCase("subTitle") == 0) // The subtitle of the tip
					subTitle = parser.nextText();
					else if (parser.getName().compareToIgnoreCase("latitude") == 0) // The latitude of the tip
					{
						stringLat = parser.nextText();
					}
					else if (parser.getName().compareToIgnoreCase("longitude") == 0) // The longitude of the tip
					{
						stringLng = parser.nextText();
					}
					else if (parser.getName().compareToIgnoreCase("detailUrl") == 0) // The detail URL of the tip
					detailUrl = parser.nextText();
					else if (parser.getName().compareToIgnoreCase("keywords") == 0) // The keywords of the tip
					keywords = parser.nextText();
					else if (parser.getName().compareToIgnoreCase("type") == 0 && hasSubElements) // The type of the tip
					type = parser.nextText();
					else if (parser.getName().compareToIgnoreCase("pathAddition") == 0) // The path addition of the tip
					{
						pathAddition = parser.nextText();
					}
					else if (parser.getName().compareToIgnoreCase("backgroundColor") == 0) // The background color of the event
					{
						backgroundColor = Color.parseColor(parser.nextText());
					}
					else if (parser.getName().compareToIgnoreCase("icon") == 0) // The name of the icon of the event
					{
						try
						{
							Class<R.drawable> res = R.drawable.class;
							// The icon text is cut at the first dot, so "pin.png" looks up the
							// field "pin" in R.drawable by reflection. If the lookup fails,
							// iconResourceId keeps its previous value, which is -1 after each
							// reset.
							Field field = res.getField(parser.nextText().split("\\.")[0]);
							iconResourceId = field.getInt(null);
						}
						catch (Exception exception)
						{
							exception.printStackTrace();
						}
					}
					else if (parser.getName().compareToIgnoreCase("usesLocation") == 0) // If the event uses location or not (1 for true)
					{
						if (Integer.parseInt(parser.nextText()) == 1)
						usesLocation = true;
					}
					else if (parser.getName().compareToIgnoreCase("sortable") == 0) // Is 1 if the list can be sorted by distance, only read before the elements
					{
						// sortable is only set from a sortable tag that comes before the elements
						// tag. Per-element sortable tags are ignored.
						if (parser.nextText().compareToIgnoreCase("1") == 0 && !hasSubElements)
						sortable = true;
					}
					else if (parser.getName().compareToIgnoreCase("elements") == 0)
					{
						// hasSubElements is never reset, so it stays true for the rest of the
						// document.
						hasSubElements = true;
					}
				}
				// Check if it is an end tag
				else if (eventType == XmlPullParser.END_TAG)
				{
					// End tag
					// If the last child is reached
					if (parser.getName().compareToIgnoreCase("element") == 0)
					{
						String distanceString = "";
						double latitude, longitude;
						float distance;

						// Try to get the latitude and longitudes of the current item
						try
						{
							latitude = Double.parseDouble(stringLat);
							longitude = Double.parseDouble(stringLng);

							// Try to compute the distance between the user's location and the current item's location
							float[] results = new float[3];
							// This is set only after both coordinates parsed. A single item with
							// valid coordinates is enough to allow the map.
							latLngAvailable = true;

							try
							{
								Location.distanceBetween(userLocation.getLatitude(), userLocation.getLongitude(), latitude, longitude, results);
								// distanceBetween returns meters in results[0]. Dividing by 1000
								// gives km, for example 2350 m becomes 2.35 km. getDistance() then
								// converts the value to the user's units.
								distance = results[0] / 1000; // Distance is in km
								// Format the distance in the user's units
								distanceString = (decimalFormat.format(unitsManager.getDistance(distance)) + " " + unitsManager.getKilometerMile());
							}
							// If there is no user location, use the circumference of the earth as distance
							catch (NullPointerException exception)
							{
								exception.printStackTrace();
								// 40075 km is larger than any distance between two points on the
								// earth's surface, whose maximum is about 20038 km. An item
								// without a usable user location therefore always has a larger
								// distance than any item with one. No distance text is set in this
								// case, so distanceString stays empty.
								distance = 40075f;
							}
						}
						catch (Exception exception)
						{
							exception.printStackTrace();
							// -1 marks a missing coordinate for both latitude and longitude.
							// DrawPinsTask skips items marked this way.
							latitude = -1;
							longitude = -1;
							// Without a location use the circumference of the earth as distance
							distance = 40075f;
						}

						// Define a BestOfListItem with the values that were parsed
						BestOfListItem bestOfListItem = new BestOfListItem(imageUrl, title, subTitle, latitude, longitude, distance, distanceString, detailUrl, keywords, type, pathAddition, backgroundColor, iconResourceId, usesLocation);

						// Add the item to the list
						listBestOfListAz.add(bestOfListItem);
						// Items go into the distance list only when the document is sortable.
						// Otherwise only listBestOfListAz holds them.
						if (sortable)
						listBestOfListDistance.add(bestOfListItem);

						// Reset all values to their default values so that we don't have to worry about things going wrong in the next iterations of parsing
						imageUrl = "";
						title = "";
						subTitle = "";
						stringLat = "";
						stringLng = "";
						detailUrl = "";
						keywords = "";
						type = "";
						pathAddition = "";
						backgroundColor = -1;
						iconResourceId = -1;
						usesLocation = false;
					}
				}
				// Update the eventType to the next event
				eventType = parser.next();
			}
		}
		catch (XmlPullParserException exception)
		{
			exception.printStackTrace();
			return false;
		}
		catch (IOException exception)
		{
			exception.printStackTrace();
			return false;
		}

		// Both lists are sorted only for sortable documents. Otherwise the A–Z list keeps document
		// order.
		if (sortable)
		{
			// Sort the list Az
			Collections.sort(listBestOfListAz, ComparatorAz.getInstance());
			// Sort the list Distance
			Collections.sort(listBestOfListDistance, ComparatorDistance.getInstance());
		}

		// Pass the context and this fragment to BestOfListItem
		if (listBestOfListAz.size() > 0)
		{
			// The static context and fragment are set only when at least one item exists.
			BestOfListItem.setContext(context);
			BestOfListItem.setFragmentBestOfList(this);
		}

		return true;
	}

	/****************************************************************************************************************************
	 * findViewsByID()
	 * 
	 * Define all views that we'll need later.
	 * 
	 * @param View view The rootView
	 ****************************************************************************************************************************/

	private void findViewsByID(View view)
	{
		// The layout inflater
		LayoutInflater layoutInflater = getActivity().getLayoutInflater();
		// Define the LayoutParams object for the buttons at the bottom
		layoutParamsButton = new LinearLayout.LayoutParams(getResources().getDimensionPixelSize(R.dimen.bottom_bar_button_width_icon), LinearLayout.LayoutParams.MATCH_PARENT);

		// The linear layout that holds all sorting buttons
		linearLayoutButtons = (LinearLayout) view.findViewById(R.id.linearLayoutButtons);
		// The buttons that can be used to sort the list
		frameLayoutAz = (FrameLayout) layoutInflater.inflate(R.layout.frame_layout_bottom_bar_button_icon, null);
		frameLayoutDistance = (FrameLayout) layoutInflater.inflate(R.layout.frame_layout_bottom_bar_button_icon, null);
		frameLayoutMap = (FrameLayout) layoutInflater.inflate(R.layout.frame_layout_bottom_bar_button_icon, null);
		// The icons on the buttons in the bottom bar that sort the list
		imageViewAz = (ImageView) frameLayoutAz.findViewById(R.id.imageViewIcon);
		imageViewDistance = (ImageView) frameLayoutDistance.findViewById(R.id.imageViewIcon);
		imageViewMap = (ImageView) frameLayoutMap.findViewById(R.id.imageViewIcon);
		// The indicators at the bottom that indicate which button is active
		frameLayoutIndicatorAz = (FrameLayout) frameLayoutAz.findViewById(R.id.frameLayoutIndicator);
		frameLayoutIndicatorDistance = (FrameLayout) frameLayoutDistance.findViewById(R.id.frameLayoutIndicator);
		frameLayoutIndicatorMap = (FrameLayout) frameLayoutMap.findViewById(R.id.frameLayoutIndicator);
		// The listview that displays the list
		listView = (ListView) view.findViewById(R.id.listView);
		// The loading view that indicates to the user that the fragment is busy loading
		frameLayoutLoading = (FrameLayout) view.findViewById(R.id.frameLayoutLoading);
		// The linear layout that holds the list
		linearLayoutList = (LinearLayout) view.findViewById(R.id.linearLayoutList);
		// The loading view that indicates to the user that the map has not yet been loaded
		frameLayoutLoadingMap = (FrameLayout) view.findViewById(R.id.frameLayoutLoadingMap);
		// Stores the formatted radius to display to the user
		textViewRadius = (TextView) view.findViewById(R.id.textViewRadius);
		// This custom View will rotate to represent the behavior of a radar
		radarView = (RadarView) view.findViewById(R.id.radarView);
		// The FrameLayout that holds the ImageView for the header
		frameLayoutHeader = (FrameLayout) view.findViewById(R.id.frameLayoutHeader);
		// The loading view for the bitmap of the header
		frameLayoutLoadingHeader = (FrameLayout) view.findViewById(R.id.frameLayoutLoadingHeader);
		// The ImageView that loads the background for the header
		imageViewHeader = (ImageView) view.findViewById(R.id.imageViewHeader);
		// The Layout for the zoom in button in the map view
		frameLayoutZoomIn = (FrameLayout) view.findViewById(R.id.frameLayoutZoomIn);
		// The ImageView for the zoom in button in the map view
		imageViewZoomIn = (ImageView) view.findViewById(R.id.ImageViewZoomIn);
		// The Layout for the zoom out button in the map view
		frameLayoutZoomOut = (FrameLayout) view.findViewById(R.id.frameLayoutZoomOut);
		// The ImageView for the zoom out button in the map view
		imageViewZoomOut = (ImageView) view.findViewById(R.id.imageViewZoomOut);
		// The Layout for the user location button in the map view
		frameLayoutUserLocation = (FrameLayout) view.findViewById(R.id.frameLayoutUserLocation);
		// The frameLayout that holds the zoom in and out, and location button
		frameLayoutMapContainer = (FrameLayout) view.findViewById(R.id.frameLayoutMapContainer);
		// The layout that holds the lock button for the view pager
		linearLayoutButtons2 = (LinearLayout) view.findViewById(R.id.linearLayoutButtons2);
		// The Layout for the lock button
		frameLayoutLock = (FrameLayout) layoutInflater.inflate(R.layout.frame_layout_bottom_bar_button_icon, null);
		// The imageView for the lock button
		imageViewLock = (ImageView) frameLayoutLock.findViewById(R.id.imageViewIcon);
		imageViewLock.setImageResource(R.drawable.icon_lock);
		frameLayoutLock.setLayoutParams(layoutParamsButton);
		// The lock button is added hidden. Only the map view, either by click or as the starting
		// button, makes it visible.
		linearLayoutButtons2.addView(frameLayoutLock);
		frameLayoutLock.setVisibility(View.GONE);
		// A frameLayout that when visible blocks touches of the swipeable views behind this view
		frameLayoutLockOverlay = (FrameLayout) view.findViewById(R.id.frameLayoutLockOverlay);
	}

	/***************************************************************************************************************************
	 * createView()
	 * 
	 * Creates the view.
	 ***************************************************************************************************************************/

	private void createView()
	{
		// If a header should be used
		if (headerBackgroundImage != null)
		{
			// Get the width of the displayed
			Display display = getActivity().getWindowManager().getDefaultDisplay();
			int displayWidth = display.getWidth();

			// Calculate the height that the ImageView is supposed to be
			int headerHeightInPixels = Math.round((displayWidth / 640f) * headerHeight);

			// Now set the height of the ImageView
			LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(displayWidth, headerHeightInPixels);
			frameLayoutHeader.setLayoutParams(layoutParams);
			frameLayoutHeader.setVisibility(View.VISIBLE);
			
			// Instantiate an AsynchTask to load the header image
			loadHeaderTask = new LoadHeaderTask();
			loadHeaderTask.execute();
		}
		
		adapterAz = new BestOfListAdapter(context, listBestOfListAz);
		// Set the onItemClickListener
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() 
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) 
			{
				// Retrieve the BestOfListItem that the user has clicked
				BestOfListItem bestOfListItem = (BestOfListItem) parent.getItemAtPosition(position);
				// Pass the usesLocation value to the TypeManager
				TypeManager.getInstance(getActivity()).setUsesLocation(bestOfListItem.getUsesLocation());
				// Start the intent
				intent = TypeManager.getInstance(getActivity()).getIntent(bestOfListItem.getType(), bestOfListItem.getDetailUrl(), bestOfListItem.getPathAddition(), -1, -1, null);
				if (intent != null)
				{
					// Set the intent to ignore count
					if (intent.getExtras() != null && intent.getExtras().getBoolean("ignoreOnRestartForCount"))
					{
						((CoverPicture)getActivity()).setIgnoreOnRestartForCount();
						startActivity(intent);
					}
					else // Start the intent normally
					{
						startActivity(intent);
					}
				}
			}
		});

		// If there are items with latitude and longitude values, and thus the event is sortable and that we can display a map
		if (sortable && latLngAvailable && googleMap != null) 
		{
			// Remove the default zoom controls
			googleMap.getUiSettings().setZoomControlsEnabled(false);
			// Set the map type to HYBRID
			googleMap.setMapType(GoogleMap.MAP_TYPE_HYBRID);
			// Set the custom infoWindow adapter
			googleMap.setInfoWindowAdapter(new InfoWindowAdapterCustom(getActivity(), true));

			// Set the OnClickListener for the zoom in and out buttons
			frameLayoutZoomIn.setOnClickListener(new View.OnClickListener() 
			{
				@Override
				public void onClick(View view) 
				{
					googleMap.animateCamera(CameraUpdateFactory.zoomIn());
				}
			});
			frameLayoutZoomOut.setOnClickListener(new View.OnClickListener() 
			{
				@Override
				public void onClick(View view) 
				{
					googleMap.animateCamera(CameraUpdateFactory.zoomOut());
				}
			});

			// Set the OnClickListener for the user location button in the map view
			frameLayoutUserLocation.setOnClickListener(new View.OnClickListener() 
			{
				@Override
				public void onClick(View view) 
				{
					// The user location button does nothing when no location fix was found.
					if (markerOptionsUserLocation.getPosition() != null)
					googleMap.animateCamera(CameraUpdateFactory.newLatLng(markerOptionsUserLocation.getPosition()));
				}
			});

			// Update the zoom buttons and the radius text when the camera changes
			googleMap.setOnCameraChangeListener(new GoogleMap.OnCameraChangeListener() 
			{
				@Override
				public void onCameraChange(CameraPosition position) 
				{
					// The zoom-in button turns inactive at the map's maximum zoom. It is
					// re-enabled only when it was inactive, which avoids reloading the drawables
					// on every camera move.
					if (googleMap.getCameraPosition().zoom >= googleMap.getMaxZoomLevel())
					{
						frameLayoutZoomIn.setForeground(null);
						imageViewZoomIn.setBackgroundResource(R.drawable.background_map_button_inactive);
						zoomInActive = false;
					}
					else if (!zoomInActive) // If it wasn't already active
					{
						frameLayoutZoomIn.setForeground(getResources().getDrawable(R.drawable.foreground_button_selector));
						imageViewZoomIn.setBackgroundResource(R.drawable.background_map_button);
						zoomInActive = true;
					}
					
					// The zoom-out button follows the same rule at the minimum zoom.
					if (googleMap.getCameraPosition().zoom <= googleMap.getMinZoomLevel())
					{
						frameLayoutZoomOut.setForeground(null);
						imageViewZoomOut.setBackgroundResource(R.drawable.background_map_button_inactive);
						zoomOutActive = false;
					}
					else if (!zoomOutActive) // If it wasn't already active
					{
						frameLayoutZoomOut.setForeground(getResources().getDrawable(R.drawable.foreground_button_selector));
						imageViewZoomOut.setBackgroundResource(R.drawable.background_map_button);
						zoomOutActive = true;
					}
					
					setRadiusText();
				}
			});

			// Set the OnClickListener for the infoWindow
			googleMap.setOnInfoWindowClickListener(new GoogleMap.OnInfoWindowClickListener() 
			{
				@Override
				public void onInfoWindowClick(Marker marker) 
				{
					// Get the mapping of the selected marker
					int index = hashMapMarkerMapping.get(marker.getId());
					// Retrieve the BestOfListItem that corresponds with the marker
					BestOfListItem bestOfListItem = (BestOfListItem) adapterDistance.getItem(index);
					// Create the intent and start the intent
					intent = TypeManager.getInstance(getActivity()).getIntent(bestOfListItem.getType(), bestOfListItem.getDetailUrl(), bestOfListItem.getPathAddition(), -1, -1, null);
					if (intent != null)
					{
						// Set the intent to ignore count
						if (intent.getExtras() != null && intent.getExtras().getBoolean("ignoreOnRestartForCount"))
						{
							((CoverPicture)getActivity()).setIgnoreOnRestartForCount();
							startActivity(intent);
						}
						else // Start the intent normally
						{
							startActivity(intent);
						}
					}
				}
			});

			adapterDistance = new BestOfListAdapter(context, listBestOfListDistance);

			// activeButton 0 selects A–Z and 2 selects the map. Any other value, including the -1
			// default, selects the distance list.
			if (activeButton == 0)
				listView.setAdapter(adapterAz);
			else
				listView.setAdapter(adapterDistance);

			// Enable the text filter
			listView.setTextFilterEnabled(true);

			frameLayoutAz.setLayoutParams(layoutParamsButton);
			linearLayoutButtons.addView(frameLayoutAz);
			imageViewAz.setImageResource(R.drawable.icon_az);
			frameLayoutAz.setOnClickListener(new View.OnClickListener() 
			{
				@Override
				public void onClick(View v) 
				{
					// Show the corresponding indicator at the bottom
					frameLayoutIndicatorDistance.setVisibility(View.GONE);
					frameLayoutIndicatorMap.setVisibility(View.GONE);
					frameLayoutIndicatorAz.setVisibility(View.VISIBLE);

					// Set the list adapter
					listView.setAdapter(adapterAz);
					linearLayoutList.setVisibility(View.VISIBLE);

					// The lock button is shown only with the map. Leaving the map restores
					// swiping, but only when the lock was off, because the map had disabled it
					// only in that case.
					if (frameLayoutLock.getVisibility() == View.VISIBLE)
					{
						frameLayoutLock.setVisibility(View.GONE);
						if (!locked) // Unlock the ViewPager
							((CoverPicture) getActivity()).getViewPager().setSwipeable(true);
					}
				}
			});	

			frameLayoutDistance.setLayoutParams(layoutParamsButton);
			linearLayoutButtons.addView(frameLayoutDistance);
			imageViewDistance.setImageResource(R.drawable.icon_crosshair);
			frameLayoutDistance.setOnClickListener(new View.OnClickListener() 
			{
				@Override
				public void onClick(View v) 
				{
					// Show the corresponding indicator at the bottom
					frameLayoutIndicatorAz.setVisibility(View.GONE);
					frameLayoutIndicatorMap.setVisibility(View.GONE);
					frameLayoutIndicatorDistance.setVisibility(View.VISIBLE);

					// Set the list adapter
					listView.setAdapter(adapterDistance);
					linearLayoutList.setVisibility(View.VISIBLE);

					if (frameLayoutLock.getVisibility() == View.VISIBLE)
					{
						frameLayoutLock.setVisibility(View.GONE);
						if (!locked) // Unlock the ViewPager
							((CoverPicture) getActivity()).getViewPager().setSwipeable(true);
					}
				}
			});

			frameLayoutMap.setLayoutParams(layoutParamsButton);
			linearLayoutButtons.addView(frameLayoutMap);
			imageViewMap.setImageResource(R.drawable.icon_map);
			frameLayoutMap.setOnClickListener(new View.OnClickListener() 
			{
				@Override
				public void onClick(View v) 
				{
					// Show the corresponding indicator at the bottom
					frameLayoutIndicatorAz.setVisibility(View.GONE);
					frameLayoutIndicatorDistance.setVisibility(View.GONE);
					frameLayoutIndicatorMap.setVisibility(View.VISIBLE);

					// checkIfDataChanged() always returns true on the first call, so the pins are
					// drawn on the first map click.
					if (checkIfDataChanged()) // If the filter changed or it is the first time the use is clicking on the button, we should update the map
					{
						if (!drawPinsTaskIsRunning) // If not already running
						{
							// Call the AsyncTask to draw pins onPostExecute on the map
							drawPinsTask = new DrawPinsTask();
							drawPinsTask.execute();
						}
						else
						{
							// Cancel the previous task if it is running
							cancelDrawPinsTask = true;
							// Wait until the running DrawPinsTask has returned from doInBackground
							try
							{
								drawPinsTask.get();
							}
							catch (Exception exception)
							{
								exception.printStackTrace();
							}
							cancelDrawPinsTask = false;
							drawPinsTask = new DrawPinsTask();
							drawPinsTask.execute();
						}
					}

					// Make the linear layout that holds the list invisible
					linearLayoutList.setVisibility(View.GONE);

					// Swiping is disabled only when the lock is off. With the lock on, the overlay
					// already blocks touches on the map.
					if (frameLayoutLock.getVisibility() == View.GONE)
					{
						frameLayoutLock.setVisibility(View.VISIBLE);
						if (!locked) // Lock the ViewPager
							((CoverPicture) getActivity()).getViewPager().setSwipeable(false);
					}
				}
			});	

			frameLayoutLock.setOnClickListener(new View.OnClickListener() 
			{
				@Override
				public void onClick(View view) 
				{
					// locked true means the overlay covers the map and the ViewPager swipes.
					// Unlocking removes the overlay and stops swiping so map gestures reach the
					// map.
					if (locked)
					{
						// Make sure the overlay is accessible now so we can click on the map
						frameLayoutLockOverlay.setVisibility(View.GONE);
						// This toggles the swipeability of the ViewPager
						((CoverPicture)getActivity()).getViewPager().setSwipeable(false);
						// Set the icon to the unlocked icon
						imageViewLock.setImageResource(R.drawable.icon_unlock);
						locked = false;
					}
					else
					{
						// Make sure the overlay is visible again so that we can't click on the map
						frameLayoutLockOverlay.setVisibility(View.VISIBLE);
						// This toggles the swipeability of the ViewPager
						((CoverPicture) getActivity()).getViewPager().setSwipeable(true);
						// Set the icon to the locked icon
						imageViewLock.setImageResource(R.drawable.icon_lock);
						locked = true;
					}
				}
			});

			// Show the active button
			if (activeButton == 0) // A to Z
			frameLayoutIndicatorAz.setVisibility(View.VISIBLE);
			else if (activeButton == 2) // Map
			{
				frameLayoutIndicatorMap.setVisibility(View.VISIBLE);
				if (frameLayoutLock.getVisibility() == View.GONE)
				frameLayoutLock.setVisibility(View.VISIBLE);
			}
			else // Distance
			frameLayoutIndicatorDistance.setVisibility(View.VISIBLE);

			// Set the text and radar view to visible
			if (radius != -1)
			{
				textViewRadius.setVisibility(View.VISIBLE);
				radarView.setVisibility(View.VISIBLE);
			}

			// When the map is the starting view, the full-screen loading view stays visible.
			// DrawPinsTask hides it in onPostExecute.
			if (activeButton != 2)
			frameLayoutLoading.setVisibility(View.GONE);
			else
			{
				// Make the linear layout that holds the list invisible
				linearLayoutList.setVisibility(View.GONE);
				// Call the AsyncTask to draw pins onPostExecute on the map
				drawPinsTask = new DrawPinsTask();
				drawPinsTask.execute();
			}
		}
		else 
		{
			// Hide the buttons
			rootView.findViewById(R.id.frameLayoutButtons).setVisibility(View.GONE);
			// Set the list adapter to Az
			listView.setAdapter(adapterAz);
			// Hide the loading view
			frameLayoutLoading.setVisibility(View.GONE);
		}

		// Add this FragmentBestOfList to the list of instances of FragmentBestOfList
		((CoverPicture)getActivity()).addBestOfList(position, this);
	}

	/****************************************************************************************************************************
	 * setRadiusText()
	 * 
	 * Always sets the text of textViewRadius to the current radius value the user is seeing in the map view.
	 ****************************************************************************************************************************/

	private void setRadiusText()
	{
		// Calculate the center of the screen, or the center of the map
		LatLng latLngCenter = googleMap.getCameraPosition().target;
		// The other LatLng we will need to calculated the radius
		LatLng latLngReference;
		// Now check if the screen is in landscape or portrait mode (the smaller side will represent the radius in case of landscape, and the other way around in case of portrait)
		if (frameLayoutMapContainer.getWidth() < frameLayoutMapContainer.getHeight())
		{
			// Portrait mode
			latLngReference = googleMap.getProjection().fromScreenLocation(new Point(0, frameLayoutMapContainer.getHeight()/2));
		}
		else
		{
			// Landscape mode
			latLngReference = googleMap.getProjection().fromScreenLocation(new Point(frameLayoutMapContainer.getWidth()/2, 0));
		}
		// Get the distance between the two locations
		float[] results = new float[3];
		Location.distanceBetween(latLngReference.latitude, latLngReference.longitude, latLngCenter.latitude, latLngCenter.longitude, results);
		// The radius: results[0] (in meters)
		if (results[0] <= 1000000)
		{
			// Show the radius in km from 1 km on, otherwise in meters
			if (results[0] >= 1000)
			textViewRadius.setText(decimalFormat.format(unitsManager.getDistance(results[0]/1000f)) + " " + unitsManager.getKilometerMile());
			else
			textViewRadius.setText(unitsManager.getDistance2(Math.round(results[0])) + " " + unitsManager.getMeterYard());
		}
		else
		{
			textViewRadius.setText("> " + decimalFormat.format(unitsManager.getDistance(1000f)) + " " + unitsManager.getKilometerMile());
		}
	}

	/***************************************************************************************************************************
	 * vincentyDirectFormulae()
	 * 
	 * Get the lat/long given current point, distance and bearing
	 *
	 * @param double lat1 Latitude given location
	 * @param double lon1 Longitude given location
	 * @param double brng The bearing in degrees
	 * @param double dist The distance from the given location in meters
	 * @return double[] lat lon Latitude and Longitude on bearing from start and distance (Lat, Lng)
	 ***************************************************************************************************************************/
	
	private double[] vincentyDirectFormulae(double lat1, double lon1, double brng, double dist)
	{
	    double a = 6378137, b = 6356752.3142,  f = 1/298.257223563; // WGS-84 ellipsiod
	    double s = dist; // Length of the geodesic
	    // The bearing is measured clockwise from north in degrees. 90 points east and -90 points
	    // west.
	    double alpha1 = Math.toRadians(brng);
	    double sinAlpha1 = Math.sin(alpha1), cosAlpha1 = Math.cos(alpha1);

	    // tanU1 is the tangent of the reduced latitude. It is derived from the geodetic latitude
	    // using the flattening f.
	    double tanU1 = (1-f) * Math.tan(Math.toRadians(lat1));
	    double cosU1 = 1 / Math.sqrt((1 + tanU1*tanU1)), sinU1 = tanU1*cosU1;
	    double sigma1 = Math.atan2(tanU1, cosAlpha1);
	    double sinAlpha = cosU1 * sinAlpha1;
	    double cosSqAlpha = 1 - sinAlpha*sinAlpha;
	    double uSq = cosSqAlpha * (a*a - b*b) / (b*b);
	    double A = 1 + uSq/16384*(4096+uSq*(-768+uSq*(320-175*uSq)));
	    double B = uSq/1024 * (256+uSq*(-128+uSq*(74-47*uSq)));

	    // sigmaP starts at 2π so that the first loop test always passes. This makes the series run
	    // at least once before sigma is compared with its previous value.
	    double sigma = s / (b * A), sigmaP = 2 * Math.PI;
	    double cosSigma = 0, sinSigma = 0, cos2SigmaM = 0;
	    // The loop repeats until sigma changes by no more than 1e-12 radians between two passes.
	    while (Math.abs(sigma - sigmaP) > 1e-12)
	    {
	        cos2SigmaM = Math.cos(2 * sigma1 + sigma);
	        sinSigma = Math.sin(sigma);
	        cosSigma = Math.cos(sigma);
	        double DeltaSigma = B * sinSigma * (cos2SigmaM + (B/4)*(cosSigma*(-1+2*cos2SigmaM*cos2SigmaM) - (B/6)*cos2SigmaM*(-3+4*sinSigma*sinSigma)*(-3+4*cos2SigmaM*cos2SigmaM)));
	        sigmaP = sigma;
	        sigma = s / (b * A) + DeltaSigma;
	    }

	    double tmp = sinU1 * sinSigma - cosU1*cosSigma * cosAlpha1;
	    double lat2 = Math.atan2(sinU1*cosSigma + cosU1*sinSigma * cosAlpha1, (1-f) * Math.sqrt(sinAlpha*sinAlpha + tmp*tmp));
	    double lambda = Math.atan2(sinSigma * sinAlpha1, cosU1*cosSigma - sinU1*sinSigma * cosAlpha1);
	    double C = f/16 * cosSqAlpha * (4 + f * (4 - 3 * cosSqAlpha));
	    double L = lambda - (1 - C) * f * sinAlpha * (sigma + C * sinSigma * (cos2SigmaM + C * cosSigma * (-1 + 2 * cos2SigmaM * cos2SigmaM)));

	    // Adding 3π before taking the modulo keeps the operand positive, so the result always
	    // falls in [-π, π). For example, starting at 179° and moving 2° east gives -179°.
	    double lon2 = (Math.toRadians(lon1)+L+3*Math.PI)%(2*Math.PI) - Math.PI; // normalise to -180...+180
	    return new double[] {Math.toDegrees(lat2), Math.toDegrees(lon2)} ;  // endPt
	}

	/***************************************************************************************************************************
	 * checkIfDataChanged()
	 *
	 * Checks the filter to determine if the filter has changed for some reason.
	 *
	 * @return boolean True if the filter is not the same, false if it is
	 ***************************************************************************************************************************/

	private boolean checkIfDataChanged()
	{
		boolean dataChanged;

		// Filters that differ only in case count as unchanged.
		if (currentFilterText.compareToIgnoreCase(previousFilterText) != 0 || mapClickedForFirstTime)
		dataChanged = true;
		else
		dataChanged = false;

		// Once this method is called once, we can set it to false, because then the map was drawn once
		if (mapClickedForFirstTime)
		mapClickedForFirstTime = false;

		// previousFilterText is updated only when a redraw is triggered, so the next call compares
		// against the filter that was last drawn.
		if (dataChanged)
		previousFilterText = currentFilterText;

		return dataChanged;
	}

	/***************************************************************************************************************************
	 * notifyDataSetChanged()
	 *
	 * Notifies the changes in data of the listView.
	 ***************************************************************************************************************************/

	public void notifyDataSetChanged()
	{
		((BaseAdapter) listView.getAdapter()).notifyDataSetChanged();
		// The queue size follows the number of rows currently laid out in the ListView.
		BestOfListItem.setMaxQueueSize(listView.getChildCount());
	}

	/***************************************************************************************************************************
	 * onStart()
	 * 
	 * The Fragment Lifecycle. 
	 ***************************************************************************************************************************/

	@Override
	public void onStart() 
	{
		super.onStart();
		// listView stays null until LoadXmlTask has finished, so there is nothing to refresh
		// before then.
		if (listView != null)
		{
			// Refresh the list
			((BaseAdapter) listView.getAdapter()).notifyDataSetChanged();
		}
	}

	/****************************************************************************************************************************
	 * onDestroy()
	 * 
	 * The Lifecycle of the fragment, method called when the Fragment is about to be destroyed.
	 ****************************************************************************************************************************/

	@Override
	public void onDestroy()
	{
		super.onDestroy();
		// Running tasks poll this flag and stop early once it is set.
		onDestroy = true;
	}

	/***************************************************************************************************************************
	 * setSwipeable()
	 *
	 * Sets the ViewPager swipe-ability to false for this position in the ViewPager if the map is unlocked and shown.
	 ***************************************************************************************************************************/

	@Override
	public void setSwipeable()
	{
		// Lock the ViewPager if necessary
		if (!locked && frameLayoutIndicatorMap.getVisibility() == View.VISIBLE)
		((CoverPicture) getActivity()).getViewPager().setSwipeable(false);
	}

	/***************************************************************************************************************************
	 * LoadHeaderTask
	 *
	 * Fragment AsyncTask implementation for loading the header from a certain url
	 ***************************************************************************************************************************/

	private class LoadHeaderTask extends AsyncTask<Void, Void, Integer>
	{
		@Override
		protected Integer doInBackground(Void... arg0)
		{
			// Load the picture and store it in a Bitmap
			byte[] imageData = HttpManager.getInstance(context).httpGetByteArray(headerBackgroundImage);

			// 1 means failure and 0 means success. onPostExecute hides the header on 1.
			if (imageData == null)
			return 1;

			bitmap = BitmapFactory.decodeByteArray(imageData, 0, imageData.length);
			// The decode is retried once with one byte appended to the downloaded data. If that
			// also fails, the task returns 1.
			if (bitmap == null)
			{
				// Now let's try to append the last byte of the EOI marker so that we can display the image anyway
				byte[] newImageData = new byte[imageData.length + 1];
				byte[] eoi = new byte[] {(byte) 0xD9};
				System.arraycopy(imageData, 0, newImageData, 0, imageData.length);
				System.arraycopy(eoi, 0, newImageData, newImageData.length - 1, eoi.length);
				bitmap = BitmapFactory.decodeByteArray(newImageData, 0, newImageData.length);
				if (bitmap == null)
				{
					return 1;
				}
				else
				return 0;
			}
			else
			return 0;
		}

		@Override
		protected void onPostExecute(Integer result)
		{
			// The header download can outlive the fragment, so the result is applied only while it
			// is still added.
			if (isAdded())
			{
				if (result == 0) // Success
				{
					
					// Set the bitmap of the image view
					imageViewHeader.setImageBitmap(bitmap);
					
					// Define the onClick listener for the ImageView that launches the activity if clicked on
					if (headerType != null)
					{
						// Set the OnClickListener for the ImageView
						frameLayoutHeader.setOnClickListener(new View.OnClickListener() 
						{
							@Override
							public void onClick(View view) 
							{
								intent = TypeManager.getInstance(getActivity()).getIntent(headerType, headerUrl, "", -1, -1, null);
								if (intent != null)
								{
									// Set the intent to ignore count
									if (intent.getExtras() != null && intent.getExtras().getBoolean("ignoreOnRestartForCount"))
									{
										((CoverPicture)getActivity()).setIgnoreOnRestartForCount();
										startActivity(intent);
									}
									else // Start the intent normally
									{
										startActivity(intent);
									}
								}
							}
						});
						// Show the foreground for the header
						frameLayoutHeader.setForeground(getResources().getDrawable(R.drawable.foreground_selector));
					}
					// Hide the loading view for the header
					frameLayoutLoadingHeader.setVisibility(View.GONE);
				}
				else if (result == 1) // Failure
				{
					// Hide the framelayout if nothing comes through
					frameLayoutHeader.setVisibility(View.GONE);
				}
			}
		}
	}
	
	/****************************************************************************************************************************
	 * DrawPinsTask
	 * 
	 * The AsyncTask that draws the pins of the tips on the map.
	 ****************************************************************************************************************************/
	
	private class DrawPinsTask extends AsyncTask<Void, Void, Integer>
	{
		@Override
		protected void onPreExecute() 
		{
			// onPreExecute runs on the UI thread, so clearing the map and re-adding the user
			// marker happens here rather than in doInBackground.
			drawPinsTaskIsRunning = true;
			// Show the loading view
			frameLayoutLoadingMap.setVisibility(View.VISIBLE);
			// Remove all previous markers from the map
			googleMap.clear();
			// Add the marker of the location as well if possible
			if (markerOptionsUserLocation.getPosition() != null)
			googleMap.addMarker(markerOptionsUserLocation);
		}

		@Override
		protected Integer doInBackground(Void... arg0) 
		{
			// Define the list of markerOptions and the HashMap
			listMarkerOptions = new ArrayList<MarkerOptions>();
			listMarkerItemIndex = new ArrayList<Integer>();
			// K = marker id, V = MarkerOptionsIndex
			hashMapMarkerMapping = new HashMap<String,Integer>();

			// Reset boolean values
			maxMinLatitudeSet = false;
			maxMinLongitudeSet = false;

			// Wait until the adapter is finished adding Items to it's list
			while (!adapterDistance.isFinished())
			{
				// Not finished yet
			}

			for (int i=0; i<adapterDistance.getCount(); i++)
			{
				// Look if onDestroy is true, then let's stop
				if (onDestroy)
				return -1;
				// For example if a new filter is given we should cancel this task to start a new one, so that we don't end up with a list of markers from both searches
				else if (cancelDrawPinsTask)
				{
					// The flag is reset before returning. The click handler waits for this task to
					// return before it starts the next DrawPinsTask.
					cancelDrawPinsTask = false;
					return -1;
				}

				// Retrieve the BestOfListItem from the adapter
				BestOfListItem bestOfListItem = (BestOfListItem) adapterDistance.getItem(i);

				// If the BestOfListItem does have latitude and longitude values
				if (bestOfListItem.getLatitude() != -1 && bestOfListItem.getLongitude() != -1)
				{
					double lat = bestOfListItem.getLatitude();
					double lng = bestOfListItem.getLongitude();

					// Define a new MarkerOptions object
					MarkerOptions markerOptions = new MarkerOptions();
					markerOptions.position(new LatLng(bestOfListItem.getLatitude(), bestOfListItem.getLongitude()));
					markerOptions.title(bestOfListItem.getTitle());
					markerOptions.snippet(bestOfListItem.getSubTitle());
					markerOptions.icon(BitmapDescriptorFactory.fromResource(R.drawable.pin_blue_small));
					// Add the MarkerOption to the list
					listMarkerOptions.add(markerOptions);
					listMarkerItemIndex.add(i);

					// Set the latitude
					if (maxMinLatitudeSet)
					{
						// maxLat and minLat start equal to the first latitude. After that, a value
						// can only exceed the maximum or fall below the minimum, never both, so
						// else-if is enough.
						if (lat > maxLat)
						maxLat = lat;
						else if (lat < minLat)
						minLat = lat;
					}
					else
					{
						maxLat = lat;
						minLat = lat;
						maxMinLatitudeSet = true;
					}
					// Set the longitude
					if (maxMinLongitudeSet)
					{
						// The same reasoning applies to longitude. The first marker sets both
						// limits, and later markers can only widen one side at a time.
						if (lng > maxLon)
						maxLon = lng;
						else if (lng < minLon)
						minLon = lng;
					}
					else
					{
						maxLon = lng;
						minLon = lng;
						maxMinLongitudeSet = true;
					}
				}
			}
			
			// If a NearMe list with radius was selected for which a user location can be determined
			if (radius != -1 && userLocation != null)
			{
				// Calculate the LatLngBounds as well as we can
				double[] westPoint = vincentyDirectFormulae(userLocation.getLatitude(), userLocation.getLongitude(), -90, radius);
				double[] eastPoint = vincentyDirectFormulae(userLocation.getLatitude(), userLocation.getLongitude(), 90, radius);
				// LatLngBounds takes the southwest corner first and the northeast corner second.
				// The west point has the smaller longitude, so it goes first.
				latLngBounds = new LatLngBounds(new LatLng(westPoint[0], westPoint[1]), new LatLng(eastPoint[0], eastPoint[1]));
			}
			else // Not a special NearMe feature
			{
				// Calculate the LatLngBounds
				latLngBounds = new LatLngBounds(new LatLng(minLat, minLon), new LatLng(maxLat, maxLon));
			}

			return 0;
		}

		@Override
		protected void onPostExecute(Integer success) 
		{
			if (isAdded() && success == 0 && this == drawPinsTask)
			{
				// Add a marker for every MarkerOptions object
				for (int i=0; i<listMarkerOptions.size(); i++)
				{
					// Markers are added in onPostExecute because GoogleMap must be changed on the
					// UI thread. doInBackground only builds the MarkerOptions.
					Marker marker = googleMap.addMarker(listMarkerOptions.get(i));
					// The map assigns marker ids only when markers are added. This map stores each
					// id against the adapter position of its item, and the info window click
					// listener reads that position back.
					hashMapMarkerMapping.put(marker.getId(), listMarkerItemIndex.get(i));
				}

				// If the list has a radius and a user location, zoom the map to the radius around the user
				if (radius != -1 && userLocation != null)
				{
					// The padding is 24 dp converted to pixels and rounded to the nearest whole
					// number. At a density of 2.0 this gives (int)(48 + 0.5) = 48 px.
					googleMap.moveCamera(CameraUpdateFactory.newLatLngBounds(latLngBounds, (int)(24 * context.getResources().getDisplayMetrics().density + 0.5f)));
					setRadiusText();
				}
				// Zoom the camera to include all markers if possible
				else if (listMarkerOptions.size() > 0)
				{
					// A single marker makes the bounds a zero-size box. That box is not used, so
					// the camera centers on the marker at the default zoom instead.
					if (listMarkerOptions.size() > 1) // More than one marker
					googleMap.moveCamera(CameraUpdateFactory.newLatLngBounds(latLngBounds, (int)(24 * context.getResources().getDisplayMetrics().density + 0.5f)));
					else // If just one marker, the bounds will be messed up, so let's do something else. Set the zoom level to default.
					googleMap.moveCamera(CameraUpdateFactory.newCameraPosition(new CameraPosition.Builder().target(listMarkerOptions.get(0).getPosition()).zoom(getResources().getInteger(R.integer.default_zoom)).bearing(0).tilt(0).build()));
				}

				// Hide the loading view
				frameLayoutLoadingMap.setVisibility(View.GONE);

				if (frameLayoutLoading.getVisibility() == View.VISIBLE) // If the map was the active view when the fragment was loaded
				frameLayoutLoading.setVisibility(View.GONE);

				drawPinsTaskIsRunning = false;
			}
		}
	}
	
	/****************************************************************************************************************************
	 * LoadXmlTask
	 *
	 * The AsyncTask that loads the XML.
	 ****************************************************************************************************************************/

	private class LoadXmlTask extends AsyncTask<Void, Void, Integer>
	{
		@Override
		protected Integer doInBackground(Void... args)
		{
			// Retrieve any value that is passed along with this fragment
			locationManager = (LocationManager)context.getSystemService(Context.LOCATION_SERVICE);
			// The arguments must be set before this fragment runs. extras is used without a null
			// check here and in generateList().
			extras = getArguments();

			// Assign the position in the ViewPager of this FragmentBestOfList
			position = extras.getInt("position");
			
			// We retrieve the value for the key headerBackgroundImage that has been passed to this fragment
			headerBackgroundImage = extras.getString("headerBackgroundImage");
			// If it is set, retrieve the other header values
			if (headerBackgroundImage != null)
			{
				// The height that the ImageView is supposed to be
				headerHeight = extras.getInt("headerHeight");
				
				if (extras.getString("headerType") != null)
				{
					headerType = extras.getString("headerType");
					headerUrl =  extras.getString("headerUrl");
				}
			}
			
			url = extras.getString("url");

			data = HttpManager.getInstance(context).httpGetInputStream(url);
			if (data != null)
			{
				// When the stream is saved to the cache, the list is parsed from the cached copy.
				// Otherwise the stream returned by httpGetInputStream is parsed.
				if (CacheManager.getInstance(context).saveInputStream(url, data))
				data = CacheManager.getInstance(context).retrieveInputStream(url);

				if (!generateList())
				return 1;
			}
			else
			{
				// If the download fails, the last cached copy of the same url is used. Result 1
				// means neither source produced a parsable list.
				data = CacheManager.getInstance(context).retrieveInputStream(url);
				if (data == null)
				return 1;
				else
				{
					if (!generateList())
					return 1;
				}
			}

			// -1 means the fragment was destroyed while loading. onPostExecute handles only 0 and
			// 1, so -1 leaves the view untouched.
			if (onDestroy)
			return -1;
			else
			return 0;
		}

		@Override
		protected void onPostExecute(Integer success) 
		{
			// The task can finish after the fragment has been detached. isAdded() prevents view
			// and resource access in that case.
			if (isAdded())
			{
				if (success == 0)
				{
					// createView() uses every field that findViewsByID() assigns, so the views
					// must be looked up first.
					findViewsByID(rootView);
					createView();
				}
				else if (success == 1)
				{
					LinearLayout linearLayoutLoading = (LinearLayout) rootView.findViewById(R.id.linearLayoutLoading);
					LinearLayout linearLayoutMessage = (LinearLayout) rootView.findViewById(R.id.linearLayoutMessage);
					linearLayoutLoading.setVisibility(View.GONE);
					linearLayoutMessage.setVisibility(View.VISIBLE);
				}
			}
		}
	}
}
