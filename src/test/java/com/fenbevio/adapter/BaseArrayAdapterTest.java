/*
 * Tests the filter of BaseArrayAdapter through an anonymous subclass that holds three items. The
 * filter helper runs one constraint, waits until the adapter reports that filtering is finished,
 * and returns the second word of each item that remains. The test checks that text before the "|"
 * in a constraint matches only an item's categories, that text after it matches only the keywords,
 * and that the empty constraint brings every item back.
 */
package com.fenbevio.adapter;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The list filter of the guide's adapters: "category|search" against items whose text is "keywords|categories". */
@RunWith(RobolectricTestRunner.class)
public class BaseArrayAdapterTest {

	/**
	 * getView returns null because no row is ever drawn, and only the filtered items and their
	 * count are read.
	 */
	private final BaseArrayAdapter<String> adapter = new BaseArrayAdapter<String>(RuntimeEnvironment.getApplication(), 0,
			new ArrayList<String>(Arrays.asList("Hotel Alpenrose Seefeld|hotel,wellness", "Pension Birkenhof Leutasch|pension", "Chalet Wildmoos|chalet,hotel"))) {
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			return null;
		}
	};

	private List<String> filter(String constraint) throws InterruptedException {
		adapter.getFilter().filter(constraint);
		// Results are published through the main looper, so it is idled between 10 ms sleeps, up
		// to 200 rounds or about 2 s. isFinished ends the loop early.
		for (int i = 0; i < 200 && !adapter.isFinished(); i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		List<String> shown = new ArrayList<String>();
		for (int i = 0; i < adapter.getCount(); i++) {
			// Splitting on space or "|" and taking index 1 gives the middle word, so "Hotel
			// Alpenrose Seefeld|hotel,wellness" becomes "Alpenrose".
			shown.add(adapter.getItem(i).split("[ |]")[1]);
		}
		return shown;
	}

	@Test
	public void keepsItemsByKeywordAndCategory() throws Exception {
		// A constraint without "|" searches the keywords, and the lower-case "leutasch" matching
		// "Leutasch" shows the match ignores case.
		assertEquals(Arrays.asList("Birkenhof"), filter("leutasch"));
		// "hotel|" has an empty search part, so only the category decides, and both items listing
		// hotel stay.
		assertEquals(Arrays.asList("Alpenrose", "Wildmoos"), filter("hotel|"));
		assertEquals(Arrays.asList("Wildmoos"), filter("hotel|wild"));
		// a category word in the keywords alone is no category hit, and a keyword of the categories alone no search hit
		assertEquals(Arrays.asList(), filter("pension|alpenrose"));
		assertEquals(Arrays.asList(), filter("wellness"));
		// The empty constraint restores all three items in their original order.
		assertEquals(Arrays.asList("Alpenrose", "Birkenhof", "Wildmoos"), filter(""));
	}
}
