/*
 * Opens the best-of list from one feed with the user placed at Seefeld station, then checks how
 * the tips are ordered, filtered, shown as map pins and given distances. Rows and markers arrive
 * asynchronously, so every check first waits for the expected count. The distances test changes
 * the unit preference, and tearDown calls UnitsManager.update so that the change is read again
 * before the next test.
 */
package com.fenbevio.bestof;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.fenbevio.main.AppRunner;
import com.fenbevio.manager.UnitsManager;
import com.fenbevio.routes.RoutesDetail;
import com.fenbevio.web.Web;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;

import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import fenbevio.iseefeld.R;
import server.BackendServer;

@RunWith(RobolectricTestRunner.class)
public class BestOfListTest {

	private BackendServer backendServer;

	@Before
	public void setUp() throws Exception {
		backendServer = BackendServer.start();
		// at the railway station of Seefeld
		GuideRunner.locateUser(47.3305, 11.1880);
	}

	@After
	public void tearDown() {
		backendServer.stop();
		// Re-reads the unit setting so that the kilometres chosen in one test are not left in
		// UnitsManager for the next.
		UnitsManager.update();
	}

	@Test
	public void tipsByDistanceAzAndOnTheMap() throws Exception {
		BestOfList bestOfList = GuideRunner.open(BestOfList.class, "bestOfList", "/feeds/bestof_list.xml");
		ListView listView = (ListView) bestOfList.findViewById(R.id.listView);
		// the museum has no coordinates, so it comes last
		assertEquals(Arrays.asList("Lake walk", "Härmelekopf summit", "Wildmoos hut", "Village museum"), GuideRunner.rows(listView, R.id.textViewTitle, 4));
		// Button 0 sorts A-Z and button 2 shows the map.
		LinearLayout buttons = (LinearLayout) bestOfList.findViewById(R.id.linearLayoutButtons);
		buttons.getChildAt(0).performClick();
		// A-Z by the locale's collation: the umlaut sorts with its base letter
		assertEquals(Arrays.asList("Härmelekopf summit", "Lake walk", "Village museum", "Wildmoos hut"), AppRunner.listTexts(listView, R.id.textViewTitle));
		// The positions refer to the A-Z order: 0 is the summit, which opens RoutesDetail, and 2
		// is the museum, which opens Web, so each tip's type picks the screen.
		listView.performItemClick(null, 0, 0);
		assertEquals(RoutesDetail.class.getName(), GuideRunner.nextStarted(bestOfList).getComponent().getClassName());
		listView.performItemClick(null, 2, 0);
		assertEquals(Web.class.getName(), GuideRunner.nextStarted(bestOfList).getComponent().getClassName());

		buttons.getChildAt(2).performClick();
		SupportMapFragment mapFragment = (SupportMapFragment) bestOfList.getSupportFragmentManager().findFragmentById(R.id.map);
		GoogleMap googleMap = mapFragment.getMap();
		// Markers are added asynchronously; four means the user plus the three tips that have
		// coordinates.
		AppRunner.idleUntil(() -> googleMap.getMarkers().size() == 4, 10000);
		// the user, then a pin for each tip with coordinates, by distance
		assertEquals(Arrays.asList(null, "Lake walk", "Härmelekopf summit", "Wildmoos hut"), GuideRunner.markerTitles(googleMap));
		// Marker 3 is the farthest tip, Wildmoos hut, and its info window opens that tip's detail
		// feed.
		GuideRunner.clickInfoWindow(mapFragment, googleMap.getMarkers().get(3));
		assertEquals(GuideRunner.BASE + "/feeds/bestof_detail_hut.xml", GuideRunner.nextStarted(bestOfList).getStringExtra("url"));
	}

	@Test
	public void searchFiltersTheListAndThePins() throws Exception {
		BestOfList bestOfList = GuideRunner.open(BestOfList.class, "bestOfList", "/feeds/bestof_list.xml");
		ListView listView = (ListView) bestOfList.findViewById(R.id.listView);
		// All four rows must be loaded before the map opens, so that its pins cover every tip.
		GuideRunner.rows(listView, R.id.textViewTitle, 4);
		((LinearLayout) bestOfList.findViewById(R.id.linearLayoutButtons)).getChildAt(2).performClick();
		GoogleMap googleMap = ((SupportMapFragment) bestOfList.getSupportFragmentManager().findFragmentById(R.id.map)).getMap();
		AppRunner.idleUntil(() -> googleMap.getMarkers().size() == 4, 10000);

		GuideRunner.search(bestOfList, "dumplings");
		// The search keeps the user's marker and leaves only the tip that matches, so the count
		// drops from 4 to 2.
		AppRunner.idleUntil(() -> googleMap.getMarkers().size() == 2, 10000);
		assertEquals(Arrays.asList(null, "Wildmoos hut"), GuideRunner.markerTitles(googleMap));
		assertEquals(Arrays.asList("Wildmoos hut"), AppRunner.listTexts(listView, R.id.textViewTitle));
	}

	@Test
	public void distancesInTheUsersUnits() throws Exception {
		BestOfList bestOfList = GuideRunner.open(BestOfList.class, "bestOfList", "/feeds/bestof_list.xml");
		ListView listView = (ListView) bestOfList.findViewById(R.id.listView);
		GuideRunner.rows(listView, R.id.textViewTitle, 4);
		// miles by default in the US
		assertEquals(Arrays.asList("0.5 mi", "1.8 mi", "2.3 mi", ""), AppRunner.listTexts(listView, R.id.textViewDistance));

		// The list is opened again after the update, because the first one already formatted its
		// rows in miles.
		RuntimeEnvironment.getApplication().getSharedPreferences("sharedPreferences", Context.MODE_PRIVATE).edit().putString("distance", "kilometers").commit();
		UnitsManager.update();
		bestOfList = GuideRunner.open(BestOfList.class, "bestOfList", "/feeds/bestof_list.xml");
		listView = (ListView) bestOfList.findViewById(R.id.listView);
		GuideRunner.rows(listView, R.id.textViewTitle, 4);
		assertEquals(Arrays.asList("0.8 km", "2.9 km", "3.7 km", ""), AppRunner.listTexts(listView, R.id.textViewDistance));
	}

	@Test
	public void missingFeedShowsTheMessage() throws Exception {
		BestOfList bestOfList = GuideRunner.open(BestOfList.class, "bestOfList", "/feeds/bestof_missing.xml");
		View message = bestOfList.findViewById(R.id.linearLayoutMessage);
		AppRunner.idleUntil(() -> message.getVisibility() == View.VISIBLE, 10000);
		// Once the message shows, the loading view is hidden as well.
		assertEquals(View.GONE, bestOfList.findViewById(R.id.linearLayoutLoading).getVisibility());
	}
}
