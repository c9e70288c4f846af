/*
 * Shows a list of entries loaded from an XML feed, with optional A-Z, distance and map views and
 * an optional header image. onCreate starts LoadXmlTask, which reads the intent extras, fetches
 * the feed over HTTP or from the cache, looks up the views and parses the feed into two lists that
 * share the same items; its result then drives createView on the UI thread. createView builds the
 * adapters and, when the feed is sortable, has coordinates and a map exists, adds three bottom
 * buttons that switch between the alphabetical list, the distance list and the map. DrawPinsTask
 * turns the distance adapter's current, possibly filtered, items into markers and fits the camera
 * to them. checkIfDataChanged and cancelDrawPinsTask decide when the pins are redrawn and when an
 * older run stops, and the onDestroy flag lets both background tasks end once the activity is
 * gone.
 */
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
import android.view.Display;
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

public class BestOfList extends ActivityStatistics 
{
	/**
	 * Set by onDestroy. LoadXmlTask and DrawPinsTask check it and return -1, so nothing is drawn
	 * after the activity is destroyed.
	 */
	private boolean onDestroy;
	private RadarView radarView;
	private Context context;
	private String url;
	/**
	 * Feed stream that LoadXmlTask fills and generateList consumes, either straight from HTTP or
	 * reopened from the cache.
	 */
	private InputStream data;
	private FrameLayout frameLayoutAz, frameLayoutDistance, frameLayoutMap, frameLayoutIndicatorAz, frameLayoutIndicatorDistance, frameLayoutIndicatorMap, frameLayoutLoading, frameLayoutLoadingMap, frameLayoutZoomIn, frameLayoutZoomOut, frameLayoutUserLocation, frameLayoutMapContainer, frameLayoutHeader, frameLayoutLoadingHeader;
	private ImageView imageViewAz, imageViewDistance, imageViewMap, imageViewZoomIn, imageViewZoomOut, imageViewHeader;
	private ListView listView;
	private LinearLayout.LayoutParams layoutParamsButton;
	private LinearLayout linearLayoutButtons, linearLayoutList;
	private BestOfListAdapter adapterAz, adapterDistance;
	private Intent intent;
	private DrawPinsTask drawPinsTask;
	private LoadXmlTask loadXmlTask;
	private LoadHeaderTask loadHeaderTask;
	/**
	 * Both lists hold the same BestOfListItem objects. The distance list only gets items when the
	 * feed is sortable.
	 */
	private List<BestOfListItem> listBestOfListAz, listBestOfListDistance;
	private List<MarkerOptions> listMarkerOptions;
	// The adapter position of the item behind each MarkerOptions in listMarkerOptions
	private List<Integer> listMarkerItemIndex;
	private GoogleMap googleMap;
	private MarkerOptions markerOptionsUserLocation;
	private Bitmap bitmap;
	/**
	 * Bounding box of the drawn pins, rebuilt by DrawPinsTask on each run. The two Set flags show
	 * whether a first value has been taken yet.
	 */
	private double maxLat, minLat, maxLon, minLon;
	private UnitsManager unitsManager;
	/**
	 * radius comes from the intent and is the distance passed to vincentyDirectFormulae when
	 * framing the map, with -1 meaning none. activeButton picks the start view: 0 is A-Z, 2 is the
	 * map, and any other value is the distance list.
	 */
	private int radius, activeButton;
	/**
	 * Maps each marker id to the position in adapterDistance of that marker's item, so an info
	 * window click can find the item.
	 */
	private HashMap<String, Integer> hashMapMarkerMapping;
	private LatLngBounds latLngBounds;
	private TextView textViewRadius;
	private Location userLocation;
	private LocationManager locationManager;
	private boolean maxMinLatitudeSet, maxMinLongitudeSet;
	/**
	 * Written on the UI thread and read in DrawPinsTask's background loop, which is why it is
	 * volatile.
	 */
	private volatile boolean cancelDrawPinsTask;
	/**
	 * latLngAvailable turns true once any element's coordinates parse. sortable is set only by a
	 * sortable tag of "1" outside the elements block.
	 */
	private boolean sortable, drawPinsTaskIsRunning, latLngAvailable, mapClickedForFirstTime;
	/**
	 * currentFilterText follows the last search only in the sortable map mode. previousFilterText
	 * is the text the pins were last drawn for.
	 */
	private String currentFilterText, previousFilterText;
	private DecimalFormat decimalFormat;
	/**
	 * Header height from the intent, scaled to the screen width in createView.
	 */
	private int headerHeight;
	private String headerBackgroundImage, headerType, headerUrl;
	/**
	 * Track whether each zoom button currently has its active look, so the camera listener only
	 * swaps drawables when the state changes. Both start false, so the first camera change makes
	 * them active unless the map is at a zoom limit.
	 */
	private boolean zoomInActive, zoomOutActive;
	
	@Override
	protected void onCreate(Bundle icicle) 
	{
	    super.onCreate(icicle);
	    // All state is reset before the layout is set. The parse and the rest of the view setup
	    // run later, in LoadXmlTask and createView.
	    onDestroy 					= false;
	    drawPinsTask 				= null;
	    listBestOfListAz 			= new ArrayList<BestOfListItem>();
	    listBestOfListDistance 		= new ArrayList<BestOfListItem>();
	    maxMinLatitudeSet 			= false;
	    maxMinLongitudeSet 			= false;
	    currentFilterText 			= "";
	    previousFilterText 			= "";
	    cancelDrawPinsTask 			= false;
	    drawPinsTaskIsRunning 		= false;
	    latLngAvailable 			= false;
	    decimalFormat 				= new DecimalFormat("0.0");
	    mapClickedForFirstTime 		= true;
	    sortable					= false;
	    headerHeight				= -1;
		headerBackgroundImage		= null;
		headerType					= null;
		headerUrl					= null;
	    
	    setContentView(R.layout.best_of_list);
	    
	    initializeActionBar(true, true);
	    
	    context 		= this;
	    // The task does the network and parse work off the UI thread. Its onPostExecute then calls
	    // createView or shows the error message.
	    loadXmlTask 	= new LoadXmlTask();	    
	    loadXmlTask.execute();
	}
	
