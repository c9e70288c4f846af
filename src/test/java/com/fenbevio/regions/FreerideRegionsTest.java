/*
 * Tests the freeride regions screen, opened through TypeManager with a JSON feed, and the same
 * list shown as a tab of CoverPicture. The helpers in Regions set the GPS position, the units and
 * the launcher start, and read the row names. Each test starts its own backend. The last test
 * stops it midway to show that the screen then lists a feed it loaded earlier but shows its
 * message for a feed it never loaded.
 */
package com.fenbevio.regions;

import static com.fenbevio.regions.Regions.BASE;
import static com.fenbevio.regions.Regions.names;
import static com.fenbevio.regions.Regions.shown;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.fenbevio.main.AppRunner;
import com.fenbevio.main.CoverPicture;
import com.fenbevio.manager.TypeManager;

import java.io.FileInputStream;
import java.util.Arrays;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import fenbevio.iseefeld.R;
import server.BackendServer;
import server.RegionsBackend;

/** The freeride regions, as a screen of their own (type simpleISKIFreerideRegionsList) and as a tab. */
@RunWith(RobolectricTestRunner.class)
public class FreerideRegionsTest {

	/**
	 * Null once a test has stopped the backend itself, which is why the teardown checks before
	 * stopping.
	 */
	private BackendServer server;

	@After
	public void stop() {
		if (server != null) {
			server.stop();
		}
	}

	/** The screen that the overview's item opens, once its list is loaded (or its message shown). */
	private static ActivitySimpleISKIFreerideRegionsList open(String feed) throws InterruptedException {
		// The URL is BASE plus the feed name, so "freeride_other.json" asks for a feed not loaded
		// before.
		Intent intent = TypeManager.getInstance(RuntimeEnvironment.getApplication()).getIntent("simpleISKIFreerideRegionsList", BASE + "/feeds/" + feed, "Freeride", -1, -1, null);
		ActivitySimpleISKIFreerideRegionsList activity = Robolectric.buildActivity(ActivitySimpleISKIFreerideRegionsList.class, intent).setup().get();
		// Returns when rows are listed or the message is visible. A count of -1 from shown means
		// the list or its adapter is not there yet.
		AppRunner.idleUntil(() -> shown((ListView) activity.findViewById(R.id.listView)) > 0 || activity.findViewById(R.id.linearLayoutMessage).getVisibility() == View.VISIBLE, 10000);
		return activity;
	}

	@Test
	public void freerideScreenSortsByDistanceNameAndNewSnowAndOpensTheResort() throws Exception {
		server = BackendServer.start();
		// The units and the position are set before opening, because the rows are formatted and
		// sorted when the list loads.
		Regions.units("celsius", "kilometers");
		Regions.at(47.3297, 11.1875);
		ActivitySimpleISKIFreerideRegionsList activity = open("freeride_regions.json");
		ListView listView = (ListView) activity.findViewById(R.id.listView);
		// Without a sort button pressed, the list is in distance order from the simulated
		// position.
		assertEquals(Arrays.asList("Gschwandtkopf Backcountry", "Reither Spitze", "Kühtai Freeride"), names(listView));
		View row = listView.getAdapter().getView(0, null, listView);
		// The distance is shown in kilometres with one decimal.
		assertEquals("↔ 1.0 km", ((TextView) row.findViewById(R.id.textViewDistance)).getText().toString());
		assertEquals("60 cm, Spring snow", ((TextView) row.findViewById(R.id.textViewSnow)).getText().toString());
		// The avalanche warning level picks the drawable resource the icon was created from.
		assertEquals(R.drawable.warning_level_1, shadowOf(((ImageView) row.findViewById(R.id.imageViewAvalancheWarningLevel)).getDrawable()).getCreatedFromResId());

		// the bottom bar's buttons: A-Z, distance, snow (newest new snow first, then the most of it)
		LinearLayout buttons = (LinearLayout) activity.findViewById(R.id.linearLayoutButtons);
		buttons.getChildAt(0).performClick();
		assertEquals(Arrays.asList("Gschwandtkopf Backcountry", "Kühtai Freeride", "Reither Spitze"), names(listView));
		// The third button sorts by new snow, and its indicator marks it as the active sort.
		buttons.getChildAt(2).performClick();
		assertEquals(Arrays.asList("Kühtai Freeride", "Reither Spitze", "Gschwandtkopf Backcountry"), names(listView));
		assertEquals(View.VISIBLE, buttons.getChildAt(2).findViewById(R.id.frameLayoutIndicator).getVisibility());

		shadowOf(listView).performItemClick(0);
		Intent intent = shadowOf(activity).getNextStartedActivity();
		// After the snow sort, row 0 is Kühtai Freeride, and it opens the winter resort detail
		// with its own feed URL.
		assertEquals(WinterRegionsDetail.class.getName(), intent.getComponent().getClassName());
		assertEquals(BASE + "/feeds/winter_region_3.xml", intent.getStringExtra("url"));
	}

	@Test
	public void freerideFavoritesAreAddedOnceToTheirFile() throws Exception {
		server = BackendServer.start();
		ActivitySimpleISKIFreerideRegionsList activity = open("freeride_regions.json");
		ListView listView = (ListView) activity.findViewById(R.id.listView);
		// The third press repeats the first row. The file afterwards holds two entries, so an id
		// already present is not added again.
		Regions.longPressAndConfirm(listView, 2);
		Regions.longPressAndConfirm(listView, 0);
		Regions.longPressAndConfirm(listView, 2);
		FileInputStream in = activity.openFileInput("simpleISKIFreerideRegionsListFavorites");
		// Ids are written wrapped in # and joined by ";", in the order they were added.
		assertEquals("#3#;#1#", new String(in.readAllBytes()));
		in.close();
	}

	@Test
	public void freerideTabShowsTheRegionsAndTheScreenFallsBackToTheCachedFeed() throws Exception {
		// The backend serves a home config whose first tab is this list type.
		server = RegionsBackend.startWithTabs("simpleISKIFreerideRegionsList");
		CoverPicture coverPicture = Regions.startOnTab();
		assertEquals(Arrays.asList("Reither Spitze", "Gschwandtkopf Backcountry", "Kühtai Freeride"), names((ListView) Regions.page(coverPicture).findViewById(R.id.listView)));

		server.stop();
		server = null;
		// The tab fetched this feed while the backend ran, so with the backend gone the screen
		// still lists the three regions it had loaded.
		assertEquals(3, shown((ListView) open("freeride_regions.json").findViewById(R.id.listView)));
		// a feed that was never loaded shows the message
		ActivitySimpleISKIFreerideRegionsList activity = open("freeride_other.json");
		assertEquals(View.VISIBLE, activity.findViewById(R.id.linearLayoutMessage).getVisibility());
	}
}
