/*
 * Drives the events screens against the local BackendServer. It covers the list built from an XML
 * feed in date order, the reverse order requested by the URL's forceSorting=desc, the search, and
 * the detail screen with its calendar, map and gallery buttons. List screens are opened through
 * GuideRunner. Detail screens are started from the intent the list fired and then waited on by
 * detail(), so assertions read a loaded screen. The detail's button row depends on the event: the
 * ski opening has calendar and map buttons, while the past market and a detail opened without a
 * date have a single button.
 */
package com.fenbevio.events;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.fenbevio.bestof.GuideRunner;
import com.fenbevio.main.AppRunner;
import com.fenbevio.map.Map;
import com.fenbevio.picturegallery.PictureGallery;

import java.text.SimpleDateFormat;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import fenbevio.iseefeld.R;
import server.BackendServer;

@RunWith(RobolectricTestRunner.class)
public class EventsTest {

	private BackendServer backendServer;

	@Before
	public void setUp() throws Exception {
		// The server is started for each test and stopped after it in tearDown.
		backendServer = BackendServer.start();
	}

	@After
	public void tearDown() {
		backendServer.stop();
	}

	@Test
	public void eventsByDateThenTheDetailWithCalendarMapAndGallery() throws Exception {
		EventsList eventsList = GuideRunner.open(EventsList.class, "eventsList", "/feeds/events_list.xml");
		ListView listView = (ListView) eventsList.findViewById(R.id.listView);
		// Ascending by date is the default order: the market, then the jazz evening, then the ski
		// opening.
		assertEquals(Arrays.asList("Christmas market", "Jazz on the lake", "Ski opening"), GuideRunner.rows(listView, R.id.textViewTitle, 3));
		// Row 2's subtitle is a line of description and the formatted date, joined by a newline.
		assertEquals("First runs on the Rosshütte with live music\nDec 7, 2030", AppRunner.listTexts(listView, R.id.textViewSubTitle).get(2));
		listView.performItemClick(null, 2, 0);
		EventsDetail detail = detail(GuideRunner.nextStarted(eventsList));
		assertEquals("Ski opening", ((TextView) detail.findViewById(R.id.textViewTitle)).getText().toString());
		assertEquals("Dec 7, 2030", ((TextView) detail.findViewById(R.id.textViewDate)).getText().toString());

		// an all-day event without an end goes into the calendar as one day
		button(detail, 0).performClick();
		Intent calendar = GuideRunner.nextStarted(detail);
		assertEquals(Intent.ACTION_EDIT, calendar.getAction());
		// SimpleDateFormat parses in the default time zone, so this is local midnight of that day.
		long day = new SimpleDateFormat("yyyy-MM-dd").parse("2030-12-07").getTime();
		assertTrue(calendar.getBooleanExtra("allDay", false));
		// Begin and end are both that midnight plus 7,200,000 ms, which is two hours. So an
		// all-day event with no end gets one point in time as its span.
		assertEquals(day + 7200000, calendar.getLongExtra("beginTime", 0));
		assertEquals(day + 7200000, calendar.getLongExtra("endTime", 0));
		assertEquals("Ski opening", calendar.getStringExtra("title"));

		button(detail, 1).performClick();
		Intent map = GuideRunner.nextStarted(detail);
		assertEquals(Map.class.getName(), map.getComponent().getClassName());
		// With a delta of 1e-9, the latitude extra must equal 47.3322.
		assertEquals(47.3322, map.getDoubleExtra("latitude", 0), 1e-9);

		View loadingImage = detail.findViewById(R.id.frameLayoutLoadingImage);
		// The header is clicked only after the header image's loading frame has gone, waiting at
		// most ten seconds.
		AppRunner.idleUntil(() -> loadingImage.getVisibility() == View.GONE, 10000);
		detail.findViewById(R.id.frameLayoutHeader).performClick();
		Intent gallery = GuideRunner.nextStarted(detail);
		assertEquals(PictureGallery.class.getName(), gallery.getComponent().getClassName());
		// The gallery receives two picture URLs in the "urls" string-array extra.
		assertEquals(2, gallery.getStringArrayExtra("urls").length);
	}

