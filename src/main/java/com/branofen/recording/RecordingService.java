/*
 * Records a track while running as a foreground service, from GPS and network fixes. Each accepted
 * fix passes through locationListener, which appends it to parallel coordinate and time lists and
 * updates running totals for distance, climb, descent, altitude and speed. It then bumps
 * locationCount for a bound screen and may run a POI alert, a freeride (off-piste) alert or a
 * live-tracking ping. Clients bind through RecordingBinder and read the figures with getters.
 * saveRecording writes the track as JSON to external storage on a background task, and a repeating
 * alarm aimed at RecordingBroadcastReceiver is set up in onCreate; POI and freeride alerts are
 * exclusive, and each waits for its own background load.
 */
package com.branofen.recording;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.Bundle;
import android.os.Environment;
import android.os.IBinder;
import android.os.SystemClock;

import com.branofen.manager.CacheManager;
import com.branofen.manager.HttpManager;
import com.branofen.poi.Poi;

import fenbevio.branofen.R;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class RecordingService extends Service {

	/**
	 * Kilometres covered on segments that end at a fix higher (distanceUp) or lower (distanceDown)
	 * than the last fix with altitude, including distance held over from fixes without altitude.
	 */
	private float distanceUp; 
	private float distanceDown;
	/**
	 * Metres climbed and descended, summed from rounded altitude differences between successive
	 * fixes that carry an altitude.
	 */
	private int altitudeUp;	
	private int altitudeDown;
	/**
	 * Highest rounded speed in km/h seen so far.
	 */
	private int speedMax;	
	private AlarmManager alarmManager;
	private PendingIntent pendingIntentAlarm;
	private Intent intentAlarm;
	/**
	 * The foreground notification and the reminder use fixed ids, so onDestroy can cancel the
	 * reminder by id and later reminders replace earlier ones.
	 */
	private int notificationId = 123;
	private int notificationIdReminder = 456;
	private LoadPoisTask loadPoisTask;
	private LoadFreerideDataTask loadFreerideDataTask;
	private LocationManager locationManager;
	private final IBinder binder = new RecordingBinder(); 
	/**
	 * Total track length in kilometres, summed over segments between successive accepted fixes.
	 */
	private float distance;
	/**
	 * Latest reported speed in km/h, kept as a float; getSpeed rounds it.
	 */
	private float speed;
	private int speedAvg;
	/**
	 * Sum of km/h values over the speedCount fixes that had a speed, used for speedAvg.
	 */
	private float speedSum;
	/**
	 * Scratch array for Location.distanceBetween, where element 0 receives metres; the segment,
	 * POI and altitude code all reuse it, so the altitude step must read it before the POI loop
	 * overwrites it.
	 */
	private float[] distanceTemp = new float[3];	
	private int altitude;
	/**
	 * Both previous-value fields use -1 as "no value yet".
	 */
	private int altitudePrev = -1;
	/**
	 * Starts at 0, so the reported highest point never falls below 0.
	 */
	private int altitudeMax = 0;
	private double latitude = 0;
	private double longitude = 0;
	/**
	 * -1 until the first accepted fix; distance is only measured once a previous point exists.
	 */
	private double latitudePrev = -1;
	private double longitudePrev = -1;
	/**
	 * These four lists grow together, one entry per accepted fix at the same index, so their sizes
	 * always equal locationCount; the getters hand out these same list objects.
	 */
	private List<Double> listLatitude = new ArrayList<Double>();
	private List<Double> listLongitude = new ArrayList<Double>();
	/**
	 * Fix times in seconds since the epoch, taken from the fix itself rather than the device
	 * clock.
	 */
	private List<Double> listTime = new ArrayList<Double>();
	/**
	 * True for non-GPS fixes, whose times get timeOffset added when the track is saved.
	 */
	private List<Boolean> listAdjustTime = new ArrayList<Boolean>();
	/**
	 * -1 until the first accepted fix.
	 */
	private float accuracy = -1;
	/**
	 * Wall-clock start in milliseconds; it also names the save directory and file and is the base
	 * for the saved duration and the reminder's elapsed hours.
	 */
	private long timestampCurrent;
	/**
	 * Volatile so the screen's polling loop sees each new fix, with the figures written before it.
	 */
	private volatile int locationCount = 0;
	private SaveRecordingTask saveRecordingTask;
	/**
	 * True when no login cookie is stored in the preferences.
	 */
	private boolean testMode = false;
	private int speedCount = 0;
	/**
	 * Minutes counted by adding autosave_interval once per finished save, used to space reminders.
	 */
	private int timeSum = 0;
	/**
	 * Seconds by which the first accepted GPS fix's time is ahead of the device clock; measured
	 * once, 0 until then.
	 */
	private boolean timeOffsetSet = false;
	private double timeOffset = 0;



	@Override
	public void onCreate() {
		super.onCreate();

		// Both providers feed the same listener, each in its own try, so a missing provider, which
		// throws IllegalArgumentException, does not stop the other from registering.
		locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
		try {
			locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 
					getResources().getInteger(R.integer.gps_interval), 
					getResources().getInteger(R.integer.gps_distance), 
					locationListener);
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		}
		try {
			locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 
					getResources().getInteger(R.integer.gps_interval), 
					getResources().getInteger(R.integer.gps_distance), 
					locationListener);
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		}

		// Time at the beginning of the recording.
		timestampCurrent = System.currentTimeMillis();

		// Set notification.
		Notification notification = new Notification(R.drawable.ic_launcher, getResources().getString(R.string.it_recording_started), this.timestampCurrent);
		// Tapping the ongoing notification opens the Recording screen.
		Intent intent = new Intent(getApplicationContext(), Recording.class);
		PendingIntent pendingIntent = PendingIntent.getActivity(getApplicationContext(), 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		notification.setLatestEventInfo(this, getResources().getString(R.string.app_name), getResources().getString(R.string.it_recording_is_running), pendingIntent);
		// Keeps the service in the foreground with notificationId, so recording continues while
		// the screen is gone.
		startForeground(notificationId, notification);

		// Check if user is logged in. If not: Test mode.
		SharedPreferences sharedPreferences = getSharedPreferences("sharedPreferences", MODE_PRIVATE);
		if(sharedPreferences.getInt("cookieSize", -1) == -1) testMode = true;
		
		// Set alarm for saving the recording regularly.
		intentAlarm = new Intent(this, RecordingBroadcastReceiver.class);
		// The repeating alarm first fires one autosave_interval after now, then every interval;
		// with an interval of 5 that is 5 * 60 * 1000 = 300000 ms. ELAPSED_REALTIME_WAKEUP wakes
		// the device for it.
		pendingIntentAlarm = PendingIntent.getBroadcast(this, 0, intentAlarm, 0);
		alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);
		alarmManager.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + getResources().getInteger(R.integer.autosave_interval) * 60 * 1000, getResources().getInteger(R.integer.autosave_interval) * 60 * 1000, pendingIntentAlarm);

		// Start POI alert if activated.
		if(sharedPreferences.getBoolean("poiAlert", false)){
			// poiAlert is set before the POIs load; the listener waits for loadPoisTaskFinished,
			// and a failed load clears poiAlert again.
			poiAlert = true;
			loadPoisTask = new LoadPoisTask();
			loadPoisTask.execute();
		}
		// Don't start freeride alert if POI alert is active.
		else if(sharedPreferences.getBoolean("freerideAlert", false)) {
			// This task itself sets freerideAlert, only after the data header has been read.
			loadFreerideDataTask = new LoadFreerideDataTask();
			loadFreerideDataTask.execute();	
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		// Stops fixes first, so no listener work runs during teardown.
		if(locationManager != null)
			locationManager.removeUpdates(locationListener);

		// Cancelling the alarm stops further scheduled broadcasts for this recording.
		alarmManager.cancel(pendingIntentAlarm);

		NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		// Only the reminder and freeride alert are cancelled; POI alerts, keyed by POI id, stay
		// visible.
		notificationManager.cancel(notificationIdReminder);
		notificationManager.cancel(notificationIdFreerideAlert);

		stopForeground(true);
	}

	/**
	 * Bound clients call getService to reach this instance directly and read its fields through
	 * the getters.
	 */
	public class RecordingBinder extends Binder {
		public RecordingService getService() {
			return RecordingService.this;
		}
	}

	/**
	 * Equals the size of each point list; the count rises only after a fix's figures and lists are
	 * updated.
	 */
	public int getLocationCount(){
		return this.locationCount;
	}

	public long getTimestampCurrent(){
		return this.timestampCurrent;
	}
	
	public List<Double> getListLatitude(){
		return this.listLatitude;
	}
	
	public List<Double> getListLongitude(){
		return this.listLongitude;
	}
	
	public List<Double> getListTime(){
		return this.listTime;
	}

	public List<Boolean> getListAdjustTime(){
		return this.listAdjustTime;
	}

	public float getAccuracy(){
		return this.accuracy;
	}

	public double getLatitude(){
		return this.latitude;
	}

	public double getLongitude(){
		return this.longitude;
	}

	public float getDistance(){
		return this.distance;
	}

	public float getDistanceUp(){
		return this.distanceUp;
	}

	public float getDistanceDown(){
		return this.distanceDown;
	}

	public int getAltitude(){
		return this.altitude;
	}

	public int getAltitudeUp(){
		return this.altitudeUp;
	}

	public int getAltitudeDown(){
		return this.altitudeDown;
	}	

	public int getAltitudeMax(){
		return this.altitudeMax;
	}

	/**
	 * Rounds the latest km/h value; for example, 12.5 becomes 13.
	 */
	public int getSpeed(){
		return Math.round(this.speed);
	}

	public int getSpeedMax(){
		return this.speedMax;
	}

	/**
	 * Averages only fixes that reported a speed, so fixes without speed do not pull it down.
	 */
	public int getSpeedAvg(){
		return this.speedAvg;
	}
	
	public boolean isTestMode(){
		return this.testMode;
	}
	
	/**
	 * In seconds; 0 until the first accepted GPS fix.
	 */
	public double getTimeOffset(){
		return this.timeOffset;
	}
	
	/**
	 * Each call starts a new background task that reads the fields while fixes may still arrive.
	 */
	public void saveRecording(){
		saveRecordingTask = new SaveRecordingTask();
		saveRecordingTask.execute();
	}
	
	private boolean live = false;
	private boolean sendLocation;
	private long lastPingTime;
	private boolean signedIn;
		
	/**
	 * Preferences are read once here, so later changes take effect only on the next call;
	 * sendLocation defaults to true, and lastPingTime of 0 lets the first qualifying fix ping at
	 * once.
	 */
	public void enableLiveTracking(){
		this.live = true;
		this.sendLocation = getSharedPreferences("sharedPreferences", MODE_PRIVATE).getBoolean("sendLocation", true);
		this.lastPingTime = 0;
		
		// User logged in?
		if(getSharedPreferences("sharedPreferences", MODE_PRIVATE).getString("emailUsername", null) != null)
			signedIn = true;
		else
			signedIn = false;
	}
	
	/**
	 * Leaves sendLocation and signedIn as they are; the next enable reads them again.
	 */
	public void disableLiveTracking(){
		this.live = false;
	}
	
	public boolean isLiveTrackingEnabled(){
		return this.live;
	}

	private LocationListener locationListener = new LocationListener() {
		public void onStatusChanged(String provider, int status, Bundle extras) {    }

		public void onProviderEnabled(String provider) {    }

		public void onProviderDisabled(String provider) {    }

		// Fixes without an accuracy, or worse than max_deviation metres, are dropped before any
		// list or total changes.
		public void onLocationChanged(Location location) {
			if (location != null) {
				if (location.hasAccuracy()){
					// Ignore locations less accurate than the maximum deviation (in meters).
					if(location.getAccuracy() <= getResources().getInteger(R.integer.max_deviation)){
						// Only GPS fixes set the time offset; every other provider's fix is marked
						// for adjustment.
						if(location.getProvider().compareToIgnoreCase(LocationManager.GPS_PROVIDER) == 0){
							listAdjustTime.add(false);
							if(!timeOffsetSet){
								// Measured once: a GPS time of 1000500 ms against a clock of
								// 1000000 ms gives 0.5 seconds.
								timeOffset = ((double) location.getTime() - System.currentTimeMillis()) / 1000;
								timeOffsetSet = true;
							}
						} else {
							// Adjust timestamp from network location when saving the recording.
							listAdjustTime.add(true);
						}
						
						accuracy = location.getAccuracy();
						latitude = location.getLatitude();
						longitude = location.getLongitude();
						listLatitude.add(latitude);
						listLongitude.add(longitude);

						// Calculate the covered distance.
						if(latitudePrev != -1)  {
							Location.distanceBetween(latitudePrev, longitudePrev, latitude, longitude, distanceTemp);
							// distanceBetween gives metres, so 250 m adds 0.25 km.
							distance = distance + distanceTemp[0] / 1000;
						}

						// Updated after the distance step so the next fix measures from this one.
						longitudePrev = longitude;
						latitudePrev = latitude;			
						
						// Milliseconds to fractional seconds: 12345 ms becomes 12.345.
						listTime.add(location.getTime() / 1000.0);

						// Calculate the covered vertical distances.
						if(location.hasAltitude()){
							// Rounded to whole metres, so climbs and descents under half a metre
							// between fixes can vanish.
							altitude = (int) Math.round(location.getAltitude());

							// altitudePrev is -1 until the first point with altitude, which only
							// sets the starting altitude.
							if(altitudePrev != -1){
								if(altitude < altitudePrev){
									// Adds this segment plus distance carried over from fixes
									// without altitude; two carried segments of 0.1 km and a 0.2
									// km drop add 0.3 km. When the altitude is unchanged, neither
									// branch runs and that distance is counted in neither total.
									distanceDown = distanceDown + distanceTemp[0] / 1000 + distanceStorageForDistancesWithoutAltitude;
									altitudeDown = altitudeDown + (altitudePrev - altitude);
								}
								else if(altitude > altitudePrev){
									distanceUp = distanceUp + distanceTemp[0] / 1000 + distanceStorageForDistancesWithoutAltitude;
									altitudeUp = altitudeUp + (altitude - altitudePrev);
								}
							}

							altitudePrev = altitude;
							// The carried distance is cleared on every fix with altitude, whether
							// or not it was assigned.
							distanceStorageForDistancesWithoutAltitude = 0;

							// Calculate the highest altitude.
							if(altitude > altitudeMax) altitudeMax = altitude;
						} else {
							// Holds segment distance until the next fix with altitude assigns it
							// to up or down.
							if (latitudePrev != -1)	distanceStorageForDistancesWithoutAltitude = distanceStorageForDistancesWithoutAltitude + (distanceTemp[0] / 1000);
						}

						// Calculate avg and max speed.
						if(location.hasSpeed()){
							// speedCount counts only fixes with a speed, matching the divisor for
							// speedAvg.
							speedCount++;
							// Convert speed from meters per second to kilometers per hour.
							speed = location.getSpeed() * 3.6f;
							speedSum = speedSum + speed;
							speedAvg = Math.round(speedSum / speedCount);

							// Compared after rounding, so speedMax holds whole km/h.
							if(Math.round(speed) > speedMax){
								speedMax = Math.round(speed);
							}
						}

						// Counted once the fix's figures are in: the screen reads them when the count
						// changes.
						locationCount++;
					
						// Audio POIs.
						if(poiAlert) {
							// Check all POIs in range.
							if(listPoisPrepared){							
								// Iterate over all POIs.
		                        Iterator<Poi> iterator = listPois.iterator();
		                        // Each POI within 100 m is notified once and removed, so it cannot
		                        // alert again during this recording.
		                        while (iterator.hasNext()) {
		                        	Poi poi = iterator.next();
		                        	// Overwrites distanceTemp; this fix's segment value has
		                        	// already been used above.
		                        	Location.distanceBetween(poi.getLatitude(), poi.getLongitude(), latitude, longitude, distanceTemp);
		        					// Get within 100 meters of the POI?
		        					if(distanceTemp[0] <= 100) {
		        						// Show alert.
		        						createNotification(poi.getId(), String.format(messageTemplate, poi.getTitle()), poi.getType(), poi.getUrl());
		        						iterator.remove();
		        					}
		                        }			
							} 
							// Prepare the loaded POI list once.
							else {
								// Runs on the first accepted fix after loading ends; POIs more
								// than 20 km from that fix are dropped for good, and
								// listPoisPrepared makes this happen only once.
								if(loadPoisTaskFinished){
									// Check initial distance and remove all POIs greater distance of 20 kilometers.
									Iterator<Poi> iterator = listPois.iterator();
			                        while (iterator.hasNext()) {
			                        	Poi poi = iterator.next();
			                        	Location.distanceBetween(poi.getLatitude(), poi.getLongitude(), latitude, longitude, distanceTemp);
			        					// Get within 20 kilometers of the POI?
			        					if(distanceTemp[0] > 20000) {
			        						iterator.remove();
			        					}
			                        }					
									// Set listPoisPrepared.
									listPoisPrepared = true;
								}
							}	
						} 
						// Freeride alert.
						else if (freerideAlert) {
							// Check if location is inside bounds.
							if(checkIfLocationIsInsideBounds(location))
								// Check if location is off piste.
								checkIfLocationIsOffPiste(location);
						}
						
						// Live tracking.
						if(live && signedIn && sendLocation){
							// Ping the server each five minutes.
							if(System.currentTimeMillis() - lastPingTime > 5 * 60 * 1000){								
								lastPingTime = System.currentTimeMillis();
								// Pings are sent at most once every five minutes, and only on
								// accepted fixes while live tracking is on, the user is signed in
								// and location sharing is allowed. Fixes arrive on the main thread,
								// where no network request may run, so the ping is sent from a task.
								new PingTask().execute();
							}
						}					
					}
				}
			}
		}
	};

	private class PingTask extends AsyncTask<Void, Void, Integer> {

		@Override
		protected Integer doInBackground(Void... params) {
			// The response and the task's result are not used; only the request matters.
			HttpManager.getInstance(getApplicationContext()).httpGet(getResources().getString(R.string.url_base) + getResources().getString(R.string.url_ping), true);
			return 0;
		}
	}

	/**
	 * Grid size read from the freeride header; the tile sizes are in metres.
	 */
	private short columnCount;
	private short rowCount;
	private float tileHeight;
	private float tileWidth;
	/**
	 * Kilometres of segments since the last fix with altitude, waiting to be assigned to up or
	 * down.
	 */
	private float distanceStorageForDistancesWithoutAltitude;
	
	private class LoadFreerideDataTask extends AsyncTask<Void, Void, Integer> {

		@Override
		protected Integer doInBackground(Void... params) {
			InputStream inputStream;
			DataInputStream dataInputStream;
		
			try {
				// Read offline data.
				inputStream = getAssets().open("freeride_data.bin");
				// The header is four big-endian doubles (north, east, south, west) and two shorts
				// (rows, columns), 36 bytes in all, followed by one byte per tile.
				dataInputStream = new DataInputStream(inputStream);

				north = dataInputStream.readDouble();				
				east = dataInputStream.readDouble();  
				south = dataInputStream.readDouble();				
				west = dataInputStream.readDouble(); 
				rowCount = dataInputStream.readShort();
				columnCount = dataInputStream.readShort();

				float[] results = new float[3];
				// Width is measured along the middle latitude; 10000 m over 100 columns gives 100
				// m tiles.
				Location.distanceBetween((north + south) / 2, west, (north + south) / 2, east, results);
				// Width is divided by columnCount and height by rowCount, matching how
				// checkIfLocationIsOffPiste divides its row and column distances. Keep these
				// divisors and that lookup in step when changing either.
				tileWidth = results[0] / columnCount;
				Location.distanceBetween(north, (west + east) / 2, south, (west + east) / 2, results);
				tileHeight = results[0] / rowCount;

				// freerideAlert is set only if the whole header was read; on an IOException it
				// stays false and no freeride check runs.
				dataInputStream.close();
				inputStream.close();
				
				// Activate freeride alert.
				freerideAlert = true;

			} catch (IOException e) {
				e.printStackTrace();
			}

			return 0;
		}
	}

	private double north;
	private double east;
	private double south;
	private double west;	
	private List<Poi> listPois = new ArrayList<Poi>();
	private String messageTemplate = "";
	private boolean loadPoisTaskFinished = false;
	private boolean listPoisPrepared = false;
	
	private class LoadPoisTask extends AsyncTask<Void, Void, Integer> {

		@Override
		protected Integer doInBackground(Void... params) {

			String type = "";
			String url = "";
			double latitude = 0;
			double longitude = 0;
			int id = 0;
			String title = "";

			String dataUrl = getResources().getString(R.string.url_base) + getResources().getString(R.string.url_audio_biing_pois);
			// A null result makes the task return -1, and onPostExecute then turns POI alert off.
			String data = CacheManager.getInstance(getApplicationContext()).retrieveData(dataUrl);

			if(data == null) {
				return -1;			
			} else {
				JSONObject jsonObject = null;
				JSONArray jsonArray = null;
				JSONObject temp = null;
				
				try {
					jsonObject = (JSONObject) new JSONTokener(data).nextValue();
					
					if(jsonObject.isNull("message_template") == false)
						messageTemplate = jsonObject.getString("message_template");
					
					jsonArray = jsonObject.getJSONArray("items");

					for(int i = 0; i < jsonArray.length(); i++){
						temp = jsonArray.getJSONObject(i);
							
						// Init.
						id = 0;
						// Reset for each item, so a missing field falls back to 0 or an empty
						// string, not the previous item's value.
						title = "";
						type = "";
						url = "";
						latitude = 0;
						longitude = 0;
							
						if(temp.isNull("id") == false)
							id = temp.getInt("id");
							
						if(temp.isNull("title") == false)
							title = temp.getString("title");

						if(temp.isNull("type") == false)
							type = temp.getString("type");

						if(temp.isNull("url") == false)
							url = temp.getString("url");

						if(temp.isNull("location") == false){
							JSONObject tmp = temp.getJSONObject("location");

							if(tmp.isNull("latitude") == false)
								latitude = tmp.getDouble("latitude");

							if(tmp.isNull("longitude") == false)
								longitude = tmp.getDouble("longitude");
						}

						// An item without a location is stored at latitude 0, longitude 0.
						listPois.add(new Poi(id, title, type, url, latitude, longitude));
					}				
				} catch (JSONException e) {
					e.printStackTrace();
					return -1;
				}			
			}

			return 0;
		}

		@Override
		protected void onPostExecute(Integer result) {
			// onPostExecute runs on the main thread, the same thread that delivers fixes, so the
			// listener reads this flag there.
			if(result == 0) loadPoisTaskFinished = true;
			else poiAlert = false;
		}
	}

	private int notificationIdFreerideAlert = 789;
	private boolean poiAlert = false;
	private boolean freerideAlert = false;
	/**
	 * onPiste becomes true on the first fix over a piste tile; offPisteCount then counts off-piste
	 * fixes in a row.
	 */
	private boolean onPiste = false;
	private int offPisteCount = 0;

	/**
	 * Builds the tap intent by reflection: it loads a class by name, calls its static
	 * getInstance(Context), then getIntent with the POI type and url. Any reflection failure is
	 * printed and no notification is shown.
	 */
	private void createNotification(int id, String message, String type, String url) {
		Object typeManager;
		Class<?> classTypeManager;
		Method method;
		Intent intent;

		try {
			classTypeManager = Class.forName("com.fenbevio.manager.TypeManager");
			
			method = classTypeManager.getMethod("getInstance", new Class[] {Context.class});
			typeManager = method.invoke(null, getApplicationContext());

			method = classTypeManager.getMethod("getIntent", new Class[] {String.class, String.class, String.class, int.class, int.class, List.class});
			intent = (Intent) method.invoke(typeManager, type, url, "", -1, -1, null);

			NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);				
			Notification notification = new Notification(R.drawable.ic_launcher, message, System.currentTimeMillis());			
			// The POI id is the request code, so each notification keeps its own intent extras.
			PendingIntent pendingIntent = PendingIntent.getActivity(getApplicationContext(), id, intent, PendingIntent.FLAG_UPDATE_CURRENT);
			notification.setLatestEventInfo(getApplicationContext(), getApplicationContext().getResources().getString(R.string.app_name), message, pendingIntent);
			// Vibrate on receiving.
			notification.vibrate = new long[] { 0, 500, 500, 500 };
			// Plays the raw poi_alert resource from this package.
			notification.sound = Uri.parse(ContentResolver.SCHEME_ANDROID_RESOURCE + "://" + getPackageName() + "/raw/poi_alert");
			// Uses the POI id as the notification id, so a POI with the same id replaces the
			// earlier notification.
			notificationManager.notify(id, notification);
			
		} catch (SecurityException e) {
			e.printStackTrace();
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		} catch (NoSuchMethodException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		} catch (InvocationTargetException e) {
			e.printStackTrace();
		}		
	}

	/**
	 * Edges are inclusive, and the box is compared directly in degrees.
	 */
	private boolean checkIfLocationIsInsideBounds(Location location) {
		if(location.getLatitude() <= north && location.getLongitude() <= east && location.getLatitude() >= south && location.getLongitude() >= west)
			return true;
		else
			return false;
	}

	/**
	 * Maps the fix to a tile and reads that tile's byte from the asset. The row is the distance
	 * north of the south edge divided by tileHeight; the column is the distance east of the west
	 * edge divided by tileWidth. Both are clamped to the last index: 250 m north with 100 m tiles
	 * gives row 2, 730 m east gives column 7, and 50 columns give index 107.
	 */
	private void checkIfLocationIsOffPiste(Location location) {
		InputStream inputStream;
		DataInputStream dataInputStream;
		float[] results = new float[3];
		int indexRow;
		int indexColumn;
		int index;

		Location.distanceBetween(location.getLatitude(), location.getLongitude(), south, location.getLongitude(), results);
		indexRow = Math.min((rowCount - 1), (int) (results[0] / tileHeight));

		Location.distanceBetween(location.getLatitude(), location.getLongitude(), location.getLatitude(), west, results);
		indexColumn = Math.min((columnCount - 1), (int) (results[0] / tileWidth));

		index = (columnCount * indexRow) + indexColumn;

		try {
			// The asset is reopened on each checked fix, and the 36 header bytes plus the index
			// are skipped to reach the tile's byte.
			inputStream = getAssets().open("freeride_data.bin");
			dataInputStream = new DataInputStream(inputStream);

			// Skip header.
			dataInputStream.skip(8 + 8 + 8 + 8 + 2 + 2 + index);

			// A value of 1 marks a tile on piste.
			if(dataInputStream.readByte() == 1){
				onPiste = true;
				offPisteCount = 0;
			} else if(onPiste == true){
				// Off-piste fixes count only after a fix on piste, so a recording that starts off
				// piste never alerts.
				offPisteCount++;
			}
			
			// Create notification after more than three points in a row off piste.
			if(offPisteCount > 3){
				// The fourth consecutive off-piste fix alerts; clearing onPiste stops repeat
				// alerts until a fix lands on piste again.
				onPiste = false;
				offPisteCount = 0;

				NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);				
				String message = getResources().getString(R.string.attention_you_just_left_the_safe_slope_area);
				Notification notification = new Notification(R.drawable.ic_launcher, message, System.currentTimeMillis());			
				Intent intent = new Intent(getApplicationContext(), Recording.class);
				PendingIntent pendingIntent = PendingIntent.getActivity(getApplicationContext(), 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);				
				notification.setLatestEventInfo(getApplicationContext(), getApplicationContext().getResources().getString(R.string.app_name), message, pendingIntent);
				
				// Vibrate on receiving.
				notification.vibrate = new long[] { 0, 500, 500, 500 };
				notification.sound = Uri.parse(ContentResolver.SCHEME_ANDROID_RESOURCE + "://" + getPackageName() + "/raw/freeride_alert");
				
				// Dismiss the notification when it is clicked.
				notification.flags |= Notification.FLAG_AUTO_CANCEL;
				
				// Uses a fixed id, so a new freeride alert replaces the previous one.
				notificationManager.notify(notificationIdFreerideAlert, notification);
			}
			
			dataInputStream.close();
			inputStream.close();

		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	private class SaveRecordingTask extends AsyncTask<Void, Void, Integer> {		
		protected Integer doInBackground(Void... params) {
			// Only the points present when the save starts are written, even if fixes keep
			// arriving; fewer than two points returns -1 without writing.
			final int pointCount = locationCount;
			if(pointCount < 2) return -1;
			
			StringBuilder stringBuilder = new StringBuilder();
			JSONObject jsonObject = new JSONObject();
			
			try {
				// Elapsed seconds since the recording started, truncated.
				long duration =  (System.currentTimeMillis() - timestampCurrent) / 1000;
				
				// Set recording data.
				jsonObject.put("distance", distance);
				jsonObject.put("distance_up", distanceUp);
				jsonObject.put("distance_down", distanceDown);
				jsonObject.put("altitude_up", altitudeUp);
				jsonObject.put("altitude_down", altitudeDown);
				jsonObject.put("speed_avg", speedAvg);
				jsonObject.put("speed_max", speedMax);
				jsonObject.put("highest_point", altitudeMax);
				jsonObject.put("duration", duration);

				SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS");
				jsonObject.put("startdate", simpleDateFormat.format(new Date(timestampCurrent)) + "Z");				
	
				// Set up decimal formats.
		        DecimalFormatSymbols symbols = new DecimalFormatSymbols();
		        // Forces '.' as the separator so the locale cannot produce commas inside the
		        // comma-separated track.
		        symbols.setDecimalSeparator('.');
		        // Positions get five decimals and times three.
		        DecimalFormat decimalFormatPosition = new DecimalFormat("0.00000", symbols);        	        

		        DecimalFormat decimalFormatTime = new DecimalFormat("0.000", symbols);
		        double time;
				
				// Set recording's geo data.
				StringBuilder stringBuilderGeoData = new StringBuilder();
		        
		        // Start point.
		        time = listTime.get(0);
		        // Network fixes get the GPS time offset added.
		        if(listAdjustTime.get(0)) time = time + timeOffset;
		        // Each point is written as "lon,lat,0,time", with points separated by single
		        // spaces, for example "11.12345,47.12345,0,12.345".
		        stringBuilderGeoData.append(decimalFormatPosition.format(listLongitude.get(0)) + "," + decimalFormatPosition.format(listLatitude.get(0)) + "," + "0" + "," + decimalFormatTime.format(time));
		        
		        for(int i = 1; i < pointCount; i++){
	        		time = listTime.get(i);
	        		if(listAdjustTime.get(i)) time = time + timeOffset;
	        		stringBuilderGeoData.append(" " + decimalFormatPosition.format(listLongitude.get(i)) + "," + decimalFormatPosition.format(listLatitude.get(i)) + "," + "0" + "," + decimalFormatTime.format(time));	        		
		        }

				jsonObject.put("track", stringBuilderGeoData.toString());
				
				// Indents the JSON by five spaces per level.
				stringBuilder.append(jsonObject.toString(5));
			}
			catch(JSONException e) {
				e.printStackTrace();
			}
		
			String state = Environment.getExternalStorageState();
			// Without mounted external storage nothing is written and -1 is returned.
			if (!Environment.MEDIA_MOUNTED.equals(state)) return -1;

			// Create directories.
			File path =  new File(Environment.getExternalStorageDirectory().getAbsolutePath() + getResources().getString(R.string.path_recordings) + "/" + timestampCurrent);
			// The directory and the file are both named by the start timestamp, so every save of
			// this recording rewrites the same file with the whole track so far.
			path.mkdirs();

			// Create file.
			File file = new File(path, String.valueOf(timestampCurrent));	
			
			try {
				file.createNewFile();
				// FileOutputStream truncates an existing file before writing.
				FileOutputStream fileOutputStream = new FileOutputStream(file);
				// Encodes with the platform's default charset.
				fileOutputStream.write(stringBuilder.toString().getBytes());
				fileOutputStream.close();
			} catch (FileNotFoundException e) {						
				e.printStackTrace();
				return -1;
			} catch (IOException e) {						
				e.printStackTrace();
				return -1;
			}			
														
			return 0;
		}
		
		@Override
		protected void onPostExecute(Integer result) {
			// Show reminder?
			int elapsedTime = (int) (((System.currentTimeMillis() - timestampCurrent) / 1000.0f) / 60.0f / 60.0f);
			
			// The save result is not checked, so timeSum grows on every finished save. elapsedTime
			// holds whole hours, truncated: 150 minutes gives 2.
			timeSum = timeSum + getResources().getInteger(R.integer.autosave_interval);
			
			// A reminder appears once elapsed hours reach reminder_offset and timeSum is a
			// multiple of reminder_interval; with autosave 5 and interval 60, that is every
			// twelfth save.
			if(elapsedTime >= getResources().getInteger(R.integer.reminder_offset) && timeSum % getResources().getInteger(R.integer.reminder_interval) == 0){
				NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);				
				Notification notification = new Notification(R.drawable.ic_launcher, getResources().getString(R.string.it_reminder), System.currentTimeMillis());
				
				Intent intent = new Intent(getApplicationContext(), Recording.class);
				PendingIntent pendingIntent = PendingIntent.getActivity(getApplicationContext(), 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
				
				notification.setLatestEventInfo(getApplicationContext(), getResources().getString(R.string.it_reminder), getResources().getString(R.string.it_recording_is_running_for) + " " + elapsedTime + " " + getResources().getString(R.string.it_hours), pendingIntent);
				// Vibrate on receiving.
				notification.vibrate = new long[] { 0, 1000, 500, 1000, 500, 1000 };
				
				// Dismiss the notification when it is clicked.
				notification.flags |= Notification.FLAG_AUTO_CANCEL;
				
				// The fixed reminder id makes each reminder replace the previous one.
				notificationManager.notify(notificationIdReminder, notification);
			}
		}
	}
}
