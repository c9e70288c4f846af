/*
 * Shows the user's friends, fetched from the friends-list URL or from its cached copy, as two
 * lists (one sorted by username, one by last location update) and as map pins framed around their
 * last positions. onCreate starts LoadJsonTask. That task finds the views and runs generateContent
 * off the UI thread, which builds the shared FriendsListItem objects, both adapters and the map
 * overlays. On success, createView wires the buttons and starts LoadImagesTask to fill in
 * pictures. A long press opens a confirm dialog, and its answer in dialogResult starts
 * AbandeonFriendshipTask, which drops that friend from both lists.
 */
package com.branofen.friends;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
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
import com.branofen.BaseMapActivity;
import com.branofen.dialog.DialogCustom;
import com.branofen.dialog.DialogResult;
import com.branofen.dialog.ProgressDialogCustom;
import com.branofen.login.Login;
import com.branofen.manager.CacheManager;
import com.branofen.manager.HttpManager;
import com.branofen.overlay.ItemizedOverlayCustom;
import com.branofen.overlay.UserLocationOverlay;
import com.branofen.skidays.SkiDays;

import fenbevio.branofen.R;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Implements DialogResult so that DialogCustom can report which button was pressed back through
 * dialogResult.
 */
public class Friends extends BaseMapActivity implements DialogResult{

	/**
	 * Passed to DialogCustom and checked again in dialogResult to tell which dialog is answering.
	 */
	private static final int DIALOG_ABANDON_FRIENDSHIP=0;
	
