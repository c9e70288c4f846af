package com.fenbevio.weather;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.fenbevio.R;
import com.fenbevio.main.AppRunner;
import com.fenbevio.manager.SponsorManager;
import com.fenbevio.manager.TypeManager;
import com.fenbevio.manager.UnitsManager;


import org.junit.After;
import org.junit.Assert;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import server.BackendServer;

/**
 * Base of the weather and snow screen tests: runs the replacement backend and opens a screen with the
 * intent that TypeManager builds for its item in home.json, in the units the settings screen stores.
 */
public abstract class WeatherScreens {

	protected static final String BASE = "http://localhost:8377";
	private BackendServer backendServer;

	@Before
	public void startBackend() throws Exception {
		backendServer = BackendServer.start();
		// singletons that keep what an earlier test's app stored
		SponsorManager.update();
		// Every test starts in metric units, whatever an earlier test chose.
		units("celsius", "kilometers");
	}

	@After
	public void stopBackend() {
		backendServer.stop();
	}

	/** Stores the units as the settings screen does ("celsius"/"fahrenheit", "kilometers"/"miles"). */
	protected static void units(String temperature, String distance) {
		RuntimeEnvironment.getApplication().getSharedPreferences("sharedPreferences", Context.MODE_PRIVATE).edit()
				.putString("temperature", temperature).putString("distance", distance).commit();
		// UnitsManager rereads the preferences here. Without this it would keep the units it read
		// before.
		UnitsManager.update();
	}

	/** The url of the home.json overview item of this type, on the test's backend. */
	protected static String itemUrl(String type) throws Exception {
		// Urls in home.json carry the "@BASE@" placeholder, which is swapped for the test
		// backend's address.
		return AppRunner.item(type).getString("url").replace("@BASE@", BASE);
	}

	/**
	 * Opens the screen for (type, url) and waits until it has hidden its loading overlay, shows its message,
	 * or (for screens whose overlay waits for a background picture, which Robolectric's WebView never draws)
	 * has filled the text view filledTextView (0: none).
	 */
	protected static <T extends Activity> T open(Class<T> screen, String type, String url, int filledTextView) throws Exception {
		return started(screen, TypeManager.getInstance(RuntimeEnvironment.getApplication()).getIntent(type, url, "", -1, -1, null), filledTextView);
	}

	protected static <T extends Activity> T started(Class<T> screen, Intent intent, final int filledTextView) throws Exception {
		final T activity = Robolectric.buildActivity(screen, intent).setup().get();
		// The wait is capped at 20 s and not asserted, so a screen that never loads fails at the
		// assertions that follow.
		AppRunner.idleUntil(() -> activity.findViewById(R.id.frameLayoutLoading).getVisibility() == View.GONE
				|| activity.findViewById(R.id.linearLayoutMessage).getVisibility() == View.VISIBLE
				|| (filledTextView != 0 && text(activity, filledTextView).length() > 0), 20000);
		return activity;
	}

	/** The screen that the last tap started, with its "url" extra; returns its intent. */
	protected static Intent assertOpens(Activity from, Class<?> screen, String url) {
		// This takes the started intent off the queue, so each started screen can be checked once
		// only.
		Intent intent = Shadows.shadowOf(from).getNextStartedActivity();
		Assert.assertEquals(screen.getName(), intent.getComponent().getClassName());
		Assert.assertEquals(url, intent.getStringExtra("url"));
		return intent;
	}

	protected static String text(Activity activity, int id) {
		// Goes through the decor view so that one lookup serves both activities and list rows.
		return text(activity.getWindow().getDecorView(), id);
	}

	protected static String text(View view, int id) {
		return ((TextView) view.findViewById(id)).getText().toString();
	}
}
