/*
 * Checks the WeatherYr screen against the backend's feed: current values, the warning, the sponsor
 * header, periods grouped under day headers, a cached feed with a date that doesn't parse, and the
 * units from settings. Each test opens the screen with the temperature view as the one to wait
 * for. It then reads texts, visibilities and the intents that taps start.
 */
package com.fenbevio.weather;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.fenbevio.R;
import com.fenbevio.main.AppRunner;
import com.fenbevio.manager.CacheManager;
import com.fenbevio.manager.HttpManager;
import com.fenbevio.manager.SponsorManager;
import com.fenbevio.web.Web;

import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class WeatherYrTest extends WeatherScreens {

	/** Current weather, its warning and the sponsor header of the config, stored as CoverPicture stores it. */
	@Test
	public void showsTheCurrentWeatherWithWarningAndSponsor() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		// The config fetched from the backend is written to the private file plist before
		// SponsorManager.update, so the sponsor header comes from this config.
		OutputStream plist = context.openFileOutput("plist", Context.MODE_PRIVATE);
		plist.write(HttpManager.getInstance(context).httpGet(BASE + "/feeds/home.json").getBytes(StandardCharsets.UTF_8));
		plist.close();
		SponsorManager.update();
		WeatherYr weatherYr = open(WeatherYr.class, "weatherYr", itemUrl("weatherYr"), R.id.textViewTemperature);

		assertEquals("Iseefeld, 1200 m", text(weatherYr, R.id.textViewNameAltitude));
		assertEquals("-3°", text(weatherYr, R.id.textViewTemperature));
		assertEquals("-8°", text(weatherYr, R.id.textViewTemperatureMin));
		assertEquals("1°", text(weatherYr, R.id.textViewTemperatureMax));
		assertEquals("Feels like -9°", text(weatherYr, R.id.textViewWindChillTemperature));
		assertEquals("18 km/h", text(weatherYr, R.id.textViewWindSpeed));
		assertTrue(text(weatherYr, R.id.textViewSunRise).startsWith("7:58"));
		assertTrue(text(weatherYr, R.id.textViewSunSet).startsWith("4:24"));
		// The background is loaded into the WebView as HTML data, and the test looks for the
		// picture's file name in the last data loaded.
		assertTrue(shadowOf((WebView) weatherYr.findViewById(R.id.webViewBackground)).getLastLoadDataWithBaseURL().data
				.contains("weather_background_03d.jpg"));

		assertEquals("Snowfall warning", text(weatherYr, R.id.textViewWarningTitle));
		weatherYr.findViewById(R.id.frameLayoutWarning).performClick();
		assertOpens(weatherYr, Web.class, BASE + "/feeds/weather_warning.html");

		final ImageView header = (ImageView) weatherYr.findViewById(R.id.imageViewHeader);
		// The header picture arrives after the screen has opened, so the test waits for its
		// drawable before tapping the header.
		assertTrue(AppRunner.idleUntil(() -> header.getDrawable() != null, 10000));
		weatherYr.findViewById(R.id.frameLayoutHeader).performClick();
		assertOpens(weatherYr, Web.class, BASE + "/feeds/weather_sponsor.html");
	}

	/** Periods follow their day's header; under 0.5 mm of precipitation or 0.5 km/h of wind that block stays empty. */
	@Test
	public void listsThePeriodsUnderTheirDay() throws Exception {
		WeatherYr weatherYr = open(WeatherYr.class, "weatherYr", itemUrl("weatherYr"), R.id.textViewTemperature);
		LinearLayout items = (LinearLayout) weatherYr.findViewById(R.id.linearLayoutItems);
		// 3 days with 2, 2 and 1 periods, then the credit line
		assertEquals(9, items.getChildCount());
		// With periods after their day's header, the children run: header, 2 periods, header, 2
		// periods, header, 1 period, credit line. Child 3 is the second day's header.
		assertEquals("Tuesday, December 15, 2026", text(items.getChildAt(3), R.id.textViewDate));
		View noon = items.getChildAt(1);
		assertEquals("-2°", text(noon, R.id.textViewTemperature));
		// INVISIBLE, not GONE: the empty precipitation block keeps its place in the row.
		assertEquals(View.INVISIBLE, noon.findViewById(R.id.linearLayoutPrecipitation).getVisibility());
		View evening = items.getChildAt(2);
		assertEquals("4 mm", text(evening, R.id.textViewPrecipitation));
		assertEquals("20 km/h", text(evening, R.id.textViewWindSpeed));
		// Child 4 is the second day's first period: 5 mm of precipitation, but too little wind for
		// the wind block.
		View calm = items.getChildAt(4);
		assertEquals("5 mm", text(calm, R.id.textViewPrecipitation));
		assertEquals(View.INVISIBLE, calm.findViewById(R.id.linearLayoutWind).getVisibility());
	}

	/** A day whose date doesn't parse, from an earlier download, keeps its header with the date as sent. */
	@Test
	public void aDayWhoseDateDoesNotParseKeepsItsHeader() throws Exception {
		// The feed is fetched and its second day's date is changed to a form the screen doesn't
		// parse. The result is saved in the cache under a url of its own, as an earlier download
		// would be, before the screen is opened with that url.
		JSONObject forecast = new JSONObject(HttpManager.getInstance(RuntimeEnvironment.getApplication()).httpGet(itemUrl("weatherYr")));
		forecast.getJSONArray("forecast").getJSONObject(1).put("date", "15.12.2026");
		String url = BASE + "/feeds/weather_yr_offline.json";
		CacheManager.getInstance(RuntimeEnvironment.getApplication()).save(url, forecast.toString());
		WeatherYr weatherYr = open(WeatherYr.class, "weatherYr", url, R.id.textViewTemperature);
		LinearLayout items = (LinearLayout) weatherYr.findViewById(R.id.linearLayoutItems);
		assertEquals(9, items.getChildCount());
		assertEquals("15.12.2026", text(items.getChildAt(3), R.id.textViewDate));
	}

	@Test
	public void showsTheUnitsChosenInSettings() throws Exception {
		// The expected values are the metric ones converted and rounded to whole numbers. For
		// example, 1200 m is 3937 ft, -3 °C is 26.6 °F shown as 27°, -9 °C is 15.8 °F shown as
		// 16°, and 18 km/h is 11.2 mph shown as 11.
		units("fahrenheit", "miles");
		WeatherYr weatherYr = open(WeatherYr.class, "weatherYr", itemUrl("weatherYr"), R.id.textViewTemperature);
		assertEquals("Iseefeld, 3937 ft", text(weatherYr, R.id.textViewNameAltitude));
		assertEquals("27°", text(weatherYr, R.id.textViewTemperature));
		assertEquals("18°", text(weatherYr, R.id.textViewTemperatureMin));
		assertEquals("34°", text(weatherYr, R.id.textViewTemperatureMax));
		assertEquals("Feels like 16°", text(weatherYr, R.id.textViewWindChillTemperature));
		assertEquals("11 mph", text(weatherYr, R.id.textViewWindSpeed));
		View noon = ((LinearLayout) weatherYr.findViewById(R.id.linearLayoutItems)).getChildAt(1);
		assertEquals("28°", text(noon, R.id.textViewTemperature));
		assertEquals("9 mph", text(noon, R.id.textViewWindSpeed));
	}
}
