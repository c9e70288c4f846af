/*
 * Tests the winter and summer detail screens, whose rows are built from the row templates in the
 * saved home config, as well as the resort detail shown as a tab and the ski map screen. open
 * starts the backend and saves the config as "plist" before building the activity, because the
 * details read their templates from it. It then waits until the rows and the header picture have
 * settled. Rows are compared as "title | first subtitle line", and taps are checked by the intent
 * each one starts.
 */
package com.fenbevio.regions;

import static com.fenbevio.regions.Regions.BASE;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.fenbevio.main.AppRunner;
import com.fenbevio.main.CoverPicture;
import com.fenbevio.manager.TypeManager;
import com.fenbevio.picturegallery.PictureGallery;

import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import fenbevio.iseefeld.R;
import server.BackendServer;
import server.RegionsBackend;

/** The resort and region details with the config's row templates, the resort tab and the ski map. */
@RunWith(RobolectricTestRunner.class)
public class RegionsDetailTest {

	/**
	 * Stopped after each test. The missing-feed case stops one backend itself and then starts
	 * another through open.
	 */
	private BackendServer server;

	@After
	public void stop() {
		server.stop();
	}

	/** The detail that an overview item of this type opens, once its rows and header picture are done. */
	private <T extends Activity> T open(Class<T> screen, String type, String feed) throws Exception {
		server = BackendServer.start();
		Regions.savePlist();
		Intent intent = TypeManager.getInstance(RuntimeEnvironment.getApplication()).getIntent(type, BASE + "/feeds/" + feed, "", -1, -1, null);
		T activity = Robolectric.buildActivity(screen, intent).setup().get();
		AppRunner.idleUntil(() -> loaded(activity.getWindow().getDecorView()), 10000);
		return activity;
	}

	/**
	 * The && binds tighter than ||. A detail counts as loaded when its message is visible, or when
	 * loading is gone and either the picture's loading frame or the picture frame itself is gone.
	 */
	private static boolean loaded(View view) {
		return view.findViewById(R.id.linearLayoutMessage).getVisibility() == View.VISIBLE || view.findViewById(R.id.frameLayoutLoading).getVisibility() == View.GONE
				&& (view.findViewById(R.id.frameLayoutLoadingImage).getVisibility() == View.GONE || view.findViewById(R.id.frameLayoutImage).getVisibility() == View.GONE);
	}

	/** Each row's title and subtitle, the subtitle's first line only. */
	private static List<String> rows(ListView listView) {
		List<String> rows = new ArrayList<String>();
		for (int i = 0; i < listView.getAdapter().getCount(); i++) {
			View row = listView.getAdapter().getView(i, null, listView);
			// A row whose subtitle has several lines contributes only its first line, so later
			// lines may change without affecting these lists.
			rows.add(((TextView) row.findViewById(R.id.textViewTitle)).getText() + " | " + ((TextView) row.findViewById(R.id.textViewSubTitle)).getText().toString().split("\n")[0]);
		}
		return rows;
	}

	private static Intent tap(Activity activity, ListView listView, int position) {
		// Returns the intent the click started, or null if it started none.
		shadowOf(listView).performItemClick(position);
		return shadowOf(activity).getNextStartedActivity();
	}

	@Test
	public void winterResortShowsTheTemplateRowsAndOpensTheirLinks() throws Exception {
		Regions.units("celsius", "kilometers");
		// The directions row's distance and start address come from this position.
		Regions.at(47.2692, 11.4041);
		WinterRegionsDetail activity = open(WinterRegionsDetail.class, "winterRegionsDetail", "winter_region_1.xml");
		ListView listView = (ListView) activity.findViewById(R.id.listView);
		// Row indexes follow this order: 3 is snow, 6 is the avalanche warning, 7 is the webcams
		// and 8 is directions. A row with an empty title and subtitle comes last.
		assertEquals(Arrays.asList("Seefeld Rosshütte | 1200-2064 m", "Resort open | Daily 8:30–16:30, season 2 Dec – 7 Apr", "Weather | -8/-2 °C",
				"45-120 cm, Powder | New snow 1/15/24, 15 cm", "10/10 lifts open | ", "18/22 km slopes open | ",
				"Avalanche warning | Moderate danger above 2000 m, wind slabs on north slopes", "2 webcams | ", "Directions (17.3 km) | ", " | "), rows(listView));
		assertEquals(View.VISIBLE, activity.findViewById(R.id.frameLayoutBadgeRight).getVisibility());

		Intent gallery = tap(activity, listView, 7);
		assertEquals(PictureGallery.class.getName(), gallery.getComponent().getClassName());
		// The webcams row hands the gallery parallel "urls" and "captions" arrays, the extras
		// PictureGallery reads.
		assertArrayEquals(new String[] {BASE + "/images/webcam_rosshuette.png", BASE + "/images/webcam_haermelekopf.png"}, gallery.getStringArrayExtra("urls"));
		assertArrayEquals(new String[] {"Rosshütte valley station", "Härmelekopf summit"}, gallery.getStringArrayExtra("captions"));
		assertEquals(BASE + "/feeds/snow_report.json", tap(activity, listView, 3).getStringExtra("url"));
		assertEquals(BASE + "/feeds/avalanche_report.html", tap(activity, listView, 6).getStringExtra("url"));
		// The start is the simulated position and the destination is the resort's coordinates.
		assertEquals("http://maps.google.com/maps?saddr=47.2692,11.4041&daddr=47.3389,11.2003", tap(activity, listView, 8).getDataString());

		activity.findViewById(R.id.frameLayoutHeader).performClick();
		Intent skimap = shadowOf(activity).getNextStartedActivity();
		assertEquals(Skimap.class.getName(), skimap.getComponent().getClassName());
		// The header opens the ski map with the resort's ski map image.
		assertEquals(BASE + "/images/resort_1_skimap.png", skimap.getStringExtra("url"));
	}