	/**
	 * Parses data into listBestOfListAz and, for sortable feeds, listBestOfListDistance. Returns
	 * false on an XML or IO error, leaving any items read so far in the lists. It picks the user
	 * location first because each item's distance needs it, and it relies on locationManager
	 * having been set by findViewsByID.
	 */
	private boolean generateList()
	{
		String latitude, longitude, detailUrl, keywords, type, pathAdditionText, title, subTitle, imageUrl, distanceFormatted;
		int backgroundColor, icon;
		boolean usesLocation;
		float distance;
		double lat, lon;
		Location userLocation1, userLocation2;
		
		unitsManager = UnitsManager.getInstance(context);
		
		// getExtras() must be non-null here. -1 is the default for both values when the extra is
		// missing.
		radius = getIntent().getExtras().getInt("radius", -1);
		activeButton = getIntent().getExtras().getInt("activeButton", -1);
		
		markerOptionsUserLocation 				= new MarkerOptions();
		markerOptionsUserLocation.icon(BitmapDescriptorFactory.fromResource(R.drawable.user_location));
		markerOptionsUserLocation.anchor(0.5f, 0.5f);
		userLocation1 = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
		userLocation2 = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
		
		// Takes the newer of the GPS and network fixes by getTime. For example, GPS at 1000 ms and
		// network at 1500 ms gives the network fix. With only one fix, that fix is used; with
		// none, userLocation stays null and the marker has no position.
		if(userLocation1 != null)
		{
			if(userLocation2 != null)
			{
				if(userLocation1.getTime() > userLocation2.getTime())
				{
					markerOptionsUserLocation.position(new LatLng(userLocation1.getLatitude(), userLocation1.getLongitude()));
					userLocation = userLocation1;
				}
				else
				{
					markerOptionsUserLocation.position(new LatLng(userLocation2.getLatitude(), userLocation2.getLongitude()));
					userLocation = userLocation2;
				}
			}
			else
			{
				markerOptionsUserLocation.position(new LatLng(userLocation1.getLatitude(), userLocation1.getLongitude()));
				userLocation = userLocation1;
			}
		}
		else
		{
			if(userLocation2 != null)
			{
				markerOptionsUserLocation.position(new LatLng(userLocation2.getLatitude(), userLocation2.getLongitude()));
				userLocation = userLocation2;
			}
		}
		
		try
		{
			XmlPullParserFactory xmlPullParserFactory;
			XmlPullParser xmlPullParser;
			boolean inElements;
			
			xmlPullParserFactory = XmlPullParserFactory.newInstance();
			xmlPullParserFactory.setNamespaceAware(true);
			xmlPullParser = xmlPullParserFactory.newPullParser();
		    
		    // A null encoding lets the parser detect the encoding from the stream.
		    xmlPullParser.setInput(data, null);
		    
		    // Per-element fields are filled from child tags and cleared after each element end
		    // tag. A missing tag therefore yields an empty string or -1, not the previous
		    // element's value.
		    latitude 			= "";
		    longitude 			= "";
		    detailUrl 			= "";
		    keywords 			= "";
		    type 				= "";
		    pathAdditionText 	= "";
		    title				= "";
		    subTitle			= "";
		    imageUrl			= "";
		    usesLocation		= false;
		    inElements 			= false;
		    
		    backgroundColor 	= -1;
		    icon 				= -1;
		    
		    int eventType = xmlPullParser.getEventType();
		    // Walks every parser event once. Values come from start tags, and each closing element
		    // tag produces one item.
		    while (eventType != XmlPullParser.END_DOCUMENT)
		    {
		        if(eventType == XmlPullParser.START_TAG) 
		        {
		        	if(xmlPullParser.getName().compareToIgnoreCase("imageUrl") == 0)
		        		imageUrl = xmlPullParser.nextText();
		        	else if(xmlPullParser.getName().compareToIgnoreCase("title") == 0)
		        		title = xmlPullParser.nextText();
		        	else if(xmlPullParser.getName().compareToIgnoreCase("subTitle") == 0)
		        		subTitle = xmlPullParser.nextText();
		        	else if(xmlPullParser.getName().compareToIgnoreCase("latitude") == 0)
		        		latitude = xmlPullParser.nextText();		        	
		        	else if(xmlPullParser.getName().compareToIgnoreCase("longitude") == 0)
		        		longitude = xmlPullParser.nextText();
		        	else if(xmlPullParser.getName().compareToIgnoreCase("detailUrl") == 0)
		        		detailUrl = xmlPullParser.nextText();
		        	else if(xmlPullParser.getName().compareToIgnoreCase("keywords") == 0)
		        		keywords = xmlPullParser.nextText();
		        	else if(xmlPullParser.getName().compareToIgnoreCase("type") == 0)
		        	{
		        		// A type tag counts only after the elements start tag, so a type outside
		        		// that block is skipped.
		        		if(inElements)
		        			type = xmlPullParser.nextText();
		        	}
		        	else if(xmlPullParser.getName().compareToIgnoreCase("pathAddition") == 0)
		        		pathAdditionText = xmlPullParser.nextText();
		        	else if(xmlPullParser.getName().compareToIgnoreCase("backgroundColor") == 0)
		        		backgroundColor = Color.parseColor(xmlPullParser.nextText());
		        	else if(xmlPullParser.getName().compareToIgnoreCase("icon") == 0)
		        	{
		        		try
		        		{
		        			// Uses the text up to its first dot as a field name in R.drawable; for
		        			// example, "star.png" looks up "star". A missing field leaves icon at
		        			// -1.
		        			icon = R.drawable.class.getField(xmlPullParser.nextText().split("\\.")[0]).getInt(null);
		        		}
		        		catch(Exception exception)
		        		{
		        			exception.printStackTrace();
		        		}
		        	}		        	
		        	else if(xmlPullParser.getName().compareToIgnoreCase("usesLocation") == 0)
		        	{
		        		int optionValue;
		        		
		        		optionValue = Integer.parseInt(xmlPullParser.nextText());
		        		
		        		// Any value other than 1 leaves usesLocation false.
		        		if(optionValue == 1)
		        			usesLocation = true;
		        	}
		        	else if(xmlPullParser.getName().compareToIgnoreCase("sortable") == 0)
		        	{
		        		String nextText;
		        		
		        		nextText = xmlPullParser.nextText();
		        		
		        		if(nextText.compareToIgnoreCase("1") == 0)
		        		{
		        			// Honoured only before the elements start tag, because inElements is
		        			// never cleared again. A sortable tag inside the list is ignored, and
		        			// the tag must come before the elements for the distance list to
		        			// receive them.
		        			if(!inElements)
		        				sortable = true;
		        		}		        		
		        	}
		        	else if(xmlPullParser.getName().compareToIgnoreCase("elements") == 0)
		        	{
		        		inElements = true;
		        	}
		        }
		        else if(eventType == XmlPullParser.END_TAG)
		        {
		        	// The end of each element turns the collected fields into one item.
		        	if(xmlPullParser.getName().compareToIgnoreCase("element") == 0)
		        	{
		        		distanceFormatted = "";
		        		
		        		try
		        		{
		        			// Any parse failure falls to the outer catch, which stores -1.0 for
		        			// both coordinates. DrawPinsTask skips such items.
		        			lat = Double.parseDouble(latitude);
		    				lon = Double.parseDouble(longitude);
		    				float[] results = new float[3];
		    				
		    				// Set once any element has parseable coordinates. createView needs it
		    				// before offering the distance and map views.
		    				latLngAvailable = true;
		    				
		    				try
		    				{
		    					// userLocation is null when no fix was found; the
		    					// NullPointerException is caught, and the item gets a fixed
		    					// fallback distance and an empty label. results[0] is in meters,
		    					// so 2345 m becomes 2.345, which goes through
		    					// unitsManager.getDistance and is formatted with one decimal.
		    					Location.distanceBetween(userLocation.getLatitude(), userLocation.getLongitude(), lat, lon, results);
		    					distance = results[0] / 1000;	    					
		    					distanceFormatted = decimalFormat.format(unitsManager.getDistance(distance)) + " " + unitsManager.getKilometerMile();
		    					
		    				}
		    				catch(NullPointerException exception)
		    				{
		    					exception.printStackTrace();
		    					distance = 40075.0f;
		    				}
		        		}
		        		catch(Exception exception)
		        		{
		        			exception.printStackTrace();
		        			lat = -1.0;
		        			lon = -1.0;
		        			// Same fixed fallback distance as for an unknown user location.
		        			// distanceFormatted stays empty.
		        			distance = 40075.0f;
		        		}
		        		
		        		BestOfListItem 	bestOfListItem = new BestOfListItem(imageUrl, title, subTitle, lat, lon, distance, distanceFormatted, detailUrl, keywords, type, pathAdditionText, backgroundColor, icon, usesLocation);
		        		
		        		listBestOfListAz.add(bestOfListItem);
		        		
		        		// The distance list receives an item only if sortable was already set when
		        		// the element closed.
		        		if(sortable)
		        			listBestOfListDistance.add(bestOfListItem);
		        		
		        		latitude = "";
		        		longitude = "";
		        		detailUrl = "";
		        		keywords = "";
		        		type = "";
		        		pathAdditionText = "";
		        		title = "";
		        		subTitle = "";
		        		imageUrl = "";
		        		
		        		backgroundColor = -1;
		        		icon = -1;
		        		usesLocation = false;
		        	}
		        }
		        
		        eventType = xmlPullParser.next();
		    }
		}
		catch (XmlPullParserException e) 
		{
			e.printStackTrace();
			return false;
		}
		catch (IOException e) 
		{
			e.printStackTrace();
			return false;
		}
		
		// Sorting happens only for sortable feeds. Otherwise the A-Z list keeps feed order.
		if(sortable)
		{
			Collections.sort(listBestOfListAz, ComparatorAz.getInstance());
			Collections.sort(listBestOfListDistance, ComparatorDistance.getInstance());
		}
		
		// With an empty list, these static settings are left unchanged.
		if(listBestOfListAz.size() > 0)
		{
			BestOfListItem.setContext(context);
			// The loaded images are reported to this list, not to a best-of tab built before it,
			// which would otherwise keep its rows on the placeholder.
			BestOfListItem.setFragmentBestOfList(null);
		}
		
		return true;
	}
	
