/*
 * Base activity that counts app sessions and uploads them to the statistics endpoint. When the
 * activity restarts, a background task pings the app-start URL, builds a JSON record (app and
 * device data, locale, UTC timestamp, last known location, unit settings, favorites), stores it
 * under a new random session id in the SessionInformation table, and then starts an upload. The
 * upload task posts each stored session together with its rows from SessionClick and deletes both
 * only after an HTTP 200. The static sendAll and sendStatisticsTaskIsExecuting are shared by every
 * subclass instance: sendAll decides whether the newest session is held back, and the executing
 * flag keeps a second upload from starting while one is still running.
 */
package com.fenbevio.statistics;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.location.Location;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;

import com.fenbevio.R;
import com.fenbevio.actionbar.ActivityActionBar;
import com.branofen.manager.HttpManager;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.UUID;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ActivityStatistics extends ActivityActionBar {

	// when set, the next onRestart() does not start a new session
	private boolean ignoreOnRestartForCount = false;

	// sendAll is set to false in onCreate() and onRestart() and to true in onStop()
	private static boolean sendAll;

	// Only one object of SendStatisticsTask should be executing at any time
	private static boolean sendStatisticsTaskIsExecuting = false;

	/**
	 * Fallback units, used only when the preferences hold no "temperature" or "distance";
	 * CreateNewSessionIdTask switches them to fahrenheit and miles on US-country devices.
	 */
	private String defaultTemperature = "celsius";
	private String defaultDistance = "kilometers";


	/**
	 * {@inheritDoc}
	 * @see com.fenbevio.actionbar.ActivityActionBar#onCreate(android.os.Bundle)
	 */
	@Override
	protected void onCreate(Bundle icicle) {

		super.onCreate(icicle);

		// Sessions are uploaded without the newest one until onStop sets sendAll to true.
		sendAll = false;
	}

	/**
	 * {@inheritDoc}
	 * @see com.fenbevio.actionbar.ActivityActionBar#onRestart()
	 */
	@Override
	protected void onRestart() {

		super.onRestart();

		// The flag is set by onBackPressed or setIgnoreOnRestartForCount when navigation stays
		// inside the app; one skipped restart then clears it, so only that return is not counted
		// as a new session.
		if(!ignoreOnRestartForCount) {

			sendAll = false;

			// create new session id
			createNewSessionId();
		}
		
		ignoreOnRestartForCount = false;
	}

	/**
	 * {@inheritDoc}
	 * @see com.fenbevio.actionbar.ActivityActionBar#onStop()
	 */
	@Override
	protected void onStop() {

		super.onStop();

		// The same flag suppresses the upload when the activity stops because of in-app
		// navigation.
		if(!ignoreOnRestartForCount) {

			// The app is leaving the foreground, so the upload also includes the newest session.
			sendAll = true;

			// send statistics
			if(!sendStatisticsTaskIsExecuting) {

				sendStatistics();
			}
		}
	}

	/**
	 * This event is sent when the back button is pressed
	 * {@inheritDoc}
	 * @see android.app.Activity#onBackPressed()
	 */
	@Override
	public void onBackPressed() {

		super.onBackPressed();

		// check if back to CoverPicture (do not set ignoreOnRestartForCount to true in this case)
		if(getClass().getName().compareToIgnoreCase("com.fenbevio.main.CoverPicture") != 0) {

			ignoreOnRestartForCount = true;
		}
	}

	/**
	 * Must be called before a new activity is started when the user clicked a section via side menu.
	 * Otherwise activity statistics would not work properly.
	 * {@inheritDoc}
	 * @see com.fenbevio.actionbar.ActivityActionBar#setIgnoreOnRestartForCount()
	 */
	@Override
	public void setIgnoreOnRestartForCount() {

		ignoreOnRestartForCount = true;
	}
	
	/**
	 * Public method to trigger sending stored statistics to backend
	 */
	public void sendStatistics() {
		
		// An AsyncTask instance can execute only once, so each call builds a new one.
		SendStatisticsTask sendStatisticsTask = new SendStatisticsTask();
		sendStatisticsTask.execute();
	}
	
	/**
	 * Public method to trigger creation of a new session id
	 */
	public void createNewSessionId() {
		
		CreateNewSessionIdTask createNewSessionIdTask = new CreateNewSessionIdTask();
		createNewSessionIdTask.execute();
	}

	private class CreateNewSessionIdTask extends AsyncTask<Void, Void, Integer> {

		@Override
		protected Integer doInBackground(Void... params) {

			// http ping for app start
			HttpManager.getInstance(getApplicationContext())
					.httpGet(getResources().getString(R.string.url_base)
							+ getResources().getString(R.string.url_appstart_ping), true);

			// The random id links this SessionInformation row to its SessionClick rows and serves
			// as the delete key after upload.
			String sessionId = UUID.randomUUID().toString();

			JSONObject jsonObject = new JSONObject();
			try {

				SharedPreferences temp = getSharedPreferences("sharedPreferences", 0);

				// appID
				int appId = 666;
				try {
					
					// A missing appID yields "" and a NumberFormatException, so the 666 default is
					// kept.
					appId = Integer.parseInt(temp.getString("appID",""));
				}
				catch(NumberFormatException ex) {
					
					ex.printStackTrace();
				}
				jsonObject.put("appId", appId);

				// app version (android:versionName)
				try {

					PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
					jsonObject.put("appVersion", pInfo.versionName);

				} catch (PackageManager.NameNotFoundException e) {

					e.printStackTrace();
				}

				// uuid
				String uuid = temp.getString("UUID", null);
				jsonObject.put("uuid", uuid);

				// device id
				String deviceId = Build.MANUFACTURER + " " + Build.MODEL;
				jsonObject.put("deviceId", deviceId);

				// os version
				jsonObject.put("osVersion", android.os.Build.VERSION.RELEASE);

				// language
				jsonObject.put("language", Locale.getDefault().getLanguage());

				// locale
				jsonObject.put("locale", Locale.getDefault().getLanguage() + "_" + Locale.getDefault().getCountry());

				// timestamp
				SimpleDateFormat sdf;
				// Locale.ROOT exists only from API level 9, so older devices format with the
				// English locale.
				if(Build.VERSION.SDK_INT >= 9) {

					sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS", Locale.ROOT);
				}
				else {

					sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS", Locale.ENGLISH);
				}
				// Formatting in UTC is what makes the appended literal "Z" correct.
				sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
				jsonObject.put("timestamp", sdf.format(new Date()) + "Z");

				// session id
				jsonObject.put("sessionId", sessionId);

				LocationManager mLocationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
				// get last known location information
				Location gpsLocation = mLocationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
				Location networkLocation = mLocationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
				Location location = null;
				// The fix with the larger getTime() wins, and ties go to the network fix. If only
				// one provider has a fix it is used, and if neither does the "location" key is
				// left out.
				if(gpsLocation != null) {

					if(networkLocation != null) {

						if(gpsLocation.getTime() > networkLocation.getTime()) {

							location = gpsLocation;
						}
						else {

							location = networkLocation;
						}
					}
					else {

						location = gpsLocation;
					}
				}
				else {

					if(networkLocation != null) {

						location = networkLocation;
					}
				}
				if(location != null) {

					JSONObject jsonObjectLocation = new JSONObject();

					// latitude
					jsonObjectLocation.put("latitude", location.getLatitude());
					// longitude
					jsonObjectLocation.put("longitude", location.getLongitude());

					// location
					jsonObject.put("location", jsonObjectLocation);
				}

				// depending on if device's country code is US the default temperature should be fahrenheit
				if(Locale.getDefault().getCountry().compareTo("US") == 0) {

					defaultTemperature = "fahrenheit";
					defaultDistance = "miles";
				}

				// unit settings
				JSONObject jsonObjectUnits = new JSONObject();

				// temperature
				if(temp.getString("temperature", defaultTemperature).compareToIgnoreCase("celsius") == 0) {
					jsonObjectUnits.put("usesCelsius", true);
				}
				else {
					jsonObjectUnits.put("usesCelsius", false);
				}

				// distance
				if(temp.getString("distance", defaultDistance).compareToIgnoreCase("kilometers") == 0) {
					jsonObjectUnits.put("usesKilometers", true);
				}
				else {
					jsonObjectUnits.put("usesKilometers", false);
				}

				JSONObject jsonObjectSettings = new JSONObject();
				jsonObjectSettings.put("units", jsonObjectUnits);

				// settings
				jsonObject.put("settings", jsonObjectSettings);


				// favorites snowtrex region ids
				JSONArray jsonArrayRegionIds = null;

				// Region ids are stored semicolon-separated; "12;;34;" becomes [12, 34] because
				// empty pieces are skipped.
				String favorites = temp.getString("favoritesWinter", "");
				if(favorites.length() != 0) {

					jsonArrayRegionIds = new JSONArray();

					String[] IdArray = favorites.split(";");
					for(int i = 0; i < IdArray.length; i++) {

						if(IdArray[i].length() > 0) {
							jsonArrayRegionIds.put(Integer.parseInt(IdArray[i]));
						}
					}
				}

				// favorites map
				JSONArray jsonArrayItems = null;

				SharedPreferences favoritesPrefs = getSharedPreferences("favorites", 0);
				String favoritesUrlList = favoritesPrefs.getString("urls", null);
				if(favoritesUrlList != null) {

					// String.split takes a regex, but ";,:#" has no special characters, so it
					// matches that four-character sequence: "a;,:#b" splits into "a" and "b".
					// Types and urls are paired by index.
					String[] favoritesUrls = favoritesUrlList.split(";,:#");
					String[] favoritesTypes = favoritesPrefs.getString("types", null).split(";,:#");

					jsonArrayItems = new JSONArray();

					for(int i = 0; i < favoritesUrls.length; i++) {

						JSONObject jsonObjectFavorite = new JSONObject();

						jsonObjectFavorite.put("type", favoritesTypes[i]);

						jsonObjectFavorite.put("url", favoritesUrls[i]);

						jsonArrayItems.put(jsonObjectFavorite);
					}
				}

				// A "favorites" object is added only when at least one of the two lists exists.
				if(jsonArrayRegionIds != null || jsonArrayItems != null) {

					JSONObject jsonObjectFavorites = new JSONObject();

					if(jsonArrayRegionIds != null) {

						jsonObjectFavorites.put("regionIds", jsonArrayRegionIds);
					}

					if(jsonArrayItems != null) {

						jsonObjectFavorites.put("items", jsonArrayItems);
					}

					// favorites
					jsonObject.put("favorites", jsonObjectFavorites);
				}

				SQLiteDatabase db = StatisticsDbHelper.getInstance(getApplicationContext()).openDatabase();
				ContentValues values = new ContentValues();
				values.put("sessionId", sessionId);
				// The timestamp is in seconds and is used only to order sessions during upload.
				values.put("timestamp", System.currentTimeMillis() / 1000L);
				values.put("information", jsonObject.toString());
				db.insert("SessionInformation", null, values);



			} catch (JSONException e) {

				e.printStackTrace();
			}

			return 0;
		}

		@Override
		protected void onPostExecute(Integer result) {

			// sendAll is still false here after onRestart, so this upload holds back the session
			// just stored.
			if(!sendStatisticsTaskIsExecuting) {

				// send statistics
				sendStatistics();
			}
		}
	}

	private class SendStatisticsTask extends AsyncTask<Void, Void, Integer> {

		@Override
		protected void onPreExecute() {

			sendStatisticsTaskIsExecuting = true;
		}

		@Override
		protected Integer doInBackground(Void... params) {

			StatisticsDbHelper dbHelper = StatisticsDbHelper.getInstance(getApplicationContext());
			SQLiteDatabase db = dbHelper.openDatabase();
			Cursor informations;
			// sendAll is static and read at run time, so an onStop that happens between execute()
			// and this line already counts.
			if(sendAll) {

				informations = db.query("SessionInformation", new String[]{"sessionId", "information"}, null, null, null, null, "timestamp ASC");
			}
			else {

				// all sessions except the newest one
				Cursor rows = db.query("SessionInformation", null, null, null, null, null, null);
				int rowCount = rows.getCount();
				rows.close();
				// Limiting to rowCount - 1 rows in timestamp order leaves out the newest session:
				// with 4 rows, the oldest 3 are sent.
				informations = db.query("SessionInformation", new String[]{"sessionId", "information"}, null, null, null, null, "timestamp ASC", String.valueOf(rowCount - 1));
			}

			if(informations.getCount() > 0) {

				// A single client and post object are reused for every session in the loop.
				HttpClient client = new DefaultHttpClient();
				HttpPost post = new HttpPost(getApplicationContext().getResources().getString(R.string.url_statistics));

				informations.moveToFirst();
				do {

					try {

						JSONObject jsonObject = new JSONObject(informations.getString(informations.getColumnIndexOrThrow("information")));

						String sessionId = informations.getString(informations.getColumnIndexOrThrow("sessionId"));

						String[] queryArgs = new String[]{sessionId};
						// Clicks are attached as a "clicks" array in timestamp order, and only
						// when the session has any.
						Cursor clicks = db.query("SessionClick", new String[]{"click"}, "sessionId = ?", queryArgs, null, null, "timestamp ASC");

						try {

							if(clicks.getCount() > 0) {

								clicks.moveToFirst();

								JSONArray jsonArray = new JSONArray();
								do {

									JSONObject jsonObjectClick = new JSONObject(clicks.getString(clicks.getColumnIndexOrThrow("click")));
									jsonArray.put(jsonObjectClick);

								} while(clicks.moveToNext());

								jsonObject.put("clicks", jsonArray);
							}
						} finally {

							clicks.close();
						}

						StringEntity se = new StringEntity(jsonObject.toString());
						post.setEntity(se);

						HttpResponse httpResponse = client.execute(post);
						// The answer is read to its end, which frees the client's one connection
						// for the next session's post.
						if(httpResponse != null) {

							EntityUtils.consume(httpResponse.getEntity());
						}
						// Only an HTTP 200 deletes the session's clicks and record; any other
						// status or exception keeps them for the next upload.
						if(httpResponse != null &&
								httpResponse.getStatusLine() != null &&
								httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {

							// delete the session information
							db.delete("SessionClick", "sessionId = ?", queryArgs);
							db.delete("SessionInformation", "sessionId = ?", queryArgs);
						}

					} catch (IllegalArgumentException e) {

						// Each session has its own try block, so one failure moves on to the next
						// session instead of ending the loop.
						e.printStackTrace();

					} catch (JSONException e) {

						e.printStackTrace();

					} catch (UnsupportedEncodingException e) {

						e.printStackTrace();

					} catch (ClientProtocolException e) {

						e.printStackTrace();

					} catch (IOException e) {

						e.printStackTrace();
					}

				} while(informations.moveToNext());
			}

			informations.close();

			// closeDatabase is called only on the sendAll path, which runs once the app has left
			// the foreground.
			if(sendAll) {

				dbHelper.closeDatabase();
			}

			return 0;
		}

		@Override
		protected void onPostExecute(Integer result) {

			// onPostExecute runs on the main thread, which re-opens the guard for onStop and
			// CreateNewSessionIdTask.
			sendStatisticsTaskIsExecuting = false;
		}
	}
}