	@Test
	public void aListThatFailedToLoadCanBeLeftAndReturnedTo() throws Exception {
		// home.json is given to the events list as its feed. The test then waits for the message
		// layout, i.e. the list fails to load it.
		ActivityController<EventsList> controller = Robolectric.buildActivity(EventsList.class, GuideRunner.openIntent("eventsList", "/feeds/home.json")).setup();
		View message = controller.get().findViewById(R.id.linearLayoutMessage);
		assertTrue(AppRunner.idleUntil(() -> message.getVisibility() == View.VISIBLE, 10000));
		// After a full pause, stop, restart, start and resume cycle, the message must still be
		// visible rather than cleared by the restart.
		controller.pause().stop().restart().start().resume();
		assertEquals(View.VISIBLE, message.getVisibility());
	}

	@Test
	public void newestFirstWhenTheUrlAsksForIt() throws Exception {
		EventsList eventsList = GuideRunner.open(EventsList.class, "eventsList", "/feeds/events_list.xml?forceSorting=desc");
		ListView listView = (ListView) eventsList.findViewById(R.id.listView);
		// With forceSorting=desc, the same feed gives the three events newest first, the exact
		// reverse of the default order.
		assertEquals(Arrays.asList("Ski opening", "Jazz on the lake", "Christmas market"), GuideRunner.rows(listView, R.id.textViewTitle, 3));
	}

	@Test
	public void searchThenAPastEventWithoutCalendar() throws Exception {
		EventsList eventsList = GuideRunner.open(EventsList.class, "eventsList", "/feeds/events_list.xml");
		ListView listView = (ListView) eventsList.findViewById(R.id.listView);
		// The first three rows are read before searching; the titles returned are not checked.
		GuideRunner.rows(listView, R.id.textViewTitle, 3);
		// "advent" matches only the Christmas market, although its title does not contain the
		// word, so the match comes from text other than the title.
		GuideRunner.search(eventsList, "advent");
		assertEquals(Arrays.asList("Christmas market"), GuideRunner.rows(listView, R.id.textViewTitle, 1));
		listView.performItemClick(null, 0, 0);
		EventsDetail detail = detail(GuideRunner.nextStarted(eventsList));
		assertEquals("Nov 28, 2025 - Dec 23, 2025", ((TextView) detail.findViewById(R.id.textViewDate)).getText().toString());
		// it is over: only the map button
		ViewGroup buttons = (ViewGroup) detail.findViewById(R.id.linearLayoutButtons);
		// The past event's row holds one button, so button(detail, 0) is the map button.
		assertEquals(1, buttons.getChildCount());
		button(detail, 0).performClick();
		assertEquals(Map.class.getName(), GuideRunner.nextStarted(detail).getComponent().getClassName());
	}

	@Test
	public void overviewItemOpensTheDetailWithoutDate() throws Exception {
		// Started directly from an "eventsDetail" intent rather than from a list row, the detail
		// hides its date view and shows a single button.
		EventsDetail detail = detail(GuideRunner.openIntent("eventsDetail", "/feeds/events_detail.xml"));
		assertEquals("Ski opening", ((TextView) detail.findViewById(R.id.textViewTitle)).getText().toString());
		assertEquals(View.GONE, detail.findViewById(R.id.textViewDate).getVisibility());
		assertEquals(1, ((ViewGroup) detail.findViewById(R.id.linearLayoutButtons)).getChildCount());
	}

	/**
	 * Starts the detail through GuideRunner and waits up to ten seconds for its loading frame to
	 * be GONE. A timeout is not reported here, only by the assertions that follow.
	 */
	private static EventsDetail detail(Intent intent) throws InterruptedException {
		EventsDetail detail = GuideRunner.start(EventsDetail.class, intent);
		View loading = detail.findViewById(R.id.frameLayoutLoading);
		AppRunner.idleUntil(() -> loading.getVisibility() == View.GONE, 10000);
		return detail;
	}

	/** The tappable part of the button at this place in the button row. */
	private static View button(EventsDetail detail, int index) {
		// Each child of linearLayoutButtons must be a ViewGroup whose second child is the
		// clickable view. An index past the end of the row makes getChildAt return null and the
		// next call throw a NullPointerException.
		return ((ViewGroup) ((ViewGroup) detail.findViewById(R.id.linearLayoutButtons)).getChildAt(index)).getChildAt(1);
	}
}
