/*
 * Checks the weather stations screen: a gallery page per station with its name, date and values,
 * and a navigation point per page. It also checks the taps on the webcam picture and the live
 * stream, and the units from settings. Pages are built from the gallery's adapter, and checks on
 * what loads later wait with idleUntil.
 */
package com.fenbevio.weatherstations;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.MotionEvent;
import android.view.View;
import android.widget.Gallery;
import android.widget.LinearLayout;

import com.fenbevio.R;
import com.fenbevio.livestream.Livestream;
import com.fenbevio.main.AppRunner;
import com.fenbevio.picturegallery.PictureGallery;
import com.fenbevio.weather.WeatherScreens;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WeatherStationsTest extends WeatherScreens {

	/** One page per station with its values and date; a value of "-" is left out, a missing picture says so. */
	@Test
	public void showsEachStationsValuesAndDate() throws Exception {
		WeatherStations screen = open(WeatherStations.class, "weatherStations", itemUrl("weatherStations"), 0);
		Gallery gallery = (Gallery) screen.findViewById(R.id.gallery);
		// Three stations give three adapter items and three navigation points.
		assertEquals(3, gallery.getAdapter().getCount());
		assertEquals(3, ((LinearLayout) screen.findViewById(R.id.linearLayoutNavigationPoints)).getChildCount());
		View valley = page(gallery, 0);
		assertEquals("Iseefeld valley station", text(valley, R.id.textViewName));
		assertEquals("Monday 14.12. 09:30", text(valley, R.id.textViewDate));
		assertEquals("1180 m", text(valley, R.id.textViewAltitude));
		assertEquals("-3.4 °C", text(valley, R.id.textViewTemperature));
		assertEquals("12.5 km/h NW", text(valley, R.id.textViewWind));
		assertEquals("86.0 %", text(valley, R.id.textViewHumidity));
		assertEquals("1012.4 hPa", text(valley, R.id.textViewAirPressure));
		View summit = page(gallery, 1);
		assertEquals(View.GONE, summit.findViewById(R.id.linearLayoutHumidity).getVisibility());
		assertEquals(View.GONE, summit.findViewById(R.id.frameLayoutLivestream).getVisibility());

		// page is called again on each check, so every check sees a view built from the adapter's
		// current state.
		assertTrue(AppRunner.idleUntil(() -> page(gallery, 2).findViewById(R.id.textViewMessage).getVisibility() == View.VISIBLE, 10000));
		assertEquals(View.VISIBLE, page(gallery, 0).findViewById(R.id.imageViewExpand).getVisibility());
	}

	/** A tap on a webcam's picture opens its pictures, the latest first; its video opens the live stream. */
	@Test
	public void webcamPicturesOpenTheGalleryAndTheVideoTheLivestream() throws Exception {
		WeatherStations screen = open(WeatherStations.class, "weatherStations", itemUrl("weatherStations"), 0);
		Gallery gallery = (Gallery) screen.findViewById(R.id.gallery);
		assertTrue(AppRunner.idleUntil(() -> page(gallery, 0).findViewById(R.id.imageViewExpand).getVisibility() == View.VISIBLE, 10000));
		View valley = page(gallery, 0);
		// A touch-down at (10, 10) on frameLayout1 is dispatched before the gallery's item click
		// at position 0, the order in which a tap on that frame arrives.
		valley.findViewById(R.id.frameLayout1).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
		gallery.performItemClick(valley, 0, 0);
		// The gallery intent carries no url extra, hence null; its urls list the 09:30 picture
		// before the 09:00 one.
		assertArrayEquals(new String[] { BASE + "/images/webcam_valley_0930.png", BASE + "/images/webcam_valley_0900.png" },
				assertOpens(screen, PictureGallery.class, null).getStringArrayExtra("urls"));

		valley.findViewById(R.id.frameLayoutLivestream).performClick();
		assertOpens(screen, Livestream.class, BASE + "/images/stream.mp4");
	}

	@Test
	public void showsTheUnitsChosenInSettings() throws Exception {
		units("fahrenheit", "miles");
		WeatherStations screen = open(WeatherStations.class, "weatherStations", itemUrl("weatherStations"), 0);
		View valley = page((Gallery) screen.findViewById(R.id.gallery), 0);
		// 1180 m is 3871.4 ft, shown as 3871, and -3.4 °C is 25.88 °F, shown as 25.9. 12.5 km/h is
		// 7.77 mph, shown as 7.8, and the direction stays NW.
		assertEquals("3871 ft", text(valley, R.id.textViewAltitude));
		assertEquals("25.9 °F", text(valley, R.id.textViewTemperature));
		assertEquals("7.8 mph NW", text(valley, R.id.textViewWind));
	}

	/**
	 * getView with no recycled view builds a new page for the position on each call.
	 */
	private static View page(Gallery gallery, int position) {
		return gallery.getAdapter().getView(position, null, gallery);
	}
}
