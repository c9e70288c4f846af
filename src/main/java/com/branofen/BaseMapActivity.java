/*
 * Base class for map screens, doing the same start-up work as the plain activity base. When the
 * app is built as a library, onCreate sends a device with no stored user name to Login. If POI
 * alerts are on and the last cache save is over a day old, it also refreshes the POI cache in the
 * background. Every instance registers a receiver for the package's FINISH_ACTION broadcast, so
 * one broadcast closes all open screens built on it. On the first resume that finds a back frame,
 * the action bar is styled and the frame is wired to close the screen.
 */
package com.branofen;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.maps.MapActivity;
import com.branofen.login.Login;
import com.branofen.manager.CacheManager;
import com.branofen.manager.HttpManager;

import fenbevio.branofen.R;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class BaseMapActivity extends MapActivity {
	private SavePoisTask savePoisTask;
	private BroadcastReceiver broadcastReceiver;
	
	/**
	 * Set true when the user backs out or when Login is launched over this screen; subclasses can
	 * read it to skip view updates once the screen is going away.
	 */
	protected boolean backPressed = false;
	/**
	 * While true, the sign-in redirect in onCreate is skipped; it only has an effect if it is
	 * already true when super.onCreate runs.
	 */
	protected boolean exception = false;
	/**
	 * Guards onResume so the action bar styling and the click listener are applied once per
	 * instance, not on every resume.
	 */
	private boolean onClickListenerSet = false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The sign-in and POI work below only runs when the used_as_library resource is true; the
		// finish receiver further down is registered either way.
		if(getResources().getBoolean(R.bool.used_as_library) == true) {
			//check if the device is signed in
			if(getSharedPreferences("sharedPreferences", MODE_PRIVATE).getString("emailUsername", null) == null && exception == false) {
				// Marked as leaving because Login is started on top of this screen.
				backPressed = true;
				
				Intent intent = new Intent(getApplicationContext(), Login.class);
             	intent.putExtra("cookie", "doesn't work"); //just to pass something in the intent
				// Request code 0; this class has no onActivityResult, so handling the return is
				// left to subclasses.
				startActivityForResult(intent, 0);
			}

			//see if poi alerts are enabled and the last time we saved them to cache
			if(getSharedPreferences("sharedPreferences", MODE_PRIVATE).getBoolean("poiAlert", false) == true && (System.currentTimeMillis() - getSharedPreferences("sharedPreferences", MODE_PRIVATE).getLong("poiAlertTime", 0L)) > 86400000L) {
				// 86400000 ms is 24 hours (24*60*60*1000); with no saved time the default 0 makes
				// the gap huge, so the first run with alerts on always triggers a save.
				savePoisTask = new SavePoisTask();
				savePoisTask.execute();
			}
		}
		
		//create a broadcast receiver to listen for a finish signal, then finish the activity
		broadcastReceiver = new BroadcastReceiver() {						
			@Override
			public void onReceive(Context context, Intent intent) {				
				finish();
			}
		};
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(getPackageName() + ".FINISH_ACTION");
		// Must stay paired with the unregisterReceiver call in onDestroy; unregistering a receiver
		// that was never registered throws IllegalArgumentException.
		registerReceiver(broadcastReceiver, intentFilter);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
		//if there is a frameLayoutBack view present on the screen, set onClickListener to close the screen
		if(findViewById(R.id.frameLayoutBack) != null && onClickListenerSet == false) {
			// Both lookups assume any layout that has frameLayoutBack also has imageViewIcon and
			// textViewActionBarTitle, otherwise the cast result is null and the call fails.
			if(getResources().getBoolean(R.bool.action_bar_icon) == true) {
				((ImageView)findViewById(R.id.imageViewIcon)).setImageResource(R.drawable.action_bar_icon);
			}
			if(getResources().getBoolean(R.bool.action_bar_title_center) == true) {
				((TextView)findViewById(R.id.textViewActionBarTitle)).setGravity(Gravity.CENTER);
			}
			
			FrameLayout frameLayoutBack = (FrameLayout)findViewById(R.id.frameLayoutBack);
			frameLayoutBack.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// On map screens the back frame only closes this screen and never signs the
					// user out.
					finish();
				}
			});
			
			onClickListenerSet = true;
		}
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		
		// Balances the registration in onCreate so the receiver does not outlive the activity.
		unregisterReceiver(broadcastReceiver);
	}
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		// Set after the framework handles back, so background work checking the flag stops
		// touching views.
		backPressed = true;
	}
	
	/**
	 * Downloads the POI JSON and caches it under its URL, returning 0 after caching and -1 when
	 * there is no content, a body of "401", or text that is not a JSON object.
	 */
	private class SavePoisTask extends AsyncTask<Void, Void, Integer> {

		@Override
		protected Integer doInBackground(Void... params) {
			int returnValue;
			
			String url = getResources().getString(R.string.url_base)+getResources().getString(R.string.url_audio_biing_pois);
			String content = HttpManager.getInstance(getApplicationContext()).httpGet(url, true);
			if(content == null) {
				returnValue = -1;
			}
			else if(content.compareToIgnoreCase("401") == 0) {
				// A body equal to "401", compared case-insensitively, is treated as unauthorized
				// and nothing is cached.
				returnValue = -1;
			}
			else {
				//make sure the content received is valid
				try {
					// Parsed only to check that the top level is an object; the raw string, not
					// the parsed object, is what gets cached.
					Object object = new JSONTokener(content).nextValue();
					if(object instanceof JSONObject == false) {
						return -1;
					}
				} catch (JSONException e) {
					e.printStackTrace();
					return -1;
				}

				CacheManager.getInstance(getApplicationContext()).saveData(url, content);
				SharedPreferences sharedPreferences = getSharedPreferences("sharedPreferences", MODE_PRIVATE);
				SharedPreferences.Editor editor = sharedPreferences.edit();
				// The timestamp only moves on success, so a failed download is retried the next
				// time a screen is created.
				editor.putLong("poiAlertTime", System.currentTimeMillis());
				editor.commit();

				returnValue = 0;
			}
			
			return returnValue;
		}
	}
	
	//override in subclasses if a route is displayed
	protected boolean isRouteDisplayed() {
		// MapActivity requires this answer; false reports that no route is shown.
		return false;
	}
}
