/*
 * Opens best-of detail screens the way the overview does and waits for their loading view to go
 * before checking anything. It then reads the texts, links and badge, and follows the intents that
 * taps start in the order they were queued. Favourites are kept in the "favorites" preferences as
 * three parallel strings (urls, titles, types) joined by ";,:#", and the last two tests check that
 * these stay aligned when a tip is added or removed.
 */
package com.fenbevio.bestof;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.fenbevio.main.AppRunner;
import com.fenbevio.map.Map;
import com.fenbevio.picturegallery.PictureGallery;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import fenbevio.iseefeld.R;
import server.BackendServer;

@RunWith(RobolectricTestRunner.class)
public class BestOfDetailTest {

	/**
	 * Full urls, built the way GuideRunner.open builds them from BASE, so they match what the
	 * favourites store.
	 */
	private static final String LAKE = GuideRunner.BASE + "/feeds/bestof_detail.xml";
	private static final String HUT = GuideRunner.BASE + "/feeds/bestof_detail_hut.xml";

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
	public void tipWithGalleryMapLinksAndBadge() throws Exception {
		BestOfDetail detail = open("/feeds/bestof_detail.xml");
		assertEquals("Lake walk", text(detail, R.id.textViewTitle));
		assertEquals("Seepromenade, 6100 Seefeld in Tirol", text(detail, R.id.textViewAddress));
		ViewGroup links = (ViewGroup) detail.findViewById(R.id.linearLayoutLinks);
		// a link without its own text shows its url
		assertEquals("Wildmoos hut", ((TextView) ((ViewGroup) links.getChildAt(0)).getChildAt(0)).getText().toString());
		assertEquals(GuideRunner.BASE + "/feeds/routes_detail.xml", ((TextView) ((ViewGroup) links.getChildAt(1)).getChildAt(0)).getText().toString());
		ViewGroup elements = (ViewGroup) detail.findViewById(R.id.linearLayoutElements);
		// Index 1 is the second element row.
		assertEquals("Call the lido", ((TextView) elements.getChildAt(1).findViewById(R.id.textViewTitle)).getText().toString());
		assertEquals(View.VISIBLE, detail.findViewById(R.id.frameLayoutBadgeRight).getVisibility());

		View loadingImage = detail.findViewById(R.id.frameLayoutLoadingImage);
		// The header is tapped only once the loading picture is gone, so the gallery is started
		// after the pictures have loaded.
		AppRunner.idleUntil(() -> loadingImage.getVisibility() == View.GONE, 10000);
		detail.findViewById(R.id.frameLayoutHeader).performClick();
		// nextStarted takes the oldest intent not yet read, so each call returns the next screen
		// started.
		Intent gallery = GuideRunner.nextStarted(detail);
		assertEquals(PictureGallery.class.getName(), gallery.getComponent().getClassName());
		// Urls and captions come as parallel arrays: caption i belongs to picture i.
		assertArrayEquals(new String[] {GuideRunner.BASE + "/images/bestof_lake.png", GuideRunner.BASE + "/images/bestof_lake_shore.png"}, gallery.getStringArrayExtra("urls"));
		assertArrayEquals(new String[] {"The Wildsee in the morning", "The south shore"}, gallery.getStringArrayExtra("captions"));

		// the map button comes first, before the feed's buttons
		button(detail, 0).performClick();
		Intent map = GuideRunner.nextStarted(detail);
		assertEquals(Map.class.getName(), map.getComponent().getClassName());
		// A tolerance of 1e-9 treats the coordinates as exact.
		assertEquals(47.3236, map.getDoubleExtra("latitude", 0), 1e-9);
		assertEquals(11.1867, map.getDoubleExtra("longitude", 0), 1e-9);
		assertEquals("Once round the Wildsee, flat and shady", map.getStringExtra("subTitle"));

		links.getChildAt(0).performClick();
		Intent link = GuideRunner.nextStarted(detail);
		assertEquals(BestOfDetail.class.getName(), link.getComponent().getClassName());
		// A link to another best-of feed opens the same screen type with that feed's url.
		assertEquals(HUT, link.getStringExtra("url"));
		detail.findViewById(R.id.frameLayoutBadgeRightSelector).performClick();
		assertEquals(BestOfList.class.getName(), GuideRunner.nextStarted(detail).getComponent().getClassName());
	}

	@Test
	public void favoritesKeepUrlsTitlesAndTypesAligned() throws Exception {
		BestOfDetail lake = open("/feeds/bestof_detail.xml");
		// Button 1 toggles the favourite, because the map button is at 0.
		button(lake, 1).performClick();
		BestOfDetail hut = open("/feeds/bestof_detail_hut.xml");
		button(hut, 1).performClick();
		SharedPreferences favorites = RuntimeEnvironment.getApplication().getSharedPreferences("favorites", Context.MODE_PRIVATE);
		// Entries are kept in the order they were added, joined by ";,:#".
		assertEquals(LAKE + ";,:#" + HUT, favorites.getString("urls", null));
		assertEquals("Lake walk;,:#Wildmoos hut", favorites.getString("titles", null));

		// tapping again removes the tip from all three lists
		button(lake, 1).performClick();
		// When the first of two entries is removed, no separator is left over.
		assertEquals(HUT, favorites.getString("urls", null));
		assertEquals("Wildmoos hut", favorites.getString("titles", null));
		// The types list shrinks in step with the others, leaving the hut's single type.
		assertEquals("bestOfDetail", favorites.getString("types", null));
	}

	@Test
	public void aTipWhoseUrlIsPartOfAStoredOneIsAddedBesideIt() throws Exception {
		SharedPreferences favorites = RuntimeEnvironment.getApplication().getSharedPreferences("favorites", Context.MODE_PRIVATE);
		// commit writes synchronously, so the stored entry is there before the screen opens; its
		// url is LAKE followed by a query.
		favorites.edit().putString("urls", LAKE + "?v=2").putString("titles", "Old lake walk").putString("types", "bestOfDetail").commit();
		button(open("/feeds/bestof_detail.xml"), 1).performClick();
		// A stored url that only contains LAKE does not count as the same tip, so LAKE is added
		// after it, with its title at the same place.
		assertEquals(LAKE + "?v=2;,:#" + LAKE, favorites.getString("urls", null));
		assertEquals("Old lake walk;,:#Lake walk", favorites.getString("titles", null));
	}

	private static BestOfDetail open(String path) throws InterruptedException {
		BestOfDetail detail = GuideRunner.open(BestOfDetail.class, "bestOfDetail", path);
		View loading = detail.findViewById(R.id.frameLayoutLoading);
		// Returns after at most 10 s even if loading is still showing; the caller's assertions
		// then fail instead.
		AppRunner.idleUntil(() -> loading.getVisibility() == View.GONE, 10000);
		return detail;
	}

	private static String text(BestOfDetail detail, int id) {
		return ((TextView) detail.findViewById(id)).getText().toString();
	}

	/** The tappable part of the button at this place in the button row. */
	private static View button(BestOfDetail detail, int index) {
		// Each button is a ViewGroup, and its child at index 1 receives the taps.
		return ((ViewGroup) ((ViewGroup) detail.findViewById(R.id.linearLayoutButtons)).getChildAt(index)).getChildAt(1);
	}
}
