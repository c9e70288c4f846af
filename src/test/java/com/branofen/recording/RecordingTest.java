/*
 * Drives the tracking screen and its service under Robolectric through a short ski course of GPS
 * fixes, and checks the figures shown, the figures stored, the photo step and what happens on
 * stop. The first test signs in, and its day ends up on the backend. The last test does not sign
 * in, so its track is autosaved and stays on the device. Fixes go in through fix, and waitFor
 * polls a condition until it holds, so each step waits on what the screen or service shows rather
 * than on a fixed time. The helpers and the service, context, backendServer and BASE fields come
 * from TrackerScreens.
 */
package com.branofen.recording;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Dialog;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ListView;

import com.branofen.manager.HttpManager;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;

import fenbevio.branofen.R;

@RunWith(RobolectricTestRunner.class)
public class RecordingTest extends TrackerScreens {

	/**
	 * A lift ride up 400 m and a run down 150 m, 445 m a leg. As a GPS paces them, each fix is on the screen before
	 * the next comes: the screen counts the fixes it has shown, and stopping saves only from two on.
	 */
	private static void skiing(Recording recording) throws InterruptedException {
		// The first fix, at 1250 m with speed 0, is the start altitude and counts as no climb.
		// Each later fix lies 0.004 degrees of latitude, about 445 m, from the one before.
		fix(47.3260, 11.2210, 1250, 0, 10);
		// Waiting for each altitude text makes sure the screen has shown this fix before the next
		// one comes, since the screen counts only the fixes it has shown.
		waitFor(() -> text(recording, R.id.textViewAltitude).equals("1250 m"));
		fix(47.3300, 11.2210, 1450, 14.4f, 10);
		waitFor(() -> text(recording, R.id.textViewAltitude).equals("1450 m"));
		fix(47.3340, 11.2210, 1650, 14.4f, 10);
		waitFor(() -> text(recording, R.id.textViewAltitude).equals("1650 m"));
		// The last leg drops 150 m at 54, the top speed. skiing does not wait for this fix, so
		// each caller waits for "1500 m" itself.
		fix(47.3300, 11.2210, 1500, 54, 10);
	}

