/*
 * Settings screen for push notifications and for temperature and distance units, each section
 * shown only when available. On create, a background task looks up the views and reads stored
 * preferences and defaults. When it completes, createView marks the current choices and wires the
 * click handlers. Each setting keeps a Before value read at load and an After value changed by
 * clicks; Save writes only the values that differ, enables or disables push, sends a broadcast
 * when a unit changed, and closes the screen.
 */
package com.fenbevio.settings;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fenbevio.R;
import com.fenbevio.manager.UnitsManager;
import com.fenbevio.statistics.ActivityStatistics;
import com.urbanairship.push.PushManager;

import java.util.Locale;

public class Settings extends ActivityStatistics {
	
	/**
	 * Set when back is pressed; the loading task checks it so the view is not built after the user
	 * leaves.
	 */
	private boolean backPressed = false;
	private FrameLayout frameLayoutLoading;
	/**
	 * Becomes true only when the push config asset opens.
	 */
	private boolean pushAvailable = false;
	private ImageButton imageButtonPush;
	/**
	 * Defaults used when no unit is stored; generateContent switches both for the US locale.
	 */
	private String defaultTemperature = "celsius";
	private String defaultDistance = "kilometers";
	private FrameLayout frameLayoutSave;
	private TextView textViewSave;
	private SharedPreferences sharedPreferences;
	private SharedPreferences.Editor editor;
	/**
	 * Before is the stored value read at load; After is the choice shown on screen. Save compares
	 * the two and writes only on a difference.
	 */
	private boolean pushNotificationsBefore = false;
	private boolean pushNotificationsAfter = false;
	private String temperatureBefore;
	private String temperatureAfter;
	private String distanceBefore;
	private String distanceAfter;
	private ImageButton imageButtonCelsius;
	private ImageButton imageButtonFahrenheit;
	private ImageButton imageButtonKilometers;
	private ImageButton imageButtonMiles;

	private LinearLayout linearLayoutButtons;
	private LinearLayout.LayoutParams layoutParamsButton;
	private LoadTask loadTask;

