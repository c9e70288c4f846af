/*
 * Shows a track's altitude and speed profile. On creation a background task fetches the track
 * details over HTTP and falls back to a cached copy. It parses the points into parallel timestamp,
 * altitude and speed lists with their minima and maxima, and hands these to the profile view. The
 * integer status from the fetch decides what appears: the toggle buttons, an error message or a
 * login screen. When login returns, the activity relaunches itself with the same track id, so the
 * load runs again.
 */
package com.branofen.altitudespeedprofile;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.branofen.BaseActivity;
import com.branofen.login.Login;
import com.branofen.manager.CacheManager;
import com.branofen.manager.HttpManager;

import fenbevio.branofen.R;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class AltitudeSpeedProfile extends BaseActivity {
	
	private TextView textViewMessage;
	private ProgressBar progressBar;
	private FrameLayout frameLayoutLoading;
	private Button buttonMetersInAltitude;
	private Button buttonSpeed;
	private ProfileView profileView;
	
	private LoadJsonTask loadJsonTask;
	
	private int trackId;
	private String trackUnformatted;
	
	/**
	 * Parallel lists filled by generateContent: the same index in each refers to the same track
	 * point; they start empty and are only appended to.
	 */
	private List<Long> listTimestamp = new ArrayList<Long>();
	private List<Integer> listAltitude = new ArrayList<Integer>();
	private List<Integer> listSpeed = new ArrayList<Integer>();
	private int minAltitude;
	private int maxAltitude;
	private int minSpeed;
	private int maxSpeed;
	
	/**
	 * True while altitude is shown, false for speed; the button handlers flip it and pass it to
	 * profileView.
	 */
	private boolean metersInAltitude = true;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.it_altitude_speed_profile);
		loadJsonTask = new LoadJsonTask();
		// Both the view lookups and the fetch run inside the task, so onCreate returns without
		// waiting for data.
		loadJsonTask.execute();
	}
	
	private class LoadJsonTask extends AsyncTask<Void, Void, Integer> {
		@Override
		protected Integer doInBackground(Void... params) {
			findViewsById();
			return generateContent();
		}
		
		protected void onPostExecute(final Integer result) {
			// While backPressed is set, the result is ignored and no view is touched.
			if (!backPressed) {
				if (result == 0)
					createView();
				else if (result == 1) {
					textViewMessage.setText(getResources().getString(R.string.it_no_internet_connection_available));
					progressBar.setVisibility(View.GONE);
					textViewMessage.setVisibility(View.VISIBLE);
				} else if (result == 2) {
					// Unauthorized: open Login for a result; onActivityResult then restarts this
					// screen.
					Intent intent = new Intent(getApplicationContext(), Login.class);
					intent.putExtra("cookie", "doesn't work");
					startActivityForResult(intent, 0);
				} else if (result == 3) {
					textViewMessage.setText(getResources().getString(R.string.it_an_unknown_error_has_occurred));
					progressBar.setVisibility(View.GONE);
					textViewMessage.setVisibility(View.VISIBLE);
				}
			}
		}
	}
	
	private void findViewsById() {
		textViewMessage = (TextView) findViewById(R.id.textViewMessage);
		progressBar = (ProgressBar) findViewById(R.id.progressBar);
		frameLayoutLoading = (FrameLayout) findViewById(R.id.frameLayoutLoading);
		buttonMetersInAltitude = (Button) findViewById(R.id.buttonMetersInAltitude);
		buttonSpeed = (Button) findViewById(R.id.buttonSpeed);
		profileView = (ProfileView) findViewById(R.id.profileView);
	}
	
	// Returns 0 on success, 1 if no data is available, 2 if unauthorized, 3 on an unexpected response
	private int generateContent() {
		// A missing trackId extra yields -1, which is still appended to the URL.
		trackId = getIntent().getExtras().getInt("trackId", -1);
		String url = getResources().getString(R.string.url_base) + getResources().getString(R.string.url_track_details) + trackId;
		String data = HttpManager.getInstance(getApplicationContext()).httpGet(url, true);
		// A null network reply falls back to the cached copy for the same URL; status 1 is
		// returned only when both are null.
		if (data == null) {
			data = CacheManager.getInstance(getApplicationContext()).retrieveData(url);
			if (data == null)
				return 1;
		}
		if (data.compareToIgnoreCase("401") == 0)
			return 2;
		else {
			try {
				String[] track;
				String[] temp;
				if (!(new JSONTokener(data).nextValue() instanceof JSONObject))
					return 3;
				else {
					// The cache is written only after the reply parses as a JSON object, so a
					// "401" body or another non-object reply never replaces a cached copy.
					CacheManager.getInstance(getApplicationContext()).saveData(url, data);
					JSONObject jsonObject = (JSONObject) new JSONTokener(data).nextValue();
					if (!jsonObject.isNull("track")) {
						// Points are separated by spaces, each point's fields by commas:
						// index 2 altitude, index 3 timestamp, index 4 speed
						trackUnformatted = jsonObject.getString("track");
						track = trackUnformatted.split(" ");
						temp = track[0].split(",");
						// The int cast truncates toward zero, so "12.7" becomes 12; the first
						// point seeds both the minimum and the maximum.
						listAltitude.add((int) Float.parseFloat(temp[2]));
						minAltitude = listAltitude.get(0);
						maxAltitude = listAltitude.get(0);
						listTimestamp.add((long) Double.parseDouble(temp[3]));
						listSpeed.add((int) Float.parseFloat(temp[4]));
						minSpeed = listSpeed.get(0);
						maxSpeed = listSpeed.get(0);
						for (int i = 1; i < track.length; i++) {
							temp = track[i].split(",");
							listAltitude.add((int) Float.parseFloat(temp[2]));
							// i is also the index just added, because index 0 was filled before
							// the loop. Example: altitudes 100, 120, 90 give max 120 at i=1; at
							// i=2, 90 is not above 120 but is below 100, so min becomes 90.
							if (listAltitude.get(i) > maxAltitude)
								maxAltitude = listAltitude.get(i);
							else if (listAltitude.get(i) < minAltitude)
								minAltitude = listAltitude.get(i);
							listTimestamp.add((long) Double.parseDouble(temp[3]));
							listSpeed.add((int) Float.parseFloat(temp[4]));
							if (listSpeed.get(i) > maxSpeed)
								maxSpeed = listSpeed.get(i);
							else if (listSpeed.get(i) < minSpeed)
								minSpeed = listSpeed.get(i);
						}
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			} catch (NumberFormatException e) {
				e.printStackTrace();
				return 3;
			} catch (ArrayIndexOutOfBoundsException e) {
				// Reached when a point has fewer than five comma-separated fields.
				e.printStackTrace();
				return 3;
			}
			// Without a track key the lists stay empty and the extremes keep their default 0, yet
			// this still runs and status 0 is returned.
			profileView.setValues(listTimestamp, listAltitude, minAltitude, maxAltitude, listSpeed, minSpeed, maxSpeed);
			return 0;
		}
	}
	
	private void createView() {
		// Each handler acts only when switching from the other mode, so tapping the active button
		// again does nothing.
		buttonMetersInAltitude.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (!metersInAltitude) {
					buttonSpeed.setBackgroundResource(R.drawable.button_sort_right_selector);
					buttonMetersInAltitude.setBackgroundResource(R.drawable.button_sort_left_inverse_selector);
					metersInAltitude = true;
					profileView.switchProfile(metersInAltitude);
				}
			}
		});
		buttonSpeed.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (metersInAltitude) {
					buttonMetersInAltitude.setBackgroundResource(R.drawable.button_sort_left_selector);
					buttonSpeed.setBackgroundResource(R.drawable.button_sort_right_inverse_selector);
					metersInAltitude = false;
					profileView.switchProfile(metersInAltitude);
				}
			}
		});
		// The loading overlay is hidden only after both listeners are attached.
		frameLayoutLoading.setVisibility(View.GONE);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Whatever Login returns, a fresh instance with the same trackId is started and this one
		// closes, so the whole load runs again.
		Intent intent = new Intent(getApplicationContext(), AltitudeSpeedProfile.class);
		intent.putExtra("trackId", trackId);
		startActivity(intent);
		finish();
	}
	
}
