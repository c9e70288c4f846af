/*
 * Robolectric test of the altitude and speed profile of one recorded track. It reads the value
 * drawn at the profile's marker in altitude mode and in speed mode. It then drags the slider to
 * the right edge and checks the values again. Sign-in and waiting come from the TrackerScreens
 * base class.
 */
package com.branofen.altitudespeedprofile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.branofen.recording.TrackerScreens;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowCanvas;

import fenbevio.branofen.R;

@RunWith(RobolectricTestRunner.class)
public class AltitudeSpeedProfileTest extends TrackerScreens {

	/** The value that the profile's marker shows, as drawn. */
	private static String marker(ProfileView profile) {
		Canvas canvas = new Canvas(Bitmap.createBitmap(profile.getWidth(), profile.getHeight(), Bitmap.Config.ARGB_8888));
		profile.draw(canvas);
		ShadowCanvas drawn = shadowOf(canvas);
		// The marker's value is the last text drawn, so the shadow canvas's text history is read
		// at its last index.
		return drawn.getDrawnTextEvent(drawn.getTextHistoryCount() - 1).text;
	}

	private static void touch(View view, int action, float x) {
		// Touches land at half the view's height, so only x decides where the slider goes.
		view.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), action, x, view.getHeight() / 2, 0));
	}

	/** The day's altitude and speed over time from the track's points (as the detail's profile button opens it). */
	@Test
	public void profileOfTheSkiDay() throws Exception {
		signIn("anna", "powder1");
		final AltitudeSpeedProfile screen = Robolectric.buildActivity(AltitudeSpeedProfile.class,
				new Intent(context, AltitudeSpeedProfile.class).putExtra("trackId", 101)).setup().get();
		assertTrue(waitFor(() -> screen.findViewById(R.id.frameLayoutLoading).getVisibility() == View.GONE));
		ProfileView profile = (ProfileView) screen.findViewById(R.id.profileView);
		assertEquals("1250 m", marker(profile));
		screen.findViewById(R.id.buttonSpeed).performClick();
		assertEquals("0 km/h", marker(profile));

		// the slider, dragged to the end of the day, shows the last run's speed
		touch(profile, MotionEvent.ACTION_DOWN, 20);
		// A first move at the press position, then a jump to x = width, which is the end of the
		// day.
		touch(profile, MotionEvent.ACTION_MOVE, 20);
		touch(profile, MotionEvent.ACTION_MOVE, profile.getWidth());
		touch(profile, MotionEvent.ACTION_UP, profile.getWidth());
		assertEquals("52 km/h", marker(profile));
		screen.findViewById(R.id.buttonMetersInAltitude).performClick();
		// Altitude shows 1250 m both at the start and with the slider at the end of the day.
		assertEquals("1250 m", marker(profile));
	}
}
