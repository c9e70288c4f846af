/*
 * Checks that the map screen opened from a tip's detail shows the tip as a marker and only offers
 * directions once the user has been located. The test goes from the detail's loaded screen to the
 * map that the detail starts. It then reads the markers and camera of the map fragment. After a
 * simulated position adds a second marker, a click on the last button must start a route intent
 * from the user to the tip.
 */
package com.fenbevio.map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.fenbevio.bestof.BestOfDetail;
import com.fenbevio.bestof.GuideRunner;
import com.fenbevio.main.AppRunner;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.Marker;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import fenbevio.iseefeld.R;
import server.BackendServer;

@RunWith(RobolectricTestRunner.class)
public class MapTest {

	/**
	 * Each test starts its own backend before it runs and stops it afterwards, so the feeds the
	 * screens fetch are served only while that test runs.
	 */
	private BackendServer backendServer;

	@Before
	public void setUp() throws Exception {
		backendServer = BackendServer.start();
	}

	@After
	public void tearDown() {
		backendServer.stop();
	}

	@Test
	public void placeOfATipWithDirectionsOnceTheUserIsFound() throws Exception {
		BestOfDetail detail = GuideRunner.open(BestOfDetail.class, "bestOfDetail", "/feeds/bestof_detail.xml");
		View loadingDetail = detail.findViewById(R.id.frameLayoutLoading);
		AppRunner.idleUntil(() -> loadingDetail.getVisibility() == View.GONE, 10000);
		((ViewGroup) ((ViewGroup) detail.findViewById(R.id.linearLayoutButtons)).getChildAt(0)).getChildAt(1).performClick();

		// The map is built from the intent that the detail's button click just started, so it
		// receives whatever the detail handed over.
		Map map = GuideRunner.start(Map.class, GuideRunner.nextStarted(detail));
		View loading = map.findViewById(R.id.frameLayoutLoading);
		AppRunner.idleUntil(() -> loading.getVisibility() == View.GONE, 10000);
		// The camera and markers are read from the fragment's map only after loading has finished,
		// because the markers are placed from the loaded tip.
		GoogleMap googleMap = ((SupportMapFragment) map.getSupportFragmentManager().findFragmentById(R.id.map)).getMap();
		Marker place = googleMap.getMarkers().get(0);
		assertEquals("Lake walk", place.getTitle());
		assertEquals("Once round the Wildsee, flat and shady", place.getSnippet());
		// The camera is centred on the tip. The 1e-9 tolerance makes these checks effectively
		// exact.
		assertEquals(47.3236, googleMap.getCameraPosition().target.latitude, 1e-9);
		assertEquals(11.1867, googleMap.getCameraPosition().target.longitude, 1e-9);

		// no position yet: no directions
		LinearLayout buttons = (LinearLayout) map.findViewById(R.id.linearLayoutButtons);
		// The directions button is the last child of the button bar, whatever number of buttons
		// comes before it.
		View directions = buttons.getChildAt(buttons.getChildCount() - 1);
		directions.performClick();
		// With no position yet, the click starts nothing, so the next started intent is null.
		assertNull(GuideRunner.nextStarted(map));

		GuideRunner.locateUser(47.3305, 11.1880);
		// The user's position appears as a second marker. The test waits up to 5 s for it, because
		// locating reaches the map asynchronously.
		AppRunner.idleUntil(() -> googleMap.getMarkers().size() == 2, 5000);
		assertEquals(47.3305, googleMap.getMarkers().get(1).getPosition().latitude, 1e-9);
		directions.performClick();
		Intent route = GuideRunner.nextStarted(map);
		assertEquals(Intent.ACTION_VIEW, route.getAction());
		// The start address is the located position as a double prints, so 11.1880 appears as
		// 11.188. The destination is the tip's camera target.
		assertEquals("http://maps.google.com/maps?saddr=47.3305,11.188&daddr=47.3236,11.1867", route.getDataString());
	}
}
