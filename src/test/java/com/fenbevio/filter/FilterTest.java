/*
 * Opens the filter screen on filter.json from the local backend, picks categories in its grid,
 * optionally types a search text and presses search. search() waits for the progress dialog to
 * close. After that, either a SnowtrexList intent carrying the chosen parameters has been started,
 * or a dialog with a message is showing and nothing was started. The first test also follows the
 * results intent into SnowtrexList and reads its rows.
 */
package com.fenbevio.filter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.fenbevio.main.AppRunner;
import com.fenbevio.manager.TypeManager;
import com.fenbevio.snowtrex.snowtrexlist.SnowtrexList;

import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import fenbevio.iseefeld.R;
import server.BackendServer;

/** The filter search: categories from filter.json, the backend's count for them, then the results. */
@RunWith(RobolectricTestRunner.class)
public class FilterTest {

	/**
	 * Host and port of the local BackendServer; every feed URL here is built on it.
	 */
	private static final String BASE = "http://localhost:8377";

	private BackendServer backendServer;
	/**
	 * The application context, taken when the test instance is created, used to get TypeManager's
	 * intent.
	 */
	private final Context context = RuntimeEnvironment.getApplication();

	@Before
	public void setUp() throws Exception {
		backendServer = BackendServer.start();
	}

	@After
	public void tearDown() {
		backendServer.stop();
	}

	private Filter open() throws Exception {
		// The intent is built from type "filter", the feed URL and the title "Search", with the
		// remaining arguments at -1, -1 and null.
		Filter filter = Robolectric.buildActivity(Filter.class, TypeManager.getInstance(context).getIntent("filter", BASE + "/feeds/filter.json", "Search", -1, -1, null)).setup().get();
		assertTrue(AppRunner.idleUntil(() -> filter.findViewById(R.id.frameLayoutLoading).getVisibility() == View.GONE, 10000));
		return filter;
	}

	/**
	 * Clicks the first button in the row and takes the most recently shown dialog, which must be
	 * the one the click opened. It then waits up to ten seconds and asserts that the dialog has
	 * closed.
	 */
	private static void search(Filter filter) throws Exception {
		((ViewGroup) filter.findViewById(R.id.linearLayoutButtons)).getChildAt(0).performClick();
		Dialog progress = ShadowDialog.getLatestDialog();
		assertTrue(AppRunner.idleUntil(() -> !progress.isShowing(), 10000));
	}

	@Test
	public void theChosenCategoriesOpenTheResultsTheBackendCounted() throws Exception {
		Filter filter = open();
		assertEquals("Find your winter holiday", ((TextView) filter.findViewById(R.id.textViewTitle)).getText().toString());
		GridView grid = (GridView) filter.findViewById(R.id.gridView);
		// filter.json yields three categories, and cell 0 is Family.
		assertEquals(3, grid.getAdapter().getCount());
		assertEquals("Family", ((TextView) grid.getAdapter().getView(0, null, grid).findViewById(R.id.textViewText)).getText().toString());
		// Choosing a category only marks it; nothing is started until search() presses the button.
		grid.performItemClick(null, 0, 0);
		search(filter);
		Intent results = shadowOf(filter).getNextStartedActivity();
		assertEquals(SnowtrexList.class.getName(), results.getComponent().getClassName());
		// The results URL carries only the chosen category as family=1.
		assertEquals(BASE + "/feeds/snowtrex_list.xml?family=1", results.getStringExtra("url"));
		// The request the backend logged during the search also has available=1, so the backend's
		// count uses a different URL from the one handed to the results screen.
		assertTrue(backendServer.requests.contains("GET /feeds/snowtrex_list.xml?family=1&available=1"));

		SnowtrexList list = Robolectric.buildActivity(SnowtrexList.class, results).setup().get();
		assertTrue(AppRunner.idleUntil(() -> list.findViewById(R.id.frameLayoutLoading).getVisibility() == View.GONE, 10000));
		// Built from that same intent, the results list shows the two homes the backend returns
		// for family=1.
		assertEquals(Arrays.asList("Hotel Tirolerhof", "Residence Dolomiti"), AppRunner.listTexts((ListView) list.findViewById(R.id.listView), R.id.textViewTitle));
	}

	@Test
	public void theSearchTextNarrowsTheResultsAndNoneShowsTheFeedsMessage() throws Exception {
		Filter filter = open();
		GridView grid = (GridView) filter.findViewById(R.id.gridView);
		grid.performItemClick(null, 1, 1); // Wellness
		((EditText) filter.findViewById(R.id.searchBar).findViewById(R.id.editTextSearch)).setText("Zermatt, Valais");
		search(filter);
		// The search text is form-encoded after the category parameter: the comma becomes %2C and
		// the space becomes +.
		assertEquals(BASE + "/feeds/snowtrex_list.xml?wellness=1&q=Zermatt%2C+Valais", shadowOf(filter).getNextStartedActivity().getStringExtra("url"));

		// Grid choices add up, so Wellness stays chosen and Family joins it; the search text also
		// stays in its field.
		grid.performItemClick(null, 0, 0); // Family as well: no home is both, and has Zermatt in its name
		search(filter);
		// The previous intent was already taken off the queue, so null here means this search
		// started nothing.
		assertEquals(null, shadowOf(filter).getNextStartedActivity());
		// Instead, the latest dialog carries the no-match text.
		assertEquals("No holiday offers match your choice. Try fewer categories.",
				((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.textViewText)).getText().toString());
	}
}
