/*
 * Shows the user's position and offers an emergency call. A background task reads an optional url
 * extra. Without one, it builds a localized, sorted country list from two parallel arrays. The UI
 * thread then wires the call button and hides the loading overlay. A tap either dials the url
 * directly or opens a country picker, and dialogResult dials the chosen index. Between onResume
 * and onPause, GPS and network updates feed a listener that keeps the best fix and shows it in
 * decimal and in degrees, minutes and seconds.
 */
package com.fenbevio.emergency;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.fenbevio.R;
import com.fenbevio.dialog.DialogCustom;
import com.fenbevio.dialog.DialogResult;
import com.fenbevio.manager.TypeManager;
import com.fenbevio.statistics.ActivityStatistics;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

public class Emergency extends ActivityStatistics implements DialogResult {
	private Context context = null;
	private boolean backPressed = false;

	private Intent intent = null;

	private LoadIntentTask loadIntentTask = null;

	private String url = null;

	private LocationManager locationManager = null;
	private Location locationUser = null;

	private TextView textViewLatitude = null;
	private TextView textViewLongitude = null;
	private TextView textViewLatitudeLongitude = null;

	private LinearLayout linearLayoutLocation = null;
	private ProgressBar progressBar = null;
	private LinearLayout linearLayoutLocationMessage = null;

	private FrameLayout frameLayoutEmergencyCall = null;
	private FrameLayout frameLayoutLoading = null;

	private DialogCustom dialogCustom = null;

	private List<EmergencyNumber> list = null;

	private DecimalFormat decimalFormat = new DecimalFormat("0.000000");

	/**
	 * Three-letter country codes, index-aligned with numbers. generateContent replaces each entry
	 * with a display name and then reorders the array to match the sorted list.
	 */
	private String[] countries = { "USA", "CAN", "AUT", "CHE", "DEU", "ITA", "FRA", "ESP", "AND", "SWE", "FIN", "NOR" };

