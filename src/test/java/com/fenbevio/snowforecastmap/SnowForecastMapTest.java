/*
 * Checks the snow forecast map, opened through the shared WeatherScreens helpers from the
 * backend's item feed. Each place becomes one marker whose snippet combines its snow height, where
 * there is one, with the forecast for the selected window. The legend shows a range from 0 to the
 * forecast maximum. The private listMapMarkers field is read by reflection to check the colours of
 * the scale, and a second test switches the window to 48h and follows a marker's info window into
 * the weather screen.
 */
package com.fenbevio.snowforecastmap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fenbevio.R;
import com.fenbevio.main.AppRunner;
import com.fenbevio.weather.WeatherScreens;
import com.fenbevio.weather.WeatherYr;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.Marker;

import java.lang.reflect.Field;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SnowForecastMapTest extends WeatherScreens {

	/** A marker per place, labelled and coloured by its forecast between none (start colour) and forecastMax (end colour). */
	@Test
	public void marksEachPlaceByItsForecast() throws Exception {
		SnowForecastMap map = open(SnowForecastMap.class, "snowForecastMap", itemUrl("snowForecastMap"), 0);
		List<Marker> markers = googleMap(map).getMarkers();
		assertEquals(3, markers.size());
		assertEquals("Iseefeld village", markers.get(0).getTitle());
		assertEquals("120 cm, 12h Forecast: 5 cm", markers.get(0).getSnippet());
		assertEquals("80-180 cm, 12h Forecast: 10 cm", markers.get(1).getSnippet());
		// The third place has no snow height, so its snippet holds only the forecast.
		assertEquals("12h Forecast: 0 cm", markers.get(2).getSnippet());
		assertEquals("0 cm", text(map, R.id.textViewForecastMin));
		// The legend's upper end is the forecast maximum, 60 cm, not the largest snippet value.
		assertEquals("60 cm", text(map, R.id.textViewForecastMax));

		// listMapMarkers is private, so it is read through reflection to reach each place's colour
		// method.
		Field field = SnowForecastMap.class.getDeclaredField("listMapMarkers");
		field.setAccessible(true);
		@SuppressWarnings("unchecked")
		List<MapMarker> places = (List<MapMarker>) field.get(map);
		// The expected colours are the scale's start, centre and end resources; the third place
		// gives the start colour and the second place gives the centre and end colours for the
		// larger arguments.
		assertEquals(map.getResources().getColor(R.color.snow_forecast_map_start), places.get(2).getColor(12));
		assertEquals(map.getResources().getColor(R.color.snow_forecast_map_center), places.get(1).getColor(24));
		assertEquals(map.getResources().getColor(R.color.snow_forecast_map_end), places.get(1).getColor(72));
	}

	/** The 48h button relabels the markers; a marker's info window opens the screen its item names. */
	@Test
	public void aForecastWindowRelabelsTheMarkersAndAMarkerOpensItsItem() throws Exception {
		SnowForecastMap map = open(SnowForecastMap.class, "snowForecastMap", itemUrl("snowForecastMap"), 0);
		GoogleMap googleMap = googleMap(map);
		((LinearLayout) map.findViewById(R.id.linearLayoutButtons)).getChildAt(2).performClick();
		// The new labels do not appear at once, so the test waits until there are three markers
		// again and the second one carries the 48h text.
		assertTrue(AppRunner.idleUntil(() -> googleMap.getMarkers().size() == 3
				&& googleMap.getMarkers().get(1).getSnippet().equals("80-180 cm, 48h Forecast: 45 cm"), 10000));

		googleMap.getMarkers().get(1).showInfoWindow();
		View window = map.findViewById(R.id.textViewTitle);
		assertEquals("Hochalm summit", ((TextView) window).getText().toString());
		// The click listener of the info window sits on an ancestor of the title view, so the loop
		// climbs through the parents until it reaches the view that has one.
		while (!window.hasOnClickListeners()) {
			window = (View) window.getParent();
		}
		window.performClick();
		// Hochalm summit's item names WeatherYr and its feed, which are the screen and URL that
		// are expected to open.
		assertOpens(map, WeatherYr.class, BASE + "/feeds/weather_yr.json");
	}

	private static GoogleMap googleMap(SnowForecastMap map) {
		return ((SupportMapFragment) map.getSupportFragmentManager().findFragmentById(R.id.map)).getMap();
	}
}
