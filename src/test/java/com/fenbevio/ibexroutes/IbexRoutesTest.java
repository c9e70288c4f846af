/*
 * Tests the Ibex route screens against the local backend, with the user's position simulated in
 * setUp. The list loads a JSON feed, orders routes nearest first and re-sorts them with its
 * buttons. A row opens the detail, which opens an inline text and the route map. The map's last
 * button starts directions from the user's position to the route's start. Each screen is built
 * from the intent the previous one started and waited on by open(). A feed the backend doesn't
 * serve must leave the list showing its message.
 */
package com.fenbevio.ibexroutes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.fenbevio.main.AppRunner;
import com.fenbevio.manager.TypeManager;
import com.fenbevio.manager.UnitsManager;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.Marker;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import fenbevio.iseefeld.R;
import server.BackendServer;

/** The Ibex routes: list with its sort orders, detail, route map with profile and directions, inline text. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "en-rGB-w480dp-h800dp")
public class IbexRoutesTest {

	private static final String BASE = "http://localhost:8377";

	private BackendServer backendServer;

	@Before
	public void setUp() throws Exception {
		backendServer = BackendServer.start();
		// Called in every test after the server starts and before any screen is built.
		UnitsManager.update();
		// the user stands in Seefeld
		Location location = new Location(LocationManager.GPS_PROVIDER);
		location.setLatitude(47.3300);
		location.setLongitude(11.1870);
		location.setTime(System.currentTimeMillis());
		Context context = RuntimeEnvironment.getApplication();
		// The simulated fix at 47.33, 11.187 is the point the list orders routes from and the
		// start address of the directions URL.
		shadowOf((LocationManager) context.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
	}

	@After
	public void tearDown() {
		backendServer.stop();
	}

	private static Intent intent(String type, String url) {
		// Asks TypeManager for the intent of the given type and URL, with an empty title and the
		// remaining arguments at -1, -1 and null.
		return TypeManager.getInstance(RuntimeEnvironment.getApplication()).getIntent(type, url, "", -1, -1, null);
	}

	/**
	 * Shared by the list, detail and map screens. Each must have both a frameLayoutLoading and a
	 * linearLayoutMessage view, or findViewById returns null and the wait throws.
	 */
	private static <T extends Activity> T open(Class<T> activityClass, Intent intent) throws InterruptedException {
		T activity = Robolectric.buildActivity(activityClass, intent).setup().get();
		// Waits up to ten seconds and the result is not asserted, so a screen that is still
		// loading fails only at the first assertion that reads it.
		AppRunner.idleUntil(() -> activity.findViewById(R.id.frameLayoutLoading).getVisibility() == View.GONE
				|| activity.findViewById(R.id.linearLayoutMessage).getVisibility() == View.VISIBLE, 10000);
		return activity;
	}

	@Test
	public void listOpensDetailWithMapProfileAndDirections() throws Exception {
		IbexRoutesList list = open(IbexRoutesList.class, intent("ibexRoutesList", BASE + "/feeds/ibex_routes.json"));
		ListView listView = (ListView) list.findViewById(R.id.listView);
		// nearest first
		assertEquals(Arrays.asList("Seefelder Joch panorama trail", "Reither Spitze summit", "Wildmoos lakes"), AppRunner.listTexts(listView, R.id.textViewTitle));
		// The nearest route's row shows a length of 5.4 km, a duration of 2:00 h and 620 m of
		// ascent.
		View row = listView.getAdapter().getView(0, null, listView);
		assertEquals("5.4 km", ((TextView) row.findViewById(R.id.textViewLength)).getText().toString());
		assertEquals("2:00 h", ((TextView) row.findViewById(R.id.textViewDuration)).getText().toString());
		assertEquals("620 m", ((TextView) row.findViewById(R.id.textViewAltitudeUp)).getText().toString());

		listView.performItemClick(row, 0, 0);
		Intent detailIntent = shadowOf(list).getNextStartedActivity();
		// The click must start the detail with the first row's feed URL.
		assertEquals(BASE + "/feeds/ibex_route_1.json", detailIntent.getStringExtra("url"));
		IbexRoutesDetail detail = open(IbexRoutesDetail.class, detailIntent);
		assertEquals("Medium", ((TextView) detail.findViewById(R.id.textViewDifficulty)).getText().toString());
		assertEquals("1180 m", ((TextView) detail.findViewById(R.id.textViewAltitudeMin)).getText().toString());
		assertEquals("2064 m", ((TextView) detail.findViewById(R.id.textViewAltitudeMax)).getText().toString());
		LinearLayout elements = (LinearLayout) detail.findViewById(R.id.linearLayoutElements);
		// The detail's element row holds three buttons.
		assertEquals(3, elements.getChildCount());
		// the first button shows its inline text
		elements.getChildAt(0).performClick();
		Intent textIntent = shadowOf(detail).getNextStartedActivity();
		IbexInlineText inlineText = Robolectric.buildActivity(IbexInlineText.class, textIntent).setup().get();
		assertTrue(((TextView) inlineText.findViewById(R.id.textViewText)).getText().toString().startsWith("The Alpine ibex lives above the tree line."));

		// the map of the route: its line, its points and the altitude profile
		detail.findViewById(R.id.frameLayoutMap).performClick();
		IbexMapKml map = open(IbexMapKml.class, shadowOf(detail).getNextStartedActivity());
		SupportMapFragment mapFragment = (SupportMapFragment) map.getSupportFragmentManager().findFragmentById(R.id.map);
		// The route line is the map's first polyline, with five points.
		assertEquals(5, mapFragment.getMap().getPolylines().get(0).getPoints().size());
		List<String> markers = new ArrayList<String>();
		for (Marker marker : mapFragment.getMap().getMarkers()) {
			markers.add(marker.getTitle());
		}
		// containsAll is used, so the map may carry other markers as well.
		assertTrue(markers.containsAll(Arrays.asList("Rosshütte", "Seefelder Joch")));
		assertEquals(View.VISIBLE, map.findViewById(R.id.linearLayoutAltitudeProfile).getVisibility());
		assertEquals("2064 m", ((TextView) map.findViewById(R.id.textViewAltitudeMax)).getText().toString());
		// directions from the user to the start of the route
		LinearLayout buttons = (LinearLayout) map.findViewById(R.id.linearLayoutButtons);
		// The directions button is the last child of the map's button row, however many buttons
		// there are.
		buttons.getChildAt(buttons.getChildCount() - 1).performClick();
		// saddr is the simulated position printed without trailing zeros, and daddr is the start
		// of the route.
		assertEquals("http://maps.google.com/maps?saddr=47.33,11.187&daddr=47.331,11.1925", shadowOf(map).getNextStartedActivity().getDataString());
	}

	@Test
	public void sortButtonsOrderByNameDurationLengthAndAscent() throws Exception {
		IbexRoutesList list = open(IbexRoutesList.class, intent("ibexRoutesList", BASE + "/feeds/ibex_routes.json"));
		ListView listView = (ListView) list.findViewById(R.id.listView);
		LinearLayout buttons = (LinearLayout) list.findViewById(R.id.linearLayoutButtons);
		// buttons: A-Z, distance, duration, length, altitude up, map
		String[][] orders = {
				{ "Reither Spitze summit", "Seefelder Joch panorama trail", "Wildmoos lakes" },
				{ "Seefelder Joch panorama trail", "Reither Spitze summit", "Wildmoos lakes" },
				{ "Seefelder Joch panorama trail", "Wildmoos lakes", "Reither Spitze summit" },
				{ "Reither Spitze summit", "Seefelder Joch panorama trail", "Wildmoos lakes" },
				{ "Wildmoos lakes", "Seefelder Joch panorama trail", "Reither Spitze summit" } };
		// Clicks buttons 0 to 4 in turn; the map button after them is not clicked. Each order must
		// hold whatever order the previous click left, and the distance order matches the list's
		// initial order.
		for (int i = 0; i < orders.length; i++) {
			buttons.getChildAt(i).performClick();
			assertEquals("button " + i, Arrays.asList(orders[i]), AppRunner.listTexts(listView, R.id.textViewTitle));
		}
	}

	@Test
	public void missingFeedShowsTheMessage() throws Exception {
		// A feed URL the backend does not serve.
		IbexRoutesList list = open(IbexRoutesList.class, intent("ibexRoutesList", BASE + "/feeds/no_such_routes.json"));
		assertEquals(View.VISIBLE, list.findViewById(R.id.linearLayoutMessage).getVisibility());
	}

	@Test
	public void inlineTextPageLoadsFromItsAddress() throws Exception {
		IbexInlineText page = Robolectric.buildActivity(IbexInlineText.class, intent("ibexInlineText", BASE + "/feeds/ibex_text.html")).setup().get();
		TextView text = (TextView) page.findViewById(R.id.textViewText);
		// Waits up to five seconds for any text. The wait's result is ignored, and the startsWith
		// check decides the outcome.
		AppRunner.idleUntil(() -> text.getText().length() > 0, 5000);
		assertTrue(text.getText().toString().startsWith("The Alpine ibex"));
	}
}
