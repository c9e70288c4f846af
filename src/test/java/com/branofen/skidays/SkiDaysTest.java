/*
 * Tests the diary list of ski days through the SkiDays activity. open builds it and waits until
 * the list has loaded or a message is shown. SkiDaysDetailTest also calls open. rows builds every
 * adapter row, whether or not it is laid out, and turns it into a string according to which frame
 * is visible. The tests cover the user's own diary, with unsent recordings above the sent days,
 * the four sort buttons and row clicks, then a friend's diary with totals, then the cached diary
 * when the backend is down.
 */
package com.branofen.skidays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import com.branofen.recording.TrackerScreens;
import com.fenbevio.main.AppRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import fenbevio.branofen.R;
import server.BackendServer;

@RunWith(RobolectricTestRunner.class)
public class SkiDaysTest extends TrackerScreens {

	static SkiDays open(Intent intent) throws Exception {
		final SkiDays skiDays = Robolectric.buildActivity(SkiDays.class, intent).setup().get();
		// A visible message also ends the wait, which covers the offline case with nothing cached,
		// where the loading frame may stay up.
		waitFor(() -> skiDays.findViewById(R.id.frameLayoutLoading).getVisibility() == View.GONE
				|| skiDays.findViewById(R.id.textViewMessage).getVisibility() == View.VISIBLE);
		return skiDays;
	}

	/** What the rows show: the resort of a ski day, "unsent <date>" for a recording not sent yet, "# <text>" for a divider. */
	static List<String> rows(SkiDays skiDays) {
		ListView list = (ListView) skiDays.findViewById(R.id.listView);
		List<String> rows = new ArrayList<String>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			// getView is called for each position directly, so rows are checked even if the
			// ListView would not lay them out.
			View row = list.getAdapter().getView(i, null, list);
			if (row.findViewById(R.id.frameLayoutDefault).getVisibility() == View.VISIBLE) {
				rows.add(text(row, R.id.textViewResortName));
			} else if (row.findViewById(R.id.frameLayoutUnsent).getVisibility() == View.VISIBLE) {
				rows.add("unsent " + text(row, R.id.textViewStartdateUnsent).replace('\u202f', ' '));
			} else {
				// A row showing neither frame is taken to be a divider, and its plain text is
				// recorded after "# ".
				rows.add("# " + text(row, R.id.textViewText));
			}
		}
		return rows;
	}

	@Test
	public void diaryShowsUnsentAndSentDaysSortedAsChosen() throws Exception {
		signIn("anna", "powder1");
		unsentRecording(1771063200000L);
		SkiDays skiDays = open(AppRunner.itemIntent("trophyDays"));
		// The unsent block is a header, the recording, and a divider with empty text, which is why
		// it ends in "# ".
		List<String> unsent = Arrays.asList("# Not yet sent", "unsent Feb 14, 2026 10:00 AM", "# ");
		List<String> byDate = new ArrayList<String>(unsent);
		byDate.addAll(Arrays.asList("Mösern", "Gschwandtkopf", "Rosshütte"));
		assertEquals(byDate, rows(skiDays));
		ListView list = (ListView) skiDays.findViewById(R.id.listView);
		// Position 5 is the third sent day, after the three rows of the unsent block.
		View rosshuette = list.getAdapter().getView(5, null, list);
		assertEquals("3.53 km", text(rosshuette, R.id.textViewValue1));
		assertEquals("1418 m", text(rosshuette, R.id.textViewValue2));
		assertEquals("58 km/h", text(rosshuette, R.id.textViewValue3));
		assertEquals(View.VISIBLE, rosshuette.findViewById(R.id.imageViewPhoto).getVisibility());

		int[] buttons = {R.id.imageButtonResortNameSharedLibrary, R.id.imageButtonValue1, R.id.imageButtonValue2, R.id.imageButtonValue3};
		String[][] orders = {{"Gschwandtkopf", "Mösern", "Rosshütte"}, {"Rosshütte", "Mösern", "Gschwandtkopf"},
				{"Mösern", "Rosshütte", "Gschwandtkopf"}, {"Gschwandtkopf", "Rosshütte", "Mösern"}};
		for (int i = 0; i < buttons.length; i++) {
			// Each button re-sorts only the sent days, and the three unsent rows stay on top every
			// time.
			skiDays.findViewById(buttons[i]).performClick();
			List<String> expected = new ArrayList<String>(unsent);
			expected.addAll(Arrays.asList(orders[i]));
			assertEquals(expected, rows(skiDays));
		}

		// a sent day opens by its track, an unsent one by its file
		list.performItemClick(null, 3, 0);
		// After the last sort, by the third value, position 3 holds the first sent day,
		// Gschwandtkopf, which opens by trackId 102.
		assertEquals(102, shadowOf(skiDays).getNextStartedActivity().getIntExtra("trackId", -1));
		// Position 1 is the unsent recording, which opens by its file name.
		list.performItemClick(null, 1, 0);
		assertEquals("1771063200000", shadowOf(skiDays).getNextStartedActivity().getStringExtra("fileName"));
	}

	/** A friend's diary (as the friends map opens it): the friend's ski days and totals, none of the local recordings. */
	@Test
	public void friendsDiaryWithTotals() throws Exception {
		signIn("anna", "powder1");
		unsentRecording(1771063200000L);
		// An id extra of 2 opens another user's diary rather than the signed-in user's.
		SkiDays skiDays = open(new Intent(context, SkiDays.class).putExtra("id", 2));
		assertEquals(Arrays.asList("Rosshütte", "Glungezer"), rows(skiDays));
		// Totals are shown for a friend's diary: number of days, distance and altitude down, and
		// number of resorts.
		assertEquals(View.VISIBLE, skiDays.findViewById(R.id.frameLayoutTotal).getVisibility());
		assertEquals("ben", text(skiDays, R.id.textViewUsername));
		assertEquals("2", text(skiDays, R.id.textViewSkidays));
		assertEquals("5.1 km", text(skiDays, R.id.textViewDistanceDown));
		assertEquals("2185 m", text(skiDays, R.id.textViewAltitudeDown));
		assertEquals("2", text(skiDays, R.id.textViewResorts));
	}

	/** Without the backend the diary comes from the cache of the last visit; never visited, it says so. */
	@Test
	public void offlineTheCachedDiary() throws Exception {
		signIn("anna", "powder1");
		// This first visit, while the backend is up, fills the cache that the offline visit then
		// reads.
		open(AppRunner.itemIntent("trophyDays"));
		backendServer.stop();
		try {
			assertEquals(Arrays.asList("Mösern", "Gschwandtkopf", "Rosshütte"), rows(open(AppRunner.itemIntent("trophyDays"))));
			SkiDays friend = open(new Intent(context, SkiDays.class).putExtra("id", 2));
			assertEquals("No internet connection available", text(friend, R.id.textViewMessage));
		} finally {
			// The backend is restarted in finally, so it runs again whether or not the assertions
			// pass.
			backendServer = BackendServer.start();
		}
	}
}
