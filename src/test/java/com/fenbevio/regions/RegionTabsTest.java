/*
 * Tests the winter and summer region tabs that CoverPicture builds from the home config served by
 * RegionsBackend. Each test starts on the first tab and reads rows through the Regions helpers. It
 * then drives the filter menu, whose entries sort, filter, show the map or list the favorites. The
 * favorites are kept as ";"-joined ids in the shared preferences. Where a test sets the position
 * or units, it does so before start, because the rows are formatted and ordered when the tab first
 * loads.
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
import com.fenbevio.main.CoverPicture;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.Marker;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import fenbevio.iseefeld.R;
import server.BackendServer;
import server.RegionsBackend;

/** The winter and summer region tabs that CoverPicture builds from the config, on the backend's lists. */
@RunWith(RobolectricTestRunner.class)
public class RegionTabsTest {

	/**
	 * Every test assigns this in start before anything can fail, so the teardown stops it without
	 * a null check.
	 */
	private BackendServer server;

	@After
	public void stop() {
		server.stop();
	}

	/**
	 * Starts a backend whose config puts this tab first, then launches CoverPicture and waits for
	 * rows.
	 */
	private CoverPicture start(String tab) throws Exception {
		server = RegionsBackend.startWithTabs(tab);
		return Regions.startOnTab();
	}

	/** Picks an entry of the tab's filter menu (the button at the bottom left) and waits for the list it shows. */
	private static ListView choose(CoverPicture coverPicture, int entry, int rows) throws InterruptedException {
		// Clicks the menu entry and waits up to 15 s for exactly this many rows. If the count
		// never matches, the caller's own assertions fail.
		shadowOf((ListView) Regions.page(coverPicture).findViewById(R.id.listViewFilter)).performItemClick(entry);
		ListView listView = (ListView) Regions.page(coverPicture).findViewById(R.id.listView);
		AppRunner.idleUntil(() -> shown(listView) == rows, 15000);
		return listView;
	}

	@Test
	public void winterTabShowsTheNearestResortFirstAndOpensItsDetail() throws Exception {
		Regions.units("celsius", "kilometers");
		// This position lies 0.4 km from Kühtai, which therefore sorts first by distance.
		Regions.at(47.2130, 11.0250);
		CoverPicture coverPicture = start("winterregionsview");
		ListView listView = (ListView) Regions.page(coverPicture).findViewById(R.id.listView);

		assertEquals(Arrays.asList("Kühtai", "Gschwandtkopf", "Seefeld Rosshütte"), names(listView));
		View row = listView.getAdapter().getView(0, null, listView);
		assertEquals("↔ 0.4 km", text(row, R.id.textViewDistance));
		// Lifts appear as open/total.
		assertEquals("9/12", text(row, R.id.textViewLifts));
		assertEquals("80-160 cm", text(row, R.id.textViewSnow));
		assertEquals("40 cm", text(row, R.id.textViewSnowForecast));
		// The temperature range is formatted in the chosen Celsius units.
		assertEquals("-12/-5 °C", text(row, R.id.textViewTemperature));
		// a closed resort with no open lift shows its total only
		assertEquals("4", text(listView.getAdapter().getView(1, null, listView), R.id.textViewLifts));

		shadowOf(listView).performItemClick(0);
		// The tab is a fragment, so the detail is started from its host activity CoverPicture.
		Intent intent = shadowOf(coverPicture).getNextStartedActivity();
		assertEquals(WinterRegionsDetail.class.getName(), intent.getComponent().getClassName());
		assertEquals(BASE + "/feeds/winter_region_3.xml", intent.getStringExtra("url"));
	}

	@Test
	public void winterTabSortsByEachFilterAndPinsTheResortsOnTheMap() throws Exception {
		Regions.at(47.2130, 11.0250);
		CoverPicture coverPicture = start("winterregionsview");
		// the menu's list entries: A-Z, open lifts, snow depth, fresh snow, snow forecast, weather, distance
		assertEquals(Arrays.asList("Gschwandtkopf", "Kühtai", "Seefeld Rosshütte"), names(choose(coverPicture, 0, 3)));
		assertEquals(Arrays.asList("Seefeld Rosshütte", "Kühtai", "Gschwandtkopf"), names(choose(coverPicture, 1, 3)));
		assertEquals(Arrays.asList("Kühtai", "Seefeld Rosshütte", "Gschwandtkopf"), names(choose(coverPicture, 2, 3)));
		assertEquals(Arrays.asList("Seefeld Rosshütte", "Gschwandtkopf", "Kühtai"), names(choose(coverPicture, 3, 3)));
		assertEquals(Arrays.asList("Kühtai", "Seefeld Rosshütte", "Gschwandtkopf"), names(choose(coverPicture, 4, 3)));
		assertEquals(Arrays.asList("Gschwandtkopf", "Seefeld Rosshütte", "Kühtai"), names(choose(coverPicture, 5, 3)));
		assertEquals(Arrays.asList("Kühtai", "Gschwandtkopf", "Seefeld Rosshütte"), names(choose(coverPicture, 6, 3)));

		// Entry 7 follows the seven sort entries 0 to 6 and switches the page to the map.
		choose(coverPicture, 7, 3);
		SupportMapFragment map = (SupportMapFragment) Regions.tab(coverPicture).getChildFragmentManager().findFragmentByTag("mapFragmentTag");
		// Four markers are expected: the user's position and one per resort.
		AppRunner.idleUntil(() -> map.getMap().getMarkers().size() == 4, 5000);
		List<String> pins = new ArrayList<String>();
		for (Marker marker : map.getMap().getMarkers()) {
			pins.add(marker.getTitle());
		}
		// the user's position, then a pin per resort
		assertEquals(Arrays.asList(null, "Kühtai", "Gschwandtkopf", "Seefeld Rosshütte"), pins);
		// While the map is shown, the list container is hidden.
		assertEquals(View.GONE, Regions.page(coverPicture).findViewById(R.id.linearLayoutList).getVisibility());
	}

