/*
 * Tests the holiday offer screens against a local backend. The home list shows each home with its
 * lowest price, a search's offer list orders offers by price with their stay dates and star row,
 * and the detail lets an offer be dialled or kept as a favorite. The favorites list then requests
 * only the stored offer ids and removes one after a long tap, leaving the stored preference empty.
 * Every screen opens through the local open helper, which waits for the loading overlay to hide.
 */
package com.fenbevio.snowtrex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.fenbevio.main.AppRunner;
import com.fenbevio.manager.TypeManager;
import com.fenbevio.snowtrex.snowtrexbookinglist.SnowtrexBookingList;
import com.fenbevio.snowtrex.snowtrexdetail.SnowtrexDetail;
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

/** Holiday offers: the homes with their lowest price, a home's offers, the offer lists and the favorites. */
@RunWith(RobolectricTestRunner.class)
public class SnowtrexTest {

	/**
	 * The backend's base address; every feed path below is appended to it.
	 */
	private static final String BASE = "http://localhost:8377";

	private BackendServer backendServer;
	private final Context context = RuntimeEnvironment.getApplication();

	@Before
	public void setUp() throws Exception {
		backendServer = BackendServer.start();
	}

	@After
	public void tearDown() {
		backendServer.stop();
	}

	/** Opens the screen as TypeManager does for a config item of this type and url. */
	private <T extends Activity> T open(Class<T> screen, String type, String url) throws Exception {
		// assertTrue makes a loading overlay that never hides fail the test here, rather than in a
		// later assertion.
		T activity = Robolectric.buildActivity(screen, TypeManager.getInstance(context).getIntent(type, BASE + url, "", -1, -1, null)).setup().get();
		assertTrue(AppRunner.idleUntil(() -> activity.findViewById(R.id.frameLayoutLoading).getVisibility() == View.GONE, 10000));
		return activity;
	}

	@Test
	public void theHolidayListShowsEachHomeFromItsLowestPrice() throws Exception {
		SnowtrexList list = open(SnowtrexList.class, "snowtrexList", "/feeds/snowtrex_list.xml");
		ListView listView = (ListView) list.findViewById(R.id.listView);
		assertEquals(Arrays.asList("Hotel Tirolerhof", "Apartments Sonnalp", "Chalet Matterhornblick", "Residence Dolomiti"), AppRunner.listTexts(listView, R.id.textViewTitle));
		// The price column shows the lowest price of each home as bare numbers, in the same order
		// as the titles.
		assertEquals(Arrays.asList("649", "429", "1290", "489"), AppRunner.listTexts(listView, R.id.textViewPriceLabelPrice));
		// Position 1 is Apartments Sonnalp; its detail URL carries id=12, the detail that the
		// third test opens.
		listView.performItemClick(null, 1, 1);
		Intent detail = shadowOf(list).getNextStartedActivity();
		assertEquals(SnowtrexDetail.class.getName(), detail.getComponent().getClassName());
		assertEquals(BASE + "/feeds/snowtrex_detail.xml?id=12", detail.getStringExtra("url"));
	}

	@Test
	public void theOffersOfASearchComeCheapestFirstWithTheirDates() throws Exception {
		SnowtrexBookingList offers = open(SnowtrexBookingList.class, "snowtrexBookingList", "/feeds/snowtrex_booking_list.xml?country=at&duration=7");
		ListView listView = (ListView) offers.findViewById(R.id.listView);
		// The offers come cheapest first, 429, 649, 699, and one home appears twice with separate
		// offers.
		assertEquals(Arrays.asList("Apartments Sonnalp", "Hotel Tirolerhof", "Hotel Tirolerhof"), AppRunner.listTexts(listView, R.id.textViewTitle));
		assertEquals(Arrays.asList("429", "649", "699"), AppRunner.listTexts(listView, R.id.textViewPriceLabelPrice));
		// the dates of the stay follow the place, in the short date format
		assertEquals("Saalbach, Salzburger Land, 1/9/27 - 1/16/27", AppRunner.listTexts(listView, R.id.textViewSubTitle).get(0));
		// three and a half stars of the "sun" kind are drawn as three flakes and a half
		View row = listView.getAdapter().getView(0, null, listView);
		// Three whole symbols and one half make four child views.
		assertEquals(4, ((ViewGroup) row.findViewById(R.id.linearLayoutStars)).getChildCount());
	}

	@Test
	public void anOfferOfTheDetailIsCalledOrKeptAsFavorite() throws Exception {
		SnowtrexDetail detail = open(SnowtrexDetail.class, "snowtrexDetail", "/feeds/snowtrex_detail.xml?id=12");
		assertEquals("Apartments Sonnalp", ((TextView) detail.findViewById(R.id.textViewTitle)).getText().toString());
		assertEquals(View.VISIBLE, detail.findViewById(R.id.imageViewFlag2).getVisibility());
		ViewGroup elements = (ViewGroup) detail.findViewById(R.id.linearLayoutElements);
		// The detail lists two offers; the second one's dates and price are checked.
		assertEquals(2, elements.getChildCount());
		assertEquals("1/16/27 - 1/30/27", ((TextView) elements.getChildAt(1).findViewById(R.id.textViewSubTitle)).getText().toString());
		assertEquals("799", ((TextView) elements.getChildAt(1).findViewById(R.id.textViewPriceLabelPrice)).getText().toString());

		// Tapping the first offer opens a choice dialog, whose second entry is add to favorites.
		elements.getChildAt(0).performClick();
		TextView firstChoice = (TextView) ((ListView) ShadowDialog.getLatestDialog().findViewById(R.id.listViewList)).getAdapter()
				.getView(1, null, null).findViewById(R.id.textViewText);
		assertEquals(context.getString(R.string.add_to_favorites), firstChoice.getText().toString());
		// Choice 1 keeps the offer as a favorite and choice 0 then dials; the favorite must be
		// stored before the favorites list below reads it.
		detail.dialogResult(0, 1);
		detail.dialogResult(0, 0);
		Intent call = shadowOf(detail).getNextStartedActivity();
		assertEquals(Intent.ACTION_DIAL, call.getAction());
		assertEquals("tel:+43 1 2345 100", call.getData().toString()); // the booking line for a device outside AT, DE and CH
		// The call is also reported to the backend with offer id 1003, and since that request is
		// not there at once, the test waits for it.
		assertTrue(AppRunner.idleUntil(() -> backendServer.requests.contains("GET /feeds/snowtrex_call?offer_id=1003"), 5000));

		// the favorites list asks the backend for the kept offers only, and a long tap removes one
		SnowtrexBookingList favorites = open(SnowtrexBookingList.class, "snowtrexFavorites", "/feeds/snowtrex_booking_list.xml");
		ListView listView = (ListView) favorites.findViewById(R.id.listView);
		assertEquals(Arrays.asList("Apartments Sonnalp"), AppRunner.listTexts(listView, R.id.textViewTitle));
		// Only the stored id, 1003, is sent to the backend.
		assertTrue(backendServer.requests.contains("GET /feeds/snowtrex_booking_list.xml?offer_ids=1003"));
		// The long-click listener is invoked directly with a null view, and the dialog's choice 0
		// then removes the offer.
		listView.getOnItemLongClickListener().onItemLongClick(listView, null, 0, 0);
		favorites.dialogResult(0, 0);
		assertEquals(0, listView.getAdapter().getCount());
		// The default is also an empty string, so this holds whether offerIds is emptied or
		// removed.
		assertEquals("", context.getSharedPreferences("favoritesSnowtrex", Context.MODE_PRIVATE).getString("offerIds", ""));
	}
}
