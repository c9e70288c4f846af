/*
 * Exercises the routes list, the route detail and the KML map screen against a local backend, with
 * the user placed at a fixed position by GuideRunner before each test. The list is checked in feed
 * order, re-sorted by its buttons, searched by keyword and shown as map markers whose info window
 * opens the matching detail feed. The detail shows duration, length and height difference, and its
 * track button opens MapKml, whose polyline, named markers and directions link are checked. A
 * cached KML with coordinates on separate indented lines checks that such a track still parses.
 */
package com.fenbevio.routes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.fenbevio.bestof.GuideRunner;
import com.fenbevio.main.AppRunner;
import com.fenbevio.manager.CacheManager;
import com.fenbevio.map.MapKml;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import fenbevio.iseefeld.R;
import server.BackendServer;

@RunWith(RobolectricTestRunner.class)
public class RoutesTest {

	/**
	 * Started in setUp and stopped in tearDown, so each test gets its own backend.
	 */
	private BackendServer backendServer;

	@Before
	public void setUp() throws Exception {
		backendServer = BackendServer.start();
		// The position is set before any screen opens; the directions test expects these
		// coordinates as the start address.
		GuideRunner.locateUser(47.3305, 11.1880);
	}

	@After
	public void tearDown() {
		backendServer.stop();
	}

	@Test
	public void routesByLengthDurationHeightAndOnTheMap() throws Exception {
		RoutesList routesList = GuideRunner.open(RoutesList.class, "routesList", "/feeds/routes_list.xml");
		ListView listView = (ListView) routesList.findViewById(R.id.listView);
		// rows is given the expected count, 3, and returns the titles in feed order.
		assertEquals(Arrays.asList("Panorama trail", "Wildmoos lakes walk", "Gaistal bike tour"), GuideRunner.rows(listView, R.id.textViewTitle, 3));
		LinearLayout buttons = (LinearLayout) routesList.findViewById(R.id.linearLayoutButtons);
		// Button 0 and button 2 each re-sort the same three routes into a different order; the
		// orders come from the routes' values in the feed, not from their titles.
		buttons.getChildAt(0).performClick();
		assertEquals(Arrays.asList("Gaistal bike tour", "Panorama trail", "Wildmoos lakes walk"), AppRunner.listTexts(listView, R.id.textViewTitle));
		buttons.getChildAt(2).performClick();
		assertEquals(Arrays.asList("Wildmoos lakes walk", "Gaistal bike tour", "Panorama trail"), AppRunner.listTexts(listView, R.id.textViewTitle));

		// Button 3 switches to the map, which shows four markers: one without a title first, then
		// the three routes in feed order.
		buttons.getChildAt(3).performClick();
		SupportMapFragment mapFragment = (SupportMapFragment) routesList.getSupportFragmentManager().findFragmentById(R.id.map);
		GoogleMap googleMap = mapFragment.getMap();
		AppRunner.idleUntil(() -> googleMap.getMarkers().size() == 4, 10000);
		assertEquals(Arrays.asList(null, "Panorama trail", "Wildmoos lakes walk", "Gaistal bike tour"), GuideRunner.markerTitles(googleMap));
		// The fourth marker is Gaistal bike tour, so its info window starts the detail with that
		// route's own detail feed.
		GuideRunner.clickInfoWindow(mapFragment, googleMap.getMarkers().get(3));
		assertEquals(GuideRunner.BASE + "/feeds/routes_detail_gaistal.xml", GuideRunner.nextStarted(routesList).getStringExtra("url"));
	}

	@Test
	public void searchFindsRoutesByKeyword() throws Exception {
		RoutesList routesList = GuideRunner.open(RoutesList.class, "routesList", "/feeds/routes_list.xml");
		ListView listView = (ListView) routesList.findViewById(R.id.listView);
		GuideRunner.rows(listView, R.id.textViewTitle, 3);
		// The word cycling appears in no route title, so the search has to match text beyond the
		// titles.
		GuideRunner.search(routesList, "cycling");
		assertEquals(Arrays.asList("Gaistal bike tour"), GuideRunner.rows(listView, R.id.textViewTitle, 1));
		// Clicking with a null view still reaches the list's item listener and opens RoutesDetail.
		listView.performItemClick(null, 0, 0);
		assertEquals(RoutesDetail.class.getName(), GuideRunner.nextStarted(routesList).getComponent().getClassName());
	}

