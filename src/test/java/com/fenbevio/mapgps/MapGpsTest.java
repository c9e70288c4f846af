/*
 * Tests the offline GPS maps, which place feed elements and the user on a fixed asset image by
 * linear interpolation of latitude and longitude over the tile bounds. Each test opens the screen
 * through TypeManager and waits for loading to end. It then simulates a GPS fix and renders the
 * zoom view into a recording canvas. Finally it compares where text and circles were drawn with
 * the expected image pixels mapped onto the view. The hiking test checks the toasts shown while no
 * position exists and when the position lies outside the bounds. The SOS test checks the dial
 * intent.
 */
package com.fenbevio.mapgps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.widget.LinearLayout;

import com.fenbevio.main.AppRunner;
import com.fenbevio.manager.TypeManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLegacyCanvas;
import org.robolectric.shadows.ShadowToast;

import fenbevio.iseefeld.R;
import server.BackendServer;

/**
 * The offline ski and hiking maps: the asset image with the feed's elements and the user placed by the
 * tile data (skimap: 47.31-47.35 N, 11.17-11.23 E on 800 x 600 px; hikemap: 47.33-47.38 N, 11.12-11.20 E),
 * and the SOS map that dials its number.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.LEGACY)
public class MapGpsTest {

	/**
	 * The feed URLs handed to the screens point at this host and port.
	 */
	private static final String BASE = "http://localhost:8377";

	private BackendServer backendServer;

	@Before
	public void setUp() throws Exception {
		backendServer = BackendServer.start();
	}

	@After
	public void tearDown() {
		backendServer.stop();
	}

	/**
	 * Builds the same intent an overview item of this type would produce. setup() runs the
	 * activity through create, start and resume, and the helper returns once the loading overlay
	 * is gone or 10 s have passed.
	 */
	private static MapGps open(String type, String url) throws InterruptedException {
		Intent intent = TypeManager.getInstance(RuntimeEnvironment.getApplication()).getIntent(type, url, "", -1, -1, null);
		MapGps map = Robolectric.buildActivity(MapGps.class, intent).setup().get();
		AppRunner.idleUntil(() -> map.findViewById(R.id.frameLayoutLoading).getVisibility() == View.GONE, 10000);
		return map;
	}

	/**
	 * Feeds a GPS fix through the shadow LocationManager, then idles the main looper so the
	 * location callbacks posted there have run before the caller continues.
	 */
	private static void locate(double latitude, double longitude) {
		Location location = new Location(LocationManager.GPS_PROVIDER);
		location.setLatitude(latitude);
		location.setLongitude(longitude);
		location.setTime(System.currentTimeMillis());
		Context context = RuntimeEnvironment.getApplication();
		shadowOf((LocationManager) context.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
		shadowOf(android.os.Looper.getMainLooper()).idle();
	}

	/**
	 * Renders the view into a bitmap of its own size. The cast to ShadowLegacyCanvas works only
	 * because the class runs in LEGACY graphics mode, where the canvas records drawn text and
	 * circles instead of pixels.
	 */
	private static ShadowLegacyCanvas draw(View view) {
		Canvas canvas = new Canvas(Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888));
		view.draw(canvas);
		return (ShadowLegacyCanvas) Shadow.extract(canvas);
	}

	/** Where an image pixel of the 800 x 600 map lies on the view at zoom 1 (the whole image fitted and centered). */
	private static float[] onView(View view, double x, double y) {
		// The image is fitted whole, so the smaller ratio wins. For example, a 1080 x 1920 view
		// gives scale min(1.35, 3.2) = 1.35. Pixel (527, 188) then lands at (540 + 127 * 1.35, 960
		// - 112 * 1.35) = (711.45, 808.8).
		float scale = Math.min(view.getWidth() / 800f, view.getHeight() / 600f);
		return new float[] { (float) (view.getWidth() / 2f + (x - 400) * scale), (float) (view.getHeight() / 2f + (y - 300) * scale) };
	}

	@Test
	public void skiMapDrawsTheHutsAndTheUserWhereTheirCoordinatesLie() throws Exception {
		MapGps map = open("skimapGps", BASE + "/feeds/skimap_gps.xml");
		LinearLayout categories = (LinearLayout) map.findViewById(R.id.linearLayoutScrollView);
		// One row per category of the feed.
		assertEquals(2, categories.getChildCount());
		// the second category, the huts, is drawn with numbers
		categories.getChildAt(1).findViewById(1).performClick();
		locate(47.3300, 11.2000);
		map.findViewById(R.id.imageViewLocation).performClick();
		// The condition never holds, so this simply lets the app run for 300 ms.
		AppRunner.idleUntil(() -> false, 300);

		View zoomView = map.findViewById(R.id.imageZoomView);
		ShadowLegacyCanvas canvas = draw(zoomView);
		// Only two texts are drawn, so the hut number is the first text event.
		assertEquals(2, canvas.getTextHistoryCount());
		// hut 1 at 47.3375 N, 11.2095 E: image pixel (527, 188)
		float[] hut = onView(zoomView, 527, 188);
		assertEquals("1", canvas.getDrawnTextEvent(0).text);
		assertEquals(hut[0], canvas.getDrawnTextEvent(0).x, 1.5f);
		// the user at 47.3300 N, 11.2000 E: image pixel (400, 300), drawn last
		float[] user = onView(zoomView, 400, 300);
		// The user's dot is taken as the last circle drawn, so anything drawn after it would break
		// these checks.
		ShadowLegacyCanvas.CirclePaintHistoryEvent dot = canvas.getDrawnCircle(canvas.getCirclePaintHistoryCount() - 1);
		assertEquals(user[0], dot.centerX, 1.5f);
		assertEquals(user[1], dot.centerY, 1.5f);
		// No toast means the position was accepted as lying inside the map.
		assertEquals(0, ShadowToast.shownToastCount());
	}

	@Test
	public void positionOffTheHikingMapSaysSo() throws Exception {
		MapGps map = open("hikemapGps", BASE + "/feeds/hikemap_gps.xml");
		map.findViewById(R.id.imageViewLocation).performClick();
		// A click before any fix shows the first toast.
		AppRunner.idleUntil(() -> ShadowToast.shownToastCount() == 1, 3000);
		assertTrue(ShadowToast.showedCustomToast("Location determination is still in progress", R.id.textView));
		// Seefeld lies south of the hiking map
		locate(47.3200, 11.1870);
		map.findViewById(R.id.imageViewLocation).performClick();
		// ShadowToast counts every toast since the test began, so the second message is awaited as
		// count 2.
		AppRunner.idleUntil(() -> ShadowToast.shownToastCount() == 2, 3000);
		assertTrue(ShadowToast.showedCustomToast("You are located outside the covered area", R.id.textView));
	}

	@Test
	public void sosFollowsTheUserAndDialsItsNumber() throws Exception {
		// For the SOS type, the url argument is the phone number to dial.
		MapGps sos = open("sos", "+43140");
		locate(47.3400, 11.1850);
		AppRunner.idleUntil(() -> false, 300);
		View zoomView = sos.findViewById(R.id.imageZoomView);
		ShadowLegacyCanvas canvas = draw(zoomView);
		// 47.3400 N, 11.1850 E on the ski map: image pixel (200, 150)
		float[] user = onView(zoomView, 200, 150);
		// On the ski map bounds, 0.015 of 0.06 degrees east gives x = 200, and 0.01 of 0.04
		// degrees south of 47.35 gives y = 150.
		ShadowLegacyCanvas.CirclePaintHistoryEvent dot = canvas.getDrawnCircle(canvas.getCirclePaintHistoryCount() - 1);
		assertEquals(user[0], dot.centerX, 1.5f);
		assertEquals(user[1], dot.centerY, 1.5f);

		sos.findViewById(R.id.frameLayoutSos).performClick();
		// The SOS frame starts a dial intent with a tel: URI built from the number the screen was
		// opened with.
		Intent dial = shadowOf(sos).getNextStartedActivity();
		assertEquals(Intent.ACTION_DIAL, dial.getAction());
		assertEquals("tel:+43140", dial.getDataString());
	}
}
