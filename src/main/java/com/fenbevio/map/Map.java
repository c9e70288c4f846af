/*
 * Shows one point of interest on a hybrid Google map, next to a marker for the user's position;
 * the point's latitude, longitude, title and subtitle come from the launching intent. onCreate
 * starts LoadIntentTask, whose background step looks up views and builds the marker options, and
 * whose completion step runs createView on the main thread to attach the map, buttons and markers.
 * The user's coordinates are shared by generateOverlays, the location listener (registered in
 * onResume, removed in onPause) and the directions button, and they stay at -1 until a position is
 * known. A layers button opens a DialogCustom, and the choice comes back through dialogResult to
 * switch the map type.
 */
package com.fenbevio.map;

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

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.fenbevio.R;
import com.fenbevio.dialog.DialogCustom;
import com.fenbevio.dialog.DialogResult;
import com.fenbevio.infowindow.InfoWindowAdapterCustom;
import com.fenbevio.statistics.ActivityStatistics;

public class Map extends ActivityStatistics implements DialogResult
{
	private DialogCustom dialogCustom;
	
	// GUI components
	private FrameLayout frameLayoutLoading, frameLayoutDirections, frameLayoutLayers,
	frameLayoutZoomIn, frameLayoutZoomOut, frameLayoutUserLocation;
	private ImageView imageViewDirections, imageViewLayers,  imageViewZoomIn, imageViewZoomOut;
	private LinearLayout.LayoutParams layoutParamsButton;
	private LinearLayout linearLayoutButtons;
	private GoogleMap googleMap;
	
	private boolean zoomInActive, zoomOutActive;
	private Context context;
	
	private Bundle extras;
	/**
	 * latitudeUser and longitudeUser start at -1 to mean no known user position, and the
	 * directions button checks longitudeUser against that value.
	 */
	private double latitude, longitude, latitudeUser = -1, longitudeUser = -1;
	private String title, subTitle;
	private LoadIntentTask loadIntentTask;
	private boolean backPressed = false;
	/**
	 * Stays null until a user marker is added, either in createView from a last known location or
	 * later by the listener once the map exists.
	 */
	private Marker markerUserLocation = null;
	private MarkerOptions markerOptionsPOI, markerOptionsUserLocation;
	private LocationManager locationManager;
	private LocationListener locationListener = new LocationListener()
	{
		@Override
		public void onStatusChanged(String provider, int status, Bundle extras)
		{			
		}
		
		@Override
		public void onProviderEnabled(String provider)
		{
		}	
		
		@Override
		public void onProviderDisabled(String provider)
		{
		}	
		
		@Override
		public void onLocationChanged(Location location)
		{
			if(location != null)
			{
				latitudeUser = location.getLatitude();
				longitudeUser = location.getLongitude();
				
				// Covers a first fix with no last known location: the options had no position, so
				// createView skipped the user marker, and this adds it if the map was obtained.
				// Giving the options a position also keeps this branch from running again.
				if((markerOptionsUserLocation != null) && (markerOptionsUserLocation.getPosition() == null) && (googleMap != null))
				{
					markerOptionsUserLocation.position(new LatLng(latitudeUser, longitudeUser));
					markerUserLocation = googleMap.addMarker(markerOptionsUserLocation);
				}
				
				// Moves the existing marker on each later fix. Right after the add above, this
				// only sets the same position again.
				if(markerUserLocation != null)
					markerUserLocation.setPosition(new LatLng(latitudeUser, longitudeUser));
			}
		}
	};
	
	/**
	 * Runs findViewsByID and generateOverlays in the background, then onPostExecute builds the
	 * view only when the result is 0.
	 */
	private class LoadIntentTask extends AsyncTask<Void, Void, Integer>
	{ 
	    protected Integer doInBackground(Void... params)
	    {
	    	findViewsByID();
	    	generateOverlays();
	    	
	    	// If back was pressed during loading, -1 is returned so that createView is skipped for
	    	// a closing activity.
	    	if(backPressed)
	    		return(-1);
	    	else
	    		return(0);
	    }
	    
