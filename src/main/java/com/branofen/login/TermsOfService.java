/*
 * Shows the terms page from the server in a WebView, sending headers with the app id, language,
 * locale and, if allowed, the last known location. The next button only acts once the accept
 * toggle is on. Without intent extras, accepting opens the sign-up web page. With extras, a
 * background task calls the accept endpoint and returns RESULT_OK on success, while pressing back
 * clears stored credentials and cookies and sends a finish broadcast.
 */
package com.branofen.login;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Picture;
import android.location.Location;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.branofen.BaseActivity;
import com.branofen.dialog.ProgressDialogCustom;
import com.branofen.manager.HttpManager;
import com.branofen.web.Web;

import fenbevio.branofen.R;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class TermsOfService extends BaseActivity {
	private WebView									webView;
	private ProgressBar								progressBar;
	private Button									buttonNext;
	private View									layoutToast;
	/**
	 * Filled by setHeaders and sent with the single loadUrl call in createView, so it must be
	 * filled before that call.
	 */
	private Map<String, String>						extraHeaders	= new HashMap<String, String>();
	private ProgressDialogCustom					progressDialogCustom;

	private CheckAgbTask							checkAgbTask;

	private LinearLayout							linearLayoutAccept;
	private ImageButton								imageButtonAccept;

	/**
	 * Flipped by the image button and checked by the next button; starts unaccepted on every
	 * launch.
	 */
	private boolean									accept			= false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		setContentView(R.layout.it_terms_of_service);

		findViewsById();
		createView();

	}

	private void findViewsById() {
		webView = (WebView) findViewById(R.id.webView);
		progressBar = (ProgressBar) findViewById(R.id.progressBar);
		buttonNext = (Button) findViewById(R.id.buttonNext);
		layoutToast = getLayoutInflater().inflate(R.layout.it_layout_toast, (ViewGroup) findViewById(R.id.frameLayoutRoot));
		linearLayoutAccept = (LinearLayout) findViewById(R.id.linearLayoutAccept);
		imageButtonAccept = (ImageButton) findViewById(R.id.imageButtonAccept);
	}

	private void createView() {

		buttonNext.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				if (accept == true) {

					// Without extras the user comes from sign-up; otherwise the terms are accepted on the server
					if (getIntent().getExtras() == null) {
						Intent intent = new Intent(getApplicationContext(), Web.class);
						intent.putExtra("url", getResources().getString(R.string.url_base_no_versioning) + getResources().getString(R.string.url_sign_up));
						startActivity(intent);
						finish();
					} else {
						// Kept in a field so onDestroy can cancel the latest task.
						checkAgbTask = new CheckAgbTask();
						checkAgbTask.execute();
					}
				} else {
					showToast(getResources().getString(R.string.it_you_must_accept_the_terms_and_conditions));
				}
			}
		});

		imageButtonAccept.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (accept == true) {
					// A null drawable is the unticked state; the icon only shows while accepted.
					imageButtonAccept.setImageDrawable(null);
					accept = false;
				} else {
					imageButtonAccept.setImageResource(R.drawable.icon_ok);
					accept = true;
				}
			}
		});

		// Headers go with this one request, so they are built just before the load.
		setHeaders();
		webView.loadUrl(getResources().getString(R.string.url_base) + getResources().getString(R.string.url_show_agb), extraHeaders);

		webView.setWebViewClient(new WebViewClient() {
			@Override
			public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
				showToast(getResources().getString(R.string.it_no_internet_connection_available));
				finish();
			}
		});

		webView.setPictureListener(new WebView.PictureListener() {
			@Override
			public void onNewPicture(WebView view, Picture picture) {
				progressBar.setVisibility(View.GONE);
				buttonNext.setVisibility(View.VISIBLE);
				linearLayoutAccept.setVisibility(View.VISIBLE);
			}
		});
	}

	private void setHeaders() {
		SharedPreferences sharedPreferences = getSharedPreferences("sharedPreferences", MODE_PRIVATE);

		extraHeaders.put("BF-appid", getResources().getString(R.string.app_id));
		extraHeaders.put("BF-language", Locale.getDefault().getLanguage());
		extraHeaders.put("BF-locale", Locale.getDefault().getLanguage() + "_" + Locale.getDefault().getCountry());

		// Defaults to true, so location is sent unless the preference was stored as false.
		if (sharedPreferences.getBoolean("sendLocation", true) == true) {
			Location location = null;
			LocationManager locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
			Location locationGps = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
			Location locationNetwork = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);

			// Use the more recent of the last known GPS and network locations
			if (locationGps != null) {
				if (locationNetwork != null) {
					// Example: GPS time 1000 and network time 2000 picks network; equal times also
					// pick network.
					if (locationGps.getTime() > locationNetwork.getTime()) {
						location = locationGps;
					} else {
						location = locationNetwork;
					}
				} else {
					location = locationGps;
				}
			} else {
				if (locationNetwork != null) {
					location = locationNetwork;
				}
			}

			if (location != null) {
				extraHeaders.put("BF-latitude", String.valueOf(location.getLatitude()));
				extraHeaders.put("BF-longitude", String.valueOf(location.getLongitude()));
			}
		}
	}

	private void showToast(String text) {
		// The same inflated view is reused for every toast, with only its text replaced.
		TextView textView = (TextView) layoutToast.findViewById(R.id.textView);
		textView.setText(text);

		Toast toast = new Toast(getApplicationContext());
		toast.setDuration(Toast.LENGTH_LONG);
		toast.setView(layoutToast);
		toast.show();
	}

	@Override
	public void onBackPressed() {

		// With no extras this is the sign-up path, so back behaves normally.
		if (getIntent().getExtras() == null) {
			super.onBackPressed();
		} else {
			// Declining the terms logs the user out
			SharedPreferences sharedPreferences = getSharedPreferences("sharedPreferences", MODE_PRIVATE);
			SharedPreferences.Editor editor = sharedPreferences.edit();
			editor.remove("emailUsername");
			editor.remove("password");
			// Cookies are stored as cookie0 to cookie(n-1) with n in cookieSize; n = 3 removes
			// cookie0, cookie1 and cookie2, and a missing count gives 0 and removes none.
			int cookieSize = sharedPreferences.getInt("cookieSize", 0);
			for (int i = 0; i < cookieSize; i++) {
				editor.remove("cookie" + i);
			}
			editor.remove("cookieSize");
			editor.commit();

			// Clears the HttpManager cookie store too, not only the copies held in preferences.
			HttpManager.getInstance(getApplicationContext()).clearPersistentCookieStore();

			// Only for app id 2901; the edit is committed again because the earlier commit already
			// ran.
			if (getResources().getString(R.string.app_id).compareToIgnoreCase("2901") == 0) {
				editor.putBoolean("mainMenuRefresh", true);
				editor.commit();
			}

			// The activity does not finish itself here; closing is left to receivers of this
			// package-scoped action.
			Intent intent = new Intent();
			intent.setAction(getPackageName() + ".FINISH_ACTION");
			sendBroadcast(intent);
		}
	}

	@Override
	protected void onDestroy() {
		if (checkAgbTask != null) {
			// With cancel(false) a running request still completes, but AsyncTask then calls
			// onCancelled instead of onPostExecute.
			checkAgbTask.cancel(false);
		}
		if (progressDialogCustom != null) {
			progressDialogCustom.dismiss();
		}
		super.onDestroy();
	}

	private class CheckAgbTask extends AsyncTask<Void, Void, Integer> {

		@Override
		protected void onPreExecute() {

			progressDialogCustom = new ProgressDialogCustom(TermsOfService.this);
			progressDialogCustom.setCancelable(false);
			progressDialogCustom.show();
		}

		@Override
		protected Integer doInBackground(Void... params) {
			String response = HttpManager.getInstance(getApplicationContext()).httpGet(getResources().getString(R.string.url_base) + getResources().getString(R.string.url_accept_agb), true);

			// Only a null response counts as failure; the body is not inspected.
			if (response == null) {
				return 1;
			}

			return 0;
		}

		@Override
		protected void onPostExecute(Integer result) {

			// The dialog was created in onPreExecute, so it is non-null here.
			progressDialogCustom.dismiss();

			// On failure the screen stays open, so the user can tap next again to retry.
			if (result == 0) {
				setResult(RESULT_OK);
				finish();
			} else {
				showToast(getResources().getString(R.string.it_no_internet_connection_available));
			}
		}
	}

}