	/**
	 * Looks up every view the later steps use and creates the three bottom-bar buttons. Each
	 * button is inflated from one shared layout and has its own icon and indicator; nothing is
	 * attached yet, because createView adds them to linearLayoutButtons. It also fetches
	 * locationManager, which generateList needs, so it must run before the parse.
	 */
	private void findViewsByID()
	{
		LayoutInflater layoutInflater = getLayoutInflater();		
		
		// Fixed width from resources and the full height of the bar, shared by all three buttons.
		layoutParamsButton									= new LinearLayout.LayoutParams(getResources().getDimensionPixelSize(R.dimen.bottom_bar_button_width_icon), LinearLayout.LayoutParams.MATCH_PARENT);
		linearLayoutButtons									= (LinearLayout) findViewById(R.id.linearLayoutButtons);				
		frameLayoutAz 										= (FrameLayout) layoutInflater.inflate(R.layout.frame_layout_bottom_bar_button_icon, null);		
		frameLayoutDistance 								= (FrameLayout) layoutInflater.inflate(R.layout.frame_layout_bottom_bar_button_icon, null);
		frameLayoutMap 										= (FrameLayout) layoutInflater.inflate(R.layout.frame_layout_bottom_bar_button_icon, null);
		imageViewAz 										= (ImageView) frameLayoutAz.findViewById(R.id.imageViewIcon);
		imageViewDistance	 								= (ImageView) frameLayoutDistance.findViewById(R.id.imageViewIcon);
		imageViewMap	 									= (ImageView) frameLayoutMap.findViewById(R.id.imageViewIcon);
		frameLayoutIndicatorAz 								= (FrameLayout) frameLayoutAz.findViewById(R.id.frameLayoutIndicator);		
		frameLayoutIndicatorDistance 						= (FrameLayout) frameLayoutDistance.findViewById(R.id.frameLayoutIndicator);
		frameLayoutIndicatorMap 							= (FrameLayout) frameLayoutMap.findViewById(R.id.frameLayoutIndicator);
		listView 											= (ListView) findViewById(R.id.listView);
		frameLayoutLoading 									= (FrameLayout) findViewById(R.id.frameLayoutLoading);
		linearLayoutList 									= (LinearLayout) findViewById(R.id.linearLayoutList);
		frameLayoutLoadingMap 								= (FrameLayout) findViewById(R.id.frameLayoutLoadingMap);
		textViewRadius 										= (TextView) findViewById(R.id.textViewRadius);
		radarView 											= (RadarView) findViewById(R.id.radarView);
		frameLayoutHeader	 								= (FrameLayout) findViewById(R.id.frameLayoutHeader);
		frameLayoutLoadingHeader	 						= (FrameLayout) findViewById(R.id.frameLayoutLoadingHeader);
		imageViewHeader		 								= (ImageView) findViewById(R.id.imageViewHeader);
		
		frameLayoutZoomIn									= (FrameLayout) findViewById(R.id.frameLayoutZoomIn);
		imageViewZoomIn 									= (ImageView) findViewById(R.id.ImageViewZoomIn);
		
		frameLayoutZoomOut									= (FrameLayout) findViewById(R.id.frameLayoutZoomOut);
		imageViewZoomOut 									= (ImageView) findViewById(R.id.imageViewZoomOut);
		
		frameLayoutUserLocation 							= (FrameLayout) findViewById(R.id.frameLayoutUserLocation);
		frameLayoutMapContainer 							= (FrameLayout) findViewById(R.id.frameLayoutMapContainer);
		
		locationManager 									= (LocationManager) getSystemService(Context.LOCATION_SERVICE);
	}
	
