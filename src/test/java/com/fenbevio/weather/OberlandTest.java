/*
 * Checks the Oberland forecast screen: its list of days from the stub feed, one day's date and
 * icon, and the message shown when the feed url doesn't exist on the backend.
 */
package com.fenbevio.weather;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.ListView;

import com.fenbevio.R;
import com.fenbevio.main.AppRunner;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class OberlandTest extends WeatherScreens {

	/** One row per day in feed order; a day without an icon shows none. */
	@Test
	public void listsTheRegionalForecastDays() throws Exception {
		// The 0 means no text view to wait for, so open returns once the loading overlay is gone
		// or the message shows.
		Oberland oberland = open(Oberland.class, "oberland", itemUrl("oberland"), 0);
		ListView listView = (ListView) oberland.findViewById(R.id.listView);
		assertEquals(Arrays.asList("Snow showers in the afternoon", "Clearing up", "Sunny"), AppRunner.listTexts(listView, R.id.textViewTitle));
		// getView with no recycled view builds a new row, here for the first day.
		View monday = listView.getAdapter().getView(0, null, listView);
		assertEquals("Monday, 14 December", text(monday, R.id.textViewDate));
		assertEquals(View.VISIBLE, monday.findViewById(R.id.imageView).getVisibility());
		View wednesday = listView.getAdapter().getView(2, null, listView);
		assertEquals(View.GONE, wednesday.findViewById(R.id.imageView).getVisibility());
	}

	@Test
	public void aMissingFeedShowsTheMessage() throws Exception {
		Oberland oberland = open(Oberland.class, "oberland", BASE + "/feeds/oberland_missing.xml", 0);
		assertEquals(View.VISIBLE, oberland.findViewById(R.id.linearLayoutMessage).getVisibility());
	}
}
