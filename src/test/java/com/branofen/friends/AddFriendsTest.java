/*
 * Robolectric tests of the add-friends screen for one signed-in account, run against a local
 * backend that is started and stopped around each test. Rows are read as header text or as "user
 * name/full name". A dialog answer is returned as the dialog's text, an arrow and the resulting
 * toast, so one string covers both the question and its outcome. The tests answer pending requests
 * and then check the backend's friends list and the refresh result. Other tests search and send a
 * request with a message that the recipient then sees, and check the backend's errors for an
 * unknown address, an empty search and an existing friend.
 */
package com.branofen.friends;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.AsyncTask;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.branofen.login.SignIn;
import com.fenbevio.main.AppRunner;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import fenbevio.branofen.R;
import server.BackendServer;

/** anna's friend requests (from emil with a message, from fritz), buddies around her (gabi), searches and requests. */
@RunWith(RobolectricTestRunner.class)
public class AddFriendsTest {

	private BackendServer server;
	private AddFriends addFriends;
	private ListView listView;

	@Before
	public void setUp() throws Exception {
		server = BackendServer.start();
		assertTrue(SignIn.as("anna", "powder1"));
		addFriends = Robolectric.buildActivity(AddFriends.class, AppRunner.itemIntent("trophyFriendships")).setup().get();
		// Setup fails early if the loading overlay is still shown after 10000 ms.
		assertTrue(AppRunner.idleUntil(() -> addFriends.findViewById(R.id.frameLayoutLoading).getVisibility() == View.GONE, 10000));
		listView = (ListView) addFriends.findViewById(R.id.listView);
	}

	@After
	public void tearDown() {
		server.stop();
	}

	/** Each row as its header text, or as "user name/full name". */
	private List<String> rows() {
		List<String> rows = new ArrayList<String>();
		for (int i = 0; i < listView.getAdapter().getCount(); i++) {
			View row = listView.getAdapter().getView(i, null, listView);
			// Divider items are header rows with a single text view, while the other rows have a
			// user name view and a full name view.
			if (((InvitationsListItem) listView.getAdapter().getItem(i)).isDivider()) {
				rows.add(((TextView) row.findViewById(R.id.textViewText)).getText().toString());
			} else {
				rows.add(((TextView) row.findViewById(R.id.textViewUsername)).getText() + "/" + ((TextView) row.findViewById(R.id.textViewName)).getText());
			}
		}
		return rows;
	}

	/** Taps the row, then the dialog's button (1 or 2), after typing the message when one is given. */
	private String tap(int position, int button, String message) throws Exception {
		listView.performItemClick(null, position, position);
		return answer(button, message);
	}

	private String answer(int button, String message) throws Exception {
		Dialog dialog = ShadowDialog.getLatestDialog();
		String text = ((TextView) dialog.findViewById(R.id.textViewText)).getText().toString();
		if (message != null) {
			((EditText) dialog.findViewById(R.id.editTextMessage)).setText(message);
		}
		// Resetting first makes the wait below see only the toast from this click, never one left
		// over from an earlier answer.
		ShadowToast.reset();
		dialog.findViewById(button == 1 ? R.id.button1 : R.id.button2).performClick();
		assertTrue(AppRunner.idleUntil(() -> ShadowToast.getLatestToast() != null, 10000));
		// The toast's text is read from its custom view's text view.
		return text + " -> " + ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.textView)).getText();
	}

	/**
	 * Types the text and taps find. A search changes the list in the background, so the main looper (and with it
	 * any layout pass) waits until the task has run; then its answer is shown and its progress dialog gone.
	 */
	private void find(String text) throws Exception {
		((EditText) addFriends.findViewById(R.id.editTextEmailUsername)).setText(text);
		addFriends.findViewById(R.id.buttonFindFriends).performClick();
		// A search text containing "@" is handled as an address and asks through a dialog that the
		// caller answers; only name searches show a progress dialog and change the list.
		if (!text.contains("@")) {
			Dialog progress = ShadowDialog.getLatestDialog();
			CountDownLatch searched = new CountDownLatch(1);
			// SERIAL_EXECUTOR runs its tasks one at a time in order, so this countdown runs only
			// after the search task queued before it has finished.
			AsyncTask.SERIAL_EXECUTOR.execute(searched::countDown);
			assertTrue(searched.await(10, TimeUnit.SECONDS));
			// The progress dialog is gone once the task's result has reached the main thread.
			assertTrue(AppRunner.idleUntil(() -> !progress.isShowing(), 10000));
		}
	}

	@Test
	public void requestsConfirmedOrDeclined() throws Exception {
		// The empty string is a spacer row between the requests and the buddies section, and the
		// buddy row has no full name.
		assertEquals("[Friend requests, emil/Emil Moser, fritz/Fritz Berger, , Buddies around me, /gabi]", rows().toString());

		// Once the first request is confirmed, the second request moves up to position 1, so both
		// taps use that position.
		assertEquals("Friend request from emil Ski day on Saturday? -> You are now friends with emil", tap(1, 1, null));
		assertEquals("Friend request from fritz -> You have declined the friend request from fritz", tap(1, 2, null));
		assertEquals("[Buddies around me, /gabi]", rows().toString());

		// The friends list is read back from the backend, so these checks see the server's state
		// rather than the screen's.
		JSONObject friends = Tracker.get("/friends_list");
		assertEquals(0, friends.getInt("friend_requests"));
		assertTrue(friends.getJSONArray("friends").toString().contains("\"emil\""));
		assertTrue(!friends.getJSONArray("friends").toString().contains("\"fritz\""));
		// Friends reloads when it gets this back
		addFriends.finish();
		assertTrue(shadowOf(addFriends).getResultIntent().getBooleanExtra("refresh", false));
	}

	@Test
	public void searchedAndAskedWithAMessage() throws Exception {
		find("e");
		List<String> rows = rows();
		// by user name, four at most; the invitations stay below
		assertEquals("[Search results, ben/Ben Kofler, chris/Chris Egger, emil/Emil Moser, fritz/Fritz Berger]", rows.subList(0, 5).toString());
		assertEquals("There are still more results available please refine your search", rows.get(5));
		assertEquals("/gabi", rows.get(rows.size() - 1));

		// The buddy row is the last one in the list, so rows.size() - 1 is its position.
		assertEquals("Do you want to send a friend request to gabi -> Your friend request has been sent to gabi", tap(rows.size() - 1, 1, "See you at the Rosshütte"));
		// Signing in as the recipient lets the pending invitation be read as that account sees it.
		assertTrue(SignIn.as("gabi", "firn7"));
		JSONObject invitation = Tracker.get("/friendship_invitations").getJSONArray("invitations").getJSONObject(0);
		assertEquals("anna", invitation.getString("username"));
		assertEquals("See you at the Rosshütte", invitation.getString("message"));
	}

	@Test
	public void anUnknownAddressOrAFriendIsTheBackendsError() throws Exception {
		find("nobody@example.org");
		assertEquals("Do you want to send a friend request to this email address -> There is no user with the address nobody@example.org", answer(1, null));

		find("zoe");
		// A search without matches still gets its header and a "No results found" row, followed by
		// the spacer and the invitations.
		assertEquals("[Search results, No results found, , Friend requests]", rows().subList(0, 4).toString());

		find("kofler");
		// Position 1 is the first search result, just below the header.
		assertEquals("Do you want to send a friend request to Ben Kofler -> You are already friends with ben", tap(1, 1, null));
	}
}
