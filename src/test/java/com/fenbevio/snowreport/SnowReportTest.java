/*
 * Tests the snow report screen through the WeatherScreens helpers. The full report shows snow
 * heights, new snow, the avalanche warning with the powder alert, and its hourly and daily rows,
 * and tapping the avalanche warning opens the report on the web. Further tests cover a cached copy
 * of the feed with its daily forecasts emptied, units switched to Fahrenheit and miles, and a feed
 * in another format, which shows the message panel instead.
 */
package com.fenbevio.snowreport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.LinearLayout;

import com.fenbevio.R;
import com.fenbevio.manager.CacheManager;
import com.fenbevio.manager.HttpManager;
import com.fenbevio.weather.WeatherScreens;
import com.fenbevio.web.Web;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SnowReportTest extends WeatherScreens {

	/** Snow heights, new snow, the avalanche warning with its report, and the hourly and daily snow forecast. */
	@Test
	public void showsTheSnowReport() throws Exception {
		SnowReport report = open(SnowReport.class, "snowYr", itemUrl("snowYr"), R.id.textViewNameAltitude);
		assertEquals("Iseefeld, 1200 m", text(report, R.id.textViewNameAltitude));
		assertEquals("Monday, December 14, 2026", text(report, R.id.textViewDate));
		assertEquals("45-120 cm", text(report, R.id.textViewExistingSnowHeight));
		assertEquals("Powder", text(report, R.id.textViewExistingSnowCondition));
		assertEquals("New snow:", text(report, R.id.textViewNewSnowText));
		assertEquals("25 cm (12/13/26)", text(report, R.id.textViewNewSnow));
		assertEquals("Considerable avalanche danger", text(report, R.id.textViewAvalancheWarningText));
		assertEquals(View.VISIBLE, report.findViewById(R.id.imageViewPowderAlert).getVisibility());

		LinearLayout hours = (LinearLayout) report.findViewById(R.id.linearLayoutHours);
		assertEquals(3, hours.getChildCount());
		// The match uses \s because it accepts any whitespace character before AM and PM, not only
		// a plain space.
		assertTrue(text(hours.getChildAt(0), R.id.textViewTime).matches("9:00\\sAM-12:00\\sPM"));
		assertEquals("8 cm", text(hours.getChildAt(2), R.id.textViewSnowHeight));
		LinearLayout days = (LinearLayout) report.findViewById(R.id.linearLayoutDays);
		// 3 days, then the credit line
		assertEquals(4, days.getChildCount());
		assertEquals("Tue", text(days.getChildAt(0), R.id.textViewWeekday));
		assertEquals("10-20 cm", text(days.getChildAt(0), R.id.textViewSnowHeight));
		assertEquals("5 cm", text(days.getChildAt(1), R.id.textViewSnowHeight));

		report.findViewById(R.id.frameLayoutAvalancheWarning).performClick();
		// The avalanche frame opens the Web screen with the report's HTML page.
		assertOpens(report, Web.class, BASE + "/feeds/avalanche_report.html");
	}

	/** A report without daily forecasts, kept from an earlier download, still shows the rest. */
	@Test
	public void aReportWithoutDaysShowsTheRest() throws Exception {
		// The live report is fetched, its forecastDays replaced by an empty array, and saved in
		// the cache under its own URL, as an earlier download would leave it.
		JSONObject report = new JSONObject(HttpManager.getInstance(RuntimeEnvironment.getApplication()).httpGet(itemUrl("snowYr")));
		report.put("forecastDays", new JSONArray());
		String url = BASE + "/feeds/snow_report_offline.json";
		CacheManager.getInstance(RuntimeEnvironment.getApplication()).save(url, report.toString());
		SnowReport offline = open(SnowReport.class, "snowYr", url, R.id.textViewNameAltitude);
		assertEquals("Iseefeld, 1200 m", text(offline, R.id.textViewNameAltitude));
		// only the credit line
		assertEquals(1, ((LinearLayout) offline.findViewById(R.id.linearLayoutDays)).getChildCount());
	}

	@Test
	public void showsTheUnitsChosenInSettings() throws Exception {
		// With these units, values are converted and rounded: 1200 m / 0.3048 = 3937 ft, 45 and
		// 120 cm / 2.54 = 17.7 and 47.2, giving 18-47 in, and 25 cm gives 9.8, shown as 10 in.
		units("fahrenheit", "miles");
		SnowReport report = open(SnowReport.class, "snowYr", itemUrl("snowYr"), R.id.textViewNameAltitude);
		assertEquals("Iseefeld, 3937 ft", text(report, R.id.textViewNameAltitude));
		assertEquals("18-47 in", text(report, R.id.textViewExistingSnowHeight));
		assertEquals("10 in (12/13/26)", text(report, R.id.textViewNewSnow));
		assertEquals("1 in", text(((LinearLayout) report.findViewById(R.id.linearLayoutHours)).getChildAt(0), R.id.textViewSnowHeight));
		LinearLayout days = (LinearLayout) report.findViewById(R.id.linearLayoutDays);
		// Likewise, a daily range of 10-20 cm converts to 3.9-7.9 in, which rounds to 4-8 in.
		assertEquals("4-8 in", text(days.getChildAt(0), R.id.textViewSnowHeight));
		assertEquals("0 in", text(days.getChildAt(2), R.id.textViewSnowHeight));
	}

	@Test
	public void aFeedInAnotherFormatShowsTheMessage() throws Exception {
		// yr.xml is a feed in another format, not the JSON this screen reads, so it shows the
		// message panel.
		SnowReport report = open(SnowReport.class, "snowYr", BASE + "/feeds/yr.xml", R.id.textViewNameAltitude);
		assertEquals(View.VISIBLE, report.findViewById(R.id.linearLayoutMessage).getVisibility());
	}
}
