/*
 * Drives the ski-day detail screen, which shows either a sent day named by trackId or a local
 * recording named by fileName. It relies on TrackerScreens for signIn, waitFor, text,
 * unsentRecording, recordings, context and BASE. open builds the activity and waits until it has
 * loaded. diary reads the day list back from the backend, so a test can check what the screen's
 * buttons changed on the server. The tests cover showing a day and its photo, changing, sharing
 * and deleting a day, sending an unsent recording with a photo, and deleting a damaged recording.
 */
package com.branofen.skidays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Point;
import android.media.ExifInterface;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;

import com.branofen.manager.HttpManager;
import com.branofen.overlay.TrackOverlay;
import com.branofen.picturegallery.PictureGallery;
import com.branofen.recording.TrackerScreens;
import com.fenbevio.main.AppRunner;
import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;

import java.awt.image.BufferedImage;
import java.io.File;
import java.time.Duration;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import fenbevio.branofen.R;

@RunWith(RobolectricTestRunner.class)
public class SkiDaysDetailTest extends TrackerScreens {

	private static SkiDaysDetail open(Intent intent) throws Exception {
		final SkiDaysDetail detail = Robolectric.buildActivity(SkiDaysDetail.class, intent).setup().get();
		// Loading counts as done once either the progress bar or the loading frame is GONE. The
		// result of waitFor is not checked here, so a timeout shows up only as a later failed
		// assertion.
		waitFor(() -> detail.findViewById(R.id.progressBar).getVisibility() == View.GONE || detail.findViewById(R.id.frameLayoutLoading).getVisibility() == View.GONE);
		return detail;
	}

	private Intent day(int trackId, int friendId) {
		// A friendId of -1 is used for the signed-in user's own days, and type is always passed
		// empty.
		return new Intent(context, SkiDaysDetail.class).putExtra("trackId", trackId).putExtra("id", friendId).putExtra("type", "");
	}

	private static String startdateResort(Activity detail) {
		// Replaces U+202F, the narrow no-break space, with a plain space, so the expected strings
		// can use ordinary spaces whichever separator the date formatter puts before AM or PM.
		return text(detail, R.id.textViewStartdateResortName).replace('\u202f', ' ');
	}

	private JSONArray diary() throws Exception {
		// The diary is read through the app's own HttpManager, as the screens do, so it reflects
		// what the backend stored.
		return new JSONArray(HttpManager.getInstance(context).httpGet(BASE + "/api/v1/skidiary", true));
	}

