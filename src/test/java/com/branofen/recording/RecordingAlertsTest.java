/*
 * Tests, on top of TrackerScreens, the notifications and backend pings the recording service
 * produces while fixes arrive. Each test first sets the poiAlert, freerideAlert and live
 * preferences through flags(), then opens Recording for a home item type. It waits for background
 * work with backgroundDone() and feeds GPS fixes with fix(), which moves the clock forward before
 * each fix. Results are read by id from the shadow NotificationManager, or from the requests the
 * backend recorded.
 */
package com.branofen.recording;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ImageButton;

import com.branofen.overlay.LineStringOverlay;
import com.branofen.overlay.MultiPointOverlay;
import com.google.android.maps.MapView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNotificationManager;

import fenbevio.branofen.R;

/** What the RecordingService tells while it records, switched on by the home config's poiAlert, freerideAlert and live. */
@RunWith(RobolectricTestRunner.class)
public class RecordingAlertsTest extends TrackerScreens {

	/**
	 * Set before openRecording in each test here; commit writes them synchronously.
	 */
	private void flags(boolean poiAlert, boolean freerideAlert, boolean live) {
		context.getSharedPreferences("sharedPreferences", Context.MODE_PRIVATE).edit()
				.putBoolean("poiAlert", poiAlert).putBoolean("freerideAlert", freerideAlert).putBoolean("live", live).commit();
	}

	private ShadowNotificationManager notifications() {
		return shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE));
	}

	/** The backend's POIs, cached by the tracker screen; within 100 m one raises its notification, once. */
	@Test
	public void closeToAPoiItsNotificationComes() throws Exception {
		signIn("anna", "powder1");
		flags(true, true, false);
		openRecording("trophyTracking");
		// Lets the screen's background loading finish, so the POIs are available before the first
		// fix.
		backgroundDone();
		// Speeds are in km/h; fix divides by 3.6, so 14 km/h becomes about 3.9 m/s.
		fix(47.3260, 11.2210, 1250, 0, 10);
		fix(47.3332, 11.2412, 1950, 14, 10);
		assertNull(notifications().getNotification(31));
		// The step from 47.3332 to 47.3342 is 0.001 degrees of latitude, about 111 m, which moves
		// the position from outside to inside the 100 m range.
		fix(47.3342, 11.2412, 1955, 14, 10);
		Notification notification = notifications().getNotification(31);
		assertEquals("You are close to Seefelder Joch summit", notification.tickerText.toString());
		Intent target = shadowOf(notification.contentIntent).getSavedIntent();
		assertEquals(com.fenbevio.web.Web.class.getName(), target.getComponent().getClassName());
		assertEquals(BASE + "/feeds/tracking_poi_seefelder_joch.html", target.getStringExtra("url"));
		((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
		fix(47.3346, 11.2412, 1960, 0, 10);
		assertNull(notifications().getNotification(31));
		assertNull(notifications().getNotification(32));
	}

	/** After being on a piste of freeride_data.bin, the fourth fix in a row off the pistes raises the freeride alert. */
	@Test
	public void leavingThePistesRaisesTheFreerideAlert() throws Exception {
		// No sign-in here; only the freeride alert is switched on.
		flags(false, true, false);
		MapView map = (MapView) openRecording("trophyTrackingCheckpoints").findViewById(R.id.mapView);
		// The piste lines and points are drawn as the first two map overlays.
		assertEquals(LineStringOverlay.class, map.getOverlays().get(0).getClass());
		assertEquals(MultiPointOverlay.class, map.getOverlays().get(1).getClass());
		backgroundDone();
		// Six fixes at 30 km/h, about 8.3 m/s, moving east then north.
		fix(47.3300, 11.2050, 1300, 30, 10);
		fix(47.3310, 11.2250, 1350, 30, 10);
		fix(47.3320, 11.2450, 1400, 30, 10);
		fix(47.3330, 11.2450, 1450, 30, 10);
		fix(47.3340, 11.2450, 1500, 30, 10);
		// No alert after the fifth fix but one after the sixth, so in this sequence the alert
		// triggers exactly on the sixth.
		assertNull(notifications().getNotification(789));
		fix(47.3350, 11.2450, 1550, 30, 10);
		assertEquals("Attention you just left the safe slope area", notifications().getNotification(789).tickerText.toString());
	}

	/** Live tracking pings the backend with the position, only while switched on and with location sharing allowed. */
	@Test
	public void liveTrackingPingsTheBackend() throws Exception {
		signIn("anna", "powder1");
		flags(false, false, true);
		// Location sharing is off for the first part; after two clicks the button has no drawable.
		context.getSharedPreferences("sharedPreferences", Context.MODE_PRIVATE).edit().putBoolean("sendLocation", false).commit();
		Recording recording = openRecording("trophyTrackingSimple");
		assertEquals(View.VISIBLE, recording.findViewById(R.id.linearLayoutLiveTracking).getVisibility());
		ImageButton live = (ImageButton) recording.findViewById(R.id.imageButtonLiveTracking);
		live.performClick();
		fix(47.3260, 11.2210, 1250, 0, 10);
		backgroundDone();
		live.performClick();
		assertNull(live.getDrawable());

		// With sharing allowed, one click gives the button a drawable and the following fixes are
		// tracked live.
		context.getSharedPreferences("sharedPreferences", Context.MODE_PRIVATE).edit().putBoolean("sendLocation", true).commit();
		live.performClick();
		assertNotNull(live.getDrawable());
		fix(47.3300, 11.2210, 1450, 14, 10);
		fix(47.3340, 11.2210, 1650, 14, 10);
		backgroundDone();
		// Exactly one ping request is expected over the whole test, counting the fix made while
		// sharing was off.
		assertEquals(1, backendServer.requests.stream().filter(request -> request.equals("GET /api/v1/ping")).count());
	}
}
