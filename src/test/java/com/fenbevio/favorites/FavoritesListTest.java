/*
 * Seeds the "favorites" preferences with four entries, opens the favorites list and checks four
 * things. The list sorts titles by the language's collation, opens the right screen for a row,
 * filters on the search text ignoring case, and removes an entry through the long-press dialog.
 * Removal is checked both on screen and in the three stored strings. Each string must drop the
 * same index and keep the saving order.
 */
package com.fenbevio.favorites;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.EditText;
import android.widget.ListView;

import com.fenbevio.R;
import com.fenbevio.events.EventsDetail;
import com.fenbevio.main.AppRunner;
import com.fenbevio.manager.TypeManager;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** What the detail screens saved in the prefs "favorites": sorted, opened, searched and removed. */
@RunWith(RobolectricTestRunner.class)
public class FavoritesListTest {

	/**
	 * Joins the entries within each stored string. Titles, types and urls are parallel lists, so
	 * the entries at one index in all three belong together.
	 */
	private static final String SEPARATOR = ";,:#";
	private static final String BASE = "http://localhost:8377/feeds/";

	@Test
	public void favoritesSortedOpenedSearchedAndRemoved() throws Exception {
		// As the detail screens store them: in the order saved, three lists joined by the separator
		SharedPreferences favorites = RuntimeEnvironment.getApplication().getSharedPreferences("favorites", Context.MODE_PRIVATE);
		// commit() completes the write before returning, so the activity built below reads all
		// four entries.
		favorites.edit()
				.putString("titles", String.join(SEPARATOR, "Lake walk", "Ski opening", "Älpele hut", "Village guide"))
				.putString("types", String.join(SEPARATOR, "bestOfDetail", "eventsDetail", "bestOfDetail", "web"))
				.putString("urls", String.join(SEPARATOR, BASE + "bestof_detail.xml", BASE + "events_detail.xml", BASE + "bestof_alpele.xml", BASE + "guide.html"))
				.commit();

		Intent intent = TypeManager.getInstance(RuntimeEnvironment.getApplication()).getIntent("favorites", "", "Favorites", -1, -1, null);
		FavoritesList activity = Robolectric.buildActivity(FavoritesList.class, intent).setup().get();
		ListView listView = (ListView) activity.findViewById(R.id.listView);
		// Waits up to ten seconds for the list to get an adapter and asserts that it did.
		assertTrue(AppRunner.idleUntil(() -> listView.getAdapter() != null, 10000));
		// A to Z by the language's rules: Ä goes with A
		assertEquals(Arrays.asList("Älpele hut", "Lake walk", "Ski opening", "Village guide"), AppRunner.listTexts(listView, R.id.textViewTitle));

		// In sorted order, position 2 is "Ski opening", stored with type eventsDetail. The click
		// must therefore start EventsDetail with that entry's URL.
		listView.performItemClick(null, 2, 2);
		Intent opened = shadowOf(activity).getNextStartedActivity();
		assertEquals(EventsDetail.class.getName(), opened.getComponent().getClassName());
		assertEquals(BASE + "events_detail.xml", opened.getStringExtra("url"));

		EditText search = (EditText) activity.findViewById(R.id.editText);
		// Upper-case "WALK" still finds "Lake walk", so the match ignores case.
		search.setText("WALK");
		assertTrue(AppRunner.idleUntil(() -> listView.getAdapter().getCount() == 1, 10000));
		assertEquals(Arrays.asList("Lake walk"), AppRunner.listTexts(listView, R.id.textViewTitle));

		// Held down, then "Remove" in the dialog
		listView.getOnItemLongClickListener().onItemLongClick(listView, null, 0, 0);
		// The long press was on position 0 of the filtered list, "Lake walk", which was the first
		// entry saved.
		ShadowDialog.getLatestDialog().findViewById(R.id.frameLayoutLeft).performClick();
		// The search "WALK" still applies, so removing its only match leaves no rows.
		assertEquals(0, listView.getAdapter().getCount());
		// Index 0 is dropped from all three stored lists. The rest keep the order they were saved
		// in, not the A-to-Z order shown on screen.
		assertEquals(String.join(SEPARATOR, "Ski opening", "Älpele hut", "Village guide"), favorites.getString("titles", null));
		assertEquals(String.join(SEPARATOR, "eventsDetail", "bestOfDetail", "web"), favorites.getString("types", null));
		assertEquals(String.join(SEPARATOR, BASE + "events_detail.xml", BASE + "bestof_alpele.xml", BASE + "guide.html"), favorites.getString("urls", null));

		search.setText("");
		// Clearing the search text brings back the three remaining favorites, sorted again.
		assertTrue(AppRunner.idleUntil(() -> listView.getAdapter().getCount() == 3, 10000));
		assertEquals(Arrays.asList("Älpele hut", "Ski opening", "Village guide"), AppRunner.listTexts(listView, R.id.textViewTitle));
	}
}
