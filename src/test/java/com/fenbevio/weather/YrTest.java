/*
 * Checks the Yr screen: the feed's first day fills the today panel and the later days fill the
 * list, in metric units or in the units chosen in settings.
 */
package com.fenbevio.weather;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.ListView;

import com.fenbevio.R;
import com.fenbevio.main.AppRunner;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class YrTest extends WeatherScreens {

	/** The first day of the feed is today (morning, afternoon, evening); the later days are the list. */
	@Test
	public void showsTodayAndTheFollowingDays() throws Exception {
		Yr yr = open(Yr.class, "yr", itemUrl("yr"), 0);
		assertEquals("Monday", text(yr, R.id.textViewWeekday));
		assertEquals("14.12.", text(yr, R.id.textViewDate));
		assertEquals("-4°", text(yr, R.id.textViewMorning));
		assertEquals("0°", text(yr, R.id.textViewMidday));
		assertEquals("-3°", text(yr, R.id.textViewEvening));
		assertEquals("Cloudy, snow showers in the evening", text(yr, R.id.textViewDescription));
		assertEquals("16 km/h NW", text(yr, R.id.textViewWind));
		assertEquals("60 %", text(yr, R.id.textViewPrecipitation));
		assertEquals("1012 hPa", text(yr, R.id.textViewAirPressure));
		assertEquals("14.12.2026 06:00", text(yr, R.id.textViewUpdate));

		ListView listView = (ListView) yr.findViewById(R.id.listView);
		// The list starts with the feed's second day, Tuesday, because Monday is shown above it.
		assertEquals(Arrays.asList("Tuesday", "Wednesday", "Thursday"), AppRunner.listTexts(listView, R.id.textViewDay));
		// Row 0 of the adapter is built afresh to read Tuesday's date, temperature extremes and
		// wind.
		View tuesday = listView.getAdapter().getView(0, null, listView);
		assertEquals("15.12.", text(tuesday, R.id.textViewDate));
		assertEquals("-2°", text(tuesday, R.id.textViewTemperatureMax));
		assertEquals("-9°", text(tuesday, R.id.textViewTemperatureMin));
		assertEquals("24 km/h N", text(tuesday, R.id.textViewWind));
	}

	@Test
	public void showsTheUnitsChosenInSettings() throws Exception {
		units("fahrenheit", "miles");
		Yr yr = open(Yr.class, "yr", itemUrl("yr"), 0);
		// These are the metric values checked above, converted and rounded: -4 °C is 24.8 °F shown
		// as 25°, and 0 °C is 32°. 16 km/h is 9.9 mph shown as 10. On Tuesday, -2 °C is 28.4 °F
		// and 24 km/h is 14.9 mph.
		assertEquals("25°", text(yr, R.id.textViewMorning));
		assertEquals("32°", text(yr, R.id.textViewMidday));
		assertEquals("10 mph NW", text(yr, R.id.textViewWind));
		ListView listView = (ListView) yr.findViewById(R.id.listView);
		View tuesday = listView.getAdapter().getView(0, null, listView);
		assertEquals("28°", text(tuesday, R.id.textViewTemperatureMax));
		assertEquals("16°", text(tuesday, R.id.textViewTemperatureMin));
		assertEquals("15 mph N", text(tuesday, R.id.textViewWind));
	}
}
