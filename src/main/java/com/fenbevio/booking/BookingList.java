/*
 * Downloads a booking search result as XML, falling back to a cached copy when the download fails,
 * and shows its entries as a list that can be sorted four ways, plus a map of pins when at least
 * one entry has readable coordinates. LoadXmlTask binds the views, then calls generateList, which
 * builds BookingListItem objects that are shared by four lists, each sorted differently. Once the
 * task finishes, createView wires the adapters, the filter drawer, the map controls and the bottom
 * bar buttons on the UI thread. Category choices and search text become one filter string that is
 * applied to every adapter. DrawPinsTask rebuilds the map pins from the filtered distance adapter
 * whenever the map is visible and checkIfDataChanged reports a change.
 */
package com.fenbevio.booking;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.graphics.Point;
import android.location.Location;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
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

/**
 * Activity that owns every view, adapter and background task of the booking result screen; the two
 * AsyncTasks read and write its fields directly, so field state is the only channel between the
 * worker threads and the UI thread.
 */
public class BookingList extends ActivityStatistics {

	/**
	 * Star icon edge in density-independent pixels; findViewsByID converts it into sizeStarsPx.
	 */
	private int sizeStarsDp = 15;
	
	private Context context;
	/**
	 * Stream of the XML response, taken from the network or the cache, that generateList parses
	 * once.
	 */
	private InputStream data;
	
	private String url;
	private String currency = "";
	
	private ListView listView;
	
	/**
	 * Four adapters over the same BookingListItem objects, each wrapping one of the differently
	 * sorted lists below; adapterDistance exists only when latLngAvailable is true.
	 */
	private BookingListAdapter adapterAz;
	private BookingListAdapter adapterDistance;
	private BookingListAdapter adapterPrice;
	private BookingListAdapter adapterStars;
	private BookingFilterAdapter adapterFilter;
	
	/**
	 * Each parsed item is added to all four lists, so the lists hold the same objects and differ
	 * only in order.
	 */
	private List<BookingListItem> listBookingListAz = new ArrayList<BookingListItem>();
	private List<BookingListItem> listBookingListDistance = new ArrayList<BookingListItem>();
	private List<BookingListItem> listBookingListPrice = new ArrayList<BookingListItem>();
	private List<BookingListItem> listBookingListStars = new ArrayList<BookingListItem>();
	private List<BookingFilterItem> listBookingFilterItems = new ArrayList<BookingFilterItem>();
	
	/**
	 * Filter category texts read from the XML; entry i is paired by index with entry i of
	 * listBookingFilterDrawables when the filter drawer rows are built.
	 */
	private List<String> listBookingFilterTexts = new ArrayList<String>();
	/**
	 * Drawable ids resolved from the XML icon names, with 0 standing in for any name that could
	 * not be resolved, so that indexes stay aligned with listBookingFilterTexts.
	 */
	private List<Integer> listBookingFilterDrawables	= new ArrayList<Integer>();
	
	private FrameLayout frameLayoutFilter;
	private FrameLayout frameLayoutNewSearch;
	private FrameLayout frameLayoutLoading;
	private FrameLayout frameLayoutLoadingMap;
	private FrameLayout frameLayoutFilterContainer;
	private FrameLayout frameLayoutFilterBackground;
	private FrameLayout frameLayoutMapContainer;
	private FrameLayout frameLayoutZoomIn;
	private FrameLayout frameLayoutZoomOut;
	private FrameLayout frameLayoutUserLocation;
	
	private ImageView imageViewFilter1;
	private ImageView imageViewFilter2;
	private ImageView imageViewNewSearch;
	private ImageView imageViewZoomIn;
	private ImageView imageViewZoomOut;
	
	/**
	 * Only the most recently started DrawPinsTask is kept here, and onPostExecute compares itself
	 * against this field to decide whether to draw.
	 */
	private LoadXmlTask loadXmlTask;
	private DrawPinsTask drawPinsTask	= null;
	
	private LinearLayout.LayoutParams layoutParamsButton;
	private LinearLayout linearLayoutList;
	private LinearLayout linearLayoutButtons1, linearLayoutButtons2;
	private LinearLayout linearLayoutFilter;
	
	private LayoutInflater layoutInflater;
	
	private Intent intent;
	
	private UnitsManager unitsManager;
	
	private Resources resources;
	
	private GoogleMap googleMap;
	
	/**
	 * Marker options built off the UI thread by DrawPinsTask; they are added to the map in
	 * onPostExecute.
	 */
	private List<MarkerOptions> listMarkerOptions;
	// The adapter position of the item behind each MarkerOptions in listMarkerOptions
	private List<Integer> listMarkerItemIndex;
	
	/**
	 * Maps a map marker id to a position in adapterDistance's current filtered list, so that the
	 * info window click handler can open the matching item.
	 */
	private HashMap<String, Integer> hashMapMarkerMapping;
	
	/**
	 * Marker for the user's last known location; its position stays null when neither the GPS
	 * provider nor the network provider has a fix.
	 */
	private MarkerOptions markerOptionsUserLocation;
	
	private TextView textViewRadius;
	private TextView textViewBookingRequest;
	
	private RadarView radarView;
	private LatLngBounds latLngBounds;
	
	private Animation filterTranslateIn;
	private Animation filterTranslateOut;
	private Animation filterAlphaIn;
	private Animation filterAlphaOut;
	
	private ListView listViewFilter;
	
	private LocationManager locationManager;
	
	private BroadcastReceiver broadcastReceiver;
	
	/**
	 * Newer of the last GPS fix and the last network fix, or null; both the distance calculation
	 * and the radius bounds need it.
	 */
	private Location userLocation;
	
	private int sizeStarsPx;
	/**
	 * Search radius taken from the intent, used as metres by vincentyDirectFormulae; -1 means no
	 * radius, which hides the radar and fits the map to the pins instead.
	 */
	private int radius;
	/**
	 * Initial view chosen by the caller: 0 A–Z, 1 distance, 3 stars, 4 map, and any other value
	 * the price list; 1 and 4 fall back when no coordinates exist.
	 */
	private int activeButton;
	
	/**
	 * Bounding box of all drawn pins, valid only after DrawPinsTask has set the matching maxMin
	 * flags.
	 */
	private double maxLat;
	private double maxLon;
	private double minLat;
	private double minLon;
	
	private String bookingRequest;
	
	/**
	 * Set in onDestroy and polled by both background tasks, so that they stop with result -1
	 * instead of touching a finished activity.
	 */
	private boolean onDestroy	= false;
	private boolean maxMinLatitudeSet	= false;
	private boolean maxMinLongitudeSet	= false;
	/**
	 * Volatile because the UI thread sets it while DrawPinsTask's worker thread polls it inside
	 * its loop.
	 */
	private volatile boolean cancelDrawPinsTask	= false;
	/**
	 * True from DrawPinsTask.onPreExecute until the onPostExecute of the task that is still
	 * current.
	 */
	private boolean drawPinsTaskIsRunning	= false;
	/**
	 * Makes the first call to checkIfDataChanged report a change, so the first time the map is
	 * opened it is always drawn.
	 */
	private boolean mapClickedForFirstTime = true;
	/**
	 * Becomes true as soon as any element has latitude and longitude that parse as doubles; it
	 * gates the distance adapter, the map setup and the map filter entries.
	 */
	private boolean latLngAvailable	= false;
	private boolean zoomInActive;
	private boolean zoomOutActive;
	/**
	 * Whether the filter drawer is currently slid in; the filter button and the drawer items
	 * toggle it.
	 */
	private boolean filterIn = false;
	
	/**
	 * The current filter strings and the strings used for the last map draw; checkIfDataChanged
	 * compares them so pins are redrawn only after a change.
	 */
	private String currentFilterText	= "";
	private String previousFilterText	= "";
	private String currentCategoryText	= "";
	private String previousCategoryText	= "";
	
