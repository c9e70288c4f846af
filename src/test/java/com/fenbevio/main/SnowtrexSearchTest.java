/*
 * Builds the holiday search fragment through AppSectionsPagerAdapter, attaches it to a plain
 * FragmentActivity and drives it against the local BackendServer. The steps are the search click
 * with nothing chosen, a duration choice, typing into the destination field, picking an
 * autocomplete row and the final search. Each step waits on the main looper through
 * AppRunner.idleUntil because the fragment's loads complete later. The last check reads the
 * activity that the host was asked to start.
 */
package com.fenbevio.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.fenbevio.snowtrex.snowtrexbookinglist.SnowtrexBookingList;
import com.fenbevio.snowtrex.snowtrexsearch.SnowtrexAutocompleteItem;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import fenbevio.iseefeld.R;
import server.BackendServer;

/**
 * The holiday search tab (type snowtrexSearch, headerUrl snowtrex_search.xml in home.json). The tab's
 * fragment is hosted here as CoverPicture's pager makes it, with a CoverPicture as the pager's context.
 */
@RunWith(RobolectricTestRunner.class)
public class SnowtrexSearchTest {

	/**
	 * The tab url and the expected offers url are both built on this base.
	 */
	private static final String BASE = "http://localhost:8377";

	private BackendServer backendServer;

	@Before
	public void setUp() throws Exception {
		backendServer = BackendServer.start();
	}

	@After
	public void tearDown() {
		// Runs even when an assertion fails, so the server is stopped after every test.
		backendServer.stop();
	}

	private static String text(View view, int id) {
		return ((TextView) view.findViewById(id)).getText().toString();
	}

	@Test
	public void theSearchFollowsDurationDestinationAndOpensTheOffers() throws Exception {
		// Built but not set up; it serves only as the adapter's context and for reading strings.
		CoverPicture coverPicture = Robolectric.buildActivity(CoverPicture.class).get();
		List<Tab> tabs = new ArrayList<Tab>();
		tabs.add(new Tab("Holidays", null, BASE + "/feeds/snowtrex_search.xml", null, new ArrayList<MainListItem>(), "snowtrexSearch", null, null, null, 0, 0, 0));
		FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
		Fragment fragment = new AppSectionsPagerAdapter(host.getSupportFragmentManager(), coverPicture, tabs, 720, null, null, null).getItem(0);
		host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commit();
		// Runs the commit now rather than on a later looper pass, so getView returns the created
		// view.
		host.getSupportFragmentManager().executePendingTransactions();
		View view = fragment.getView();
		assertTrue(AppRunner.idleUntil(() -> view.findViewById(R.id.frameLayoutLoading).getVisibility() == View.GONE, 10000));
		assertEquals("Any length", text(view, R.id.textViewDurationButton));
		assertEquals("Any day", text(view, R.id.textViewArrivalButton));

		// nothing chosen: the backend's search url has no parameters, and the user is asked for one
		view.findViewById(R.id.frameLayoutSearch).performClick();
		assertEquals(coverPicture.getString(R.string.choose_at_least_one_parameter_to_narrow_down_your_search),
				((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.textViewText)).getText().toString());
		ShadowDialog.getLatestDialog().dismiss();

		((AppSectionsPagerAdapter.FragmentSnowtrexSearch) fragment).dialogResult(0, 1); // duration "1 week"
		// The button text changes only after the fragment has handled the choice, so the test
		// waits for it.
		assertTrue(AppRunner.idleUntil(() -> text(view, R.id.textViewDurationButton).equals("1 week"), 10000));

		// the backend offers the destinations with one-week offers whose name holds the text
		((EditText) view.findViewById(R.id.editTextSearch)).setText("tyr");
		ListView autocomplete = (ListView) view.findViewById(R.id.listViewAutocomplete);
		// an answer to an earlier state of the field may come first: wait for the one to "tyr"
		assertTrue(AppRunner.idleUntil(() -> autocomplete.getAdapter() != null && autocomplete.getAdapter().getCount() > 0
				&& ((SnowtrexAutocompleteItem) autocomplete.getAdapter().getItem(0)).getTitle().equals("#Regions"), 10000));
		List<String> destinations = new ArrayList<String>();
		for (int i = 0; i < autocomplete.getAdapter().getCount(); i++) {
			destinations.add(((SnowtrexAutocompleteItem) autocomplete.getAdapter().getItem(i)).getTitle());
		}
		// The first row carries the title #Regions, which puts Tyrol at position 1.
		assertEquals(Arrays.asList("#Regions", "Tyrol", "South Tyrol"), destinations);
		// Position 1 and id 1 pick Tyrol, the row after #Regions.
		autocomplete.performItemClick(null, 1, 1);
		// Picking a destination starts a second load behind frameLayoutLoadingSearch, and the
		// field holds the chosen title once that load ends.
		assertTrue(AppRunner.idleUntil(() -> view.findViewById(R.id.frameLayoutLoadingSearch).getVisibility() == View.GONE, 10000));
		assertEquals("Tyrol", text(view, R.id.editTextSearch));

		view.findViewById(R.id.frameLayoutSearch).performClick();
		// The fragment starts the offers screen through its host, so the intent is read from the
		// host's shadow.
		Intent offers = shadowOf(host).getNextStartedActivity();
		assertEquals(SnowtrexBookingList.class.getName(), offers.getComponent().getClassName());
		// The chosen destination and duration become the query: Tyrol as region=tyrol and "1 week"
		// as duration=7.
		assertEquals(BASE + "/feeds/snowtrex_booking_list.xml?region=tyrol&duration=7", offers.getStringExtra("url"));
	}
}
