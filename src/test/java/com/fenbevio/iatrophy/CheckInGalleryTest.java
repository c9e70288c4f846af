/*
 * Signs a member in against the local backend, then opens the check-in picture gallery for two
 * places and checks the photos it lists. The home item's place has two photos, and clicking the
 * first starts a screen with that photo's path. The other place has none and shows the no-results
 * message.
 */
package com.fenbevio.iatrophy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import com.branofen.friends.Tracker;
import com.branofen.login.SignIn;
import com.fenbevio.R;
import com.fenbevio.main.AppRunner;
import com.fenbevio.manager.TypeManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import server.BackendServer;

/** The photos that members took when they checked in at one place (the Rosshütte for the home item). */
@RunWith(RobolectricTestRunner.class)
public class CheckInGalleryTest {

	private BackendServer server;

	@Before
	public void setUp() throws Exception {
		server = BackendServer.start();
		// SignIn.as must return true before any test runs.
		assertTrue(SignIn.as("anna", "powder1"));
	}

	@After
	public void tearDown() {
		server.stop();
	}

	private static PictureGallery open(android.content.Intent intent) throws Exception {
		PictureGallery gallery = Robolectric.buildActivity(PictureGallery.class, intent).setup().get();
		// Loading is over when the loading frame is GONE or the message is VISIBLE. An empty
		// gallery ends with the message instead.
		assertTrue(AppRunner.idleUntil(() -> gallery.findViewById(R.id.frameLayoutLoading).getVisibility() == View.GONE
				|| gallery.findViewById(R.id.textViewMessage).getVisibility() == View.VISIBLE, 10000));
		return gallery;
	}

	@Test
	public void aPlacesPhotosNewestFirstOrNoneYet() throws Exception {
		PictureGallery gallery = open(AppRunner.itemIntent("trophyGallery"));
		GridView gridView = (GridView) gallery.findViewById(R.id.gridView);
		assertEquals(2, gridView.getAdapter().getCount());
		// Position 0 is the newest photo. Its image path under Tracker.BASE is handed on in the
		// "path" extra.
		gridView.performItemClick(null, 0, 0);
		assertEquals(Tracker.BASE + "/images/social_checkin_rosshuette_ben.png", shadowOf(gallery).getNextStartedActivity().getStringExtra("path"));

		// nobody has a photo from the Gschwandtkopf yet
		PictureGallery none = open(TypeManager.getInstance(RuntimeEnvironment.getApplication()).getIntent("trophyGallery", "", "", 4, -1, null));
		// This intent differs from the home item's in its fourth argument. The gallery it opens
		// has no photos and shows this message.
		assertEquals("No results found", ((TextView) none.findViewById(R.id.textViewMessage)).getText().toString());
	}
}
