/*
 * Opens YouTubeList with the intent TypeManager builds for a "youTube" item, pointing it at the
 * videos.xml feed of a local BackendServer. Each test waits with AppRunner.idleUntil for the
 * list's background loading to finish. The first test checks the titles in feed order, the
 * thumbnail bytes against the served file, and which Uri a tap starts, both with and without an
 * activity that resolves the player Uri. The second test checks that the search field keeps only
 * matching titles, ignoring case.
 */
package com.fenbevio.youtube;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;

import com.fenbevio.R;
import com.fenbevio.main.AppRunner;
import com.fenbevio.manager.TypeManager;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import server.BackendServer;

/** The videos of videos.xml: titles, thumbnails, search, and a chosen video handed to the player app. */
@RunWith(RobolectricTestRunner.class)
public class YouTubeListTest {

	private BackendServer server;

	@Before
	public void setUp() throws Exception {
		server = BackendServer.start();
	}

	@After
	public void tearDown() {
		server.stop();
	}

	private static YouTubeList open(String url) {
		Intent intent = TypeManager.getInstance(RuntimeEnvironment.getApplication()).getIntent("youTube", url, "Videos", -1, -1, null);
		return Robolectric.buildActivity(YouTubeList.class, intent).setup().get();
	}

	@Test
	public void videosWithThumbnailsHandedToThePlayer() throws Exception {
		YouTubeList activity = open("http://localhost:8377/feeds/videos.xml");
		ListView listView = (ListView) activity.findViewById(R.id.listView);
		// The adapter is set before the thumbnails arrive, so the wait also covers the third
		// item's thumbnail.
		assertTrue(AppRunner.idleUntil(() -> listView.getAdapter() != null && ((YouTubeListItem) listView.getItemAtPosition(2)).isThumbnailLoaded(), 10000));
		assertEquals(Arrays.asList("Ski opening on the Rosshuette", "Summer hike to the Seefelder Spitze", "Cross-country skiing in the Leutasch valley"),
				AppRunner.listTexts(listView, R.id.textViewTitle));
		// The first thumbnail 90 pixels high, not the larger one before it
		assertArrayEquals(Files.readAllBytes(new File("stubs/server/data/images/video_1.jpg").toPath()), ((YouTubeListItem) listView.getItemAtPosition(0)).getImageData());
		// Passing a null convertView makes the adapter inflate a new row, so the visibility shown
		// is the one the adapter itself sets for a loaded thumbnail.
		assertEquals(View.VISIBLE, listView.getAdapter().getView(0, null, listView).findViewById(R.id.imageViewThumbnail).getVisibility());

		// Without a player app the video's web address is opened
		listView.performItemClick(null, 1, 1);
		assertEquals(Uri.parse("http://www.youtube.com/v/pT4vX9cHh0E"), shadowOf(activity).getNextStartedActivity().getData());
		// With one, the video id goes to it
		ResolveInfo player = new ResolveInfo();
		player.activityInfo = new ActivityInfo();
		player.activityInfo.packageName = "com.google.android.youtube";
		player.activityInfo.name = "Player";
		// Registers an activity for exactly this intent, so the same tap now finds a player that
		// can take the video id.
		shadowOf(activity.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("vnd.youtube:pT4vX9cHh0E")), player);
		listView.performItemClick(null, 1, 1);
		assertEquals(Uri.parse("vnd.youtube:pT4vX9cHh0E"), shadowOf(activity).getNextStartedActivity().getData());
	}

	@Test
	public void searchKeepsTheVideosWhoseTitleHasTheText() throws Exception {
		YouTubeList activity = open("http://localhost:8377/feeds/videos.xml");
		ListView listView = (ListView) activity.findViewById(R.id.listView);
		assertTrue(AppRunner.idleUntil(() -> listView.getAdapter() != null, 10000));
		EditText search = (EditText) activity.findViewById(R.id.editTextSearch);
		search.setText("SKI");
		// Acts as the keyboard's search key, which is what triggers filtering; setting the text
		// alone does not.
		search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		// "SKI" matches "Ski" and "skiing" but not "Summer hike", so 2 of the 3 videos remain.
		assertTrue(AppRunner.idleUntil(() -> listView.getAdapter().getCount() == 2, 10000));
		assertEquals(Arrays.asList("Ski opening on the Rosshuette", "Cross-country skiing in the Leutasch valley"), AppRunner.listTexts(listView, R.id.textViewTitle));
	}
}
