/*
 * Drives the simple winter regions list end to end against a local backend. It stores the detail
 * URL prefix in shared preferences and opens the list through TypeManager, as a config item would.
 * It then checks the rows in order with their subtitle and temperature, narrows them with a
 * keyword search and follows the chosen row into the resort detail. JUnit builds a new instance
 * for each test method, so the server started in the constructor is per test and is stopped after
 * it.
 */
package com.fenbevio.regions;

import static com.fenbevio.regions.Regions.BASE;
import static com.fenbevio.regions.Regions.names;
import static com.fenbevio.regions.Regions.shown;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.fenbevio.main.AppRunner;
import com.fenbevio.manager.TypeManager;

import java.util.Arrays;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import fenbevio.iseefeld.R;
import server.BackendServer;

/** The simple winter regions list (type simpleWinterRegionsList) and the resort detail that it opens. */
@RunWith(RobolectricTestRunner.class)
public class WinterRegionsListTest {

	private final BackendServer server;

	public WinterRegionsListTest() throws Exception {
		server = BackendServer.start();
	}

	@After
	public void stop() {
		server.stop();
	}

	@Test
	public void listSearchesTheKeywordsAndOpensTheResortByItsId() throws Exception {
		// CoverPicture keeps appInformation.winterRegionsDetailUrl of the config in the preferences
		RuntimeEnvironment.getApplication().getSharedPreferences("sharedPreferences", Context.MODE_PRIVATE).edit()
				.putString("winterRegionsDetailUrl", BASE + "/feeds/winter_region?id=").commit();
		Regions.at(47.2130, 11.0250);
		// Builds the intent exactly as a config item of type simpleWinterRegionsList would, so the
		// activity takes its feed URL and its title from it.
		Intent intent = TypeManager.getInstance(RuntimeEnvironment.getApplication()).getIntent("simpleWinterRegionsList", BASE + "/feeds/winter_regions_simple.xml", "Resorts", -1, -1, null);
		WinterRegionsList activity = Robolectric.buildActivity(WinterRegionsList.class, intent).setup().get();
		ListView listView = (ListView) activity.findViewById(R.id.listView);
		// The rows appear only after the feed has loaded, so the test idles until at least one is
		// shown, with 10000 as the limit.
		AppRunner.idleUntil(() -> shown(listView) > 0, 10000);
		assertEquals(Arrays.asList("Seefeld Rosshütte", "Gschwandtkopf", "Kühtai"), names(listView));
		// Position 2 is Kühtai, the third name above; its subtitle joins the place name and the
		// distance, here 0.4 km.
		View row = listView.getAdapter().getView(2, null, listView);
		assertEquals("Sellrain, 0.4 km", ((TextView) row.findViewById(R.id.textViewSubTitle)).getText().toString());
		assertEquals("-5 °C", ((TextView) row.findViewById(R.id.textViewTemperature)).getText().toString());

		// Tapping the search frame brings up the search field; the query is then submitted through
		// the editor's search action, as the keyboard's search key would.
		activity.findViewById(R.id.frameLayoutSearch).performClick();
		EditText search = (EditText) activity.findViewById(R.id.editTextSearch);
		search.setText("freeride");
		search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		// Only Kühtai matches freeride, so the list shrinks to a single row.
		AppRunner.idleUntil(() -> shown(listView) == 1, 5000);
		assertEquals(Arrays.asList("Kühtai"), names(listView));

		shadowOf(listView).performItemClick(0);
		Intent detail = shadowOf(activity).getNextStartedActivity();
		assertEquals(WinterRegionsDetail.class.getName(), detail.getComponent().getClassName());
		// The detail URL is the prefix stored in the preferences with the resort's id appended,
		// here 3, so the id comes from the row and not from its position in the filtered list.
		assertEquals(BASE + "/feeds/winter_region?id=3", detail.getStringExtra("url"));
		Regions.savePlist();
		WinterRegionsDetail resort = Robolectric.buildActivity(WinterRegionsDetail.class, detail).setup().get();
		ListView rows = (ListView) resort.findViewById(R.id.listView);
		AppRunner.idleUntil(() -> shown(rows) > 0, 10000);
		// The detail screen is built from the captured intent and loads the resort from that URL;
		// its first row's title matches the tapped row.
		assertEquals("Kühtai", ((TextView) rows.getAdapter().getView(0, null, rows).findViewById(R.id.textViewTitle)).getText().toString());
	}
}