	/**
	 * Loads and parses the feed in the background. Returns 0 on success, 1 when nothing could be
	 * loaded or parsed, and -1 when the activity was destroyed in the meantime.
	 */
	private class LoadXmlTask extends AsyncTask<Void, Void, Integer>
	{
		@Override
		protected Integer doInBackground(Void... params) 
		{
			Bundle extras = getIntent().getExtras();
			
			// headerHeight is read only when a header image is given, and headerType and headerUrl
			// only when a type is given as well. Otherwise they keep the null and -1 values set in
			// onCreate.
			headerBackgroundImage = extras.getString("headerBackgroundImage");
			
			if(headerBackgroundImage != null)
			{
				headerHeight = extras.getInt("headerHeight");
				
				if(extras.getString("headerType") != null)
				{
					headerType = extras.getString("headerType");
					headerUrl = extras.getString("headerUrl");
				}
			}
			
			url = extras.getString("url");			
			
			data = HttpManager.getInstance(context).httpGetInputStream(url);

			if(data != null)
			{
				// When the stream can be saved, parsing reads the cached copy rather than the
				// network stream.
				if(CacheManager.getInstance(getApplicationContext()).saveInputStream(url, data))
						data = CacheManager.getInstance(getApplicationContext()).retrieveInputStream(url);
				
				findViewsByID();

				if(!generateList())
					return 1;
			}
			else
			{
				// Without a network result, the cached copy for the same url is used. With
				// neither, the task reports 1.
				data = CacheManager.getInstance(getApplicationContext()).retrieveInputStream(url);
				
				if(data == null)
				{
					return 1;
				}
				else
				{
					findViewsByID();
					
					if(!generateList())
						return 1;
				}
			}

			// A destroyed activity gets -1, which onPostExecute ignores.
			if(onDestroy) 
				return -1;

			return 0;
		}
		
		@Override
	    protected void onPostExecute(Integer result) 
	    {
			// 0 builds the screen, 1 swaps the loading view for the message view, and -1 does
			// nothing.
			if(result == 0)
			{
				createView();
			}
			else if(result == 1)
			{
				LinearLayout linearLayoutLoading;
				LinearLayout linearLayoutMessage;
				
				linearLayoutLoading = (LinearLayout) findViewById(R.id.linearLayoutLoading);
				linearLayoutMessage = (LinearLayout) findViewById(R.id.linearLayoutMessage);
				
				linearLayoutLoading.setVisibility(View.GONE);
				linearLayoutMessage.setVisibility(View.VISIBLE);
			}
	    }
	}
	
	/**
	 * Downloads the header image bytes from headerBackgroundImage and decodes them into bitmap.
	 * Returns 1 when the download or both decode attempts fail.
	 */
	private class LoadHeaderTask extends AsyncTask<Void, Void, Integer>
	{
		@Override
		protected Integer doInBackground(Void... params) 
		{
			byte[] 			data;
			
			data = HttpManager.getInstance(context).httpGetByteArray(headerBackgroundImage);
			
			if(data == null)
				return 1;
			
			bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
			
			// When the first decode fails, one extra byte is appended to a copy of the data and
			// decoding is tried once more.
			if(bitmap == null)
			{
				byte[] dataNew;
				byte[] EOFByte = new byte[]{(byte) 0xD9};
				
				dataNew = new byte[data.length + 1];
				
				System.arraycopy(data, 0, dataNew, 0, data.length);
				System.arraycopy(EOFByte, 0, dataNew, dataNew.length - 1, EOFByte.length);
				
				bitmap = BitmapFactory.decodeByteArray(dataNew, 0, dataNew.length);
				
				if(bitmap == null)
					return 1;
			}
			
			return 0;
		}
		
		@Override
	    protected void onPostExecute(Integer result) 
	    {
			if(result == 0)
			{
				imageViewHeader.setImageBitmap(bitmap);
				
				// The header is clickable only when headerType is set. It then opens the intent
				// that TypeManager builds for headerType and headerUrl.
				if(headerType != null)
				{
					frameLayoutHeader.setOnClickListener(new View.OnClickListener() 
					{
			            @Override
			            public void onClick(View v)
			            {
			            	intent = TypeManager.getInstance(context).getIntent(headerType, headerUrl, "", -1, -1, null);
			            	
							if(intent != null)
							{
								if(intent.getExtras() != null)
								{
									// Every non-null intent is started. When its extras carry
									// ignoreOnRestartForCount, setIgnoreOnRestartForCount is
									// called first.
									if(intent.getExtras().getBoolean("ignoreOnRestartForCount"))
									{
										setIgnoreOnRestartForCount();
										startActivity(intent);
									}
									else
										startActivity(intent);
								}
								else
									startActivity(intent);
							}
			            }
					});
					
					frameLayoutHeader.setForeground(getResources().getDrawable(R.drawable.foreground_selector));
				}
				
				frameLayoutLoadingHeader.setVisibility(View.GONE);
			}
			else if(result == 1)
			{
				// On failure the whole header is hidden, including its loading overlay.
				frameLayoutHeader.setVisibility(View.GONE);
			}
	    }
	}
	
