/*
 * Map activity counterpart that keeps sessions in SharedPreferences instead of SQLite. Each
 * session has its own preferences file, named after the session id, holding a "generalInformation"
 * JSON string and optional "statisticsCount" and "click<n>" entries. The "statistics" file maps
 * each pending session id to itself and marks the current one under "activeSession". A restart
 * creates a session and then uploads, and a stop clears "activeSession" and uploads. This class
 * has no guard against overlapping upload tasks.
 */
package com.fenbevio.statistics;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;

import com.fenbevio.R;
import com.fenbevio.actionbar.MapActivityActionBar;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MapActivityStatistics extends MapActivityActionBar {
	
	/**
	 * Shared by onStop and both background tasks, which reassign them each time they are used.
	 */
	private SharedPreferences sharedPreferences;
	private SharedPreferences.Editor editor;
	
	// when set, the next onRestart() does not start a new session
	private boolean ignoreOnRestartForCount = false;
	
	/**
	 * {@inheritDoc}
	 * @see com.fenbevio.actionbar.MapActivityActionBar#onCreate(android.os.Bundle)
	 */
	@Override
	protected void onCreate(Bundle icicle) {
		
		super.onCreate(icicle);
	}

	/**
	 * {@inheritDoc}
	 * @see com.fenbevio.actionbar.MapActivityActionBar#onRestart()
	 */
	@Override
	protected void onRestart() {
		
		super.onRestart();
		
		if(!ignoreOnRestartForCount) {
			
			// create new session id
			createNewSessionId();
		}
		
		ignoreOnRestartForCount = false;
	}
	
	/**
	 * {@inheritDoc}
	 * @see com.fenbevio.actionbar.MapActivityActionBar#onStop()
	 */
	@Override
	protected void onStop() {
		
		super.onStop();
		
		if(!ignoreOnRestartForCount) {
			
			// Setting activeSession to "" means the next upload finds no session to hold back, so
			// every indexed session is sent.
			sharedPreferences = getSharedPreferences("statistics", 0);
			editor = sharedPreferences.edit();
			editor.putString("activeSession", "");
			editor.commit();

			// send statistics
			sendStatistics();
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
		
		// Unlike ActivityStatistics, every back press sets the flag.
		ignoreOnRestartForCount = true;
	}
	
	public void setIgnoreOnRestartForCount() {
		
		ignoreOnRestartForCount = true;
	}
	
	/**
	 * Public method to trigger sending stored statistics to backend
	 */
	public void sendStatistics() {
		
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
	
	protected boolean isRouteDisplayed() {
		
		return false;
	}
	
	private class CreateNewSessionIdTask extends AsyncTask<Void, Void, Integer> {

		@Override
		protected Integer doInBackground(Void... params) {
			
			String sessionId = UUID.randomUUID().toString();
		
			// Opens (or creates) the preferences file holding only this session's data.
			SharedPreferences sessionStatistics = getSharedPreferences(sessionId, 0);
			SharedPreferences.Editor editorSession = sessionStatistics.edit();
			
			JSONObject jsonObject = new JSONObject();
			try {
				
				SharedPreferences temp = getSharedPreferences("sharedPreferences", 0);

				// appID
				int appId = 666;
				try {
					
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
				if(Build.VERSION.SDK_INT >= 9) {
					
					sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS", Locale.ROOT);
				}
				else {
					
					sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS", Locale.ENGLISH);
				}
				sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
				jsonObject.put("timestamp", sdf.format(new Date()) + "Z");
				
				// session id
				jsonObject.put("sessionId", sessionId);
				
				LocationManager mLocationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
				// get last known location information
				Location gpsLocation = mLocationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
				Location networkLocation = mLocationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
				Location location = null;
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

				// commit() writes synchronously, which is acceptable here because this runs on a
				// background thread.
				editorSession.putString("generalInformation", jsonObject.toString());
				editorSession.commit();

			} catch (JSONException e) {
				
				e.printStackTrace();
			}
			
			// The index entry and activeSession are written even when building the JSON failed.
			sharedPreferences = getSharedPreferences("statistics", 0);
			editor = sharedPreferences.edit();
			editor.putString(sessionId, sessionId);
			editor.putString("activeSession", sessionId);
			editor.commit();
			
			return 0;
		}

		@Override
		protected void onPostExecute(Integer result) {

			// send statistics
			sendStatistics();
		}
	}
	
	private class SendStatisticsTask extends AsyncTask<Void, Void, Integer> {
		
		@Override
		protected Integer doInBackground(Void... params) {
			
			sharedPreferences = getSharedPreferences("statistics", 0);
			editor = sharedPreferences.edit();
			
			// Removing the entry keyed by activeSession's value, and then activeSession itself,
			// leaves only the sessions to send: {"a1":"a1", "b2":"b2", "activeSession":"b2"}
			// leaves just "a1".
			Map<String, ?> preferenceMap = sharedPreferences.getAll();
			// remove the active session
			preferenceMap.remove(preferenceMap.get("activeSession"));
			preferenceMap.remove("activeSession");
			
			for(Map.Entry<String, ?> entry : preferenceMap.entrySet()) {
				
				try {
					
					SharedPreferences sessionStatistics = getSharedPreferences(entry.getKey(), 0);
					
					// A session file without generalInformation yields "" and a JSONException, so
					// that session is skipped and stays in the index.
					JSONObject jsonObject = new JSONObject(sessionStatistics.getString("generalInformation", ""));
					int statisticsCount = sessionStatistics.getInt("statisticsCount", 0);
					
					JSONArray jsonArray = new JSONArray();
					// Clicks are read as click0 through click(statisticsCount - 1), and a count of
					// 0 sends an empty "clicks" array.
					for(int i = 0; i < statisticsCount; i++) {
						
						JSONObject jsonObjectClick = new JSONObject(sessionStatistics.getString("click" + i, ""));
						jsonArray.put(jsonObjectClick);
					}
					
					jsonObject.put("clicks", jsonArray);
					
					// A new client is built for each session.
					HttpClient client = new DefaultHttpClient();
			        HttpPost post = new HttpPost(getApplicationContext().getResources().getString(R.string.url_statistics));
			        StringEntity se = new StringEntity(jsonObject.toString());
			        post.setEntity(se);
			        HttpResponse httpResponse = client.execute(post);
			        // Only an HTTP 200 clears the session file and removes its index entry; other
			        // outcomes keep both for the next run.
			        if(httpResponse != null && 
			        	httpResponse.getStatusLine() != null && 
			        	httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
			        	
			        	// delete the session information
			        	SharedPreferences.Editor editorSession = sessionStatistics.edit();
			        	editorSession.clear();
			        	editorSession.commit();
			        	
			        	// remove session from sharedPreferences
						editor.remove(entry.getKey());
						editor.commit();
			        }
			        
				} catch (JSONException e) {
					
					e.printStackTrace();
					
				} catch (UnsupportedEncodingException e) {
					
					e.printStackTrace();
					
				} catch (ClientProtocolException e) {
					
					e.printStackTrace();
					
				} catch (IOException e) {
					
					e.printStackTrace();
				}
			}
			
			return 0;
		}
	}
}
