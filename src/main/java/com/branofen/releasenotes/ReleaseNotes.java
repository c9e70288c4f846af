/*
 * Shows an HTML release-notes page, read from the app's assets, in a WebView. When the screen is
 * started with intent extras, it also records in shared preferences that this version's notes were
 * shown. In that case it reveals a button that continues to the login screen or the main menu,
 * depending on whether an email/username is stored. onCreate binds the views before createView
 * uses them.
 */
package com.branofen.releasenotes;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;

import com.branofen.BaseActivity;
import com.branofen.login.Login;
import com.branofen.main.MainMenu;

import fenbevio.branofen.R;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class ReleaseNotes extends BaseActivity {

	private WebView webView;
	private Button buttonNext;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.it_release_notes);

		findViewsById();
		createView();
	}

	private void findViewsById() {
		webView = (WebView) findViewById(R.id.webView);
		buttonNext = (Button) findViewById(R.id.buttonNext);
	}

	private void createView() {
		// The preference write and the next button are set up only when the launching intent
		// carries extras. Otherwise the page just shows the notes, and the button keeps whatever
		// visibility the layout gives it.
		if (getIntent().getExtras() != null) {
			final SharedPreferences sharedPreferences = getApplicationContext().getSharedPreferences("sharedPreferences", Context.MODE_PRIVATE);

			SharedPreferences.Editor editor = sharedPreferences.edit();

			PackageInfo packageInfo = null;
			try {
				// The flag is keyed by the version code as text, so version code 42 is stored as
				// key "42" with value true.
				packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
			}

			// Remember that the release notes of this version have been shown
			editor.putBoolean(String.valueOf(packageInfo.versionCode), true);
			editor.commit();

			buttonNext.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// No stored "emailUsername" leads to Login, otherwise to MainMenu. finish()
					// removes this screen so back navigation does not return to it.
					if (sharedPreferences.getString("emailUsername", null) == null) {
						startActivity(new Intent().setClass(getApplicationContext(), Login.class));
					} else {
						startActivity(new Intent().setClass(getApplicationContext(), MainMenu.class));
					}

					finish();
				}
			});

			buttonNext.setVisibility(View.VISIBLE);
		}

		InputStream inputStream = null;

		try {
			// The asset file name comes from a string resource rather than being written in the
			// code.
			inputStream = getAssets().open(getResources().getString(R.string.it_url_release_notes));
		} catch (IOException e) {
			e.printStackTrace();
		}

		webView.loadDataWithBaseURL(null, inputStreamToString(inputStream), "text/html", "utf-8", null);
	}

	/**
	 * Reads the stream line by line and joins the lines. readLine drops line terminators, so the
	 * returned text has no line breaks. An IOException mid-stream returns what was read so far.
	 */
	private String inputStreamToString(InputStream is) {
		String line = "";
		StringBuilder total = new StringBuilder();

		BufferedReader rd = new BufferedReader(new InputStreamReader(is));
		try {
			while ((line = rd.readLine()) != null) {
				total.append(line);
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		return total.toString();
	}
}