	/**
	 * Runs on the UI thread after a successful load. It sizes and starts the header, sets the A-Z
	 * adapter and item clicks, then picks a layout. The full layout has three buttons and the map
	 * and is used when the feed is sortable, has coordinates and the map exists; otherwise only
	 * the A-Z list is shown and the button bar is hidden.
	 */
	@SuppressWarnings("deprecation")
	private void createView()
	{
		// googleMap stays null when the fragment is missing, which leads to the simple layout.
		if(getSupportFragmentManager().findFragmentById(R.id.map) != null)
			googleMap 										= ((SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map)).getMap();
		
		if(headerBackgroundImage != null)
		{
			Display 				display;
			int 					width, height;
			LinearLayout.LayoutParams	layoutParams;
			
			display = getWindowManager().getDefaultDisplay();
			width = display.getWidth();
			// Scales headerHeight by the screen width over 640. For example, width 1080 and
			// headerHeight 200 give round(1.6875 × 200) = 338 pixels.
			height = Math.round((width / 640f) * headerHeight);
			
			layoutParams = new LinearLayout.LayoutParams(width, height);
			
			frameLayoutHeader.setLayoutParams(layoutParams);
			frameLayoutHeader.setVisibility(View.VISIBLE);
			
			loadHeaderTask = new LoadHeaderTask();	    
			loadHeaderTask.execute();
		}
		
		adapterAz = new BestOfListAdapter(context, listBestOfListAz);
		
    	listView.setOnItemClickListener(new AdapterView.OnItemClickListener() 
    	{
    		public void onItemClick(AdapterView<?> parent, View view, int position, long id)
    		{
    			BestOfListItem bestOfListItem;
    			
    			// The item is read from whichever adapter the list shows, so a click in a sorted
    			// or filtered list resolves to the right item.
    			bestOfListItem = (BestOfListItem)parent.getItemAtPosition(position);
    			
    			// The item's usesLocation flag is passed to TypeManager before it builds the
    			// intent.
    			TypeManager.getInstance(context).setUsesLocation(bestOfListItem.getUsesLocation());
    			
    			intent = TypeManager.getInstance(context).getIntent(bestOfListItem.getType(), bestOfListItem.getDetailUrl(), bestOfListItem.getPathAddition(), -1, -1, null);
    			
				if(intent != null)
				{
					if(intent.getExtras() != null)
					{
						if(intent.getExtras().getBoolean("ignoreOnRestartForCount"))
						{
							setIgnoreOnRestartForCount();
							startActivity(intent);
						}
						else
							startActivity(intent);
					}
					else
						startActivity(intent);
				}    		
    		}
		});
    	
    	if(sortable && latLngAvailable && googleMap != null)
		{
    		googleMap.getUiSettings().setZoomControlsEnabled(false);
    		googleMap.setMapType(GoogleMap.MAP_TYPE_HYBRID);
    		
    		googleMap.setInfoWindowAdapter(new InfoWindowAdapterCustom(this, true));
    		
    		frameLayoutZoomIn.setOnClickListener(new View.OnClickListener() 
    		{
	            @Override
	            public void onClick(View v)
	            {
	                googleMap.animateCamera(CameraUpdateFactory.zoomIn());
	            }
    		});
    		
    		frameLayoutZoomOut.setOnClickListener(new View.OnClickListener() 
    		{
	            @Override
	            public void onClick(View v)
	            {
	                googleMap.animateCamera(CameraUpdateFactory.zoomOut());
	            }
    		});
    		
    		frameLayoutUserLocation.setOnClickListener(new View.OnClickListener() 
    		{
	            @Override
	            public void onClick(View v)
	            {
	            	if(markerOptionsUserLocation.getPosition() != null)
	            		googleMap.animateCamera(CameraUpdateFactory.newLatLng(markerOptionsUserLocation.getPosition()));
	            }
    		});
    		
    		// Greys out zoom in at the map's maximum zoom and zoom out at its minimum, and
    		// restores each button otherwise. The radius label is refreshed on every camera
    		// change.
    		googleMap.setOnCameraChangeListener(new GoogleMap.OnCameraChangeListener() 
    		{
    			@SuppressWarnings("deprecation")
				@Override
    		    public void onCameraChange(CameraPosition position)
    		    {
    				if(googleMap.getCameraPosition().zoom >= googleMap.getMaxZoomLevel())
    				{
    					frameLayoutZoomIn.setForeground(null);
						imageViewZoomIn.setBackgroundResource(R.drawable.background_map_button_inactive);
						zoomInActive = false;
    				}
    				else if(zoomInActive == false)
    				{
    					frameLayoutZoomIn.setForeground(getResources().getDrawable(R.drawable.foreground_button_selector));
    					imageViewZoomIn.setBackgroundResource(R.drawable.background_map_button);
    					zoomInActive = true;
    				}
    				
    				if(googleMap.getCameraPosition().zoom <= googleMap.getMinZoomLevel())
    				{
    					frameLayoutZoomOut.setForeground(null);
						imageViewZoomOut.setBackgroundResource(R.drawable.background_map_button_inactive);
						zoomOutActive = false;
    				}
    				else if(zoomOutActive == false)
    				{
    					frameLayoutZoomOut.setForeground(getResources().getDrawable(R.drawable.foreground_button_selector));
    					imageViewZoomOut.setBackgroundResource(R.drawable.background_map_button);
    					zoomOutActive = true;
    				}
    				
    				setRadiusText();
    		    }
    		});
    		
    		googleMap.setOnInfoWindowClickListener(new GoogleMap.OnInfoWindowClickListener() 
    		{
				@Override
				public void onInfoWindowClick(Marker marker) 
				{
					BestOfListItem bestOfListItem;
					
					// The marker id leads through hashMapMarkerMapping to the adapterDistance
					// position stored when the pins were drawn.
					bestOfListItem = (BestOfListItem) adapterDistance.getItem(hashMapMarkerMapping.get(marker.getId()));
					
					//App-Intent für das Element erstellen und starten
					intent = TypeManager.getInstance(context).getIntent(bestOfListItem.getType(), bestOfListItem.getDetailUrl(), bestOfListItem.getPathAddition(), -1, -1, null);
					
					if(intent != null)
					{
						if(intent.getExtras() != null)
						{
							if(intent.getExtras().getBoolean("ignoreOnRestartForCount"))
							{
								setIgnoreOnRestartForCount();
								startActivity(intent);
							}
							else
								startActivity(intent);
						}
						else
							startActivity(intent);
					}
				}
	    	});
    		
    		
    		// Created only in this mode, so adapterDistance is null in the simple layout.
    		adapterDistance = new BestOfListAdapter(context, listBestOfListDistance);	    		
    		
    		// 0 starts on the A-Z list and any other value on the distance list. With 2, the list
    		// is hidden further down.
    		if(activeButton == 0)
    			listView.setAdapter(adapterAz);
    		else
    			listView.setAdapter(adapterDistance);
    		
    		listView.setTextFilterEnabled(true);
    		
    		frameLayoutAz.setLayoutParams(layoutParamsButton);
    		linearLayoutButtons.addView(frameLayoutAz);
    		imageViewAz.setImageResource(R.drawable.icon_az);
    		frameLayoutAz.setOnClickListener(new View.OnClickListener() 
    		{
	            @Override
	            public void onClick(View v)
	            {
	            	// Each button shows its own indicator and hides the other two.
	            	frameLayoutIndicatorDistance.setVisibility(View.GONE);
	            	frameLayoutIndicatorMap.setVisibility(View.GONE);
	            	
	            	frameLayoutIndicatorAz.setVisibility(View.VISIBLE);
	            	
	                listView.setAdapter(adapterAz);
	                linearLayoutList.setVisibility(View.VISIBLE);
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
	            	frameLayoutIndicatorAz.setVisibility(View.GONE);
	            	frameLayoutIndicatorMap.setVisibility(View.GONE);
	            	
	            	frameLayoutIndicatorDistance.setVisibility(View.VISIBLE);
	     
	                listView.setAdapter(adapterDistance);
	                linearLayoutList.setVisibility(View.VISIBLE);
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
	            	frameLayoutIndicatorAz.setVisibility(View.GONE);
	            	frameLayoutIndicatorDistance.setVisibility(View.GONE);
	            	
	            	frameLayoutIndicatorMap.setVisibility(View.VISIBLE);
	            	
	            	// Pins are redrawn only when checkIfDataChanged reports a new filter or the
	            	// first map view. A running draw is flagged to stop and waited for before a
	            	// new one starts.
	            	if(checkIfDataChanged())
	            	{
		    			if(drawPinsTaskIsRunning == false)
						{
							drawPinsTask = new DrawPinsTask();	    
			    			drawPinsTask.execute();
						}
						else
						{
							cancelDrawPinsTask = true;
							
							// Waits until the running task has returned from doInBackground
							try {drawPinsTask.get();} catch(Exception e) {e.printStackTrace();}
							cancelDrawPinsTask = false;
		            		
		            		drawPinsTask = new DrawPinsTask();	    
			    			drawPinsTask.execute();
						}
	            	}
	            	
	                // Hiding linearLayoutList switches to the map. performSearch checks this
	                // visibility to tell that the map is showing.
	                linearLayoutList.setVisibility(View.GONE);
	            }
    		});
    		
    		if(activeButton == 0)
    			frameLayoutIndicatorAz.setVisibility(View.VISIBLE);
    		else if(activeButton == 2)
				frameLayoutIndicatorMap.setVisibility(View.VISIBLE);
    		else
    			frameLayoutIndicatorDistance.setVisibility(View.VISIBLE);
    		
    		// The radius label and radar view appear only when a radius was passed.
    		if(radius != -1)
    		{
    			textViewRadius.setVisibility(View.VISIBLE);
    			radarView.setVisibility(View.VISIBLE);
    		}
    		
    		// For the map start view, the loading overlay stays up until DrawPinsTask's
    		// onPostExecute hides it and shows the buttons.
    		if(activeButton != 2)
			{    			
    			frameLayoutLoading.setVisibility(View.GONE);
    			
    			showButtons();
			}
    		else
    		{
    			linearLayoutList.setVisibility(View.GONE);
    			
    			drawPinsTask = new DrawPinsTask();	    
    			drawPinsTask.execute();
    		}
		}
    	else
    	{    		
    		// Simple layout: the button bar is hidden and only the A-Z list is used.
    		findViewById(R.id.frameLayoutButtons).setVisibility(View.GONE);
    		listView.setAdapter(adapterAz);
    		frameLayoutLoading.setVisibility(View.GONE);    	
    		
    		showButtons();
    	}
	}
	
