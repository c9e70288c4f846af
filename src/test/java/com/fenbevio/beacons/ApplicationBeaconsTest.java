/*
 * Starts the app with Bluetooth LE reported as present, reads the region it registered by
 * reflection, then drives region entry and ranging by hand through the BeaconManager's range
 * notifier. The steps must run in this order: ranging only stops once a beacon is reported, and a
 * second entry starts it again. The checks cover the notification that the backend's answer
 * produces and the beacon_found posts the backend logs.
 */
package com.fenbevio.beacons;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.fenbevio.main.AppRunner;
import com.fenbevio.web.Web;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.altbeacon.beacon.Beacon;
import org.altbeacon.beacon.BeaconManager;
import org.altbeacon.beacon.Identifier;
import org.altbeacon.beacon.Region;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import server.BackendServer;

/** The home config's beacon region (home.json), ranged on entry; what the backend says of the beacons found. */
@RunWith(RobolectricTestRunner.class)
public class ApplicationBeaconsTest {

	/**
	 * Every test beacon carries this UUID, so only major and minor tell them apart.
	 */
	private static final String UUID = "f7826da6-4fa2-4e98-8024-bc5b71e0893e";
	/**
	 * A fresh backend for each test; its requests list holds each request as "METHOD path".
	 */
	private BackendServer server;

	@Before
	public void setUp() throws Exception {
		server = BackendServer.start();
	}

	@After
	public void tearDown() {
		server.stop();
	}

	/** A private field of the app or of a stand-in, which keep what they are handed but don't show it. */
	@SuppressWarnings("unchecked")
	private static <T> T field(Object object, String name) throws Exception {
		// getDeclaredField searches only the runtime class, not its superclasses, so the field
		// must be declared there or the test fails with NoSuchFieldException.
		Field field = object.getClass().getDeclaredField(name);
		field.setAccessible(true);
		// The cast is unchecked, so a wrong type shows up as a ClassCastException at the caller's
		// assignment.
		return (T) field.get(object);
	}

	private static Beacon beacon(String major, String minor) {
		return new Beacon(Identifier.parse(UUID), Identifier.parse(major), Identifier.parse(minor));
	}

	@Test
	public void theConfigsRegionIsRangedOnEntryAndTheFirstBeaconsMessageNotified() throws Exception {
		ApplicationBeacons application = (ApplicationBeacons) RuntimeEnvironment.getApplication();
		// Set before the cover picture starts, since the region assertions right after it rely on
		// the app having built its region bootstrap by then.
		shadowOf(application.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
		AppRunner.startCoverPicture();
		// Two steps of reflection: the application's regionBootstrap, then that object's regions
		// list.
		List<Region> regions = field(field(application, "regionBootstrap"), "regions");
		assertEquals(1, regions.size());
		Region region = regions.get(0);
		// Identifiers compared as strings: the UUID, major 1 and minor 1, the same values that
		// beacon("1", "1") carries.
		assertEquals(Arrays.asList(UUID, "1", "1"), Arrays.asList(field(region, "id1").toString(), field(region, "id2").toString(), field(region, "id3").toString()));

		// Called directly instead of coming from a scan; after it the region must be in the ranged
		// set.
		application.didEnterRegion(region);
		BeaconManager beaconManager = BeaconManager.getInstanceForApplication(application);
		assertTrue(beaconManager.getRangedRegions().contains(region));
		// nothing in range yet: ranging goes on
		beaconManager.getRangeNotifier().didRangeBeaconsInRegion(Collections.<Beacon>emptyList(), region);
		assertTrue(beaconManager.getRangedRegions().contains(region));

		NotificationManager notificationManager = (NotificationManager) application.getSystemService(Context.NOTIFICATION_SERVICE);
		beaconManager.getRangeNotifier().didRangeBeaconsInRegion(Collections.singletonList(beacon("1", "1")), region);
		// One matching beacon is enough to end ranging of the region.
		assertFalse(beaconManager.getRangedRegions().contains(region));
		// The notification follows the backend's reply, so the looper runs for up to 10 s;
		// idleUntil's result is asserted, so a timeout fails here.
		assertTrue(AppRunner.idleUntil(() -> shadowOf(notificationManager).size() == 1, 10000));
		Notification notification = shadowOf(notificationManager).getAllNotifications().get(0);
		assertEquals("Welcome to the tourist office! Today's events are on our web page.", notification.tickerText.toString());
		// The notification's content intent opens the Web screen, with the page in the "url"
		// extra.
		Intent page = shadowOf(notification.contentIntent).getSavedIntent();
		assertEquals(Web.class.getName(), page.getComponent().getClassName());
		assertEquals("http://localhost:8377/feeds/guide.html", page.getStringExtra("url"));

		// back in the region, a beacon that the backend has no message for
		application.didEnterRegion(region);
		beaconManager.getRangeNotifier().didRangeBeaconsInRegion(Collections.singletonList(beacon("1", "9")), region);
		// The condition never holds, so this only runs the looper for 1 s, giving a late second
		// notification time to appear.
		AppRunner.idleUntil(() -> false, 1000);
		assertEquals(1, shadowOf(notificationManager).size());
		// Two posts: one for each beacon reported, including beacon 1/9, which got no
		// notification; the request log is the failure message.
		assertTrue(server.requests.toString(), server.requests.stream().filter(request -> request.equals("POST /api/v1/beacon_found")).count() == 2);
	}
}