	private DialogCustom dialogCustom;
	private ProgressDialogCustom progressDialogCustom;
	private LoadJsonTask loadJsonTask;
	private LoadImagesTask loadImagesTask;
	private AbandeonFriendshipTask abandonFriendshipTask;
	private View layoutToast;
	private TextView textViewMessage;
	private ProgressBar progressBar;
	private FrameLayout frameLayoutLoading;
	private ListView listView;
	private ImageButton imageButtonUsername;
	private ImageButton imageButtonLastLocationUpdate;
	private ImageButton imageButtonLocation;
	private MapView mapView;
	private FrameLayout frameLayoutFriendRequests;
	private ImageButton imageButtonAddFriends;
	private TextView textViewFriendRequests;
	/**
	 * Parses server timestamps; generateContent sets it to UTC before any parse, and the two
	 * formats below then print the same instant in the device's zone.
	 */
	private SimpleDateFormat simpleDateFormat=new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS");
	private DateFormat dateFormatDate=DateFormat.getDateInstance(DateFormat.MEDIUM);
	private DateFormat dateFormatTime=DateFormat.getTimeInstance(DateFormat.SHORT);
	private FriendsListAdapter friendsListAdapterUsername;
	private FriendsListAdapter friendsListAdapterLastLocationUpdate;
	/**
	 * Both lists hold the very same FriendsListItem objects, so image data set on one item shows
	 * in both lists, but a removal has to be made in each list.
	 */
	private List<FriendsListItem> friendsListItemsUsername=new ArrayList<FriendsListItem>();
	private List<FriendsListItem> friendsListItemsLastLocationUpdate=new ArrayList<FriendsListItem>();
	private MapController mapController;
	private List<Overlay> overlays;
	/**
	 * False until the first pinned friend seeds both the min and max values with its own
	 * coordinate.
	 */
	private boolean maxMinLatitudeSet=false;
	private boolean maxMinLongitudeSet=false;
	private double maxLat;
	private double maxLon;
	private double minLat;
	private double minLon;
	/**
	 * Written by AbandeonFriendshipTask in the background and read in its onPostExecute for the
	 * toast.
	 */
	private String message;
	/**
	 * Count taken from the JSON; the badge is shown only when it is above zero.
	 */
	private int friendRequests=0;
	private DecimalFormat decimalFormat=new DecimalFormat("0.00");
	/**
	 * Newer of the GPS and network last known fixes, or null when neither exists; used for
	 * distances and for the user's own map marker.
	 */
	private Location userLocation=null;
	/**
	 * Set on long press before the dialog opens, because the answer arrives later;
	 * AbandeonFriendshipTask uses it in the URL and to find the item to remove.
	 */
	private int selectedFriendId;
	private int selectedPosition;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.it_friends);
		
		// Everything beyond the layout waits for this task; createView runs only once its result
		// is 0.
		loadJsonTask=new LoadJsonTask();
		loadJsonTask.execute();
	}
	
	/**
	 * Called from LoadJsonTask.doInBackground just before generateContent, so the fields, mapView
	 * among them, are set before generateContent uses them.
	 */
	private void findViewsById(){		
		textViewMessage=(TextView)findViewById(R.id.textViewMessage);
		progressBar=(ProgressBar)findViewById(R.id.progressBar);
        frameLayoutLoading=(FrameLayout)findViewById(R.id.frameLayoutLoading);
        listView=(ListView)findViewById(R.id.listView);
        imageButtonUsername=(ImageButton)findViewById(R.id.imageButtonUsername);
        imageButtonLastLocationUpdate=(ImageButton)findViewById(R.id.imageButtonLastLocationUpdate);
        imageButtonLocation=(ImageButton)findViewById(R.id.imageButtonLocation);
        mapView=(MapView)findViewById(R.id.mapView);
        imageButtonAddFriends=(ImageButton)findViewById(R.id.imageButtonAddFriends);
        frameLayoutFriendRequests=(FrameLayout)findViewById(R.id.frameLayoutFriendRequests);
        textViewFriendRequests=(TextView)findViewById(R.id.textViewFriendRequests);
        
        // Inflated once and reused by every showToast call, which only swaps its text.
        layoutToast=getLayoutInflater().inflate(R.layout.it_layout_toast, (ViewGroup)findViewById(R.id.frameLayoutRoot));
	}
	
	/**
	 * Runs on the UI thread only after generateContent returned 0, so both adapters exist. When
	 * used_as_library is set, the last-update list is shown first; otherwise the username list is
	 * shown first.
	 */
	private void createView(){		
		loadImagesTask=new LoadImagesTask();
		loadImagesTask.execute();
		
		if(getResources().getBoolean(R.bool.used_as_library)){
			listView.setAdapter(friendsListAdapterLastLocationUpdate);
		}else{
			listView.setAdapter(friendsListAdapterUsername);
		}
		
		// Tapping a row opens SkiDays for that friend's id. This is only registered outside
		// library use, or when app_id matches the given string.
		if((!getResources().getBoolean(R.bool.used_as_library))||getResources().getString(R.string.app_id).compareToIgnoreCase("2901")==0){
			listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
	            public void onItemClick(AdapterView<?> parent, View view, int position, long id){
	            	FriendsListItem friendsListItem=(FriendsListItem)parent.getItemAtPosition(position);
	        		
	            	Intent intent=new Intent(getApplicationContext(),SkiDays.class);
	            	intent.putExtra("id",friendsListItem.getId());
			        startActivity(intent);
	            }
	        });
		}
		
		// Returning true consumes the long press. The id is stored now because the dialog answer
		// reaches dialogResult later.
		listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			public boolean onItemLongClick(AdapterView<?> parent, View view,int position, long id) {
				FriendsListItem friendsListItem=(FriendsListItem)parent.getItemAtPosition(position);
				
				selectedFriendId=friendsListItem.getId();
				selectedPosition=position;
				
				dialogCustom=new DialogCustom(Friends.this,DIALOG_ABANDON_FRIENDSHIP,Friends.this,getResources().getString(R.string.it_abandon),getResources().getString(R.string.it_cancel),String.format(getResources().getString(R.string.it_do_you_really_want_to_abandon_the_friendship_with_placeholder),friendsListItem.getUsername()),null);
				dialogCustom.setCancelable(false);
				dialogCustom.show();
				
				return true;
			}
		});
		
		// The three buttons act as one segmented control: the pressed one gets its inverse
		// background and the other two get their normal ones.
		imageButtonUsername.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View view){
				imageButtonLastLocationUpdate.setBackgroundResource(R.drawable.button_sort_center_selector);
				imageButtonLocation.setBackgroundResource(R.drawable.button_sort_right_selector);
		        imageButtonUsername.setBackgroundResource(R.drawable.button_sort_left_inverse_selector);
				listView.setAdapter(friendsListAdapterUsername);
				mapView.setVisibility(View.GONE);
			}
		});
		// Swaps to the last-update ordering and hides the map, the same way the username button
		// does.
		imageButtonLastLocationUpdate.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View view){
				imageButtonUsername.setBackgroundResource(R.drawable.button_sort_left_selector);
		        imageButtonLocation.setBackgroundResource(R.drawable.button_sort_right_selector);
				imageButtonLastLocationUpdate.setBackgroundResource(R.drawable.button_sort_center_inverse_selector);
				listView.setAdapter(friendsListAdapterLastLocationUpdate);
				mapView.setVisibility(View.GONE);
			}
		});
		// Only shows the map; the list keeps whichever adapter was last set.
		imageButtonLocation.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View view){
				imageButtonUsername.setBackgroundResource(R.drawable.button_sort_left_selector);
				imageButtonLastLocationUpdate.setBackgroundResource(R.drawable.button_sort_center_selector);
				imageButtonLocation.setBackgroundResource(R.drawable.button_sort_right_inverse_selector);
				mapView.setVisibility(View.VISIBLE);
			}
		});
		
		if(friendRequests>0){
			textViewFriendRequests.setText(String.valueOf(friendRequests));
			frameLayoutFriendRequests.setVisibility(View.VISIBLE);
		}
		
		imageButtonAddFriends.setOnClickListener(new View.OnClickListener() {
	        public void onClick(View view){
	        	Intent intent=new Intent(getApplicationContext(),AddFriends.class);
		        // Request code 1 lets onActivityResult tell AddFriends apart from Login, which
		        // uses 0.
		        startActivityForResult(intent,1);
	        }
	    });
		
		// The loading overlay is hidden only after every listener is in place.
		frameLayoutLoading.setVisibility(View.GONE);
	}
	
	/**
	 * Returns 0 on success, 1 when neither the network nor the cache gave a body, 2 when the body
	 * is "401", and 3 when the body is not a JSON object or its parsing throws. It runs on
	 * LoadJsonTask's background thread.
	 */
	private int generateContent(){		
		String httpResult;
		String url=getResources().getString(R.string.url_base)+getResources().getString(R.string.url_friends_list);
		
		httpResult=HttpManager.getInstance(getApplicationContext()).httpGet(url,true);
		// A failed request falls back to the last cached body for the same URL, so the list can
		// still be shown offline.
		if(httpResult==null){
			httpResult=CacheManager.getInstance(getApplicationContext()).retrieveData(url);
			if(httpResult==null)
				return 1;
		}
		if(httpResult.compareToIgnoreCase("401")==0)
			return 2;
		
		try{
			if(new JSONTokener(httpResult).nextValue() instanceof JSONObject){
				// Only a body that parses as a JSON object is stored, so the cache never keeps a
				// "401" or other non-object reply.
				CacheManager.getInstance(getApplicationContext()).saveData(url,httpResult);
			}else{
				return 3;
			}
			
			// A second tokener is needed because the check above already used up the first one.
			JSONObject jsonObjectRoot=(JSONObject)new JSONTokener(httpResult).nextValue();
			if(!jsonObjectRoot.isNull("friend_requests"))
				friendRequests=jsonObjectRoot.getInt("friend_requests");
			JSONArray jsonArray=jsonObjectRoot.getJSONArray("friends");
			
			LocationManager locationManager=(LocationManager)getSystemService(Context.LOCATION_SERVICE);
			Location locationLocationGps=locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
			Location locationLocationNetwork=locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
			float[] distance=new float[3];
			
			// Picks the newer fix by getTime. For example, GPS at 1000 ms and network at 2000 ms
			// selects the network fix; equal times also select network.
			if(locationLocationGps!=null){
				if(locationLocationNetwork!=null){
					if(locationLocationGps.getTime()>locationLocationNetwork.getTime()){
						userLocation=locationLocationGps;
					}else{
						userLocation=locationLocationNetwork;
					}
				}else{
					userLocation=locationLocationGps;
				}
			}else{
				if(locationLocationNetwork!=null){
					userLocation=locationLocationNetwork;
				}
			}
			
			// All three stay null if any reflective step fails; a null getDistance turns off
			// distance text further down.
			Object unitsManager=null;
			Method getDistance=null;
			String unit=null;
			
			// UnitsManager is looked up by reflection, it may not be part of the build
			try{
				@SuppressWarnings("rawtypes")
				Class unitsManagerClass=Class.forName("com.fenbevio.manager.UnitsManager");
				Method getInstance=unitsManagerClass.getMethod("getInstance",Context.class);
				unitsManager=getInstance.invoke(null,getApplicationContext());
				getDistance=unitsManagerClass.getMethod("getDistance",float.class,int.class);
				Method getKilometerMile=unitsManagerClass.getMethod("getKilometerMile");
				unit=(String)getKilometerMile.invoke(unitsManager);
			}catch(SecurityException e){
				e.printStackTrace();
			}catch(IllegalArgumentException e){
				e.printStackTrace();
			}catch(ClassNotFoundException e){
				e.printStackTrace();
			}catch(NoSuchMethodException e){
				e.printStackTrace();
			}catch(IllegalAccessException e){
				e.printStackTrace();
			}catch(InvocationTargetException e){
				e.printStackTrace();
			}

			simpleDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
			dateFormatDate.setTimeZone(TimeZone.getDefault());
			dateFormatTime.setTimeZone(TimeZone.getDefault());
			
			// Missing or null fields keep their defaults: id 0, empty strings, coordinates 0 and
			// sort key 0.
			for(int i=0;i<jsonArray.length();i++){
				int id=0;
				String username="";
				String imageUrl="";
				double latitude=0;
				double longitude=0;
				String lastLocationUpdate="";
				long lastLocationUpdateSort=0;
				String distanceFromCurrentLocation="";
				
				JSONObject jsonObject=jsonArray.getJSONObject(i);
				
				if(!jsonObject.isNull("id"))
					id=jsonObject.getInt("id");
				if(!jsonObject.isNull("username"))
					username=jsonObject.getString("username");
				if(!jsonObject.isNull("image_url"))
					imageUrl=jsonObject.getString("image_url");
				// Without a location, latitude and longitude stay 0, and the map code later skips
				// such friends.
				if(!jsonObject.isNull("location")){
					JSONObject location=jsonObject.getJSONObject("location");
					
					if(!location.isNull("latitude"))
						latitude=location.getDouble("latitude");
					if(!location.isNull("longitude"))
						longitude=location.getDouble("longitude");
					// Distance is computed only when both a user fix and the units method are
					// available; otherwise the text stays empty.
					if((userLocation!=null)&&(getDistance!=null)){
						Location.distanceBetween(userLocation.getLatitude(),userLocation.getLongitude(),latitude,longitude,distance);
						try{
							// distanceBetween returns metres in distance[0], divided by 1000 to
							// get kilometres before the units lookup; e.g. 2345 m becomes 2.345,
							// shown with two decimals. If the reflective lookup above failed,
							// no distance is computed.
							distanceFromCurrentLocation=decimalFormat.format(getDistance.invoke(unitsManager,(distance[0]/1000),2))+" "+unit;
						}catch(IllegalArgumentException e){
							e.printStackTrace();
						}catch(IllegalAccessException e){
							e.printStackTrace();
						}catch(InvocationTargetException e){
							e.printStackTrace();
						}
					}
				}
				// A date that fails to parse leaves the text empty and the sort key 0.
				if(!jsonObject.isNull("last_location_update")){
					try{
						Date date=simpleDateFormat.parse(jsonObject.getString("last_location_update"));
						lastLocationUpdate=dateFormatDate.format(date)+" "+dateFormatTime.format(date);
						lastLocationUpdateSort=date.getTime();
					}catch(ParseException e){
						e.printStackTrace();
					}
				}
				
				// One object goes into both lists, which is what lets image loading and removal by
				// reference reach both.
				FriendsListItem friendsListItem=new FriendsListItem(id,username,imageUrl,latitude,longitude,lastLocationUpdate,lastLocationUpdateSort,distanceFromCurrentLocation);
				friendsListItemsUsername.add(friendsListItem);
				friendsListItemsLastLocationUpdate.add(friendsListItem);
			}
			
			// The adapters wrap these same list objects, so later changes to the lists show after
			// notifyDataSetChanged.
			Collections.sort(friendsListItemsUsername,ComparatorUsername.getInstance());
			Collections.sort(friendsListItemsLastLocationUpdate,ComparatorLastLocationUpdate.getInstance());
			
			friendsListAdapterUsername=new FriendsListAdapter(getApplicationContext(),friendsListItemsUsername);
			friendsListAdapterLastLocationUpdate=new FriendsListAdapter(getApplicationContext(),friendsListItemsLastLocationUpdate);
		}catch(JSONException e){
			e.printStackTrace();
			return 3;
		}
		
		mapView.setSatellite(true);
		mapView.setStreetView(false);			
		 
		overlays=mapView.getOverlays();
		mapController=mapView.getController();
		
		// The user's own marker is added only when a fix was found, drawn with accuracy 0.
		if(userLocation!=null){
			UserLocationOverlay userLocationOverlay=new UserLocationOverlay(getApplicationContext());
			userLocationOverlay.setLatitudeLongitude(userLocation.getLatitude(),userLocation.getLongitude());
			userLocationOverlay.setAccuracy(0);
			
			overlays.add(userLocationOverlay);
		}
		
		// Walks the last-update adapter. A friend whose latitude or longitude is exactly 0 gets no
		// pin.
		ItemizedOverlayCustom friendsLocationOverlay=new ItemizedOverlayCustom(getResources().getDrawable(R.drawable.pin_blue_small),getResources().getDrawable(R.drawable.pin_blue),Friends.this,mapView);
		for(int i=0;i<friendsListAdapterLastLocationUpdate.getCount();i++){
			FriendsListItem friendsListItem=friendsListAdapterLastLocationUpdate.getItem(i);
			if((friendsListItem.getLatitude()!=0)&&(friendsListItem.getLongitude()!=0)){
				double latitude=friendsListItem.getLatitude();
				double longitude=friendsListItem.getLongitude();
								
				// The snippet is the update text plus the distance in brackets, e.g. " (2.35 km)";
				// when the distance text is empty, nothing is appended.
				String distance=" ("+friendsListItem.getDistance()+")";
				if(friendsListItem.getDistance().length()==0)
					distance="";
				
				// GeoPoint takes microdegrees, e.g. 46.5 becomes 46500000. addId records the
				// friend id next to each added item.
				friendsLocationOverlay.addOverlay(new OverlayItem(new GeoPoint((int)(latitude*1e6),(int)(longitude*1e6)),friendsListItem.getUsername(),friendsListItem.getLastLocationUpdate()+distance));
				friendsLocationOverlay.addId(friendsListItem.getId());
							
				// Widens the bounding box with each pinned friend; the first one sets both ends.
				if(maxMinLatitudeSet){
					if(latitude>maxLat)
						maxLat=latitude;
					else if(latitude<minLat)
						minLat=latitude;
				}else{
					maxLat=latitude;
					minLat=latitude;
					maxMinLatitudeSet=true;
				}
				if(maxMinLongitudeSet){
					if(longitude>maxLon)
						maxLon=longitude;
					else if(longitude<minLon)
						minLon=longitude;
				}else{
					maxLon=longitude;
					minLon=longitude;
					maxMinLongitudeSet=true;
				}
			}
		}
		
		overlays.add(friendsLocationOverlay);
		// With exactly one pin the span is zero, so a fixed zoom level from resources is used.
		// Otherwise the span is in microdegrees, e.g. latitudes 46.0 to 46.5 give 500000.
		if(friendsLocationOverlay.size()!=1)
			mapController.zoomToSpan((int)(Math.abs(maxLat-minLat)*1E6),(int)(Math.abs(maxLon-minLon)*1E6));
		else
			mapController.setZoom(getResources().getInteger(R.integer.zoom_level));
        // Centres on the box midpoint, e.g. (46.0+46.5)/2 = 46.25, which becomes 46250000.
        mapController.setCenter(new GeoPoint((int)(((maxLat+minLat)/2)*1e6),(int)(((maxLon+minLon)/2)*1e6)));
		
		return 0;
	}
	
	/**
	 * Reuses the one inflated layoutToast and only changes its text.
	 */
	private void showToast(String message){
		TextView textView=(TextView)layoutToast.findViewById(R.id.textView);
        textView.setText(message);
        Toast toast=new Toast(getApplicationContext());
        toast.setDuration(Toast.LENGTH_LONG);						
        toast.setView(layoutToast);
        toast.show();
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode,resultCode,data);
		
		if(requestCode==1){
			if((data!=null)&&(data.getExtras()!=null)&&(data.getExtras().getBoolean("refresh"))){
				SharedPreferences sharedPreferences=getSharedPreferences("sharedPreferences",Context.MODE_PRIVATE);
				SharedPreferences.Editor editor=sharedPreferences.edit();
				
				editor.putBoolean("mainMenuRefresh",true);
				editor.commit();
				
				startActivity(new Intent(getApplicationContext(),Friends.class));
		    	finish();
			}
		}else{
			startActivity(new Intent(getApplicationContext(),Friends.class));
	    	finish();
		}
	}
	
	@Override
	public void dialogResult(int id,int resultId){
		if(id==DIALOG_ABANDON_FRIENDSHIP){
			if(resultId==1){
				abandonFriendshipTask=new AbandeonFriendshipTask();
				abandonFriendshipTask.execute();
			}
		}
	}
	
	/**
	 * Ends the friendship with the friend stored in selectedFriendId. Results: 0 done, 1 no
	 * response, 2 not authorised, 3 body not a JSON object, 4 server error with its text in message.
	 */
	private class AbandeonFriendshipTask extends AsyncTask<Void,Void,Integer>{

		@Override
		protected void onPreExecute(){
			// Non-cancelable, so it stays up until onPostExecute dismisses it.
			progressDialogCustom=new ProgressDialogCustom(Friends.this);
			progressDialogCustom.setCancelable(false);
	        progressDialogCustom.show();
		}

		@Override
		protected Integer doInBackground(Void... params){
			// The selected friend's id is appended straight onto the quit-friendship URL.
			String httpResult=HttpManager.getInstance(getApplicationContext()).httpGet(getResources().getString(R.string.url_base)+getResources().getString(R.string.url_quit_friendship)+selectedFriendId,true);
			
			if(httpResult==null)
				return 1;
			if(httpResult.compareToIgnoreCase("401")==0)
				return 2;
			
			try{
				if(!(new JSONTokener(httpResult).nextValue() instanceof JSONObject))
					return 3;
				
				JSONObject jsonObject=(JSONObject)new JSONTokener(httpResult).nextValue();
				
				// An "error" key wins and yields 4; otherwise the optional "status" text becomes
				// the success toast.
				if(!jsonObject.isNull("error")){
					message=jsonObject.getString("error");
					return 4;
				}
				
				if(!jsonObject.isNull("status")){
					message=jsonObject.getString("status");
				}
			}catch(JSONException e){
				e.printStackTrace();
			}
			
			return 0;
		}

		@Override
		protected void onPostExecute(Integer result){
			progressDialogCustom.dismiss();
			
			if(result==0){
				showToast(message);
				
				// both lists are sorted differently, so the friend is removed by id rather than by position;
				// this runs here, on the UI thread, right before the adapters are notified
				FriendsListItem abandonedItem=null;
				for(FriendsListItem friendsListItem:friendsListItemsUsername){
					if(friendsListItem.getId()==selectedFriendId){
						abandonedItem=friendsListItem;
						break;
					}
				}
				// If no item had the id, abandonedItem is null and neither list changes.
				friendsListItemsUsername.remove(abandonedItem);
	        	friendsListItemsLastLocationUpdate.remove(abandonedItem);
				
				friendsListAdapterUsername.notifyDataSetChanged();
				friendsListAdapterLastLocationUpdate.notifyDataSetChanged();
			}else if(result==1){
				showToast(getResources().getString(R.string.it_no_internet_connection_available));
			}else if(result==2){
				// Sends the user to Login with request code 0, so onActivityResult reloads this
				// screen on return.
				Intent intent=new Intent(getApplicationContext(),Login.class);
				intent.putExtra("cookie","doesn't work");
				startActivityForResult(intent,0);
			}else if(result==3){
				showToast(getResources().getString(R.string.it_an_unknown_error_has_occurred));
			}else{
				showToast(message);
			}
		}
	}
	
	/**
	 * Runs both the view lookups and generateContent off the UI thread; onPostExecute skips all UI
	 * work once backPressed is set.
	 */
	private class LoadJsonTask extends AsyncTask<Void,Void,Integer>{
		
		@Override
		protected Integer doInBackground(Void... params){
			findViewsById();
			return generateContent();
		}
		
		@Override
		protected void onPostExecute(Integer result){
			if(!backPressed){
				if(result==0){
					createView();
				}else if(result==1){
					textViewMessage.setText(getResources().getString(R.string.it_no_internet_connection_available));
					progressBar.setVisibility(View.GONE);
					textViewMessage.setVisibility(View.VISIBLE);
				}else if(result==2){
					Intent intent=new Intent(getApplicationContext(),Login.class);
					intent.putExtra("cookie","doesn't work");
					startActivityForResult(intent,0);
				}else{
					textViewMessage.setText(getResources().getString(R.string.it_an_unknown_error_has_occurred));
					progressBar.setVisibility(View.GONE);
					textViewMessage.setVisibility(View.VISIBLE);
				}
			}
		}
	}
	
	/**
	 * Loads pictures for the items of the adapter shown first. Because the items are shared, the
	 * pictures appear in both lists.
	 */
	private class LoadImagesTask extends AsyncTask<Void,Void,Integer>{
		
		private FriendsListAdapter friendsListAdapter;
		
		@Override
		protected Integer doInBackground(Void... params){
			if(!getResources().getBoolean(R.bool.used_as_library)){
				friendsListAdapter=friendsListAdapterUsername;
			}else{
				friendsListAdapter=friendsListAdapterLastLocationUpdate;
			}
			
			for(int i=0;i<friendsListAdapter.getCount();i++){
				// Stops early with -1 once backPressed is set.
				if(backPressed)
					return -1;
				
				FriendsListItem friendsListItem=friendsListAdapter.getItem(i);
				byte[] imageData=null;
				// An item with an empty URL or a failed download is still marked loaded, just
				// without image data.
				if(friendsListItem.getImageUrl().length()!=0)
					imageData=HttpManager.getInstance(getApplicationContext()).httpGetImage(getResources().getString(R.string.url_base_no_versioning)+friendsListItem.getImageUrl());
				if(imageData!=null){
					friendsListItem.setImageData(imageData);
					friendsListItem.setImageDataLoaded();
				}else{
					friendsListItem.setImageDataLoaded();
				}
				
				// Refreshes the lists at i = 0, 3, 6 and so on; onPostExecute covers the items
				// after the last refresh.
				if(i%3==0)
					publishProgress();
			}
			return 0;
		}
		
		@Override
		protected void onProgressUpdate(Void... progress){
			friendsListAdapterLastLocationUpdate.notifyDataSetChanged();
			friendsListAdapterUsername.notifyDataSetChanged();
		}
		
		@Override
		protected void onPostExecute(Integer result){
			friendsListAdapterLastLocationUpdate.notifyDataSetChanged();
			friendsListAdapterUsername.notifyDataSetChanged();
		}
	}
}
