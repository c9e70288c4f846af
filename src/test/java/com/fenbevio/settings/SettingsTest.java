/*
 * Tests the settings screen opened through TypeManager in a British English locale. Choosing miles
 * and saving stores the distance unit and finishes the screen. The start screen then restarts
 * itself, and a route detail opened afterwards shows its length in miles and its ascent in feet.
 * Switching push off and on again is stored and reaches PushManager, with no distance preference
 * written. UnitsManager.update runs before and after each test so that units chosen in one test
 * are not carried into the next.
 */
package com.fenbevio.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fenbevio.ibexroutes.IbexRoutesDetail;
import com.fenbevio.main.AppRunner;
import com.fenbevio.main.CoverPicture;
import com.fenbevio.manager.TypeManager;
import com.fenbevio.manager.UnitsManager;
import com.urbanairship.push.PushManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import fenbevio.iseefeld.R;
import server.BackendServer;

/** The guide's settings: units (the app restarts and shows them) and push on and off. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "en-rGB")
public class SettingsTest {

	private BackendServer backendServer;

	@Before
	public void setUp() throws Exception {
		backendServer = BackendServer.start();
		UnitsManager.update();
	}

	@After
	public void tearDown() {
		backendServer.stop();
		UnitsManager.update();
	}

	/**
	 * Opens Settings as a config item of type settings would, with an empty URL and title, and
	 * waits until the loading overlay is gone.
	 */
	private static Settings open() throws InterruptedException {
		Intent intent = TypeManager.getInstance(RuntimeEnvironment.getApplication()).getIntent("settings", "", "", -1, -1, null);
		Settings settings = Robolectric.buildActivity(Settings.class, intent).setup().get();
		AppRunner.idleUntil(() -> settings.findViewById(R.id.frameLayoutLoading).getVisibility() == View.GONE, 5000);
		return settings;
	}

	private static void save(Settings settings) throws InterruptedException {
		((LinearLayout) settings.findViewById(R.id.linearLayoutButtons)).getChildAt(0).performClick();
		// The condition is never true, so this only idles for the full limit of 100, letting the
		// effects of the save run before the assertions.
		AppRunner.idleUntil(() -> false, 100);
	}

	@Test
	public void milesRestartTheAppAndShowInTheRoutes() throws Exception {
		// the app's start screen, opened while the backend is down: it shows its message and stays behind
		backendServer.stop();
		Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
		// With the backend down, the start screen shows a dialog instead of moving on; it stays
		// alive so that the restart can later be seen on it.
		CoverPicture coverPicture = Robolectric.buildActivity(CoverPicture.class, launcher).setup().get();
		AppRunner.idleUntil(() -> ShadowDialog.getLatestDialog() != null, 10000);
		// The backend comes back before Settings opens, since open waits for that screen's loading
		// overlay to go.
		backendServer = BackendServer.start();

		Settings settings = open();
		// Choosing miles alone has no effect outside the screen; the restart only follows the
		// save.
		settings.findViewById(R.id.imageButtonMiles).performClick();
		assertFalse(coverPicture.isFinishing());
		save(settings);
		assertTrue(settings.isFinishing());
		assertEquals("miles", settings.getSharedPreferences("sharedPreferences", Context.MODE_PRIVATE).getString("distance", null));
		// CoverPicture starts itself again on the broadcast
		assertTrue(coverPicture.isFinishing());
		assertEquals(CoverPicture.class.getName(), shadowOf(coverPicture).getNextStartedActivity().getComponent().getClassName());

		// The route detail opened after the restart formats its length and ascent with the saved
		// units.
		Intent intent = TypeManager.getInstance(RuntimeEnvironment.getApplication()).getIntent("ibexRouteDetail", "http://localhost:8377/feeds/ibex_route_1.json", "", -1, -1, null);
		IbexRoutesDetail detail = Robolectric.buildActivity(IbexRoutesDetail.class, intent).setup().get();
		TextView length = (TextView) detail.findViewById(R.id.textViewLength);
		AppRunner.idleUntil(() -> length.getText().length() > 0, 10000);
		assertEquals("3.4 mi", length.getText().toString());
		assertEquals("2034 ft", ((TextView) detail.findViewById(R.id.textViewAltitudeUp)).getText().toString());
	}

	@Test
	public void pushIsSwitchedOffAndOnAgain() throws Exception {
		Settings settings = open();
		assertEquals(View.VISIBLE, settings.findViewById(R.id.linearLayoutPush).getVisibility());
		// Push is on at first, so this tap switches it off, and the tap on the newly opened screen
		// below switches it back on.
		settings.findViewById(R.id.imageButtonPush).performClick();
		save(settings);
		assertFalse(settings.getSharedPreferences("sharedPreferences", Context.MODE_PRIVATE).getBoolean("pushNotification", true));
		assertFalse(PushManager.isPushEnabled());

		settings = open();
		settings.findViewById(R.id.imageButtonPush).performClick();
		save(settings);
		assertTrue(PushManager.isPushEnabled());
		// nothing changed in units: no restart
		assertEquals(null, settings.getSharedPreferences("sharedPreferences", Context.MODE_PRIVATE).getString("distance", null));
	}
}