	/**
	 * One decimal place, e.g. 2.345 is formatted as "2.3", for the kilometre or mile texts.
	 */
	private DecimalFormat decimalFormat	= new DecimalFormat("0.0");

	/**
	 * Registers the finish receiver, then starts loading; all the view work happens later in
	 * LoadXmlTask.onPostExecute.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		setContentView(R.layout.booking_list);
		initializeActionBar(true, true);
		
		resources	= getResources();
		
		context	= this;
		
		// Lets another screen close this one by sending the package-scoped finish action; the
		// receiver stays registered until onDestroy.
		broadcastReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				finish();			
			}
		};
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(this.getPackageName() + "." + resources.getString(R.string.finish_action));
		registerReceiver(broadcastReceiver, intentFilter);
		
		// Download, parsing and sorting run off the UI thread; createView must not run before this
		// task reports success.
		loadXmlTask = new LoadXmlTask();
		loadXmlTask.execute();
	}
	
    /**
     * Returns 0 on success, 1 when neither the network nor the cache yields parseable data, and -1
     * when the activity was destroyed during loading.
     */
    private class LoadXmlTask extends AsyncTask<Void, Void, Integer> {
    	
    	@Override
    	protected Integer doInBackground(Void... params){
    		
    		// fillAfter keeps each animated view in its end state after the animation; once the
    		// slide-out finishes, its listener hides the drawer so it no longer covers the screen.
    		filterTranslateIn	= AnimationUtils.loadAnimation(getApplicationContext(), R.anim.filter_translate_in);
    		filterTranslateOut	= AnimationUtils.loadAnimation(getApplicationContext(), R.anim.filter_translate_out);
    		filterAlphaIn	= AnimationUtils.loadAnimation(getApplicationContext(), R.anim.filter_alpha_in);
    		filterAlphaOut	= AnimationUtils.loadAnimation(getApplicationContext(), R.anim.filter_alpha_out);
    		
    		filterTranslateIn.setFillAfter(true);
    		filterTranslateOut.setFillAfter(true);
    		filterAlphaIn.setFillAfter(true);
    		filterAlphaOut.setFillAfter(true);
    		
    		filterTranslateOut.setAnimationListener(new Animation.AnimationListener() {
    	        @Override public void onAnimationStart(Animation animation) {}
    	        @Override public void onAnimationRepeat(Animation animation) {}
    	        @Override public void onAnimationEnd(Animation animation) {
    	        	linearLayoutFilter.setVisibility(View.GONE);
    	        }
    	    });
    		
    		// The "url" extra is required here; the same string serves as the request address and
    		// as the cache key.
    		url	= getIntent().getExtras().getString("url");
    		// A null stream means the download failed, which selects the cache fallback below.
    		data	= HttpManager.getInstance(context).httpGetInputStream(url);
    		
    		if(data != null){
    			// After a successful save the stream is read back from the cache, because the save
    			// has read the network stream.
    			if(CacheManager.getInstance(getApplicationContext()).saveInputStream(url, data))
    				data	= CacheManager.getInstance(getApplicationContext()).retrieveInputStream(url);
    			findViewsByID();
    			if(!generateList()) return 1; // Error
    		}		
    		else{
    			// Offline path: a cached response for the same url stands in for the network one;
    			// with no cache either, the task reports an error.
    			data	= CacheManager.getInstance(getApplicationContext()).retrieveInputStream(url);
    			if(data != null){
    				findViewsByID();
        			if(!generateList()) return 1; // Error
    			}
    			else return 1; // Error    			
    		}

    		// Even after a successful parse, a destroyed activity returns -1, so onPostExecute
    		// skips both createView and the error message.
    		if(onDestroy)
    			return -1;
    		else	return 0; // Success
    	}

    	@Override
        protected void onPostExecute(Integer result)
        {
    		// Result -1 matches neither branch, so nothing is touched after the activity is
    		// destroyed.
    		if(result == 0){
    			createView();
    		}
    		// If there was an error
    		else if(result == 1){
    			// The error state swaps the loading indicator for the message layout; the list and
    			// the map stay unbuilt.
    			LinearLayout linearLayoutLoading = (LinearLayout) findViewById(R.id.linearLayoutLoading);
    			LinearLayout linearLayoutMessage = (LinearLayout) findViewById(R.id.linearLayoutMessage);
    			linearLayoutLoading.setVisibility(View.GONE);
    			linearLayoutMessage.setVisibility(View.VISIBLE);
    		}
        }
    }
    