	    protected void onPostExecute(Integer result)
	    {
	    	if(result == 0)
	    		createView();
	    }
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.map);
		initializeActionBar(true, false);
		
		context = this;
		
		// Views and markers are not ready for use until this task's onPostExecute has run
		// createView.
		loadIntentTask = new LoadIntentTask();
		loadIntentTask.execute();
	}
	
	private void findViewsByID()
	{
		LayoutInflater layoutInflater = getLayoutInflater();
		
		// Every bottom bar button shares these params: a fixed width from resources and the full
		// height of the bar.
		layoutParamsButton = new LinearLayout.LayoutParams(getResources().getDimensionPixelSize(R.dimen.bottom_bar_button_width_icon), LinearLayout.LayoutParams.MATCH_PARENT);
		linearLayoutButtons = (LinearLayout)findViewById(R.id.linearLayoutButtons);		
		// Two separate inflations give the directions and layers buttons their own instances of
		// the same layout, each with its own imageViewIcon child.
		frameLayoutDirections = (FrameLayout)layoutInflater.inflate(R.layout.frame_layout_bottom_bar_button_icon, null);
		frameLayoutLayers = (FrameLayout)layoutInflater.inflate(R.layout.frame_layout_bottom_bar_button_icon, null);
		imageViewDirections = (ImageView)frameLayoutDirections.findViewById(R.id.imageViewIcon);
		imageViewLayers = (ImageView)frameLayoutLayers.findViewById(R.id.imageViewIcon);
		
		frameLayoutZoomIn = (FrameLayout)findViewById(R.id.frameLayoutZoomIn);
		imageViewZoomIn = (ImageView)findViewById(R.id.ImageViewZoomIn);
		frameLayoutZoomOut = (FrameLayout)findViewById(R.id.frameLayoutZoomOut);
		imageViewZoomOut = (ImageView)findViewById(R.id.imageViewZoomOut);	
		frameLayoutUserLocation = (FrameLayout)findViewById(R.id.frameLayoutUserLocation);
		
		frameLayoutLoading = (FrameLayout)findViewById(R.id.frameLayoutLoading);
		
		// The manager is fetched here only if onResume has not already set it, and
		// generateOverlays relies on it being non-null.
		if(locationManager == null)
			locationManager = (LocationManager)getSystemService(Context.LOCATION_SERVICE);
	}
	
	/** Reads the POI from the intent and prepares the POI and user location markers. */
	private void generateOverlays()
	{
		// The intent must carry extras. A missing latitude or longitude key reads as 0.0.
		extras = getIntent().getExtras();
		latitude = extras.getDouble("latitude");
		longitude = extras.getDouble("longitude");
		title = extras.getString("title");
		subTitle = extras.getString("subTitle");
		
		markerOptionsUserLocation = new MarkerOptions();
		markerOptionsUserLocation.icon(BitmapDescriptorFactory.fromResource(R.drawable.user_location));
		// Centers the user icon on its coordinate rather than on the icon's bottom edge.
		markerOptionsUserLocation.anchor(0.5f, 0.5f);
		
		Location gpsLocation = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER); 
		Location networkLocation = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);	
		
		// Use the most recent of the last known locations.
		if(gpsLocation != null)
		{
			if(networkLocation != null)
			{
				// Example: if the GPS fix time is larger than the network fix time, GPS is newer
				// and wins. Equal times pick the network fix.
				if(gpsLocation.getTime() > networkLocation.getTime())
				{
					markerOptionsUserLocation.position(new LatLng(gpsLocation.getLatitude(), gpsLocation.getLongitude()));
					latitudeUser = gpsLocation.getLatitude();
					longitudeUser = gpsLocation.getLongitude();
				}
				else
				{
					markerOptionsUserLocation.position(new LatLng(networkLocation.getLatitude(), networkLocation.getLongitude()));
					latitudeUser = networkLocation.getLatitude();
					longitudeUser = networkLocation.getLongitude();
				}
			}
			else 
			{
				markerOptionsUserLocation.position(new LatLng(gpsLocation.getLatitude(), gpsLocation.getLongitude()));
				latitudeUser = gpsLocation.getLatitude();
				longitudeUser = gpsLocation.getLongitude();
			}
		}
		else if(networkLocation != null)
		{
			markerOptionsUserLocation.position(new LatLng(networkLocation.getLatitude(), networkLocation.getLongitude()));
			latitudeUser = networkLocation.getLatitude();
			longitudeUser = networkLocation.getLongitude();
		}
		
		// The POI marker always gets a position, so createView can add it and center the camera on
		// it without a check.
		markerOptionsPOI = new MarkerOptions();
		markerOptionsPOI.position(new LatLng(latitude, longitude));
		markerOptionsPOI.title(title);
		markerOptionsPOI.snippet(subTitle);
		markerOptionsPOI.icon(BitmapDescriptorFactory.fromResource(R.drawable.pin_blue_small));
	}
	
	private void createView()
	{
		// The map is fetched here on the main thread. Without the map fragment googleMap stays
		// null and all map setup is skipped, leaving only the directions button.
		if(getSupportFragmentManager().findFragmentById(R.id.map) != null)
			googleMap = (((SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map)).getMap());
		
		if(googleMap != null)
		{
			// The layout's own zoom, location and layers buttons take the place of the built-in
			// zoom controls.
			googleMap.getUiSettings().setZoomControlsEnabled(false);
			googleMap.setMapType(GoogleMap.MAP_TYPE_HYBRID);
			googleMap.setInfoWindowAdapter(new InfoWindowAdapterCustom(this, false));
			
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
					// Does nothing until a user marker exists.
					if(markerUserLocation != null)
						googleMap.animateCamera(CameraUpdateFactory.newLatLng(markerUserLocation.getPosition()));
				}
			});
			
			// The layers button is added only when a map exists, and before the directions button,
			// so it sits first in the bar.
			frameLayoutLayers.setLayoutParams(layoutParamsButton);
			linearLayoutButtons.addView(frameLayoutLayers);
			imageViewLayers.setImageResource(R.drawable.icon_list_2);
			
			frameLayoutLayers.setOnClickListener(new View.OnClickListener()
			{				
				@Override
				public void onClick(View v)
				{
					// Option 0 is map view and option 1 is satellite view. The chosen index comes
					// back through dialogResult as clickButton.
					dialogCustom = new DialogCustom(context, R.style.dialog, 0, Map.this,new String[]{getResources().getString(R.string.map_view), getResources().getString(R.string.satellite_view)}, null, null, null, null);
					dialogCustom.show();
				}
			});
			
			// Enable or disable the zoom buttons at the zoom limits.
			googleMap.setOnCameraChangeListener(new GoogleMap.OnCameraChangeListener()
			{
				@Override
				public void onCameraChange(CameraPosition position)
				{				
					// At the max zoom the zoom-in button is dimmed on every camera change. Below
					// it, the active look is restored once, because zoomInActive keeps it from
					// being redone on each move. The flag starts false, so the first change below
					// the limit applies the active look.
					if(googleMap.getCameraPosition().zoom >= googleMap.getMaxZoomLevel())
					{
						frameLayoutZoomIn.setForeground(null);
						imageViewZoomIn.setBackgroundResource(R.drawable.background_map_button_inactive);
						zoomInActive = false;
					} else {
						if(!zoomInActive)
						{
							frameLayoutZoomIn.setForeground(getResources().getDrawable(R.drawable.foreground_button_selector));
							imageViewZoomIn.setBackgroundResource(R.drawable.background_map_button);
							zoomInActive = true;
						}
					}
					
					// The zoom-out button follows the same rule at the minimum zoom, guarded by
					// zoomOutActive.
					if(googleMap.getCameraPosition().zoom <= googleMap.getMinZoomLevel())
					{
						frameLayoutZoomOut.setForeground(null);
						imageViewZoomOut.setBackgroundResource(R.drawable.background_map_button_inactive);
						zoomOutActive = false;
					} else {
						if(!zoomOutActive)
						{
							frameLayoutZoomOut.setForeground(getResources().getDrawable(R.drawable.foreground_button_selector));
							imageViewZoomOut.setBackgroundResource(R.drawable.background_map_button);
							zoomOutActive = true;
						}
					}
				}
			});
			
			googleMap.addMarker(markerOptionsPOI);
			
			// With no last known location, the user marker waits for the listener's first fix.
			if(markerOptionsUserLocation.getPosition() != null)
				markerUserLocation = googleMap.addMarker(markerOptionsUserLocation);
			
			// The camera starts centered on the POI at the default zoom from resources, not on the
			// user.
			googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(markerOptionsPOI.getPosition(), getResources().getInteger(R.integer.default_zoom)));
		}
				
		frameLayoutDirections.setLayoutParams(layoutParamsButton);
		linearLayoutButtons.addView(frameLayoutDirections);
		imageViewDirections.setImageResource(R.drawable.icon_car);
		
		frameLayoutDirections.setOnClickListener(new View.OnClickListener()
		{			
			@Override
			public void onClick(View v)
			{
				// A value of -1 means no user position yet, and then the tap does nothing.
				if(longitudeUser != -1)
				{			
					// Opens a directions view with the user as the start and the POI as the
					// destination. The doubles are appended in Java's default string form.
					Intent intent = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse("http://maps.google.com/maps?saddr=" + latitudeUser + "," + longitudeUser + "&daddr=" + latitude + "," + longitude));
					startActivity(intent);
				}
			}
		});
		
		// The loading overlay is hidden only after setup, whether or not a map was obtained.
		frameLayoutLoading.setVisibility(View.GONE);
	}
	
	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
		// doInBackground reads this flag after it finishes its work, so a press before then keeps
		// createView from running.
		backPressed = true;
	}
	
	@Override
	public void dialogResult(int requestCode, int clickButton)
	{
		// 0 and 1 follow the order of the dialog's options: map view maps to the normal type and
		// satellite view to the hybrid type.
		if(clickButton == 0)
		{
			if(googleMap.getMapType() != GoogleMap.MAP_TYPE_NORMAL)
				googleMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
		}
		else if(clickButton == 1)
		{
			if(googleMap.getMapType() != GoogleMap.MAP_TYPE_HYBRID)
				googleMap.setMapType(GoogleMap.MAP_TYPE_HYBRID);
		}
	}
	
	@Override
	protected void onPause()
	{
		super.onPause();
		
		// Stops updates while paused, and onResume registers them again.
		if(locationManager != null)
			locationManager.removeUpdates(locationListener);
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		
		if(locationManager == null)
			locationManager = (LocationManager)getSystemService(Context.LOCATION_SERVICE);
		
		try
		{
			// GPS and network providers feed the same listener, with interval and minimum distance
			// taken from resources. Each request has its own try, so a failure on one provider
			// does not stop the other from being requested.
			locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, getResources().getInteger(R.integer.gps_interval), getResources().getInteger(R.integer.gps_distance), locationListener);
		} catch(IllegalArgumentException e) {
			e.printStackTrace();
		}
		
		// A missing network provider throws IllegalArgumentException as well; this is caught too.
		try
		{
			locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, getResources().getInteger(R.integer.gps_interval), getResources().getInteger(R.integer.gps_distance), locationListener);
		} catch(IllegalArgumentException e) {
			e.printStackTrace();
		}
	}
}