	/**
	 * Shows the distance from the camera target to the middle of the map's nearer edge. That is
	 * the left edge when the map is taller than wide and the top edge otherwise, so the label
	 * reflects the shorter half-extent.
	 */
	private void setRadiusText()
	{
		LatLng 									currentCameraTarget, leftOutsideLatLng;
		float[] 								results;
		
		currentCameraTarget = googleMap.getCameraPosition().target;
		
		if(frameLayoutMapContainer.getWidth() < frameLayoutMapContainer.getHeight())
		{
			leftOutsideLatLng = googleMap.getProjection().fromScreenLocation(new Point(0, frameLayoutMapContainer.getHeight() / 2));
		}
		else
		{
			leftOutsideLatLng = googleMap.getProjection().fromScreenLocation(new Point(frameLayoutMapContainer.getWidth() / 2, 0));
		}
		
		results = new float[3];
		Location.distanceBetween(leftOutsideLatLng.latitude, leftOutsideLatLng.longitude, currentCameraTarget.latitude, currentCameraTarget.longitude, results);
		
		// Up to 1,000,000 m: from 1000 m upward it shows kilometres through
		// unitsManager.getDistance, so 2500 m gives getDistance(2.5); below 1000 m it shows the
		// rounded meters through getDistance2. Beyond that it shows "> " followed by the value for
		// 1000 km.
		if(results[0] <= 1000000)
		{
			if(results[0] >= 1000)
				textViewRadius.setText(decimalFormat.format(unitsManager.getDistance(results[0] / 1000)) + " " + unitsManager.getKilometerMile());
			else
				textViewRadius.setText(unitsManager.getDistance2(Math.round(results[0])) + " " + unitsManager.getMeterYard());
		}
		else
			textViewRadius.setText("> " + decimalFormat.format(unitsManager.getDistance(1000)) + " " + unitsManager.getKilometerMile());
	}
	