	/**
	 * Holds the number for the country at the same index in countries, so both arrays must keep
	 * the same length and order.
	 */
	private String[] numbers = { "911", "911", "140", "112", "112", "112", "112", "112", "112", "112", "112", "113" };

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.emergency);

		initializeActionBar(true, false);

		context = this;

		findViewsByID();

		loadIntentTask = new LoadIntentTask();
		loadIntentTask.execute();
	}

	private class LoadIntentTask extends AsyncTask<Void, Void, Integer> {
		@Override
		protected Integer doInBackground(Void... params) {
			generateContent();

			// If back was pressed while content was being generated, -1 makes onPostExecute skip
			// createView for the closing activity.
			return (backPressed) ? -1 : 0;
		}

		@Override
		protected void onPostExecute(Integer result) {
			if (result == 0) {
				createView();
			}
		}
	}

	private void findViewsByID() {
		textViewLatitude = (TextView) findViewById(R.id.textViewLatitude);
		textViewLongitude = (TextView) findViewById(R.id.textViewLongitude);
		textViewLatitudeLongitude = (TextView) findViewById(R.id.textViewLatitudeLongitude);

		linearLayoutLocation = (LinearLayout) findViewById(R.id.linearLayoutLocation);
		progressBar = (ProgressBar) findViewById(R.id.progressBar);
		linearLayoutLocationMessage = (LinearLayout) findViewById(R.id.linearLayoutLocationMessage);

		frameLayoutEmergencyCall = (FrameLayout) findViewById(R.id.frameLayoutEmergencyCall);
		frameLayoutLoading = (FrameLayout) findViewById(R.id.frameLayoutLoading);

		if (locationManager == null) {
			locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		}
	}

	private void generateContent() {
		Bundle bundle = getIntent().getExtras();
		if (bundle != null) {

			url = bundle.getString("url");

			// A non-empty url means the button dials it directly, so the country list is not built
			// and list stays null.
			if (url != null && url.length() != 0) {
				return;
			}
		}

		list = new ArrayList<EmergencyNumber>();

		// Names are shown in the language of the language_code resource, while ComparatorAz sorts
		// them with the device's default locale.
		Locale current = new Locale(getResources().getString(R.string.language_code));

		for (int i = 0; i < countries.length; i++) {
			Locale locale = new Locale("", countries[i]);

			countries[i] = locale.getDisplayCountry(current);

			list.add(new EmergencyNumber(countries[i], numbers[i]));
		}

		// After sorting, countries is rewritten in list order so that the index the dialog returns
		// points at the same entry in list, which dialogResult relies on.
		Collections.sort(list, ComparatorAz.getInstance());

		for (int i = 0; i < countries.length; i++) {
			countries[i] = list.get(i).getCountry();
		}
	}

	private void createView() {
		frameLayoutEmergencyCall.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				if (url == null || url.length() == 0) {
					// This activity is passed as the DialogResult receiver, and dialogResult
					// treats the result as an index into list.
					dialogCustom = new DialogCustom(context, R.style.dialog, 0, Emergency.this, countries, null, null, null, null);
					dialogCustom.show();
				} else {
					intent = TypeManager.getInstance(context).getIntent("phone", url, "", -1, -1, null);
					if (intent != null) {
						if (intent.getExtras() != null && intent.getExtras().getBoolean("ignoreOnRestartForCount")) {
							setIgnoreOnRestartForCount();
						}

						startActivity(intent);
					}
				}
			}
		});

		// With neither GPS nor network enabled no fix can arrive, so the spinner is swapped for
		// the location-off message.
		if (!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) && !locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
			progressBar.setVisibility(View.GONE);
			linearLayoutLocationMessage.setVisibility(View.VISIBLE);
		}

		frameLayoutLoading.setVisibility(View.GONE);

	}

	private void updateUI() {
		textViewLatitude.setText(decimalFormat.format(locationUser.getLatitude()));
		textViewLongitude.setText(decimalFormat.format(locationUser.getLongitude()));
		textViewLatitudeLongitude.setText(convertToDegreesMinutesSeconds(locationUser.getLatitude(), locationUser.getLongitude()));
	}

	/**
	 * Each coordinate is split into degrees, minutes and seconds by taking the fractional part,
	 * multiplying by 60 and truncating at each step. Example: 48.2082 gives 48, then 0.2082*60 =
	 * 12.492 gives 12, then 0.492*60 = 29.52 gives 29, producing 48° 12' 29'' N.
	 */
	private String convertToDegreesMinutesSeconds(double latitude, double longitude) {
		double latitudeDegrees;
		double latitudeMinutes;

		double longitudeDegrees;
		double longitudeMinutes;

		String latitudeCardinalDirection = null;
		String longitudeCardinalDirection = null;

		String latitudeDegreesString = null;
		String latitudeMinutesString = null;
		String latitudeSecondsString = null;

		String longitudeDegreesString = null;
		String longitudeMinutesString = null;
		String longitudeSecondsString = null;

		String latitudeLongitude;

		// The sign only picks the hemisphere letter. The value is made positive so the int casts
		// and remainders below work on magnitudes.
		if (latitude >= 0) {
			latitudeCardinalDirection = "N";
		} else {
			latitudeCardinalDirection = "S";

			latitude = latitude * (-1);
		}

		if (longitude >= 0) {
			// German text uses O for east. West is W in both languages, so only the eastern case
			// checks the language code.
			if (getResources().getString(R.string.language_code).compareToIgnoreCase("de") != 0) {
				longitudeCardinalDirection = "E";
			} else {
				longitudeCardinalDirection = "O";
			}
		} else {
			longitudeCardinalDirection = "W";

			longitude = longitude * (-1);
		}

		// This holds the fraction left after the whole degrees, despite its name; the whole
		// degrees come from the int cast on the next line.
		latitudeDegrees = latitude % 1;
		latitudeDegreesString = String.valueOf((int) latitude);

		latitude = latitudeDegrees * 60;
		latitudeMinutes = latitude % 1;
		latitudeMinutesString = String.valueOf((int) latitude);

		latitude = latitudeMinutes * 60;
		latitudeSecondsString = String.valueOf((int) latitude);

		latitudeLongitude = latitudeDegreesString + "° " + latitudeMinutesString + "' " + latitudeSecondsString + "'' " + latitudeCardinalDirection + ", ";

		longitudeDegrees = longitude % 1;
		longitudeDegreesString = String.valueOf((int) longitude);

		longitude = longitudeDegrees * 60;
		longitudeMinutes = longitude % 1;
		longitudeMinutesString = String.valueOf((int) longitude);

		longitude = longitudeMinutes * 60;
		longitudeSecondsString = String.valueOf((int) longitude);

		latitudeLongitude = latitudeLongitude + longitudeDegreesString + "° " + longitudeMinutesString + "' " + longitudeSecondsString + "'' " + longitudeCardinalDirection;

		return latitudeLongitude;
	}

	@Override
	protected void onPause() {
		super.onPause();

		if (locationManager != null) {
			// Stops updates while paused, and onResume registers the listener again.
			locationManager.removeUpdates(locationListener);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();

		if (locationManager == null) {
			locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		}

		// The GPS request is wrapped because it throws IllegalArgumentException when the device
		// has no GPS provider. The network request below is wrapped the same way.
		try {
			locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, getResources().getInteger(R.integer.gps_interval), getResources().getInteger(R.integer.gps_distance),
					locationListener);
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		}
		try {
			locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, getResources().getInteger(R.integer.gps_interval), getResources().getInteger(R.integer.gps_distance),
					locationListener);
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();

		// LoadIntentTask reads this flag to decide whether the view should still be built.
		backPressed = true;
	}

	public void dialogResult(int requestCode, int result) {
		switch (requestCode) {
			default:
				// -1 is ignored. Any other result is used as an index into list, which is in the
				// same sorted order as the countries shown.
				if (result != -1) {
					intent = TypeManager.getInstance(context).getIntent("phone", list.get(result).getNumber(), "", -1, -1, null);
					if (intent != null) {
						if (intent.getExtras() != null && intent.getExtras().getBoolean("ignoreOnRestartForCount")) {
							setIgnoreOnRestartForCount();
						}

						startActivity(intent);
					}
				}
				break;
		}
	}

	/**
	 * Keeps the best fix seen so far. The first fix is always taken and reveals the location
	 * panel. Later fixes replace it only by the accuracy rules below, and each replacement
	 * refreshes the text.
	 */
	private LocationListener locationListener = new LocationListener() {
		public void onLocationChanged(Location location) {
			if (location != null) {
				if (locationUser != null) {
					if (location.hasAccuracy()) {
						if (!locationUser.hasAccuracy()) {

							locationUser = location;

							updateUI();
						} else if (location.getAccuracy() < locationUser.getAccuracy() || location.getAccuracy() < getResources().getInteger(R.integer.max_deviation)) {
							locationUser = location;

							updateUI();
						}
					} else if (!locationUser.hasAccuracy()) {
						locationUser = location;

						updateUI();
					}
				} else {
					locationUser = location;

					updateUI();

					progressBar.setVisibility(View.GONE);
					linearLayoutLocation.setVisibility(View.VISIBLE);
				}
			}
		}

		public void onProviderDisabled(String provider) {
			// Shows the location-off message only when no fix exists yet and both providers are
			// now off.
			if (locationUser == null && !locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) && !locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
				progressBar.setVisibility(View.GONE);
				linearLayoutLocationMessage.setVisibility(View.VISIBLE);
			}
		}

		public void onProviderEnabled(String provider) {
			// When a provider comes back before any fix exists, the spinner returns in place of
			// the message.
			if (locationUser == null) {
				linearLayoutLocationMessage.setVisibility(View.GONE);
				progressBar.setVisibility(View.VISIBLE);
			}
		}

		public void onStatusChanged(String provider, int status, Bundle extras) {
		}
	};

}