	@Test
	public void detailThenTheTrackWithDirections() throws Exception {
		RoutesDetail detail = GuideRunner.open(RoutesDetail.class, "routesDetail", "/feeds/routes_detail.xml");
		TextView routeDetails = (TextView) detail.findViewById(R.id.textViewRouteDetails);
		// The details line stays hidden until the feed has loaded, so the test waits for it to
		// become visible.
		AppRunner.idleUntil(() -> routeDetails.getVisibility() == View.VISIBLE, 10000);
		assertEquals("Duration: 2.5 h\nLength: 4.2 km\nHeight difference: 650 m", routeDetails.getText().toString());
		((ViewGroup) ((ViewGroup) detail.findViewById(R.id.linearLayoutButtons)).getChildAt(0)).getChildAt(1).performClick();
		// The second child of the first button group opens the track, passing the KML URL as the
		// url extra.
		Intent kml = GuideRunner.nextStarted(detail);
		assertEquals(GuideRunner.BASE + "/feeds/routes_panorama.kml", kml.getStringExtra("url"));

		MapKml mapKml = GuideRunner.start(MapKml.class, kml);
		View loading = mapKml.findViewById(R.id.frameLayoutLoading);
		AppRunner.idleUntil(() -> loading.getVisibility() == View.GONE, 10000);
		GoogleMap googleMap = ((SupportMapFragment) mapKml.getSupportFragmentManager().findFragmentById(R.id.map)).getMap();
		// The track is the first polyline; it has five points and the last one is checked to nine
		// decimals.
		List<LatLng> track = googleMap.getPolylines().get(0).getPoints();
		assertEquals(5, track.size());
		assertEquals(47.3363, track.get(4).latitude, 1e-9);
		assertEquals(11.2258, track.get(4).longitude, 1e-9);
		// the named points, then the user
		assertEquals(Arrays.asList("Rosshütte top station", "Härmelekopf", null), GuideRunner.markerTitles(googleMap));

		// directions from the user to the start of the track
		LinearLayout buttons = (LinearLayout) mapKml.findViewById(R.id.linearLayoutButtons);
		// The last button opens directions, however many buttons come before it.
		buttons.getChildAt(buttons.getChildCount() - 1).performClick();
		// The start address is the user's position from setUp, with 11.1880 printed as 11.188 by
		// the double's string form; the destination comes from the loaded track.
		assertEquals("http://maps.google.com/maps?saddr=47.3305,11.188&daddr=47.3369,11.2166", GuideRunner.nextStarted(mapKml).getDataString());
	}

	/** A track whose coordinates stand on indented lines of their own, from an earlier download. */
	@Test
	public void trackWrittenOverSeveralLines() throws Exception {
		String url = GuideRunner.BASE + "/feeds/routes_offline.kml";
		// KML lists each point as longitude,latitude,altitude; here each point sits on its own
		// tab-indented line and the closing tag is indented too, so the surrounding whitespace
		// must not produce extra points, and exactly two are expected.
		String kml = "<kml><Document><Placemark><LineString><coordinates>\n\t\t11.2166,47.3369,1751\n\t\t11.2258,47.3363,2045\n\t</coordinates></LineString></Placemark></Document></kml>";
		// Saved in the cache under the same URL that MapKml is started with, as an earlier
		// download would leave it.
		CacheManager.getInstance(RuntimeEnvironment.getApplication()).saveInputStream(url, new ByteArrayInputStream(kml.getBytes(StandardCharsets.UTF_8)));
		MapKml mapKml = GuideRunner.start(MapKml.class, new Intent(RuntimeEnvironment.getApplication(), MapKml.class).putExtra("url", url));
		View loading = mapKml.findViewById(R.id.frameLayoutLoading);
		// idleUntil returns whether the condition was met, so a timeout fails the test here.
		assertTrue(AppRunner.idleUntil(() -> loading.getVisibility() == View.GONE, 10000));
		GoogleMap googleMap = ((SupportMapFragment) mapKml.getSupportFragmentManager().findFragmentById(R.id.map)).getMap();
		assertEquals(2, googleMap.getPolylines().get(0).getPoints().size());
	}
}
