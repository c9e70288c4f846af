/*
 * Exercises the Friends screen against a local backend started for each test. Each test is signed
 * in with a stored login and given a GPS fix, so distances to each friend can be shown. Each test
 * opens the screen through open(), which waits for the loading overlay to disappear, then reads
 * rows through row(), which joins a row's name and last-update text. setUp changes the JVM-wide
 * default time zone and the distance unit preference; tearDown puts the zone back and stops the
 * server.
 */
package com.branofen.friends;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.branofen.skidays.SkiDays;
import com.branofen.login.SignIn;
import com.fenbevio.main.AppRunner;
import com.fenbevio.manager.UnitsManager;
import com.google.android.maps.MapView;

import java.util.TimeZone;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import fenbevio.branofen.R;
import server.BackendServer;

/** anna's friends (ben, chris, dora) from the backend: list, map by last location, their diaries, ending a friendship. */
@RunWith(RobolectricTestRunner.class)
public class FriendsTest {

	private BackendServer server;
	/**
	 * Default zone found before setUp changes it, put back in tearDown.
	 */
	private TimeZone timeZone;

	@Before
	public void setUp() throws Exception {
		server = BackendServer.start();
		timeZone = TimeZone.getDefault();
		// Pinning the zone makes the displayed clock times, such as 12:20, the same on every
		// machine.
		TimeZone.setDefault(TimeZone.getTimeZone("Europe/Vienna"));
		// Kilometres by default; distancesFollowTheUnits overrides this before opening the screen.
		units("kilometers");
		assertTrue(SignIn.as("anna", "powder1"));
		// Seefeld, by the church
		Tracker.gps(47.3297, 11.1877);
	}

	@After
	public void tearDown() {
		// TimeZone.setDefault affects the whole JVM, so without this restore later test classes
		// would run in the Vienna zone.
		TimeZone.setDefault(timeZone);
		server.stop();
	}

	private static void units(String distance) {
		// commit writes synchronously, so the value is stored before UnitsManager.update runs.
		RuntimeEnvironment.getApplication().getSharedPreferences("sharedPreferences", Context.MODE_PRIVATE).edit().putString("distance", distance).commit();
		UnitsManager.update();
	}

	private static Friends open() throws Exception {
		Friends friends = Robolectric.buildActivity(Friends.class, AppRunner.itemIntent("trophyBuddies")).setup().get();
		// Waiting for the overlay means the list has its data; the assertion fails the test after
		// the 10000 timeout instead of letting it read an empty list.
		assertTrue(AppRunner.idleUntil(() -> friends.findViewById(R.id.frameLayoutLoading).getVisibility() == View.GONE, 10000));
		return friends;
	}

	private static String row(ListView listView, int position) {
		// Passing null as convertView makes the adapter build a new row view, so rows can be read
		// whether or not the ListView has laid out its children.
		View row = listView.getAdapter().getView(position, null, listView);
		return ((TextView) row.findViewById(R.id.textViewUsername)).getText() + " " + ((TextView) row.findViewById(R.id.textViewLastLocationUpdate)).getText();
	}

	@Test
	public void listedByLastUpdateOrNameAndOnTheMapWhereAPinOpensTheDiary() throws Exception {
		Friends friends = open();
		ListView listView = (ListView) friends.findViewById(R.id.listView);
		// newest update first; dora never sent a location; UTC times shown in the device's zone
		assertEquals(3, listView.getAdapter().getCount());
		// The pattern needs the name, the local time somewhere after it and a distance with
		// exactly two decimals in parentheses, for example "(4.17 km)".
		assertTrue(row(listView, 0), row(listView, 0).matches("chris .*12:20.*\\(4\\.\\d\\d km\\)"));
		assertTrue(row(listView, 1), row(listView, 1).matches("ben .*10:42.*\\(3\\.\\d\\d km\\)"));
		// A friend without a location has an empty update text, so the row is the name plus the
		// joining space only.
		assertEquals("dora ", row(listView, 2));
		assertEquals("2", ((TextView) friends.findViewById(R.id.textViewFriendRequests)).getText().toString());

		// The name sort button reorders the same three rows alphabetically, moving the friend at
		// position 1 to position 0.
		friends.findViewById(R.id.imageButtonUsername).performClick();
		assertEquals(AppRunner.listTexts(listView, R.id.textViewUsername).toString(), "[ben, chris, dora]");

		friends.findViewById(R.id.imageButtonLocation).performClick();
		MapView mapView = (MapView) friends.findViewById(R.id.mapView);
		assertEquals(View.VISIBLE, mapView.getVisibility());
		// the pin of ben's last location
		Tracker.tapPin(mapView, 47.3427, 11.2258);
		// The pin tap shows a dialog for that friend; its button starts the diary activity.
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertEquals("ben", ((TextView) dialog.findViewById(R.id.textViewUsername)).getText().toString());
		dialog.findViewById(R.id.imageButton).performClick();
		Intent diary = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(SkiDays.class.getName(), diary.getComponent().getClassName());
		// getIntExtra falls back to 0, so a missing id extra fails this check.
		assertEquals(2, diary.getIntExtra("id", 0));
	}

	@Test
	public void endingAFriendshipRemovesTheFriendHereAndOnTheBackend() throws Exception {
		Friends friends = open();
		ListView listView = (ListView) friends.findViewById(R.id.listView);
		// The listener is called directly with position 1, the second row in the default order, so
		// the dialog must name that friend; no row view is needed, so null is passed.
		listView.getOnItemLongClickListener().onItemLongClick(listView, null, 1, 1);
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(((TextView) dialog.findViewById(R.id.textViewText)).getText().toString().endsWith("with ben"));
		dialog.findViewById(R.id.button1).performClick();

		// The row goes only after the backend answers, so the test polls until the count drops
		// from 3 to 2.
		assertTrue(AppRunner.idleUntil(() -> listView.getAdapter().getCount() == 2, 10000));
		assertEquals("[chris, dora]", AppRunner.listTexts(listView, R.id.textViewUsername).toString());
		assertEquals("You are no longer friends with ben", ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.textView)).getText().toString());
		// Reads the backend's friend list through the same session to show that the removal
		// reached the server, not only the adapter.
		JSONArray left = Tracker.get("/friends_list").getJSONArray("friends");
		assertEquals(2, left.length());
	}

	@Test
	public void distancesFollowTheUnits() throws Exception {
		// Set before open so the list is built with miles.
		units("miles");
		ListView listView = (ListView) open().findViewById(R.id.listView);
		// Position 1 is the friend shown at 3.xx km; one mile is about 1.609 km, so 2.xx mi covers
		// roughly 3.22 to 4.83 km and agrees with the kilometre row.
		assertTrue(row(listView, 1), row(listView, 1).matches("ben .*\\(2\\.\\d\\d mi\\)"));
	}
}
