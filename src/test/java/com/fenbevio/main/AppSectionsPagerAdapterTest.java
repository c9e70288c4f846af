/*
 * Robolectric tests of CoverPicture's overview and home tabs against a local BackendServer, with a
 * new app process made in setUp before the server starts. Each test starts CoverPicture, finds a
 * tab's page by the position that CoverPictureTest reads from the config, and drives its views.
 * assertOpens then takes the next started activity and checks its screen class and "url" extra.
 * home waits until the feed has built its buttons. personalMessage builds on home: it chooses the
 * home tab and returns the single notification this leads to, and it is called for two starts in a
 * row so the second can send the stored pm_token.
 */
package com.fenbevio.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ListView;
import android.widget.TabHost;

import com.fenbevio.events.EventsList;
import com.fenbevio.snowreport.SnowReport;
import com.fenbevio.web.Web;

import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import fenbevio.iseefeld.R;
import server.BackendServer;

/** The home and overview tabs: what they show from the backend and the screens their items open. */
@RunWith(RobolectricTestRunner.class)
public class AppSectionsPagerAdapterTest {

	/**
	 * The expected feed and widget urls in these tests are built from this address.
	 */
	static final String BASE = "http://localhost:8377";

	private BackendServer backendServer;

	@Before
	public void setUp() throws Exception {
		AppRunner.newProcess();
		backendServer = BackendServer.start();
	}

	@After
	public void tearDown() {
		backendServer.stop();
	}

	private static void assertOpens(CoverPicture coverPicture, Class<?> screen, String url) {
		// Takes the intent off the queue, so each call checks the next activity started; with none
		// started, intent is null and the next line throws.
		Intent intent = shadowOf(coverPicture).getNextStartedActivity();
		assertEquals(screen.getName(), intent.getComponent().getClassName());
		assertEquals(url, intent.getStringExtra("url"));
	}

	/** The home tab once its feed (feeds/home.xml) has built its buttons. */
	private static View home(CoverPicture coverPicture) throws Exception {
		Fragment home = AppRunner.page(coverPicture, CoverPictureTest.configTabPosition("home"));
		// The wait ends once at least one title is present, the sign that the feed's buttons
		// exist.
		assertTrue(AppRunner.idleUntil(() -> AppRunner.texts(home.getView(), R.id.textViewTitle).size() > 0, 10000));
		return home.getView();
	}

	@Test
	public void overviewRowsOpenTheScreenOfTheirTypeWithTheirUrl() throws Exception {
		CoverPicture coverPicture = AppRunner.startCoverPicture();
		int position = CoverPictureTest.configTabPosition("overview");
		ListView listView = (ListView) AppRunner.page(coverPicture, position).getView().findViewById(R.id.listView);
		JSONArray items = CoverPictureTest.configTabs().getJSONObject(position).getJSONArray("content");
		// Items whose type is not one of these three keys are skipped by the loop.
		Map<String, Class<?>> screens = Map.of("web", Web.class, "eventsList", EventsList.class, "snowYr", SnowReport.class);
		for (int i = 0; i < items.length(); i++) {
			JSONObject item = items.getJSONObject(i);
			if (screens.containsKey(item.getString("type"))) {
				// The row is built fresh from the adapter, and its position doubles as its id.
				listView.performItemClick(listView.getAdapter().getView(i, null, listView), i, i);
				assertOpens(coverPicture, screens.get(item.getString("type")), item.getString("url"));
			}
		}
	}