    /**
     * Runs on the worker thread after findViewsByID, which provides locationManager,
     * layoutInflater and sizeStarsPx; returns false only on XML or I/O errors, which leaves
     * LoadXmlTask reporting an error.
     */
    private boolean generateList(){
    	
    	unitsManager = UnitsManager.getInstance(context);
    	
    	// Both extras default to -1 when missing; a missing activeButton therefore selects the
    	// price list in createView.
    	radius	= getIntent().getExtras().getInt("radius", -1);
    	activeButton	= getIntent().getExtras().getInt("activeButton", -1);
    	markerOptionsUserLocation	= new MarkerOptions();
    	markerOptionsUserLocation.icon(BitmapDescriptorFactory.fromResource(R.drawable.user_location));
    	markerOptionsUserLocation.anchor(0.5f, 0.5f);
    	// Chooses the fix with the later timestamp when both providers have one, otherwise
    	// whichever exists; with neither, userLocation stays null and distances stay unknown.
    	Location gpsLocationTemp = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
    	Location networkLocationTemp = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
    	if(gpsLocationTemp != null){
    		if(networkLocationTemp != null){
    			if(gpsLocationTemp.getTime() > networkLocationTemp.getTime()){
    				markerOptionsUserLocation.position(new LatLng(gpsLocationTemp.getLatitude(), gpsLocationTemp.getLongitude()));
    				userLocation	= gpsLocationTemp;
    			}
    			else{
    				markerOptionsUserLocation.position(new LatLng(networkLocationTemp.getLatitude(), networkLocationTemp.getLongitude()));
    				userLocation	= networkLocationTemp;
    			}
    		}
    		else{
    			markerOptionsUserLocation.position(new LatLng(gpsLocationTemp.getLatitude(), gpsLocationTemp.getLongitude()));
    			userLocation	= gpsLocationTemp;
    		}
    	}
    	else if(networkLocationTemp != null){
    		markerOptionsUserLocation.position(new LatLng(networkLocationTemp.getLatitude(), networkLocationTemp.getLongitude()));
    		userLocation	= networkLocationTemp;
    	}
    	
    	try{
    		XmlPullParserFactory xmlPullParserFactory = XmlPullParserFactory.newInstance();
			xmlPullParserFactory.setNamespaceAware(true);
	        XmlPullParser xmlPullParser = xmlPullParserFactory.newPullParser();
	        // A null encoding lets the parser detect the encoding from the document itself.
	        xmlPullParser.setInput(data, null);
	        
	        // Per-element values; they are filled by start tags and consumed and reset when an
	        // element end tag is reached.
	        String imageUrl	= "";
	        String title	= "";
	        String subTitle	= "";
	        String latitude	= "";
	        String longitude	= "";
	        String detailUrl	= "";
	        String keywords	= "";
	        String type	= "";
	        // -1 marks a missing or unparseable star count or price; a missing star count gets no
	        // star row.
	        float starsCount	= -1;
	        String starsText	= "";
	        String categories	= "";
	        float price	= -1;
	        String priceText	= "";
	        
	        // Offer
	        boolean offers	= false;
	        
	        
	        // Offers gathered inside the current element; a fresh list is created after each
	        // element so that items never share one list.
	        List<Offer> listOffers = new ArrayList<Offer>();
	        
	        String offerTitle	= "";
	        String offerSubTitle	= "";
	        String offerIcon	= "";
	        String offerUrl	= "";
	        String offerType	= "";
	        
	        // The elements and offers flags track nesting: element fields are read only inside
	        // elements and outside offers, offer fields inside offers, and the filter, currency
	        // and bookingRequest tags only outside both.
	        boolean elements	= false;
	        
	        // Every star ImageView gets the same square size in pixels that findViewsByID
	        // computed.
	        LinearLayout.LayoutParams paramsStar	= new LinearLayout.LayoutParams(sizeStarsPx, sizeStarsPx);
	        LinearLayout.LayoutParams paramsStars	= new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
	        paramsStars.gravity = Gravity.CENTER;
	        
	        // Tag names are compared without regard to case, so "Title" and "title" are treated
	        // alike.
	        int eventType = xmlPullParser.getEventType();
	        while(eventType != XmlPullParser.END_DOCUMENT){
	        	if(eventType == XmlPullParser.START_TAG){
	        		if(xmlPullParser.getName().compareToIgnoreCase("elements") == 0){
	        			elements	= true;
	        		}
	        		else if(xmlPullParser.getName().compareToIgnoreCase("offers") == 0){
	        			offers	= true;
	        		}
	        		else if(elements && !offers){
		        		if(xmlPullParser.getName().compareToIgnoreCase("imageUrl") == 0){
		        			imageUrl	= xmlPullParser.nextText();
		        		}
			        	else if(xmlPullParser.getName().compareToIgnoreCase("title") == 0){
		        			title	= xmlPullParser.nextText();
		        		}
			        	else if(xmlPullParser.getName().compareToIgnoreCase("subTitle") == 0){
		        			subTitle	= xmlPullParser.nextText();
		        		}
			        	else if(xmlPullParser.getName().compareToIgnoreCase("latitude") == 0){
		        			latitude	= xmlPullParser.nextText();
		        		}
			        	else if(xmlPullParser.getName().compareToIgnoreCase("longitude") == 0){
		        			longitude	= xmlPullParser.nextText();
		        		}
			        	else if(xmlPullParser.getName().compareToIgnoreCase("detailUrl") == 0){
		        			detailUrl	= xmlPullParser.nextText();
		        		}
			        	else if(xmlPullParser.getName().compareToIgnoreCase("keywords") == 0){
		        			keywords	= xmlPullParser.nextText();
		        		}
			        	else if(xmlPullParser.getName().compareToIgnoreCase("type") == 0){
		        			type	= xmlPullParser.nextText();
		        		}
			        	else if(xmlPullParser.getName().compareToIgnoreCase("starsCount") == 0){
			        		// A bad number logs the exception and keeps -1, so one broken value
			        		// does not abort the whole parse.
			        		try{
			        			starsCount	= Float.parseFloat(xmlPullParser.nextText());
			        		}catch(Exception e){
			        			e.printStackTrace();
			        			starsCount	= -1;
			        		}
			        	}
			        	else if(xmlPullParser.getName().compareToIgnoreCase("starsText") == 0){
			        		starsText	= xmlPullParser.nextText();
			        	}
			        	else if(xmlPullParser.getName().compareToIgnoreCase("categories") == 0){
			        		categories	= xmlPullParser.nextText();
			        	}
			        	else if(xmlPullParser.getName().compareToIgnoreCase("price") == 0){
			        		// The displayed price is truncated, e.g. 89.9 with currency "EUR"
			        		// becomes "89 EUR"; it uses the currency read so far, so a currency
			        		// tag that comes later in the document is not reflected.
			        		try{
			        			price	= Float.parseFloat(xmlPullParser.nextText());
			        			priceText	= String.valueOf((int) price) + " " + currency;
			        		}catch(Exception e){
			        			e.printStackTrace();
			        			price	= -1;
			        			priceText	= "";
			        		}		        		}
	        		}
	        		// If we are reading an offer
	        		else if(offers){
	        			// Offer fields are collected until the offer end tag, which turns them
	        			// into one Offer.
	        			if(xmlPullParser.getName().compareToIgnoreCase("title") == 0){
	        				offerTitle	= xmlPullParser.nextText();
	        			}
	        			else if(xmlPullParser.getName().compareToIgnoreCase("subTitle") == 0){
	        				offerSubTitle	= xmlPullParser.nextText();
	        			}
	        			else if(xmlPullParser.getName().compareToIgnoreCase("icon") == 0){
	        				offerIcon	= xmlPullParser.nextText();
	        			}
	        			else if(xmlPullParser.getName().compareToIgnoreCase("url") == 0){
	        				offerUrl	= xmlPullParser.nextText();
	        			}
	        			else if(xmlPullParser.getName().compareToIgnoreCase("type") == 0){
	        				offerType	= xmlPullParser.nextText();
	        			}
	        		}
	        		
	        		// Read filter controller data
	        		else if(xmlPullParser.getName().compareToIgnoreCase("currency") == 0){
	        			// Outside elements and offers: the currency symbol, the filter category
	        			// texts and icons, and the booking request text.
	        			currency	= xmlPullParser.nextText();
	        		}
	        		else if(xmlPullParser.getName().compareToIgnoreCase("text") == 0){
	        			// Each text adds one category entry; the matching icon entry is expected
	        			// at the same index.
	        			listBookingFilterTexts.add(xmlPullParser.nextText());
	        		}
	        		else if(xmlPullParser.getName().compareToIgnoreCase("icon") == 0){
	        			try{
	        				// The icon text is a file name whose part before the first dot is
	        				// looked up as a field of R.drawable. For example, "hotel.png" looks
	        				// up R.drawable.hotel. If the lookup fails, 0 (no image) is added, so the
	        				// icons stay paired with their texts.
	        				listBookingFilterDrawables.add(R.drawable.class.getField(xmlPullParser.nextText().split("\\.")[0]).getInt(null));
	        			}catch(Exception e){listBookingFilterDrawables.add(0); e.printStackTrace();}
	        		}
	        		else if(xmlPullParser.getName().compareToIgnoreCase("bookingRequest") == 0){
	        			// Shown in textViewBookingRequest and passed along to each detail intent.
	        			bookingRequest	= xmlPullParser.nextText();
	        		}
	        	}
	        	else if(eventType == XmlPullParser.END_TAG){
	        		// The element end tag turns the collected fields into one BookingListItem and
	        		// resets them for the next element.
	        		if(xmlPullParser.getName().compareToIgnoreCase("element") == 0){
		        		double latD;
		        		double lonD;
		        		// Default distance larger than any distance between two points on Earth,
		        		// used with an empty distance text when the distance cannot be computed.
		        		float distance	= 40075;
		        		String distanceText	= "";
		        		
		        		try{
							latD = Double.parseDouble(latitude);
							lonD = Double.parseDouble(longitude);
								
							float[] results = new float[3];
							// Set once the coordinates parse, even when no user location exists,
							// so the map can still be shown.
							latLngAvailable	= true;
							
							try{
								// When userLocation is null this throws NullPointerException,
								// which is caught so the item keeps its parsed coordinates and the
								// default distance.
								Location.distanceBetween(userLocation.getLatitude(), userLocation.getLongitude(), latD, lonD, results);
								float distanceKm	= results[0]/1000;
								distance	= distanceKm;
								distanceText	= decimalFormat.format(unitsManager.getDistance(distanceKm)) + " " + unitsManager.getKilometerMile();
							}catch(NullPointerException e){
								e.printStackTrace();
							}
		        		}catch(Exception e){
							e.printStackTrace();
							latD	= -1;
							lonD	= -1;
						}
		        		
		        		// The star row is built here on the worker thread and stored in the item;
		        		// a value such as 3.5 yields three stars, because floor is taken.
		        		LinearLayout linearLayoutStars	= null;
		        		if(starsCount != -1){
		        			// Create stars container
		        			linearLayoutStars = (LinearLayout) layoutInflater.inflate(R.layout.linear_layout_stars, null);
		        			linearLayoutStars.setLayoutParams(paramsStars);
		        			// Add stars
		        			for(int i = 0; i < Math.floor(starsCount); i++){
			        			ImageView imageViewStar = (ImageView) layoutInflater.inflate(R.layout.image_view_star, null);
			        			imageViewStar.setLayoutParams(paramsStar);
			        			linearLayoutStars.addView(imageViewStar);
		        			}
		        		}
		        		
		        		// Each item carries the offers read since the previous element ended.
		        		BookingListItem bookingListItem = new BookingListItem(imageUrl, title, subTitle, latD, lonD, distance, distanceText, detailUrl, keywords, type, starsCount, starsText, categories, price, priceText, listOffers, linearLayoutStars);
		        		listBookingListAz.add(bookingListItem);
		        		listBookingListDistance.add(bookingListItem);
		        		listBookingListPrice.add(bookingListItem);
		        		listBookingListStars.add(bookingListItem);
		        		
		        		// The reset stops a field that is missing from the next element from
		        		// inheriting this element's value.
		        		imageUrl	= "";
		    	        title	= "";
		    	        subTitle	= "";
		    	        latitude	= "";
		    	        longitude	= "";
		    	        detailUrl	= "";
		    	        keywords	= "";
		    	        type	= "";
		    	        starsCount	= -1;
		    	        starsText	= "";
		    	        categories	= "";
		    	        price	= -1;
		    	        priceText	= "";
		        		
		        		// A new list rather than clear(), since the item just built holds a
		        		// reference to the old one.
		        		listOffers	= new ArrayList<Offer>();
		        	}
		        	// When we reach the end tag of offer we create the offer object
		        	else if(xmlPullParser.getName().compareToIgnoreCase("offer") == 0){
		        		// The offer field values are cleared after each offer so that missing tags
		        		// in the next offer stay empty.
		        		listOffers.add(new Offer(offerTitle, offerSubTitle, offerIcon, offerUrl, offerType));
		        		offerTitle	= "";
	        			offerSubTitle	= "";
	        			offerIcon	= "";
	        			offerUrl	= "";
	        			offerType	= "";
		        	}
		        	else if(xmlPullParser.getName().compareToIgnoreCase("offers") == 0){
		        		// Leaving offers or elements restores the parsing context for the tags
		        		// that follow.
		        		offers	= false;
	        		}
	        		else if(xmlPullParser.getName().compareToIgnoreCase("elements") == 0){
	        			elements	= false;
	        		}
	        	}    	
	        	eventType = xmlPullParser.next();
	        }
    	}
    	catch(XmlPullParserException e){
    		e.printStackTrace();
    		return false;
    	}
    	catch (IOException e) {
			e.printStackTrace();
			return false;
		}
    	
    	// Sort all lists
    	Collections.sort(listBookingListAz, ComparatorAz.getInstance());
    	// The resource flag switches the price order between ascending and descending comparators;
    	// the other lists always use the same comparator.
    	Collections.sort(listBookingListDistance, ComparatorDistance.getInstance());
    	if(!this.getResources().getBoolean(R.bool.expensive_price_first)){
    		Collections.sort(listBookingListPrice, ComparatorPrice.getInstance());
    	}
    	else{
    		Collections.sort(listBookingListPrice, ComparatorPriceReverse.getInstance());
    	}
    	Collections.sort(listBookingListStars, ComparatorStars.getInstance());
    	
    	// The item class receives a context only when at least one item was parsed.
    	if(listBookingListAz.size() > 0){
    		BookingListItem.setContext(context);
    	}
    	
    	return true;
    }
    