	/** Tapped in the diary: the day's figures and track; its photo on the map opens in the picture gallery. */
	@Test
	public void showsTheSkiDayAndItsPhoto() throws Exception {
		signIn("anna", "powder1");
		SkiDays skiDays = SkiDaysTest.open(AppRunner.itemIntent("trophyDays"));
		((ListView) skiDays.findViewById(R.id.listView)).performItemClick(null, 2, 0);
		// The diary starts the detail for a result, so the intent is taken from the for-result
		// queue.
		SkiDaysDetail detail = open(shadowOf(skiDays).getNextStartedActivityForResult().intent);
		assertEquals("Jan 10, 2026 9:15 AM, Rosshütte", startdateResort(detail));
		assertEquals("19 min 20 s (4 min 16 s/15 min 4 s)", text(detail, R.id.textViewDuration));
		assertEquals("7.04 km", text(detail, R.id.textViewDistance));
		assertEquals("1960 m", text(detail, R.id.textViewHighestPoint));
		assertEquals("Max 58 km/h, Avg 39 km/h", text(detail, R.id.textViewSpeedMaxAvg));
		assertEquals("3.51 km, 1418 m, ~2 Lifts", text(detail, R.id.textViewDistanceUpAltitudeUpLifts));
		assertEquals("3.53 km, 1418 m", text(detail, R.id.textViewDistanceDownAltitudeDown));
		MapView map = (MapView) detail.findViewById(R.id.mapView);
		// Overlay 0 must be the TrackOverlay that draws the recorded track.
		assertEquals(TrackOverlay.class, map.getOverlays().get(0).getClass());

		detail.findViewById(R.id.imageButtonExpandCollapse).performClick();
		// Expanding the map changes its size, so the main looper is idled for 100 ms before the
		// projection turns the photo's position into pixels.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		// GeoPoint takes microdegrees, so 47334400 and 11240800 stand for 47.3344 and 11.2408.
		Point pin = map.getProjection().toPixels(new GeoPoint(47334400, 11240800), null);
		for (int action : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
			// A down event and then an up event at the same point, 5 px above the projected
			// position, make one tap on the photo's pin.
			map.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), action, pin.x, pin.y - 5, 0));
		}
		Intent photo = shadowOf(detail).getNextStartedActivity();
		assertEquals(BASE + "/images/track_101_summit.png", photo.getStringExtra("path"));
		final PictureGallery gallery = Robolectric.buildActivity(PictureGallery.class, photo).setup().get();
		assertTrue(waitFor(() -> gallery.findViewById(R.id.frameLayoutLoading).getVisibility() == View.GONE));
		// Width 64 shows that the gallery decoded the backend's image and did not keep a
		// placeholder.
		assertEquals(64, ((android.graphics.drawable.BitmapDrawable) ((ImageView) gallery.findViewById(R.id.imageViewPhoto)).getDrawable()).getBitmap().getWidth());
	}

	/** The owner changes the day's activity, shares it and deletes it, each through the backend. */
	@Test
	public void changesTheActivitySharesAndDeletes() throws Exception {
		signIn("anna", "powder1");
		final SkiDaysDetail detail = open(day(102, -1));
		final ImageButton activity = (ImageButton) detail.findViewById(R.id.imageButtonActivity);
		activity.performClick();
		Dialog types = ShadowDialog.getLatestDialog();
		assertEquals("Select activity", text(types.getWindow().getDecorView(), R.id.textView));
		((ListView) types.findViewById(R.id.listView)).performItemClick(null, 2, 0);
		// The drawable id is looked up by name at run time and compared with the resource the
		// button's drawable was created from. waitFor lets the change arrive.
		final int touring = detail.getResources().getIdentifier("icon_ski_touring", "drawable", detail.getPackageName());
		assertTrue(waitFor(() -> shadowOf(activity.getDrawable()).getCreatedFromResId() == touring));
		// Diary entry 1 now carries the touring icon, so the change reached the backend and not
		// just the button.
		assertEquals("icon_ski_touring.png", diary().getJSONObject(1).getString("track_type_icon"));

		detail.findViewById(R.id.imageButtonShare).performClick();
		assertTrue(waitFor(() -> shadowOf(detail).peekNextStartedActivity() != null));
		// Sharing starts a chooser, and the real ACTION_SEND intent is inside it under
		// EXTRA_INTENT.
		Intent share = shadowOf(detail).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, share.getAction());
		String link = share.getStringExtra(Intent.EXTRA_TEXT);
		assertEquals(BASE + "/shared_track/102", link);
		// The shared link resolves to a page that names the day's resort.
		assertTrue(HttpManager.getInstance(context).httpGet(link, false).contains("Gschwandtkopf"));

		detail.findViewById(R.id.imageButtonDelete).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.button1).performClick();
		assertTrue(waitFor(detail::isFinishing));
		// The screen finishes with refresh=true so the diary that started it reloads, and the
		// backend now lists only 2 days.
		assertTrue(shadowOf(detail).getResultIntent().getBooleanExtra("refresh", false));
		assertEquals(2, diary().length());
	}

	/** A recording not sent yet is sent from its file, with the photo the user picks; the file goes once it is sent. */
	@Test
	public void sendsAnUnsentRecordingWithItsPhoto() throws Exception {
		signIn("anna", "powder1");
		// The recording is a directory, so the photo file can be created inside it.
		File recording = unsentRecording(1771063200000L);
		File photo = new File(recording, "1771063200000_1771063500000");
		// A 64 x 48 JPEG is written first, because ExifInterface can only add GPS tags to an
		// existing file.
		ImageIO.write(new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB), "jpg", photo);
		ExifInterface exif = new ExifInterface(photo.getPath());
		// The EXIF rationals give 47 + 20/60 = 47.3333 N and 11 + 13/60 + 15.6/3600 = 11.2210 E,
		// which are the values checked after sending.
		exif.setAttribute(ExifInterface.TAG_GPS_LATITUDE, "47/1,20/1,0/1000");
		exif.setAttribute(ExifInterface.TAG_GPS_LATITUDE_REF, "N");
		exif.setAttribute(ExifInterface.TAG_GPS_LONGITUDE, "11/1,13/1,15600/1000");
		exif.setAttribute(ExifInterface.TAG_GPS_LONGITUDE_REF, "E");
		exif.saveAttributes();

		// A fileName extra instead of trackId makes the screen read the local recording.
		SkiDaysDetail detail = open(new Intent(context, SkiDaysDetail.class).putExtra("fileName", "1771063200000").putExtra("type", ""));
		// The draft image marks a day that has not been sent yet.
		assertEquals(View.VISIBLE, detail.findViewById(R.id.imageViewDraft).getVisibility());
		assertEquals("1.33 km", text(detail, R.id.textViewDistance));
		assertEquals("0.89 km, 400 m", text(detail, R.id.textViewDistanceUpAltitudeUpLifts));
		detail.findViewById(R.id.imageButtonSend).performClick();
		Dialog photos = ShadowDialog.getLatestDialog();
		ListView list = (ListView) photos.findViewById(R.id.listView);
		// The first photo row is built from the dialog's adapter and its select button is clicked.
		// The dialog's own button then starts the send.
		list.getAdapter().getView(0, null, list).findViewById(R.id.imageButtonSelect).performClick();
		photos.findViewById(R.id.button).performClick();
		assertTrue(waitFor(() -> ShadowToast.getLatestToast() != null));
		// After the send the send panel is hidden, so the same day cannot be sent twice from this
		// screen.
		assertEquals(View.GONE, detail.findViewById(R.id.linearLayoutSend).getVisibility());

		// The sent day appears as entry 3, after the three days the diary already held.
		JSONObject sent = diary().getJSONObject(3);
		assertEquals("2026-02-14T10:00:00.000Z", sent.getString("startdate"));
		JSONObject details = new JSONObject(HttpManager.getInstance(context).httpGet(BASE + "/api/v1/track_details/" + sent.getInt("track_id"), true));
		// Compared to 0.0001 against the EXIF-derived coordinates, which shows the photo was
		// uploaded with its position.
		assertEquals(47.3333, details.getJSONArray("images").getJSONObject(0).getDouble("latitude"), 0.0001);
		assertEquals(11.2210, details.getJSONArray("images").getJSONObject(0).getDouble("longitude"), 0.0001);
		detail.finish();
		// The local recording is removed asynchronously after the screen finishes, so the test
		// waits for the directory to go.
		assertTrue(waitFor(() -> !recording.exists()));
	}

	/** A recording whose file can't be read says so and can be deleted. */
	@Test
	public void aDamagedRecordingCanBeDeleted() throws Exception {
		signIn("anna", "powder1");
		File damaged = new File(recordings(), "1771063200000");
		damaged.mkdirs();
		// The JSON is cut off after "track":, so parsing fails and the screen reports a corrupted
		// recording.
		java.nio.file.Files.write(new File(damaged, "1771063200000").toPath(), "{\"distance\": 1.3, \"track\": ".getBytes());
		SkiDaysDetail detail = open(new Intent(context, SkiDaysDetail.class).putExtra("fileName", "1771063200000"));
		assertEquals("We are sorry the recording is corrupted", text(detail, R.id.textViewMessage));
		detail.findViewById(R.id.imageButtonDeleteLocalDamagedJsonFile).performClick();
		assertTrue(waitFor(detail::isFinishing));
		assertFalse(damaged.exists());
		// Finishing after the delete sets a result intent, so the screen that opened it can react.
		assertNotNull(shadowOf(detail).getResultIntent());
	}
}