	@Test
	public void recordsATakesAPhotoAndSendsTheSkiDay() throws Exception {
		// The test signs in first, so stopping sends the day to the backend; the end of the test
		// checks this.
		signIn("anna", "powder1");
		final Recording recording = openRecording("trophyTracking");
		// The service runs in the foreground, and the content intent of its notification opens the
		// Recording screen again.
		Notification notification = shadowOf(service.get()).getLastForegroundNotification();
		assertEquals("Recording started", notification.tickerText.toString());
		assertEquals(Recording.class.getName(), shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
		recording.findViewById(R.id.buttonCheckList).performClick();
		// Robolectric only records started activities, so the test builds the CheckList screen
		// itself from the recorded intent.
		Intent checkList = shadowOf(recording).getNextStartedActivity();
		assertEquals("com.fenbevio.checklist.CheckList", checkList.getComponent().getClassName());
		// the home item's checklist: header, 2 required items, header, 1 optional item; ticking a required one moves the progress
		com.fenbevio.checklist.CheckList checkListScreen = Robolectric.buildActivity(com.fenbevio.checklist.CheckList.class, checkList).setup().get();
		assertTrue(waitFor(() -> checkListScreen.findViewById(R.id.frameLayoutLoading).getVisibility() == View.GONE));
		ListView listView = (ListView) checkListScreen.findViewById(R.id.listView);
		assertEquals(5, listView.getAdapter().getCount());
		assertEquals("Helmet", text(listView.getAdapter().getView(1, null, listView), R.id.textViewText));
		// Row 1 is the first required item, the one after the header.
		listView.performItemClick(null, 1, 1);
		assertEquals("33 %", text(checkListScreen, fenbevio.iseefeld.R.id.textViewPercentage));

		skiing(recording);
		assertTrue(waitFor(() -> text(recording, R.id.textViewAltitude).equals("1500 m")));
		// Worked numbers: three legs of about 445 m give 1.33 km. The two climbing legs give 0.89
		// km up and the descending leg gives 0.44 km down. Going from 1250 m to 1650 m is 400 m
		// up, and from 1650 m to 1500 m is 150 m down.
		assertEquals("1.33 km", text(recording, R.id.textViewDistance));
		assertEquals("0.89 km", text(recording, R.id.textViewDistanceUp));
		assertEquals("0.44 km", text(recording, R.id.textViewDistanceDown));
		assertEquals("400 m", text(recording, R.id.textViewAltitudeUp));
		assertEquals("150 m", text(recording, R.id.textViewAltitudeDown));
		assertEquals("54 km/h", text(recording, R.id.textViewSpeed));
		// The average is taken over the four fixes: (0 + 14.4 + 14.4 + 54) / 4 = 20.7, which is
		// shown as 21.
		assertEquals("Max 54 km/h, Avg 21 km/h", text(recording, R.id.textViewSpeedMaxAvg));

		// a photo from the camera app, tagged with the position of the last fix
		ResolveInfo camera = new ResolveInfo();
		camera.activityInfo = new ActivityInfo();
		camera.activityInfo.packageName = "camera";
		camera.activityInfo.name = "Camera";
		// Registering an activity for ACTION_IMAGE_CAPTURE gives the photo button a camera app to
		// resolve under Robolectric.
		shadowOf(context.getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);
		recording.findViewById(R.id.imageButtonPhoto).performClick();
		Intent capture = shadowOf(recording).getNextStartedActivityForResult().intent;
		// The capture intent names the target file in EXTRA_OUTPUT. The test writes a 64 by 48
		// JPEG there, as a camera app would, and then hands back RESULT_OK.
		ImageIO.write(new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB), "jpg", new File(((android.net.Uri) capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath()));
		shadowOf(recording).receiveResult(capture, android.app.Activity.RESULT_OK, null);
		// The test goes on only once the latest dialog, the one shown while the photo is handled,
		// has closed.
		assertTrue(waitFor(() -> !ShadowDialog.getLatestDialog().isShowing()));

		recording.findViewById(R.id.buttonStop).performClick();
		// Stop first asks for confirmation, and button1 confirms it.
		ShadowDialog.getLatestDialog().findViewById(R.id.button1).performClick();
		// The dialog with R.id.button is the photo choice that follows. The first photo is
		// selected and sent with the track, and after that the screen finishes.
		assertTrue(waitFor(() -> ShadowDialog.getLatestDialog().findViewById(R.id.button) != null));
		Dialog photos = ShadowDialog.getLatestDialog();
		ListView list = (ListView) photos.findViewById(R.id.listView);
		list.getAdapter().getView(0, null, list).findViewById(R.id.imageButtonSelect).performClick();
		photos.findViewById(R.id.button).performClick();
		assertTrue(waitFor(recording::isFinishing));

		// sent: the backend has it with the figures measured and the photo where it was taken; the local copy is gone
		JSONArray diary = new JSONArray(HttpManager.getInstance(context).httpGet(BASE + "/api/v1/skidiary", true));
		// The newest diary entry is the last one in the array.
		JSONObject day = diary.getJSONObject(diary.length() - 1);
		assertEquals("Rosshütte", day.getString("resort_name"));
		assertEquals(150, day.getInt("altitude_down"));
		JSONObject details = new JSONObject(HttpManager.getInstance(context).httpGet(BASE + "/api/v1/track_details/" + day.getInt("track_id"), true));
		// The backend holds the figures measured on the device: 1.33 km, 400 m up and a top speed
		// of 54, the same as the screen showed.
		assertEquals(1.33, details.getDouble("distance"), 0.01);
		assertEquals(400, details.getInt("altitude_up"));
		assertEquals(54, details.getInt("speed_max"));
		// The photo's latitude is that of the last fix before it was taken, 47.3300.
		assertEquals(47.33, details.getJSONArray("images").getJSONObject(0).getDouble("latitude"), 0.0001);
		// Once the day is sent, no recording is left in the local folder.
		assertFalse(recordings().exists() && recordings().list().length > 0);
	}

	/**
	 * The figures from the fixes: a fix less accurate than 50 m is left out, the way between fixes without altitude
	 * counts up or down with the next fix that has one, the start altitude is no climb, the average is over the fixes.
	 */
	@Test
	public void figuresFromTheFixes() throws Exception {
		// The service is created without the screen, so fixes go straight to it and no waiting is
		// needed between them.
		service = recordingService();
		service.create();
		fix(47.3260, 11.2210, 1250, 0, 10);
		// This fix has an accuracy of 80, worse than 50 m, so it is dropped. It counts toward
		// neither the fix count, the distance nor the top speed, which is why 90 is not the top
		// speed.
		fix(47.4000, 11.3000, 900, 90, 80);
		// This fix has no altitude (NaN). The 445 m from the 1250 m fix count as up, because the
		// next fix with an altitude, 1650 m, is higher, so the distance up is 0.89 km, as in
		// skiing.
		fix(47.3300, 11.2210, Double.NaN, 10, 10);
		fix(47.3340, 11.2210, 1650, 20, 10);
		fix(47.3300, 11.2210, 1500, 60, 10);
		RecordingService recordingService = service.get();
		assertEquals(4, recordingService.getLocationCount());
		assertEquals(1.33, recordingService.getDistance(), 0.01);
		assertEquals(0.89, recordingService.getDistanceUp(), 0.01);
		assertEquals(0.445, recordingService.getDistanceDown(), 0.01);
		// 1650 - 1250 = 400 m up, since the start altitude of 1250 m itself is not counted as a
		// climb.
		assertEquals(400, recordingService.getAltitudeUp());
		assertEquals(150, recordingService.getAltitudeDown());
		assertEquals(1650, recordingService.getAltitudeMax());
		assertEquals(60, recordingService.getSpeedMax());
		// (0 + 10 + 20 + 60) / 4 = 22.5, which is returned as 23.
		assertEquals(23, recordingService.getSpeedAvg());
	}

	/** Not signed in: test mode. The autosave alarm saves the track through SaveRecordingService; stopping keeps it on the device. */
	@Test
	public void withoutAccountAutosavesAndKeepsTheRecording() throws Exception {
		// This test does not sign in, so the screen runs in test mode, and the
		// trophyTrackingSimple type hides the map.
		final Recording recording = openRecording("trophyTrackingSimple");
		assertEquals(View.GONE, recording.findViewById(R.id.mapView).getVisibility());
		skiing(recording);
		assertTrue(waitFor(() -> text(recording, R.id.textViewAltitude).equals("1500 m")));

		ShadowAlarmManager.ScheduledAlarm alarm = shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm();
		// The autosave alarm repeats every five minutes, since the AlarmManager interval is given
		// in milliseconds.
		assertEquals(5 * 60 * 1000, alarm.interval);
		// Firing the alarm by hand starts services. Starts of RecordingService itself are skipped
		// until the save service turns up.
		alarm.operation.send();
		idle();
		Intent save = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		while (save != null && save.getComponent().getClassName().equals(RecordingService.class.getName())) {
			save = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		}
		assertEquals(SaveRecordingService.class.getName(), save.getComponent().getClassName());
		// Robolectric does not run started services, so the test creates SaveRecordingService from
		// the recorded intent.
		Robolectric.buildService(SaveRecordingService.class, save).create();
		// The track is saved in a folder, and under a file name, both named after the current
		// timestamp.
		final File track = new File(recordings(), service.get().getTimestampCurrent() + "/" + service.get().getTimestampCurrent());
		assertTrue(waitFor(track::exists));
		JSONObject saved = new JSONObject(new String(Files.readAllBytes(track.toPath()), StandardCharsets.UTF_8));
		assertEquals(400, saved.getInt("altitude_up"));
		assertEquals(1650, saved.getInt("highest_point"));
		// The track is one string of points separated by spaces. Each point starts with longitude,
		// latitude and 0, with five decimals, so the last fix reads 11.22100,47.33000,0.
		String[] points = saved.getString("track").split(" ");
		assertEquals(4, points.length);
		assertTrue(points[3].startsWith("11.22100,47.33000,0,"));

		recording.findViewById(R.id.buttonStop).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.button1).performClick();
		// the progress dialog shows first
		assertTrue(waitFor(() -> ShadowDialog.getLatestDialog().findViewById(R.id.textViewText) != null
				&& text(ShadowDialog.getLatestDialog().getWindow().getDecorView(), R.id.textViewText).startsWith("Your recording has been saved")));
		// Without an account, stopping keeps the saved file and sends nothing, so no submit_track
		// request reaches the backend.
		assertTrue(track.exists());
		assertFalse(backendServer.requests.toString().contains("submit_track"));
	}
}