	@Test
	public void winterTabSearchesTheKeywordsAndKeepsFavoritesInThePreferences() throws Exception {
		// a resort no longer listed, whose id holds the id of the one added below
		RuntimeEnvironment.getApplication().getSharedPreferences("sharedPreferences", Context.MODE_PRIVATE).edit().putString("favoritesWinter", ";12").commit();
		CoverPicture coverPicture = start("winterregionsview");
		ListView listView = (ListView) Regions.page(coverPicture).findViewById(R.id.listView);
		EditText search = (EditText) Regions.page(coverPicture).findViewById(R.id.editTextSearch);
		// A search action on the field filters by keyword. Gschwandtkopf matches "seefeld" too,
		// even though its name does not contain the word.
		search.setText("seefeld");
		search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		AppRunner.idleUntil(() -> shown(listView) == 2, 5000);
		assertEquals(Arrays.asList("Seefeld Rosshütte", "Gschwandtkopf"), names(listView));

		// Adds the second search result, Gschwandtkopf, to the favorites.
		Regions.longPressAndConfirm(listView, 1);
		// Gschwandtkopf's id 2 is appended even though ";12" contains the digit 2, so ids are
		// compared whole, not by substring.
		assertEquals(";12;2", RuntimeEnvironment.getApplication().getSharedPreferences("sharedPreferences", Context.MODE_PRIVATE).getString("favoritesWinter", null));
		// the favorites entry is the menu's last one
		ListView favorites = choose(coverPicture, 10, 1);
		assertEquals(Arrays.asList("Gschwandtkopf"), names(favorites));
		// The empty-favorites hint is hidden while the favorites list has rows.
		assertEquals(View.GONE, Regions.page(coverPicture).findViewById(R.id.textViewFavorites).getVisibility());
	}

	@Test
	public void summerTabFiltersByCategoryAndAddsAndRemovesFavorites() throws Exception {
		CoverPicture coverPicture = start("summerregionsview");
		ListView listView = (ListView) Regions.page(coverPicture).findViewById(R.id.listView);
		assertEquals(Arrays.asList("Seefeld Plateau", "Leutasch Valley", "Zirl Vineyards"), names(listView));
		View row = listView.getAdapter().getView(1, null, listView);
		assertEquals("Climbing gardens and gorge", text(row, R.id.textViewSubtitle));
		// The second summer row has a weather warning, shown by its icon.
		assertEquals(View.VISIBLE, row.findViewById(R.id.imageViewWeatherWarning).getVisibility());

		// the menu's categories: mountain, lake, wine, climbing after all and favorites
		assertEquals(Arrays.asList("Seefeld Plateau"), names(choose(coverPicture, 7, 1)));
		assertEquals(Arrays.asList("Leutasch Valley"), names(choose(coverPicture, 9, 1)));
		assertEquals(Arrays.asList("Seefeld Plateau", "Leutasch Valley"), names(choose(coverPicture, 6, 2)));
		ListView all = choose(coverPicture, 4, 3);

		// Row 2 of the full list, Zirl Vineyards, is added to the summer favorites.
		Regions.longPressAndConfirm(all, 2);
		ListView favorites = choose(coverPicture, 5, 1);
		assertEquals(Arrays.asList("Zirl Vineyards"), names(favorites));
		// Removing the favorite from the favorites view itself empties that list.
		Regions.longPressAndConfirm(favorites, 0);
		AppRunner.idleUntil(() -> shown((ListView) Regions.page(coverPicture).findViewById(R.id.listView)) == 0, 5000);
		// After the only favorite is removed, the preference is an empty string rather than
		// removed.
		assertEquals("", RuntimeEnvironment.getApplication().getSharedPreferences("sharedPreferences", Context.MODE_PRIVATE).getString("favoritesSummer", null));
		// With no favorites left, the hint text becomes visible.
		assertEquals(View.VISIBLE, Regions.page(coverPicture).findViewById(R.id.textViewFavorites).getVisibility());

		ListView list = choose(coverPicture, 4, 3);
		// Row 1 of the full list is Leutasch Valley, whose detail reads summer_region_2.
		shadowOf(list).performItemClick(1);
		Intent intent = shadowOf(coverPicture).getNextStartedActivity();
		assertEquals(SummerRegionsDetail.class.getName(), intent.getComponent().getClassName());
		assertEquals(BASE + "/feeds/summer_region_2.xml", intent.getStringExtra("url"));
	}

	/**
	 * Reads a row's text view as a plain string.
	 */
	private static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}
}