	private LinearLayout linearLayoutPush;
	private LinearLayout linearLayoutDividerPush;
	private LinearLayout linearLayoutUnits;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.settings);
		
		initializeActionBar(true, false);
		
		loadTask = new LoadTask();
		// Hands view lookup and preference reading to the task; the loading overlay stays until
		// createView hides it.
		loadTask.execute();
	}
	
	private class LoadTask extends AsyncTask<Void, Void, Integer> {
		
		@Override
		protected Integer doInBackground(Void... params) {
			
			findViewsByID();
			generateContent();

			// -1 when back was pressed during loading, which makes onPostExecute skip building the
			// view.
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
		LayoutInflater inflater = getLayoutInflater(); 
		
		// --------------
    	// BUTTONS
    	// --------------
    	layoutParamsButton = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT);	
		linearLayoutButtons = (LinearLayout) findViewById(R.id.linearLayoutButtons);
		frameLayoutSave = (FrameLayout) inflater.inflate(R.layout.frame_layout_bottom_bar_button_text, null);
		textViewSave = (TextView) frameLayoutSave.findViewById(R.id.textViewText);
		
		frameLayoutLoading = (FrameLayout) findViewById(R.id.frameLayoutLoading);
		
		imageButtonPush = (ImageButton) findViewById(R.id.imageButtonPush);
		linearLayoutPush = (LinearLayout) findViewById(R.id.linearLayoutPush);
		linearLayoutDividerPush = (LinearLayout) findViewById(R.id.linearLayoutDividerPush);
		linearLayoutUnits = (LinearLayout) findViewById(R.id.linearLayoutUnits);
		imageButtonCelsius = (ImageButton) findViewById(R.id.imageButtonCelsius);
		imageButtonFahrenheit = (ImageButton) findViewById(R.id.imageButtonFahrenheit);
		imageButtonKilometers = (ImageButton) findViewById(R.id.imageButtonKilometers);
		imageButtonMiles = (ImageButton) findViewById(R.id.imageButtonMiles);
	}
	
	private void generateContent() {
		
		// Push is only available when the push config asset exists
		try {
			// open throws when the asset is missing, which skips the next line and leaves push
			// unavailable.
			getAssets().open("airshipconfig.properties");
			pushAvailable = true;
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		
		sharedPreferences = getSharedPreferences("sharedPreferences", MODE_PRIVATE);
		if (pushAvailable) {
			pushNotificationsBefore = sharedPreferences.getBoolean("pushNotification", true); // by default, it's enabled
			pushNotificationsAfter = pushNotificationsBefore;
		}
		
		if (getResources().getBoolean(R.bool.show_units)) {
			// Only an exact "US" country switches the defaults, e.g. en_US gives fahrenheit and
			// miles while en_GB keeps celsius and kilometers; stored values still override either
			// default.
			if (Locale.getDefault().getCountry().compareTo("US") == 0) {
				defaultTemperature = "fahrenheit";
				defaultDistance = "miles";
			}
	
			temperatureBefore = sharedPreferences.getString("temperature", defaultTemperature);
			temperatureAfter = temperatureBefore;
			distanceBefore = sharedPreferences.getString("distance", defaultDistance);
			distanceAfter = distanceBefore;		
		}
	}
	
	private void createView() {
		if (pushAvailable) {
			linearLayoutPush.setVisibility(View.VISIBLE);
			linearLayoutDividerPush.setVisibility(View.VISIBLE);
			// When push is off, no image is set and the button keeps its layout appearance.
			if (pushNotificationsBefore == true) {
				imageButtonPush.setImageResource(R.drawable.icon_ok);
			}
			
			imageButtonPush.setOnClickListener(new View.OnClickListener() {
	            public void onClick(View v) {
	            	// Only After changes here; nothing is stored until Save is pressed.
	            	if (pushNotificationsAfter == true) {
	            		imageButtonPush.setImageDrawable(null);
	            		pushNotificationsAfter = false;
	            	}
	            	else {
	            		imageButtonPush.setImageResource(R.drawable.icon_ok);
	            		pushNotificationsAfter = true;
	            	}
	            }
	        });
		}
		
		if (getResources().getBoolean(R.bool.show_units)) {
			linearLayoutUnits.setVisibility(View.VISIBLE);
			// Any stored value other than "celsius", ignoring case, marks Fahrenheit.
			if (temperatureBefore.compareToIgnoreCase("celsius") == 0) {
				imageButtonCelsius.setImageResource(R.drawable.icon_ok);
			}
			else {
				imageButtonFahrenheit.setImageResource(R.drawable.icon_ok);
			}
			
			imageButtonCelsius.setOnClickListener(new View.OnClickListener() {
	            public void onClick(View v) {
	            	// Acts like a radio choice: clicking the option already chosen does nothing,
	            	// otherwise the checkmark moves and After changes.
	            	if (temperatureAfter.compareToIgnoreCase("celsius") != 0) {
	            		imageButtonFahrenheit.setImageDrawable(null);
		            	imageButtonCelsius.setImageResource(R.drawable.icon_ok);
		            	temperatureAfter = "celsius";
	            	}
	            }
	        });
			
			imageButtonFahrenheit.setOnClickListener(new View.OnClickListener() {
	            public void onClick(View v) {
	            	if (temperatureAfter.compareToIgnoreCase("fahrenheit") != 0) {
	            		imageButtonCelsius.setImageDrawable(null);
		            	imageButtonFahrenheit.setImageResource(R.drawable.icon_ok);
		            	temperatureAfter = "fahrenheit";
	            	}
	            }
	        });
			
			// Any stored value other than "kilometers", ignoring case, marks miles.
			if (distanceBefore.compareToIgnoreCase("kilometers") == 0) {
				imageButtonKilometers.setImageResource(R.drawable.icon_ok);
			}
			else {
				imageButtonMiles.setImageResource(R.drawable.icon_ok);
			}
			
			imageButtonKilometers.setOnClickListener(new View.OnClickListener() {
	            public void onClick(View v) {
	            	if (distanceAfter.compareToIgnoreCase("kilometers") != 0) {
	            		imageButtonMiles.setImageDrawable(null);
		            	imageButtonKilometers.setImageResource(R.drawable.icon_ok);
		            	distanceAfter = "kilometers";
	            	}
	            }
	        });
			
			imageButtonMiles.setOnClickListener(new View.OnClickListener() {
	            public void onClick(View v) {
	            	if (distanceAfter.compareToIgnoreCase("miles") != 0) {
		            	imageButtonKilometers.setImageDrawable(null);
	            		imageButtonMiles.setImageResource(R.drawable.icon_ok);
		            	distanceAfter = "miles";
	            	}
	            }
	        });
		}
		
		// Save button
		frameLayoutSave.setLayoutParams(layoutParamsButton);
		// Gives the text button a minimum width taken from a dimension resource.
		frameLayoutSave.setMinimumWidth(getResources().getDimensionPixelSize(R.dimen.bottom_bar_button_width_text));
		linearLayoutButtons.addView(frameLayoutSave);
		
    	textViewSave.setText(getResources().getString(R.string.save));
		frameLayoutSave.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            	// The push preference is written, and push switched, only when push is available
            	// and the choice changed.
            	if (pushAvailable && pushNotificationsBefore != pushNotificationsAfter) {
            		editor = sharedPreferences.edit();
            		editor.putBoolean("pushNotification",pushNotificationsAfter);
            		editor.commit();
        			if (pushNotificationsAfter == true) {
        				PushManager.enablePush();
        			}
        			else {
        				PushManager.disablePush();
        			}
            	}
            	
            	// Runs only when units are shown and at least one unit changed; each key is
            	// written only if its own value differs.
            	if (getResources().getBoolean(R.bool.show_units) &&
            		(temperatureBefore.compareToIgnoreCase(temperatureAfter) != 0 || distanceBefore.compareToIgnoreCase(distanceAfter) != 0)) {
            		if (temperatureBefore.compareToIgnoreCase(temperatureAfter) != 0) {
	            		editor = sharedPreferences.edit(); 
	    				editor.putString("temperature", temperatureAfter); 
	    				editor.commit(); 
            		}
            		
            		if (distanceBefore.compareToIgnoreCase(distanceAfter) != 0) {
            			editor = sharedPreferences.edit(); 
	    				editor.putString("distance", distanceAfter); 
	    				editor.commit(); 
            		}
    				
					// Runs after the commits above, only when a unit changed. The broadcast action
					// is built from the package name, e.g. a package com.fenbevio gives
					// "com.fenbevio.UNITS_CHANGED_ACTION".
					UnitsManager.update();
					Intent intent = new Intent();
					intent.setAction(getPackageName() + ".UNITS_CHANGED_ACTION");
					sendBroadcast(intent);
        		}
            	// Reached whether or not anything changed, so Save always closes the screen.
            	setIgnoreOnRestartForCount();
        		finish();
        	}
        });
		
		// Hides the loading overlay only after every section and the save button are set up.
		frameLayoutLoading.setVisibility(View.GONE);
	}
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		backPressed = true;
	}
}