	//Berechnet den Zielpunkt (Lat/Lng in Grad) ausgehend von einem Startpunkt, einer Richtung in Grad und einer Distanz in Metern
	private double[] vincentyDirectFormulae(double lat1, double lon1, double brng, double s) 
	{
		// Returns {latitude, longitude} in degrees. brng is a bearing in degrees, so
		// DrawPinsTask's -90 and 90 give points due west and due east of the start.
		double a =  6378137,         					// WGS-84 ellipsoid params
				b =  6356752.3142,
				f =  1/298.257223563,
				lat2,
				lon2,
				sinAlpha1,
				u1,
				cosU1,
				cosAlpha1,
				sinU1,
				sigma1,
				sinAlpha,
				cosSqAlpha,
				uSq,
				A,
				B,
				sigma,
				sigmaP = 2 * Math.PI,
				cos2SigmaM,
				sinSigma,
				cosSigma,
				tempformelTeil1,
				tempformelTeil2,
				lambda,
				C;
		
		sinAlpha1 = Math.sin(Math.toRadians(brng));
		cosAlpha1 = Math.cos(Math.toRadians(brng));
		// u1 is the tangent of the reduced latitude. cosU1 and sinU1 follow from it without
		// computing the angle itself.
		u1 = (1 - f) * Math.tan(Math.toRadians(lat1));
		cosU1 = 1 / Math.sqrt((1 + u1 * u1));
		sinU1 = u1 * cosU1;
		sigma1 = Math.atan2(u1, cosAlpha1);
		sinAlpha = cosU1 * sinAlpha1;
		cosSqAlpha = 1 - sinAlpha * sinAlpha;
		// uSq, A and B are the series coefficients for this ellipsoid, derived from a and b and
		// the azimuth.
		uSq = cosSqAlpha * (a * a - b * b) / (b * b);
		A = 1 + uSq / 16384.0 * (4096 + uSq * (-768 + uSq * (320 - 175 * uSq)));
		B = uSq / 1024.0 * (256 + uSq * (-128 + uSq * (74 - 47 * uSq)));
		cos2SigmaM = 0.0;
		sinSigma = 0.0;
		cosSigma = 0.0;
		
		// Starts from the guess s/(b·A) and repeats until sigma changes by no more than 1e-12
		// radians. sigmaP starts at 2π, so the loop runs at least once; for s = 0, sigma stays 0
		// after one pass.
		sigma = s / (b * A);
		while(Math.abs(sigma - sigmaP) > 1e-12)
		{
			cos2SigmaM = Math.cos(2 * sigma1 + sigma);
			sinSigma = Math.sin(sigma);
			cosSigma = Math.cos(sigma);
			tempformelTeil1 = cos2SigmaM
				+ B / 4.0 * (cosSigma * (-1 + 2 * cos2SigmaM * cos2SigmaM)
				- (B / 6.0 * cos2SigmaM * (-3 + 4 * sinSigma * sinSigma) * (-3 + 4 * cos2SigmaM * cos2SigmaM)));
			
			sigmaP = sigma;
			sigma = s / (b * A) + (B * sinSigma * tempformelTeil1);
			
		}
		
		tempformelTeil1 = sinU1 * sinSigma - cosU1 * cosSigma * cosAlpha1;
		lat2 = Math.atan2(sinU1 * cosSigma + cosU1 * sinSigma * cosAlpha1, (1 - f) * Math.sqrt(sinAlpha * sinAlpha + tempformelTeil1 * tempformelTeil1));
		lambda = Math.atan2(sinSigma * sinAlpha1, cosU1 * cosSigma - sinU1 * sinSigma * cosAlpha1);
		C = f / 16.0 * cosSqAlpha * (4.0 + f * (4.0 - 3.0 * cosSqAlpha));
		tempformelTeil2 = (1 - C) * f * sinAlpha * (sigma + C * sinSigma
				* (cos2SigmaM + C * cosSigma * (-1 + 2 * cos2SigmaM * cos2SigmaM)));
		// Wraps the longitude into [-π, π). For example, a raw 3.5 rad becomes (3.5 + 3π) mod 2π −
		// π ≈ −2.783 rad, which is the same meridian.
		lon2 = (Math.toRadians(lon1) + lambda - tempformelTeil2 + 3 * Math.PI) % (2 * Math.PI) - Math.PI;

		return new double[]{Math.toDegrees(lat2), Math.toDegrees(lon2)};
	}
	
	@Override
	protected void performSearch()
	{
		adapterAz.getFilter().filter(lastSearch);
		
		// adapterDistance exists only in this mode. currentFilterText is updated here so that
		// checkIfDataChanged can see the change.
		if(sortable && latLngAvailable)
		{
			adapterDistance.getFilter().filter(lastSearch);    		
			currentFilterText = lastSearch;
		}
    	
    	listView.setAdapter(listView.getAdapter());
    	
    	// A hidden list means the map view is active.
    	if(linearLayoutList.getVisibility() == View.GONE)
    	{
    		if(checkIfDataChanged())
        	{
				if(drawPinsTaskIsRunning == false)
				{
					drawPinsTask = new DrawPinsTask();	    
					drawPinsTask.execute();
				}
				else
				{
					cancelDrawPinsTask = true;
					
					// Waits until the running task has returned from doInBackground
					try {drawPinsTask.get();} catch(Exception e) {e.printStackTrace();}
					cancelDrawPinsTask = false;
            		
            		drawPinsTask = new DrawPinsTask();	    
					drawPinsTask.execute();
				}
        	}
    	}
	}   
	
	/**
	 * Rebuilds the map markers from adapterDistance's current, possibly filtered, items. The
	 * markers are prepared in the background and added on the UI thread, and the camera is then
	 * fitted to them.
	 */
	private class DrawPinsTask extends AsyncTask<Void, Void, Integer>
	{
		@Override
		protected void onPreExecute()
		{
			drawPinsTaskIsRunning = true;
			frameLayoutLoadingMap.setVisibility(View.VISIBLE);
			
			// Clearing removes earlier pins. The user marker is re-added when it has a position.
			googleMap.clear();
			
			if(markerOptionsUserLocation.getPosition() != null)
				googleMap.addMarker(markerOptionsUserLocation);
		}
		
