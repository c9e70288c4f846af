package com.branofen;

import android.app.Activity;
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

import com.branofen.apps.Apps;
import com.branofen.forgotpassword.ForgotPassword;
import com.branofen.login.Login;
import com.branofen.login.TermsOfService;
import com.branofen.manager.CacheManager;
import com.branofen.manager.HttpManager;
import com.branofen.picturegallery.PictureGallery;
import com.branofen.web.Web;

import fenbevio.branofen.R;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Base screen for library builds. It sends the user to sign in when no user is stored, refreshes
 * the POI cache at most once a day, and finishes itself on this package's FINISH_ACTION broadcast.
 */
public class BaseActivity extends Activity {
	private SavePoisTask savePoisTask;
	private BroadcastReceiver broadcastReceiver;

	/**
	 * Set when the user leaves or is sent to sign in. Subclass background tasks read it to stop
	 * work and to skip updating a screen that is no longer shown.
	 */
	protected boolean backPressed = false;
	/**
	 * Makes onResume style the action bar and attach the back listener only once per instance.
	 */
	private boolean onClickListenerSet = false;	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// The sign-in and POI checks run only in library builds; otherwise only the finish
		// receiver is set up.
		if(getResources().getBoolean(R.bool.used_as_library) == true) {			
			//check if the device is signed in
			if(getClass() != Login.class && getClass() != TermsOfService.class && getClass() != ForgotPassword.class && getClass() != Apps.class && getClass() != PictureGallery.class) {
				// Web screens prompt for sign-in only when their intent asks for it, so
				// getExtras() must not be null here.
				if(getClass() == Web.class) {
					//only launch the sign in reminder if the screen requires it
					if(getIntent().getExtras().getBoolean("checkSignInStatus", false) == true) {
						if(getSharedPreferences("sharedPreferences", MODE_PRIVATE).getString("emailUsername", null) == null) {
							// Marks this screen as left so subclass tasks don't update it while
							// Login covers it.
							backPressed = true;
							
							Intent intent = new Intent(getApplicationContext(), Login.class);
			             	intent.putExtra("cookie", "doesn't work"); //just to pass something in the intent
							startActivityForResult(intent, 0);
						}
					}
				}
				else {
					if(getSharedPreferences("sharedPreferences", MODE_PRIVATE).getString("emailUsername", null) == null) {
						backPressed = true;
						
						Intent intent = new Intent(getApplicationContext(), Login.class);
		             	intent.putExtra("cookie", "doesn't work"); //just to pass something in the intent
						startActivityForResult(intent, 0);
					}
				}
			}
			//see if poi alerts are enabled and the last time we saved them to cache
			if(getSharedPreferences("sharedPreferences", MODE_PRIVATE).getBoolean("poiAlert", false) == true && (System.currentTimeMillis() - getSharedPreferences("sharedPreferences", MODE_PRIVATE).getLong("poiAlertTime", 0L)) > 86400000L) {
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
		// Every screen registers for the same package-prefixed action, so one broadcast closes all
		// open screens of this app at once.
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(getPackageName() + ".FINISH_ACTION");
		registerReceiver(broadcastReceiver, intentFilter);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
		//if there is a frameLayoutBack view present on the screen, set onClickListener to close the screen
		if(findViewById(R.id.frameLayoutBack) != null && onClickListenerSet == false) {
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
					//screens other than the sign in and terms of service screens just close themselves
					if(BaseActivity.this.getClass() != Login.class && BaseActivity.this.getClass() != TermsOfService.class) {
						finish();
					}
					//terms of service opened without extras just closes itself
					else if(BaseActivity.this.getClass() == TermsOfService.class && getIntent().getExtras() == null) {
						finish();
					}
					else {
						// Reached only from Login, or from TermsOfService opened with extras: sign
						// out, then close every screen.
						SharedPreferences sharedPreferences = getSharedPreferences("sharedPreferences", MODE_PRIVATE);
						
						//delete the stored cookie and user name so the user doesn't sign in again automatically
						if(sharedPreferences.contains("emailUsername") == true) {
							SharedPreferences.Editor editor = sharedPreferences.edit();
							editor.remove("emailUsername");
							editor.remove("password");

							// Cookies are stored as cookie0 to cookie(n-1), with n in cookieSize;
							// the count must be read before it is removed.
							int cookieSize = sharedPreferences.getInt("cookieSize", 0);
							for(int x=0; x<cookieSize; x++) {
								editor.remove("cookie"+x);
							}
							editor.remove("cookieSize");
							editor.commit();

							//clear the persistent cookie store so the user isn't signed in next time the app is opened
							HttpManager.getInstance(getApplicationContext()).clearPersistentCookieStore();
							
							//app 2901 needs its main menu refreshed after signing out
							if(getResources().getString(R.string.app_id).compareToIgnoreCase("2901") == 0) {
								// The editor is reused after the first commit; this second commit
								// writes only the refresh flag.
								editor.putBoolean("mainMenuRefresh", true);
								editor.commit();
							}
						}

						//broadcast a finish signal to end all listening activities
						Intent intent = new Intent();
						intent.setAction(getPackageName() + ".FINISH_ACTION");
						sendBroadcast(intent);
					}
				}
			});
			
			onClickListenerSet = true;
		}
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		
		// Pairs with the registration in onCreate, so every created instance unregisters exactly
		// once.
		unregisterReceiver(broadcastReceiver);
	}
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		// Set after super so running tasks see it on their next check.
		backPressed = true;
	}
	
	/**
	 * Refreshes the cached POI list and returns 0 on success. It returns -1 for no response, a
	 * 401, or content that isn't a JSON object. poiAlertTime changes only on success, so a failed
	 * fetch is retried on the next onCreate.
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
				returnValue = -1;
			}
			else {
				//make sure the content received is valid
				try {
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
				editor.putLong("poiAlertTime", System.currentTimeMillis());
				editor.commit();

				returnValue = 0;
			}
			
			return returnValue;
		}
	}
}