	@Test
	public void homeShowsTheFeedsButtonsAndWidgetsAndOpensTheirScreens() throws Exception {
		CoverPicture coverPicture = AppRunner.startCoverPicture();
		View home = home(coverPicture);
		// The list compare checks both the titles and their order.
		assertEquals(List.of("Village guide", "Events", "Snow report"), AppRunner.texts(home, R.id.textViewTitle));
		// the feed keeps the tracker's POI and freeride alerts and live tracking on, as the config's items set them
		assertTrue(RuntimeEnvironment.getApplication().getSharedPreferences("sharedPreferences", Context.MODE_PRIVATE).getAll().entrySet()
				.containsAll(Map.of("poiAlert", true, "freerideAlert", true, "live", true).entrySet()));
		// each widget is a tile, its page loading in a web view
		ViewGroup widgets = (ViewGroup) home.findViewById(R.id.linearLayoutLeft);
		ViewGroup webViews = (ViewGroup) home.findViewById(R.id.linearLayoutWebView);
		// Exactly two widget tiles, and the web views below hold their pages in the same order.
		assertEquals(2, widgets.getChildCount());
		assertEquals(BASE + "/feeds/widget_weather.html", shadowOf((WebView) webViews.getChildAt(0)).getLastLoadedUrl());
		assertEquals(BASE + "/feeds/widget_snow.html", shadowOf((WebView) webViews.getChildAt(1)).getLastLoadedUrl());

		((ViewGroup) home.findViewById(R.id.linearLayoutRight)).getChildAt(1).performClick();
		assertOpens(coverPicture, EventsList.class, BASE + "/feeds/events_list.xml");
		widgets.getChildAt(1).performClick();
		assertOpens(coverPicture, SnowReport.class, BASE + "/feeds/snow_report.json");

		// a widget page that fails to load has the widgets built anew when the home tab is chosen, in place of the old ones
		WebView weather = (WebView) webViews.getChildAt(0);
		// Reports a host lookup failure through the web view's own client, as a failed page load
		// would.
		shadowOf(weather).getWebViewClient().onReceivedError(weather, WebViewClient.ERROR_HOST_LOOKUP, "offline", BASE + "/feeds/widget_weather.html");
		((TabHost) coverPicture.findViewById(android.R.id.tabhost)).setCurrentTab(CoverPictureTest.configTabPosition("home"));
		// A different WebView instance at index 0 shows the widgets were built anew.
		assertNotSame(weather, webViews.getChildAt(0));
		assertEquals(2, widgets.getChildCount());
		// Two of each after the rebuild, so the old views were replaced rather than added to.
		assertEquals(2, webViews.getChildCount());
	}

	@Test
	public void choosingTheHomeTabTurnsTheNextPersonalMessageIntoANotification() throws Exception {
		assertEquals("Welcome to Iseefeld! The Rosshuette lifts open at 8:30 today.", personalMessage(AppRunner.startCoverPicture()));
		// the next start sends the pm_token it was given and gets the device's next message
		String token = RuntimeEnvironment.getApplication().getSharedPreferences("sharedPreferences", Context.MODE_PRIVATE).getString("pm_token", null);
		// The second start reads the pm_token stored by the first one, which the next line checks
		// in the request log.
		assertEquals("20 cm of fresh snow overnight on the Gschwandtkopf.", personalMessage(AppRunner.startCoverPicture()));
		assertTrue(backendServer.requests.contains("GET /api/v1/personal_message.json?pm_token=" + token));
	}

	/** Chooses the home tab and returns the text of the notification that it leads to. */
	private static String personalMessage(CoverPicture coverPicture) throws Exception {
		// Waiting for the feed first means the notification comes from the tab choice below, not
		// from the start.
		home(coverPicture);
		NotificationManager notificationManager = (NotificationManager) coverPicture.getSystemService(Context.NOTIFICATION_SERVICE);
		// Cancelling every notification makes the count below start from zero.
		notificationManager.cancelAll();
		((TabHost) coverPicture.findViewById(android.R.id.tabhost)).setCurrentTab(CoverPictureTest.configTabPosition("home"));
		assertTrue(AppRunner.idleUntil(() -> shadowOf(notificationManager).getAllNotifications().size() > 0, 10000));
		List<Notification> notifications = shadowOf(notificationManager).getAllNotifications();
		// Exactly one notification, so each tab choice turns a single message into a notification.
		assertEquals(1, notifications.size());
		return notifications.get(0).tickerText.toString();
	}
}