    /**
     * Caches view references and system services; it must run before generateList, which depends
     * on locationManager, layoutInflater and sizeStarsPx.
     */
    private void findViewsByID(){  	  	
    	layoutInflater = getLayoutInflater();
    	// Both bottom bar buttons share these params: a fixed icon width in pixels and the full
    	// bar height.
    	layoutParamsButton	= new LinearLayout.LayoutParams(getResources().getDimensionPixelSize(R.dimen.bottom_bar_button_width_icon), LinearLayout.LayoutParams.MATCH_PARENT);
    	linearLayoutButtons1	= (LinearLayout) findViewById(R.id.linearLayoutButtons1);
    	linearLayoutButtons2	= (LinearLayout) findViewById(R.id.linearLayoutButtons2);
    	frameLayoutNewSearch	= (FrameLayout) layoutInflater.inflate(R.layout.frame_layout_bottom_bar_button_icon, null);
    	imageViewNewSearch	= (ImageView) frameLayoutNewSearch.findViewById(R.id.imageViewIcon);
    	frameLayoutFilter	= (FrameLayout) layoutInflater.inflate(R.layout.frame_layout_bottom_bar_button_icons, null);
    	imageViewFilter1	= (ImageView) frameLayoutFilter.findViewById(R.id.imageViewIcon1);
    	imageViewFilter2	= (ImageView) frameLayoutFilter.findViewById(R.id.imageViewIcon2);
    			
    	listView = (ListView) findViewById(R.id.listView);
    	
    	frameLayoutLoading	= (FrameLayout) findViewById(R.id.frameLayoutLoading);
    	linearLayoutList	= (LinearLayout) findViewById(R.id.linearLayoutList);
    	frameLayoutLoadingMap	= (FrameLayout) findViewById(R.id.frameLayoutLoadingMap);
    	textViewRadius	= (TextView) findViewById(R.id.textViewRadius);
    	radarView	= (RadarView) findViewById(R.id.radarView);
    	
    	linearLayoutFilter	= (LinearLayout) findViewById(R.id.linearLayoutFilter);
    	listViewFilter	= (ListView) findViewById(R.id.listViewFilter);
    	frameLayoutFilterContainer	= (FrameLayout) findViewById(R.id.frameLayoutFilterContainer);
    	frameLayoutFilterBackground	= (FrameLayout) findViewById(R.id.frameLayoutFilterBackground);
    	
    	textViewBookingRequest	= (TextView) findViewById(R.id.textViewBookingRequest);
    	
    	locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
    	
    	// Rounds density-independent pixels to pixels, e.g. 15 dp at density 2.0 gives 30.5,
    	// truncated to 30.
    	sizeStarsPx	= (int) (sizeStarsDp * getResources().getDisplayMetrics().density + 0.5f);
    	
    	frameLayoutZoomIn	= (FrameLayout)	findViewById(R.id.frameLayoutZoomIn);
    	imageViewZoomIn	= (ImageView) findViewById(R.id.ImageViewZoomIn);
    	frameLayoutZoomOut	= (FrameLayout) findViewById(R.id.frameLayoutZoomOut);
    	imageViewZoomOut	= (ImageView) findViewById(R.id.imageViewZoomOut);
    	frameLayoutUserLocation	= (FrameLayout) findViewById(R.id.frameLayoutUserLocation);
    	frameLayoutMapContainer	= (FrameLayout) findViewById(R.id.frameLayoutMapContainer);
    }  
    