	@Test
	public void closedResortShowsWhatItsFeedHoldsAndAMissingOneTheMessage() throws Exception {
		Regions.units("celsius", "kilometers");
		WinterRegionsDetail activity = open(WinterRegionsDetail.class, "winterRegionsDetail", "winter_region_2.xml");
		// A closed resort lists only what its feed holds, so there is no avalanche, webcam or
		// directions row.
		assertEquals(Arrays.asList("Gschwandtkopf | 1180-1500 m", "Resort closed | Weekends 9:00–16:00", "Weather | -6/0 °C", "60 cm | New snow 1/14/24",
				"4 lifts | ", "4.5 km slopes | "), rows((ListView) activity.findViewById(R.id.listView)));
		// The feed has no header picture, so its frame is hidden, which also satisfies loaded.
		assertEquals(View.GONE, activity.findViewById(R.id.frameLayoutImage).getVisibility());
		server.stop();

		// open starts a fresh backend, but no winter_region_9 feed loads, so the detail shows its
		// message.
		WinterRegionsDetail missing = open(WinterRegionsDetail.class, "winterRegionsDetail", "winter_region_9.xml");
		assertEquals(View.VISIBLE, missing.findViewById(R.id.linearLayoutMessage).getVisibility());
	}

	@Test
	public void summerRegionShowsItsRowsWithTheWeatherWarning() throws Exception {
		Regions.units("celsius", "kilometers");
		SummerRegionsDetail activity = open(SummerRegionsDetail.class, "summerRegionsDetail", "summer_region_2.xml");
		ListView listView = (ListView) activity.findViewById(R.id.listView);
		assertEquals(Arrays.asList("Leutasch Valley | 1130-2700 m", "Opening hours | Geisterklamm daily 9:00–18:00", "Weather | 10/22 °C"), rows(listView));
		assertEquals(View.VISIBLE, listView.getAdapter().getView(2, null, listView).findViewById(R.id.imageViewIconWeatherWarning).getVisibility());
		assertEquals(BASE + "/feeds/weather_yr.json", tap(activity, listView, 2).getStringExtra("url"));
	}

	@Test
	public void resortTabShowsTheDetailInTheUsersUnitsAndItsPanorama() throws Exception {
		Regions.units("fahrenheit", "miles");
		server = RegionsBackend.startWithTabs("winterRegionsDetail");
		CoverPicture coverPicture = Regions.startOnTab();
		AppRunner.idleUntil(() -> loaded(Regions.page(coverPicture)), 10000);
		ListView listView = (ListView) Regions.page(coverPicture).findViewById(R.id.listView);
		// The feed's metric values are converted: 1200 m gives 3937 ft and -8 °C gives 17.6, shown
		// as 18 °F. Likewise 45 cm gives 17.7, shown as 18 in, and 18 km gives 11.2, shown as 11
		// mi. This list has no directions row.
		assertEquals(Arrays.asList("Seefeld Rosshütte | 3937-6772 ft", "Resort open | Daily 8:30–16:30, season 2 Dec – 7 Apr", "Weather | 18/28 °F",
				"18-47 in, Powder | New snow 1/15/24, 6 in", "10/10 lifts open | ", "11/14 mi slopes open | ",
				"Avalanche warning | Moderate danger above 2000 m, wind slabs on north slopes", "2 webcams | ", " | "), rows(listView));

		Regions.page(coverPicture).findViewById(R.id.frameLayoutHeader).performClick();
		// In the tab, the header opens the resort's panorama instead of its ski map.
		assertEquals(BASE + "/images/resort_1_panorama.png", shadowOf(coverPicture).getNextStartedActivity().getStringExtra("url"));
	}

	@Test
	public void skimapShowsTheDownloadedImageAndWithoutOneTheMessage() throws Exception {
		server = BackendServer.start();
		// The ski map takes only the image URL as an extra.
		Skimap skimap = Robolectric.buildActivity(Skimap.class, new Intent().putExtra("url", BASE + "/images/resort_1_skimap.png")).setup().get();
		WebView webView = (WebView) skimap.findViewById(R.id.webView);
		AppRunner.idleUntil(() -> shadowOf(webView).getLastLoadDataWithBaseURL() != null, 10000);
		String page = shadowOf(webView).getLastLoadDataWithBaseURL().data;
		String path = page.substring(page.indexOf("file://") + 7, page.indexOf("'/>"));
		InputStream image = new URL(BASE + "/images/resort_1_skimap.png").openStream();
		// The local file must match the served image byte for byte.
		assertArrayEquals(image.readAllBytes(), Files.readAllBytes(Paths.get(path)));
		image.close();

		Skimap missing = Robolectric.buildActivity(Skimap.class, new Intent().putExtra("url", BASE + "/images/resort_9_skimap.png")).setup().get();
		AppRunner.idleUntil(() -> missing.findViewById(R.id.linearLayoutMessage).getVisibility() == View.VISIBLE, 10000);
		// isShown also requires every ancestor to be visible, not only the message layout.
		assertTrue(missing.findViewById(R.id.linearLayoutMessage).isShown());
	}
}
