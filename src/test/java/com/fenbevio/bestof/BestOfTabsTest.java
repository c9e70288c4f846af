package com.fenbevio.bestof;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.fenbevio.main.AppRunner;
import com.fenbevio.main.CoverPicture;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;

import java.lang.reflect.Field;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import fenbevio.iseefeld.R;
import server.BackendServer;

/** The best-of tabs of the home config, in the app started from the launcher. */
@RunWith(RobolectricTestRunner.class)
public class BestOfTabsTest {

	private BackendServer backendServer;

	@Before
	public void setUp() throws Exception {
		// BestOfListItem keeps its image queue in statics, which outlive an earlier test's lists and main
		// looper: a load cut off there never clears its running flag, and a list that was never laid out
		// left the queue size at 0 rows
		Field running = BestOfListItem.class.getDeclaredField("loadImageTaskIsRunning");
		running.setAccessible(true);
		running.setBoolean(null, false);
		// 20 is more than the four rows of the list, so none of them waits for room in the queue.
		BestOfListItem.setMaxQueueSize(20);
		// The tabs are set up before the cover picture is started.
		backendServer = GuideRunner.startWithTabs("bestOfList", "bestOfDetail");
		GuideRunner.locateUser(47.3305, 11.1880);
	}

	@After
	public void tearDown() {
		backendServer.stop();
	}

	@Test
	public void tipsTabAndTipTab() throws Exception {
		CoverPicture coverPicture = GuideRunner.startCoverPicture();
		// The tab titles are shown in capitals.
		assertEquals(Arrays.asList("BEST OF", "TIP"), GuideRunner.tabTitles(coverPicture));
		ViewGroup pages = coverPicture.getViewPager();
		ListView listView = (ListView) pages.getChildAt(0).findViewById(R.id.listView);
		assertEquals(Arrays.asList("Lake walk", "Härmelekopf summit", "Wildmoos hut", "Village museum"), GuideRunner.rows(listView, R.id.textViewTitle, 4));
		TextView tipTitle = (TextView) pages.getChildAt(1).findViewById(R.id.textViewTitle);
		// The tip tab loads its own feed, so its title is empty until it arrives.
		AppRunner.idleUntil(() -> tipTitle.getText().length() > 0, 10000);
		assertEquals("Lake walk", tipTitle.getText().toString());

		listView.performItemClick(null, 2, 0);
		assertEquals(GuideRunner.BASE + "/feeds/bestof_detail_hut.xml", GuideRunner.nextStarted(coverPicture).getStringExtra("url"));

		// the map: its pins, and the lock that keeps the pager from swiping while the map is unlocked
		LinearLayout buttons = (LinearLayout) pages.getChildAt(0).findViewById(R.id.linearLayoutButtons);
		buttons.getChildAt(2).performClick();
		GoogleMap googleMap = ((SupportMapFragment) coverPicture.getSupportFragmentManager().findFragmentById(R.id.map)).getMap();
		AppRunner.idleUntil(() -> googleMap.getMarkers().size() == 4, 10000);
		// The pins are in order of distance, so the last one is the farthest tip.
		assertEquals("Wildmoos hut", googleMap.getMarkers().get(3).getTitle());
		((LinearLayout) pages.getChildAt(0).findViewById(R.id.linearLayoutButtons2)).getChildAt(0).performClick();
		assertFalse(coverPicture.getViewPager().isSwipeable());

		// the tips opened from the overview while the tab is there: their rows get their pictures too
		BestOfList bestOfList = GuideRunner.open(BestOfList.class, "bestOfList", "/feeds/bestof_list.xml");
		ListView activityList = (ListView) bestOfList.findViewById(R.id.listView);
		GuideRunner.rows(activityList, R.id.textViewTitle, 4);
		// A thumbnail becomes visible only once its picture has loaded, for up to 10 s.
		assertTrue(AppRunner.idleUntil(() -> activityList.getChildCount() > 0
				&& activityList.getChildAt(0).findViewById(R.id.imageViewThumbnail).getVisibility() == View.VISIBLE, 10000));
	}
}