    /**
     * Runs on the UI thread after a successful load; it builds the adapters, then the drawer rows,
     * the click handlers and the bottom bar, and finally decides between showing the list and
     * drawing the map.
     */
    private void createView(){
    	// Set map
    	if(getSupportFragmentManager().findFragmentById(R.id.map) != null)
    		googleMap = ((SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map)).getMap();
    	
    	// The A–Z, price and stars adapters always exist; the distance adapter and every map
    	// handler only exist when some item has coordinates.
    	adapterAz	= new BookingListAdapter(context, listBookingListAz);
    	if(latLngAvailable){
    		adapterDistance	= new BookingListAdapter(context, listBookingListDistance);
    		// Built-in zoom controls are turned off because the layout's own zoom and location
    		// buttons drive the camera.
    		googleMap.getUiSettings().setZoomControlsEnabled(false);
    		googleMap.setMapType(GoogleMap.MAP_TYPE_HYBRID);
    		googleMap.setInfoWindowAdapter(new InfoWindowAdapterCustom(this, true));
    		
    		// Add listener to zoom in button
    		frameLayoutZoomIn.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v) {
					googleMap.animateCamera(CameraUpdateFactory.zoomIn());
				}
    		});
    		
    		// Add listener to zoom out button
    		frameLayoutZoomOut.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v) {
					googleMap.animateCamera(CameraUpdateFactory.zoomOut());
				}
    		});
    		
    		// Add listener to user location button
    		frameLayoutUserLocation.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v) {
					if(markerOptionsUserLocation.getPosition() != null)
						googleMap.animateCamera(CameraUpdateFactory.newLatLng(markerOptionsUserLocation.getPosition()));
				}
    		});
    		
    		// On every camera move the zoom buttons are greyed out at the zoom limits and restored
    		// otherwise, and the radius label is recalculated; the active flags make sure the
    		// drawables are only swapped when the state changes.
    		googleMap.setOnCameraChangeListener(new GoogleMap.OnCameraChangeListener(){
    				@Override
					public void onCameraChange(CameraPosition pos) {
    					// Enable or disable the zoom buttons at the zoom limits
    					if(googleMap.getCameraPosition().zoom >= googleMap.getMaxZoomLevel()){
    						frameLayoutZoomIn.setForeground(null);
							imageViewZoomIn.setBackgroundResource(R.drawable.background_map_button_inactive);
							zoomInActive	= false;
    					}
						else if(!zoomInActive){
							frameLayoutZoomIn.setForeground(getResources().getDrawable(R.drawable.foreground_button_selector));
							imageViewZoomIn.setBackgroundResource(R.drawable.background_map_button);
							zoomInActive	= true;
						}
						if(googleMap.getCameraPosition().zoom <= googleMap.getMinZoomLevel()){
							frameLayoutZoomOut.setForeground(null);
							imageViewZoomOut.setBackgroundResource(R.drawable.background_map_button_inactive);
							zoomOutActive	= false;
						}
						else if(!zoomOutActive){
							frameLayoutZoomOut.setForeground(getResources().getDrawable(R.drawable.foreground_button_selector));
							imageViewZoomOut.setBackgroundResource(R.drawable.background_map_button);
							zoomOutActive	= true;
						}
						setRadiusText();
					}
        		}
    		);
    		
    		// The tapped marker leads back to its item through hashMapMarkerMapping, which holds
    		// positions in adapterDistance's list as filtered when the pins were drawn.
    		googleMap.setOnInfoWindowClickListener(new GoogleMap.OnInfoWindowClickListener(){
				@Override
				public void onInfoWindowClick(Marker marker) {
					BookingListItem bookingListItem	= (BookingListItem) adapterDistance.getItem(hashMapMarkerMapping.get(marker.getId()));
					// TypeManager picks the detail screen from the item type; a null intent means
					// nothing opens.
					intent	= TypeManager.getInstance(context).getIntent(bookingListItem.getType(), bookingListItem.getDetailUrl(), bookingRequest, -1, -1, bookingListItem.getOffers());
					// When the intent carries a true ignoreOnRestartForCount extra, the statistics
					// base class is told before the detail screen starts.
					if(intent != null){
						// Check if indeed there is an extra with ignoreOnRestartForCount and set it to true
						if(intent.getExtras() != null && intent.getExtras().getBoolean("ignoreOnRestartForCount")){
							setIgnoreOnRestartForCount();
							startActivity(intent);
						}
						else startActivity(intent);
					}
				}
    		});
    	}
    	// The price and stars adapters are built after the map setup, but before the initial
    	// adapter is chosen from activeButton.
    	adapterPrice	= new BookingListAdapter(context, listBookingListPrice);
    	adapterStars	= new BookingListAdapter(context, listBookingListStars);
    	
    	// activeButton 1 without coordinates and 4 (map) both fall through to the price adapter,
    	// so the list behind the map is never empty.
    	if(activeButton	== 0)
    		listView.setAdapter(adapterAz);
    	else if(activeButton == 1 && latLngAvailable)
    		listView.setAdapter(adapterDistance);
    	else if(activeButton == 3)
    		listView.setAdapter(adapterStars);
    	else listView.setAdapter(adapterPrice);    	
    	
    	listView.setTextFilterEnabled(true);

    	// Drawer rows in display order: a list header, the sort choices, a map header and map
    	// entry when coordinates exist, a filter header, an "all" filter with an empty category,
    	// then one row per category from the XML.
    	listBookingFilterItems.add(new BookingFilterItem(-1, getResources().getString(R.string.list), null, "text", null));
		listBookingFilterItems.add(new BookingFilterItem(R.drawable.icon_az, null, adapterAz, "list", null));
    	if(latLngAvailable)
    		listBookingFilterItems.add(new BookingFilterItem(R.drawable.icon_crosshair, null, adapterDistance, "list", null));
    	// The price row icon depends on the currency text, e.g. "€" or "eur" selects the euro icon
    	// and "chf" or "sfr" the franc icon; anything else gets a generic coins icon.
    	if(currency.compareToIgnoreCase("\u20AC") == 0 || currency.compareToIgnoreCase("eur") == 0)
    		listBookingFilterItems.add(new BookingFilterItem(R.drawable.icon_euro, null, adapterPrice, "list", null));
    	else if(currency.compareToIgnoreCase("chf") == 0 || currency.compareToIgnoreCase("sfr") == 0)
    		listBookingFilterItems.add(new BookingFilterItem(R.drawable.icon_chf, null, adapterPrice, "list", null));
    	else listBookingFilterItems.add(new BookingFilterItem(R.drawable.icon_coins, null, adapterPrice, "list", null));
    	listBookingFilterItems.add(new BookingFilterItem(R.drawable.icon_star, null, adapterStars, "list", null));
    	if(latLngAvailable){
    		listBookingFilterItems.add(new BookingFilterItem(-1, getResources().getString(R.string.map), null, "text", null));
    		listBookingFilterItems.add(new BookingFilterItem(R.drawable.icon_map, null, null, "map", null));
    	}
    	listBookingFilterItems.add(new BookingFilterItem(-1, getResources().getString(R.string.filter), null, "text", null));
    	listBookingFilterItems.add(new BookingFilterItem(R.drawable.icon_expand, null, null, "filter", ""));
    	
    	// The XML icons are paired with the category texts by index.
    	for(int i=0; i<listBookingFilterTexts.size(); i++){
    		listBookingFilterItems.add(new BookingFilterItem(listBookingFilterDrawables.get(i), null, null, "filter", listBookingFilterTexts.get(i)));
    	}
    	
    	adapterFilter	= new BookingFilterAdapter(context, listBookingFilterItems);
    	listViewFilter.setAdapter(adapterFilter);
    	listViewFilter.setOnItemClickListener(new AdapterView.OnItemClickListener(){
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Row types: "list" swaps the list adapter, "map" hides the list and redraws the
				// pins when needed, and "filter" applies a category to every adapter.
				BookingFilterItem bookingFilterItem	= (BookingFilterItem) parent.getItemAtPosition(position);
				if(bookingFilterItem.getType().compareToIgnoreCase("list") == 0){
					listView.setAdapter(bookingFilterItem.getAdapter());
					linearLayoutList.setVisibility(View.VISIBLE);
					imageViewFilter1.setImageResource(bookingFilterItem.getIcon());
				}
				else if(bookingFilterItem.getType().compareToIgnoreCase("map") == 0){
					// Pins are redrawn only when the filter changed since the last draw or when
					// the map is opened for the first time; a running draw is flagged, waited for
					// on this thread and then replaced.
					if(checkIfDataChanged()){
						if(!drawPinsTaskIsRunning){
							drawPinsTask	= new DrawPinsTask();
							drawPinsTask.execute();
						}
						else{
							// Setting the flag before get() makes the running task return early
							// from its loop; the flag is cleared again so the new task does not
							// stop at once.
							cancelDrawPinsTask	= true;
							try{drawPinsTask.get();}catch(Exception e){e.printStackTrace();}
							cancelDrawPinsTask	= false;
							drawPinsTask	= new DrawPinsTask();
							drawPinsTask.execute();
						}
					}
					linearLayoutList.setVisibility(View.GONE);
					imageViewFilter1.setImageResource(bookingFilterItem.getIcon());
				}
				else if(bookingFilterItem.getType().compareToIgnoreCase("filter") == 0){
					// The category and the search text are joined by "|", e.g. category "Hotel"
					// and search "spa" give "Hotel|spa"; the "all" row has an empty category, so
					// only "spa" is used.
					currentCategoryText	= bookingFilterItem.getCategory();
					if(bookingFilterItem.getCategory().length() != 0)
						currentCategoryText	+= "|";
					// All adapters get the same filter string, so switching the sort order keeps
					// the filter.
					adapterAz.getFilter().filter(currentCategoryText + currentFilterText);
					if(latLngAvailable)
						adapterDistance.getFilter().filter(currentCategoryText + currentFilterText);
					adapterPrice.getFilter().filter(currentCategoryText + currentFilterText);
					adapterStars.getFilter().filter(currentCategoryText + currentFilterText);
					
					// The map is redrawn from the new filter only while it is visible; otherwise
					// checkIfDataChanged keeps the old texts and reports the change when the map
					// is next opened.
					if(linearLayoutList.getVisibility() == View.GONE){
						if(checkIfDataChanged()){
							if(!drawPinsTaskIsRunning){
								drawPinsTask	= new DrawPinsTask();
								drawPinsTask.execute();
							}
							else{
								cancelDrawPinsTask	= true;
								try{drawPinsTask.get();}catch(Exception e){e.printStackTrace();}
								cancelDrawPinsTask	= false;
								drawPinsTask	= new DrawPinsTask();
								drawPinsTask.execute();
							}
						}
					}
					
					imageViewFilter2.setImageResource(bookingFilterItem.getIcon());
				}
				if(bookingFilterItem.getType() != "text"){
					frameLayoutFilterContainer.startAnimation(filterTranslateOut);
					frameLayoutFilterBackground.startAnimation(filterAlphaOut);
					filterIn = false;
					setActiveElementVisibility(filterIn);
				}
			}
    	});
    	
    	// Shows the request text parsed from the XML, which may be null when the tag is absent.
    	textViewBookingRequest.setText(bookingRequest);
    	
    	// 1. Add filter button
    	frameLayoutFilter.setLayoutParams(layoutParamsButton);
    	// The inflated bottom bar buttons are added at runtime; imageViewFilter1 shows the active
    	// view and imageViewFilter2 the active category icon.
    	linearLayoutButtons1.addView(frameLayoutFilter);
    	imageViewFilter2.setImageResource(R.drawable.icon_expand);
    	frameLayoutFilter.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				// Slide filter out
				if(filterIn){
					frameLayoutFilterContainer.startAnimation(filterTranslateOut);
					frameLayoutFilterBackground.startAnimation(filterAlphaOut);
					filterIn = false;
					setActiveElementVisibility(filterIn);
				}
				// Slide filter in
				else{
					// The adapter is set again every time the drawer opens before it is made
					// visible and slides in; the slide-out listener hides it again afterwards.
					listViewFilter.setAdapter(adapterFilter);
					linearLayoutFilter.setVisibility(View.VISIBLE);
					frameLayoutFilterContainer.startAnimation(filterTranslateIn);
					frameLayoutFilterBackground.startAnimation(filterAlphaIn);
					filterIn = true;
					setActiveElementVisibility(filterIn);
				}
			}
    	});
    	
    	// 2. Add new booking button
    	frameLayoutNewSearch.setLayoutParams(layoutParamsButton);
    	linearLayoutButtons2.addView(frameLayoutNewSearch);
    	imageViewNewSearch.setImageResource(R.drawable.icon_list_2);
    	frameLayoutNewSearch.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				// Starts a new search form with the url stored in the "booking" preferences and
				// the current activeButton.
				intent = new Intent(context, BookingMask.class);
				intent.putExtra("url", getSharedPreferences("booking", 0).getString("url", null));
				intent.putExtra("activeButton", activeButton);
				setIgnoreOnRestartForCount();
				startActivity(intent);
			}
    	});
    	
    	// The initial icon follows the same choice as the initial adapter, plus the map icon when
    	// activeButton is 4 and coordinates exist.
    	if(activeButton == 0)
    		imageViewFilter1.setImageResource(R.drawable.icon_az);
    	else if(activeButton == 1 && latLngAvailable)
    		imageViewFilter1.setImageResource(R.drawable.icon_crosshair);
    	else if(activeButton == 3)
    		imageViewFilter1.setImageResource(R.drawable.icon_star);
    	else if(activeButton == 4 && latLngAvailable)
    		imageViewFilter1.setImageResource(R.drawable.icon_map);
    	else if(currency.compareToIgnoreCase("\u20AC") == 0 || currency.compareToIgnoreCase("eur") == 0)
    		imageViewFilter1.setImageResource(R.drawable.icon_euro);
    	else if(currency.compareToIgnoreCase("chf") == 0 || currency.compareToIgnoreCase("sfr") == 0)
    		imageViewFilter1.setImageResource(R.drawable.icon_chf);
    	else imageViewFilter1.setImageResource(R.drawable.icon_coins);
    	
    	// Add listener for list of bookings
    	listView.setOnItemClickListener(new AdapterView.OnItemClickListener(){
    		@Override
    		public void onItemClick(AdapterView<?> parent, View view, int position, long id){
    			// The tapped row is read from the adapter currently set on the list, so it matches
    			// the visible sort order and filter.
    			BookingListItem bookingListItem	= (BookingListItem) parent.getItemAtPosition(position);    			
    			intent	= TypeManager.getInstance(context).getIntent(bookingListItem.getType(), bookingListItem.getDetailUrl(), bookingRequest, -1, -1, bookingListItem.getOffers());
    			if(intent != null){
					// Check if indeed there is an extra with ignoreOnRestartForCount and set it to true
					if(intent.getExtras() != null && intent.getExtras().getBoolean("ignoreOnRestartForCount")){
						setIgnoreOnRestartForCount();
						startActivity(intent);
					}
					else startActivity(intent);
				}
    		}
    	});
    	
    	// The radius label and the radar are shown only for a radius search.
    	if(radius != -1){
    		textViewRadius.setVisibility(View.VISIBLE);
    		radarView.setVisibility(View.VISIBLE);
    	}
    	
    	// For the map view the loading overlay stays visible until DrawPinsTask finishes and calls
    	// showButtons; every other case shows the content right away.
    	if(activeButton	!= 4){
    		frameLayoutLoading.setVisibility(View.GONE);
        	showButtons();
    	}
    	else{
    		if(latLngAvailable){
    			linearLayoutList.setVisibility(View.GONE);
    			drawPinsTask	= new DrawPinsTask();
				drawPinsTask.execute();
    		}
    		else{
    			frameLayoutLoading.setVisibility(View.GONE);
    			showButtons();
    		}
    	}
    }
    
    /**
     * 
     * Asynchronous Task for adding all booking pins to the map
     *
     */
    
    private class DrawPinsTask extends AsyncTask<Void, Void, Integer>{
		
		@Override
		protected void onPreExecute(){
			// Runs on the UI thread: it marks the draw as running, shows the map loading overlay,
			// and clears every old pin before the user marker is re-added.
			drawPinsTaskIsRunning	= true;
			frameLayoutLoadingMap.setVisibility(View.VISIBLE);
			googleMap.clear();
			if(markerOptionsUserLocation.getPosition() != null)
				googleMap.addMarker(markerOptionsUserLocation);
		}

		@Override
		protected Integer doInBackground(Void... params) {
			// The marker lists, the id mapping and the bounds state are rebuilt from scratch for
			// each draw.
			listMarkerOptions	= new ArrayList<MarkerOptions>();
			listMarkerItemIndex	= new ArrayList<Integer>();
			hashMapMarkerMapping	= new HashMap<String, Integer>();
			maxMinLatitudeSet	= false;
			maxMinLongitudeSet	= false;
			
			// Make sure list is filtered
			while(!adapterDistance.isFinished()){}
			
			// Only the filtered items in adapterDistance are pinned, in distance order; i is
			// recorded in listMarkerItemIndex so each marker can be traced back to its adapter
			// position.
			for(int i=0; i<adapterDistance.getCount(); i++){
				if(onDestroy)
					return -1;
				// The flag is cleared before returning; the UI thread waits for this task to return
				// before starting a new task.
				if(cancelDrawPinsTask){
					cancelDrawPinsTask	= false;
					return -1;
				}
				BookingListItem bookingListItem = (BookingListItem) adapterDistance.getItem(i);
				// Items whose coordinates failed to parse carry -1 and are left off the map.
				if(bookingListItem.getLatitude() != -1 && bookingListItem.getLongitude() != -1){
					double lat	= bookingListItem.getLatitude();
					double lon	= bookingListItem.getLongitude();
					listMarkerOptions.add(new MarkerOptions().position(new LatLng(bookingListItem.getLatitude(), bookingListItem.getLongitude())).title(bookingListItem.getTitle())
							.snippet(bookingListItem.getSubTitle()).icon(BitmapDescriptorFactory.fromResource(R.drawable.pin_blue_small)));
					listMarkerItemIndex.add(i);
					// The first pin sets both bounds; later pins widen whichever bound they
					// exceed, e.g. latitudes 47.1, 47.5, 46.9 give min 46.9 and max 47.5.
					if(maxMinLatitudeSet){
						if(lat > maxLat)
							maxLat = lat;
						else if(lat < minLat)
							minLat	= lat;
					}
					else{
						maxLat	= lat;
						minLat	= lat;
						maxMinLatitudeSet	= true;
					}
					if(maxMinLongitudeSet){
						if(lon > maxLon)
							maxLon = lon;
						else if(lon < minLon)
							minLon	= lon;
					}
					else{
						maxLon	= lon;
						minLon	= lon;
						maxMinLongitudeSet	= true;
					}
				}
			}
			// For a radius search the camera frames the points at the given radius due west and
			// due east of the user rather than the pins.
			if(radius != -1 && userLocation != null){
				double[] latLngArrayTemp = vincentyDirectFormulae(userLocation.getLatitude(), userLocation.getLongitude(), -90, radius);
				double westLat	= latLngArrayTemp[0];
				double westLng	= latLngArrayTemp[1];
				latLngArrayTemp = vincentyDirectFormulae(userLocation.getLatitude(), userLocation.getLongitude(), 90, radius);
				double eastLat	= latLngArrayTemp[0];
				double eastLng	= latLngArrayTemp[1];
				// The west point serves as the southwest corner and the east point as the
				// northeast corner of the bounds.
				latLngBounds	= new LatLngBounds(new LatLng(westLat, westLng), new LatLng(eastLat, eastLng));
			}
			else latLngBounds	= new LatLngBounds(new LatLng(minLat, minLon), new LatLng(maxLat, maxLon));
			return 0;
		}
    	
		@Override
		protected void onPostExecute(Integer result){
			// A cancelled or replaced task draws nothing and leaves the running flag to the new one.
			if(result != 0 || this != drawPinsTask)
				return;
			// Add pins to map
			for(int i=0; i<listMarkerOptions.size(); i++){
				// Marker ids exist only after addMarker, so the mapping is built here on the UI
				// thread and not in doInBackground.
				Marker marker	= googleMap.addMarker(listMarkerOptions.get(i));
				// Marker ids map to positions in adapterDistance's filtered list, which
				// listMarkerItemIndex keeps. The info window click handler relies on this mapping
				// to find the item.
				hashMapMarkerMapping.put(marker.getId(), listMarkerItemIndex.get(i));
			}
			
			// The bounds are padded by 24 dp converted to pixels, e.g. 72.5 truncated to 72 at
			// density 3.0.
			if(radius != -1 && userLocation != null){
				googleMap.moveCamera(CameraUpdateFactory.newLatLngBounds(latLngBounds, (int) (24 * context.getResources().getDisplayMetrics().density + 0.5f)));
				setRadiusText();
			}
			else if(listMarkerOptions.size() > 0){
				// A single pin gives a zero-size bounding box, so it is centred with the default
				// zoom from resources instead.
				if(listMarkerOptions.size() > 1)
					googleMap.moveCamera(CameraUpdateFactory.newLatLngBounds(latLngBounds, (int) (24 * context.getResources().getDisplayMetrics().density + 0.5f)));
				else{
					// Bearing and tilt of 0 give a north-up, top-down view.
					CameraPosition cameraPosition = new CameraPosition.Builder().target(listMarkerOptions.get(0).getPosition()).zoom(getResources().getInteger(R.integer.default_zoom)).bearing(0).tilt(0).build();
					googleMap.moveCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
				}
			}
			
			frameLayoutLoadingMap.setVisibility(View.GONE);
			
			// After the first map draw on start-up the main loading overlay is still visible; it
			// is removed here and the buttons are shown.
			if(frameLayoutLoading.getVisibility() == View.VISIBLE){
				frameLayoutLoading.setVisibility(View.GONE);
	    		showButtons();
			}
			
			// Only the current, finished task reaches this line and clears the running flag.
			drawPinsTaskIsRunning	= false;
		}
	}
    
    /**
     * Computes the distance from the map centre to the middle of the nearer screen edge: the left
     * edge when the map is taller than wide, the top edge otherwise.
     */
    private void setRadiusText(){
    	LatLng centerLatLng	= googleMap.getCameraPosition().target;
    	LatLng cornerLatLng;
    	if(frameLayoutMapContainer.getWidth() < frameLayoutMapContainer.getHeight())
    		cornerLatLng	= googleMap.getProjection().fromScreenLocation(new Point(0, frameLayoutMapContainer.getHeight()/2));
    	else cornerLatLng	= googleMap.getProjection().fromScreenLocation(new Point(frameLayoutMapContainer.getWidth()/2, 0));
    	// results[0] is in metres; distances up to 1000 km are shown, 1000 m and more in km or
    	// miles with one decimal, less in metres or yards rounded, e.g. 2345 m is formatted from
    	// getDistance(2.345).
    	float[] results = new float[3];
    	Location.distanceBetween(cornerLatLng.latitude, cornerLatLng.longitude, centerLatLng.latitude, centerLatLng.longitude, results);
    	// Beyond 1,000,000 m the label shows "> " followed by the converted 1000 km.
    	if(results[0] <= 1000000){
    		if(results[0] >= 1000)
    			textViewRadius.setText(decimalFormat.format(unitsManager.getDistance(results[0]/1000)) + " " + unitsManager.getKilometerMile());
    		else textViewRadius.setText(unitsManager.getDistance2(Math.round(results[0])) + " " + unitsManager.getMeterYard());
    	}
    	else textViewRadius.setText("> " + decimalFormat.format(unitsManager.getDistance(1000)) + " " + unitsManager.getKilometerMile());
    }
    
    /**
     * Takes degrees for the start point and the bearing (clockwise from north, so -90 points west
     * and 90 east) and a distance in metres, and returns {latitude, longitude} in degrees.
     */
    private double[] vincentyDirectFormulae(double lat1, double lon1, double brng, double dist){
    	// Destination point from start point, bearing and distance (Vincenty direct formula)
    	double s	= dist;
    	
    	// WGS-84 ellipsiod
    	double a = 6378137, b = 6356752.3142, f = 1/298.257223563;
    	
    	// The start latitude is moved onto the auxiliary sphere through the reduced latitude U1,
    	// and A and B are series coefficients of the squared parameter uSq.
    	double alpha1 = Math.toRadians(brng);
    	double sinAlpha1 = Math.sin(alpha1), cosAlpha1 = Math.cos(alpha1);

    	double tanU1 = (1-f) * Math.tan(Math.toRadians(lat1));
    	double cosU1 = 1 / Math.sqrt((1 + tanU1*tanU1));
    	double sinU1 = tanU1 * cosU1;
    	double sigma1 = Math.atan2(tanU1, cosAlpha1);
    	double sinAlpha = cosU1 * sinAlpha1;
    	double cosSqAlpha = 1 - sinAlpha * sinAlpha;
    	double uSq = cosSqAlpha * (a*a - b*b) / (b*b);
    	double A = 1 + uSq/16384*(4096+uSq*(-768+uSq*(320-175*uSq)));
    	double B = uSq/1024 * (256+uSq*(-128+uSq*(74-47*uSq)));

    	// Starts with the spherical arc length and iterates until sigma changes by less than 1e-12
    	// radians; sigmaP begins at 2π so the loop runs at least once.
    	double sigma = s / (b*A), sigmaP = 2 * Math.PI;
    	double cos2SigmaM = 0, sinSigma = 0, cosSigma = 0, deltaSigma = 0;
    	while(Math.abs(sigma-sigmaP) > 1e-12){
    		cos2SigmaM = Math.cos(2*sigma1 + sigma);
    		sinSigma = Math.sin(sigma);
    		cosSigma = Math.cos(sigma);
    		deltaSigma = B*sinSigma*(cos2SigmaM + B/4*(cosSigma*(-1+2*cos2SigmaM*cos2SigmaM) 
    				- B/6*cos2SigmaM*(-3+4*sinSigma*sinSigma)*(-3+4*cos2SigmaM*cos2SigmaM)));
    		sigmaP = sigma;
    		sigma = s / (b*A) + deltaSigma;
    	}

    	// With sigma converged, the destination latitude and the longitude difference L on the
    	// ellipsoid are derived.
    	double tmp = sinU1*sinSigma - cosU1*cosSigma*cosAlpha1;
    	double lat2 = Math.atan2(sinU1*cosSigma + cosU1*sinSigma*cosAlpha1, (1-f)*Math.sqrt(sinAlpha*sinAlpha + tmp*tmp));
    	double lambda = Math.atan2(sinSigma*sinAlpha1, cosU1*cosSigma - sinU1*sinSigma*cosAlpha1);
    	double C = f/16*cosSqAlpha*(4+f*(4-3*cosSqAlpha));
    	double L = lambda - (1-C) * f * sinAlpha * (sigma + C*sinSigma*(cos2SigmaM+C*cosSigma*(-1+2*cos2SigmaM*cos2SigmaM)));

    	// Adding 3π before the modulo keeps the value positive, e.g. 179° plus a 2° change yields
    	// -179° instead of 181°.
    	double lon2 = (Math.toRadians(lon1) + L + 3*Math.PI) % (2*Math.PI) - Math.PI;  // normalise to -180...+180
    	
    	double[] latLngArray	= new double[2];
    	latLngArray[0] = Math.toDegrees(lat2);
    	latLngArray[1] = Math.toDegrees(lon2);
    	
    	return latLngArray;
    }
    
    /**
     * Refreshes whichever adapter the list currently shows and limits the item queue size to the
     * number of visible rows.
     */
    public void notifyDataSetChanged(){
    	((BaseAdapter) listView.getAdapter()).notifyDataSetChanged();
    	BookingListItem.setMaxQueueSize(listView.getChildCount());
    }
    
    /**
     * Rows are refreshed when the user returns from another screen; the null checks cover a
     * restart before loading has finished.
     */
    @Override
	protected void onRestart(){
		super.onRestart();
		if(listView != null && listView.getAdapter() != null)
			((BaseAdapter) listView.getAdapter()).notifyDataSetChanged();
	}
    
    @Override
	protected void onDestroy(){
		super.onDestroy();
		// The receiver registered in onCreate is removed, and the flag tells any running task to
		// stop.
		unregisterReceiver(broadcastReceiver);
		onDestroy	= true;
	}
	
	/**
	 * Called by the base class with the search text in lastSearch; it reapplies the combined
	 * filter to every adapter and redraws the pins only when the map is visible and the filter
	 * changed.
	 */
	@Override
	protected void performSearch(){		
		currentFilterText	= lastSearch;
		adapterAz.getFilter().filter(currentCategoryText + currentFilterText);
		if(latLngAvailable)
			adapterDistance.getFilter().filter(currentCategoryText + currentFilterText);
    	adapterPrice.getFilter().filter(currentCategoryText + currentFilterText);
    	adapterStars.getFilter().filter(currentCategoryText + currentFilterText);
    	// Setting the current adapter again resets the list view for the newly filtered data.
    	listView.setAdapter(listView.getAdapter());
    	if(linearLayoutList.getVisibility() == View.GONE){
    		if(checkIfDataChanged()){
    			if(!drawPinsTaskIsRunning){
    				drawPinsTask	= new DrawPinsTask();
    				drawPinsTask.execute();
    			}
    			else{
    				cancelDrawPinsTask	= true;
    				try{drawPinsTask.get();}catch(Exception e){e.printStackTrace();}
    				cancelDrawPinsTask	= false;
    				drawPinsTask	= new DrawPinsTask();
    				drawPinsTask.execute();
    			}
    		}
    	}
	}
	
	/**
	 * Slides the drawer out without calling setActiveElementVisibility, unlike the other closing
	 * paths.
	 */
	@Override
	protected void hideActiveElement(){
		frameLayoutFilterContainer.startAnimation(filterTranslateOut);
		frameLayoutFilterBackground.startAnimation(filterAlphaOut);
		filterIn = false;
	}
    
    /**
     * Returns true on the first call and afterwards whenever the search text or the category
     * differs, ignoring case, from the values at the last change; e.g. "Spa" after "spa" counts as
     * unchanged.
     */
    private boolean checkIfDataChanged(){
    	boolean dataChanged;
		
		if(currentFilterText.compareToIgnoreCase(previousFilterText) == 0 && mapClickedForFirstTime == false
		   && currentCategoryText.compareToIgnoreCase(previousCategoryText) == 0)
			dataChanged	= false;
		else dataChanged	= true;
		
		// The flag is cleared before the comparison result is used, so later calls depend only on
		// the texts.
		if(mapClickedForFirstTime)
			mapClickedForFirstTime	= false;
		
		// The previous texts move only on a change, so a draw that is skipped keeps comparing
		// against the last drawn filter.
		if(dataChanged){
			previousFilterText	= currentFilterText;
			previousCategoryText	= currentCategoryText;
		}
		
		return dataChanged;
    }
}
