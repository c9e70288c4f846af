/*
 * Location fixes from the GPS and network providers reach one listener, which passes each fix to
 * checkLocations. That method reads only the cached reply and never the network, filters the
 * locations, and posts a single message through createNotification when any are new and in range.
 * notifiedIds is the only state kept between fixes, and it lasts only as long as the service
 * instance. Updates are registered in onCreate and removed in onDestroy, so the listener gets
 * fixes only in that span.
 */
package com.fenbevio.iatrophy;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;

import com.fenbevio.R;
import com.branofen.manager.CacheManager;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Runs while CheckInList is not visible and the user has switched on "receiveNotifications". On
 * each location fix it checks the check-in locations from the last CheckInList load (the cached
 * reply of url_ia_locations_around_me) and posts a notification for locations that have come
 * within check_in_radius and have not been checked in today. Each location is announced once per
 * run of the service; tapping the notification opens CheckInList.
 */
public class NotificationsService extends Service {

	/**
	 * Constant id passed to every notify call.
	 */
	private static final int NOTIFICATION_ID = 160388;

	private LocationManager locationManager;
	/** Ids of the locations already announced since the service started. */
	private Set<Integer> notifiedIds = new HashSet<Integer>();

	/**
	 * The service is started, never bound, so binding is refused with null.
	 */
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();

		locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);

		try {
			// Same update interval and distance as CheckInList; a device without GPS still gets
			// network updates below.
			locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, getResources().getInteger(R.integer.gps_interval), getResources().getInteger(R.integer.gps_distance), locationListener);
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (SecurityException e) {
			e.printStackTrace();
		}

		// The same listener is also registered for network fixes, so checkLocations runs on fixes
		// from either provider. Each request has its own try, so if one fails the other stays
		// registered.
		try {
			locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, getResources().getInteger(R.integer.gps_interval), getResources().getInteger(R.integer.gps_distance), locationListener);
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (SecurityException e) {
			e.printStackTrace();
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Asks the system to recreate the service after it is killed. A recreated instance starts
		// with an empty notifiedIds, so locations in range may be announced again.
		return START_STICKY;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Without this, the location manager keeps calling the listener of a destroyed service.
		locationManager.removeUpdates(locationListener);
	}

	private LocationListener locationListener = new LocationListener() {

		public void onStatusChanged(String provider, int status, Bundle extras) {}

		public void onProviderEnabled(String provider) {}

		public void onProviderDisabled(String provider) {}

		public void onLocationChanged(Location location) {
			// A null fix is ignored.
			if (location != null) {
				checkLocations(location);
			}
		}
	};

	private void checkLocations(Location location) {
		// Only the cache is read, under the full URL that CheckInList loads from. If nothing is
		// cached yet, the fix is not checked at all.
		String data = CacheManager.getInstance(getApplicationContext()).retrieveData(getResources().getString(R.string.url_base) + getResources().getString(R.string.url_ia_locations_around_me));
		if (data == null) {
			return;
		}

		SharedPreferences sharedPreferencesCheckIns = getSharedPreferences("checkIns", MODE_PRIVATE);
		List<String> titles = new ArrayList<String>();
		// One buffer serves every location. distanceBetween writes the distance in metres to
		// results[0], which is the only element read.
		float[] results = new float[3];

		try {
			Object object = new JSONTokener(data).nextValue();
			if (!(object instanceof JSONObject)) {
				return;
			}
			JSONObject jsonObject = (JSONObject) object;
			// Both keys are required; without a radius or a list the whole fix is skipped.
			if (jsonObject.isNull("check_in_radius") || jsonObject.isNull("locations")) {
				return;
			}
			int checkInRadius = jsonObject.getInt("check_in_radius");
			JSONArray jsonArrayLocations = jsonObject.getJSONArray("locations");

			for (int i = 0; i < jsonArrayLocations.length(); i++) {
				JSONObject jsonObjectLocation = jsonArrayLocations.getJSONObject(i);
				// Entries without an id or a location are skipped, as are entries whose location
				// lacks latitude or longitude, further down.
				if (jsonObjectLocation.isNull("id") || jsonObjectLocation.isNull("location")) {
					continue;
				}
				int id = jsonObjectLocation.getInt("id");
				JSONObject jsonObjectLocationLocation = jsonObjectLocation.getJSONObject("location");
				// Ids already announced are skipped before the preferences or the distance are
				// checked.
				if (notifiedIds.contains(id) || jsonObjectLocationLocation.isNull("latitude") || jsonObjectLocationLocation.isNull("longitude")) {
					continue;
				}
				if (isCheckedInToday(sharedPreferencesCheckIns, String.valueOf(id))) {
					continue;
				}

				Location.distanceBetween(location.getLatitude(), location.getLongitude(), jsonObjectLocationLocation.getDouble("latitude"), jsonObjectLocationLocation.getDouble("longitude"), results);
				// The metre distance is compared with the radius, inclusive. With a radius of 100,
				// a site 100.0 m away counts and one 100.4 m away does not.
				if (results[0] <= checkInRadius) {
					// The id is recorded as soon as the site is found in range, so later fixes do
					// not announce it again, even if the user leaves and comes back.
					notifiedIds.add(id);
					// A missing title becomes an empty string, and the site is still counted.
					titles.add(jsonObjectLocation.isNull("title") ? "" : jsonObjectLocation.getString("title"));
				}
			}
		} catch (JSONException e) {
			// On a parse error nothing is posted for this fix, and ids recorded earlier in the
			// loop stay in notifiedIds.
			e.printStackTrace();
			return;
		}

		// One new location is named in the message. Two or more give only the count: three titles
		// give the count text formatted with 3. None posts nothing.
		if (titles.size() == 1) {
			createNotification(String.format(getResources().getString(R.string.x_is_now_in_range_to_check_in), titles.get(0)));
		} else if (titles.size() > 1) {
			createNotification(String.format(getResources().getString(R.string.there_are_x_new_locations_in_range_to_check_in), titles.size()));
		}
	}

	/**
	 * Same rule as CheckInList: a site counts as checked in when its newest entry in the "checkIns"
	 * preferences is from today.
	 */
	private boolean isCheckedInToday(SharedPreferences sharedPreferencesCheckIns, String siteId) {
		// A site with no stored check-ins counts as not checked in.
		if (!sharedPreferencesCheckIns.contains(siteId)) {
			return false;
		}
		try {
			// The stored string must be a JSON array of objects with a millisecond "timestamp",
			// and the last element is taken as the newest. A non-array value, an empty array or a
			// missing timestamp throws, and the catch below returns false.
			JSONArray jsonArrayCheckIns = (JSONArray) new JSONTokener(sharedPreferencesCheckIns.getString(siteId, "")).nextValue();
			long timestamp = jsonArrayCheckIns.getJSONObject(jsonArrayCheckIns.length() - 1).getLong("timestamp");
			Calendar calendarToCheck = Calendar.getInstance();
			calendarToCheck.setTimeInMillis(timestamp);
			Calendar calendarToday = Calendar.getInstance();
			// Compares calendar days in the default time zone. A check-in at 23:59 yesterday is
			// not today, and the same day of year in another year fails on YEAR.
			return calendarToCheck.get(Calendar.ERA) == calendarToday.get(Calendar.ERA) && calendarToCheck.get(Calendar.YEAR) == calendarToday.get(Calendar.YEAR) && calendarToCheck.get(Calendar.DAY_OF_YEAR) == calendarToday.get(Calendar.DAY_OF_YEAR);
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}

	private void createNotification(String message) {
		// NEW_TASK is needed because the activity is started from a service, outside any activity.
		Intent intent = new Intent(getApplicationContext(), CheckInList.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		// Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent and updates it on each
		// post; FLAG_IMMUTABLE keeps its intent from being changed by the receiver.
		PendingIntent pendingIntent = PendingIntent.getActivity(getApplicationContext(), 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

		NotificationCompat.Builder builder = new NotificationCompat.Builder(getApplicationContext())
				.setSmallIcon(R.drawable.ic_launcher)
				.setContentTitle(getResources().getString(R.string.app_name))
				.setContentText(message)
				.setTicker(message)
				.setContentIntent(pendingIntent)
				.setAutoCancel(true)
				.setDefaults(android.app.Notification.DEFAULT_SOUND | android.app.Notification.DEFAULT_VIBRATE);

		// One id for all reminders, so a newer reminder replaces the previous one.
		NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		notificationManager.notify(NOTIFICATION_ID, builder.build());
	}
}