		@Override
		protected Integer doInBackground(Void... params) 
		{
			double lat, lng;
			
			// Fresh collections are made for each run. onPostExecute pairs marker ids with the
			// positions in adapterDistance that listMarkerItemIndex keeps.
			listMarkerOptions = new ArrayList<MarkerOptions>();
			listMarkerItemIndex = new ArrayList<Integer>();
			hashMapMarkerMapping = new HashMap<String, Integer>();
			maxMinLatitudeSet = false;
			maxMinLongitudeSet = false;
			
			while(!adapterDistance.isFinished());		
			
			// The loop stops early when the activity is destroyed or a restart is asked for. It
			// clears the cancel flag itself; the caller waits for this task to return before it starts
			// the next one.
			for(int i = 0; i < adapterDistance.getCount(); i++)
			{
				if(onDestroy) return -1;
				
				if(cancelDrawPinsTask)
				{
					cancelDrawPinsTask = false;
					return -1;
				}
				
				BestOfListItem bestOfListItem;
				
				bestOfListItem = (BestOfListItem) adapterDistance.getItem(i);
				
				// Items whose coordinates failed to parse carry -1.0 and get no pin.
				if(bestOfListItem.getLatitude() == -1.0 || bestOfListItem.getLongitude() == -1.0)
					continue;
				else
				{					
					lat = bestOfListItem.getLatitude();
					lng = bestOfListItem.getLongitude();
					
					listMarkerOptions.add(new MarkerOptions().position(new LatLng(bestOfListItem.getLatitude(), bestOfListItem.getLongitude())).title(bestOfListItem.getTitle()).snippet(bestOfListItem.getSubTitle()).icon(BitmapDescriptorFactory.fromResource(R.drawable.pin_blue_small)));
					// Keeps the adapter position beside each marker, so marker ids can be mapped
					// to items once the markers exist.
					listMarkerItemIndex.add(i);
					
					// The first pin sets both bounds, and later pins widen the maximum or minimum.
					// For example, latitudes 48, 52, 47 give a maximum of 52 and a minimum of 47.
					if(maxMinLatitudeSet == true)
					{
						if(lat > maxLat)
							maxLat = lat;
						else if(lat < minLat)
							minLat = lat;
					}					
					else
					{
						maxLat = lat;
						minLat = lat;
						
						maxMinLatitudeSet = true;
					}
					
					if(maxMinLongitudeSet == true)
					{
						if(lng > maxLon)
							maxLon = lng;
						else if(lng < minLon)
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
			
			// With a radius and a known location, the view spans the points at radius distance
			// west and east of the user. Otherwise it spans the pins' bounding box.
			if(radius != -1 && userLocation != null)
			{
				double[] results1, results2;
				LatLng latLng1, latLng2;
				
				results1 = vincentyDirectFormulae(userLocation.getLatitude(), userLocation.getLongitude(), -90, radius);
				results2 = vincentyDirectFormulae(userLocation.getLatitude(), userLocation.getLongitude(), 90, radius);
				
				latLng1 = new LatLng(results1[0], results1[1]);
				latLng2 = new LatLng(results2[0], results2[1]);
				
				latLngBounds = new LatLngBounds(latLng1, latLng2);
			}
			else
				latLngBounds = new LatLngBounds(new LatLng(minLat, minLon), new LatLng(maxLat, maxLon));
			
			return 0;
		}
		
	@Override
	protected void onPostExecute(Integer result) 
    {
		Marker marker;
		
		// A cancelled or replaced task draws nothing and leaves the running flag to the new one.
		if(result != 0 || this != drawPinsTask)
			return;
		
		// Markers are added here on the UI thread, and each returned id is stored with its item
		// position.
		for(int i = 0; i < listMarkerOptions.size(); i++)
		{
			marker = googleMap.addMarker(listMarkerOptions.get(i));
			hashMapMarkerMapping.put(marker.getId(), listMarkerItemIndex.get(i));
		}		
		
		if(radius != -1 && userLocation != null)
		{
			// Padding of 24 dp converted to pixels; for example, density 2.0 gives 48 px.
			googleMap.moveCamera(CameraUpdateFactory.newLatLngBounds(latLngBounds, (int) (24 * context.getResources().getDisplayMetrics().density + 0.5f)));
			
			setRadiusText();
		}
		else
		{
			// Several pins are fitted to their box, while a single pin is centred at the default
			// zoom because a one-point box has no extent. With no pins the camera stays where it
			// was.
			if(listMarkerOptions.size() > 0)
			{
				if(listMarkerOptions.size() > 1)
					googleMap.moveCamera(CameraUpdateFactory.newLatLngBounds(latLngBounds, (int) (24 * context.getResources().getDisplayMetrics().density + 0.5f)));
				else
					googleMap.moveCamera(CameraUpdateFactory.newCameraPosition(new CameraPosition.Builder().target(listMarkerOptions.get(0).getPosition()).zoom(getResources().getInteger(R.integer.default_zoom)).bearing(0).tilt(0).build()));
			}
		}
		
		frameLayoutLoadingMap.setVisibility(View.GONE);
		
		// The overlay is visible only on a map-first start, so this ends the initial loading.
		if(frameLayoutLoading.getVisibility() == View.VISIBLE)
		{
			frameLayoutLoading.setVisibility(View.GONE);
			
			showButtons();
		}
		
		// Cleared only by the task that actually drew, so a later click sees that no run is
		// active.
		drawPinsTaskIsRunning = false;
	    }
	}

	/**
	 * The first call always returns true and clears mapClickedForFirstTime. Later calls return
	 * true only when currentFilterText differs from previousFilterText ignoring case, and then
	 * record it. For example, "" then "Pizza" gives true, and a second call with "pizza" gives
	 * false.
	 */
	private boolean checkIfDataChanged()
	{
		boolean dataChanged;
		
		if(currentFilterText.compareToIgnoreCase(previousFilterText) == 0 && mapClickedForFirstTime == false)
			dataChanged = false;
		else
			dataChanged = true;
		
		if(mapClickedForFirstTime)
			mapClickedForFirstTime = false;
		
		if(dataChanged)
			previousFilterText = currentFilterText;
		
		return dataChanged;
	}
	
	/**
	 * Refreshes whichever adapter the list shows and sets BestOfListItem's queue size to the
	 * number of rows currently on screen.
	 */
	public void notifyDataSetChanged()
	{
		((BaseAdapter) listView.getAdapter()).notifyDataSetChanged();
		BestOfListItem.setMaxQueueSize(listView.getChildCount());
	}
	
	@Override
	protected void onRestart()
	{
		super.onRestart();

		// Guards against a restart before createView has set an adapter.
		if(listView != null && listView.getAdapter() != null)
			((BaseAdapter) listView.getAdapter()).notifyDataSetChanged();
	}
	
	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		// Read by the background tasks, which stop and return -1 once this is set.
		onDestroy = true;
	}
}
