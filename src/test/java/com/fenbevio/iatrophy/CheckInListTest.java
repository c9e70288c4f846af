/*
 * Robolectric tests of the check-in screen against a local BackendServer that is started before
 * each test and stopped after it. setUp fixes kilometres as the distance unit, signs in, mounts
 * external storage and sets a GPS position that the tests move later. Each test builds CheckInList
 * (or PictureList) from an item intent and waits through loaded until the loading overlay is gone,
 * then reads freshly built list rows through row and button. The test also reads the "checkIns"
 * preferences through newestCheckIn to wait for the screen's background work. tearDown also resets
 * the default time zone that the first test changes.
 */
package com.fenbevio.iatrophy;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.branofen.friends.Tracker;
import com.branofen.login.SignIn;
import com.fenbevio.R;
import com.fenbevio.main.AppRunner;
import com.fenbevio.manager.UnitsManager;
import com.fenbevio.web.Web;
import com.google.android.maps.MapView;

import java.awt.image.BufferedImage;
import java.io.File;
import java.net.URL;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import server.BackendServer;

/** The check-in places around the user from the backend, checking in at the Wildsee, its photo and sharing it. */
@RunWith(RobolectricTestRunner.class)
public class CheckInListTest {

	private BackendServer server;
	private Context context;

	@Before
	public void setUp() throws Exception {
		server = BackendServer.start();
		context = RuntimeEnvironment.getApplication();
		// The unit is committed before UnitsManager.update runs, so the list shows distances such
		// as the "1.83 km" asserted in the first test.
		context.getSharedPreferences("sharedPreferences", Context.MODE_PRIVATE).edit().putString("distance", "kilometers").commit();
		UnitsManager.update();
		// setUp fails here if the sign-in returns false, so no test runs without a signed-in user.
		assertTrue(SignIn.as("anna", "powder1"));
		// From here on the shadow reports mounted storage; the first test reads the photo copy and
		// the shared image from paths under external storage.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// on the shore of the Wildsee, some 10 m from its check-in place
		Tracker.gps(47.3241, 11.1891);
	}

	@After
	public void tearDown() {
		server.stop();
		// Passing null resets Java's default zone, so the Europe/Vienna zone set by the first test
		// does not carry over into the tests that follow.
		TimeZone.setDefault(null);
	}

	/**
	 * Returns the same activity, so it can wrap the build chain; the test fails if the overlay is
	 * still visible when idleUntil gives up after 10000.
	 */
	private static <T extends Activity> T loaded(T activity) throws Exception {
		assertTrue(AppRunner.idleUntil(() -> activity.findViewById(R.id.frameLayoutLoading).getVisibility() == View.GONE, 10000));
		return activity;
	}

	private static View row(ListView listView, int position) {
		// Passing null as convertView makes the adapter build a new row from its current data, so
		// calling row again after a click shows the updated state rather than a stale view.
		return listView.getAdapter().getView(position, null, listView);
	}

	/** The drawable that the row's first button image shows, or 0 when the row has no button. */
	private static int button(ListView listView, int position) {
		View row = row(listView, position);
		// Both INVISIBLE and GONE count as no button here.
		if (row.findViewById(R.id.linearLayoutButton).getVisibility() != View.VISIBLE) {
			return 0;
		}
		// getCreatedFromResId gives the resource id the drawable was inflated from, which can be
		// compared with R.drawable constants.
		return shadowOf(((ImageView) row.findViewById(R.id.imageView1)).getDrawable()).getCreatedFromResId();
	}

	/** The newest entry that CheckInList stored for the place, or an empty one. */
	private JSONObject newestCheckIn(String placeId) {
		try {
			// A place with no stored key parses to "[{}]", so the last element is an empty object
			// and optBoolean gives false; an empty stored "[]" makes index -1 throw, and the catch
			// also gives an empty object.
			JSONArray entries = new JSONArray(context.getSharedPreferences("checkIns", Context.MODE_PRIVATE).getString(placeId, "[{}]"));
			return entries.getJSONObject(entries.length() - 1);
		} catch (org.json.JSONException e) {
			return new JSONObject();
		}
	}

	@Test
	public void checkedInWithAPhotoThatIsSharedAndListed() throws Exception {
		// the check-in times go to the backend in UTC, and the photo list shows them in local time
		TimeZone.setDefault(TimeZone.getTimeZone("Europe/Vienna"));
		CheckInList checkInList = loaded(Robolectric.buildActivity(CheckInList.class, AppRunner.itemIntent("trophyCheckin")).setup().get());
		ListView listView = (ListView) checkInList.findViewById(R.id.listView);
		// nearest first; the Patscherkofel above Innsbruck is too far away to be sent
		assertEquals("[Wildsee, Gschwandtkopf, Rosshütte, Seefelder Joch]", AppRunner.listTexts(listView, R.id.textViewTitle).toString());
		// Index 1 is the Gschwandtkopf, the second-nearest place from the position set in setUp.
		assertEquals("1.83 km", AppRunner.listTexts(listView, R.id.textViewDistance).get(1));
		// only the Wildsee is within the check-in radius
		assertEquals(R.drawable.icon_pushpin, button(listView, 0));
		// 0 means the Gschwandtkopf row hides its button layout, because the place is outside the
		// check-in radius.
		assertEquals(0, button(listView, 1));

		// The first click on the pushpin checks in; the wait ends once the Wildsee's stored entry,
		// kept under key "1", has checkInSent set.
		row(listView, 0).findViewById(R.id.linearLayoutButton).performClick();
		assertTrue(AppRunner.idleUntil(() -> newestCheckIn("1").optBoolean("checkInSent"), 10000));
		assertEquals(View.VISIBLE, row(listView, 0).findViewById(R.id.imageViewCheckmark).getVisibility());
		// After the check-in, the same button asks for a photo.
		assertEquals(R.drawable.icon_photo, button(listView, 0));

		// the camera app takes the picture into the file it is given
		ResolveInfo camera = new ResolveInfo();
		camera.activityInfo = new ActivityInfo();
		camera.activityInfo.packageName = "com.example.camera";
		camera.activityInfo.name = "Camera";
		// Without an activity registered for ACTION_IMAGE_CAPTURE, the package manager resolves
		// nothing for the camera intent.
		shadowOf(context.getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);
		row(listView, 0).findViewById(R.id.linearLayoutButton).performClick();
		// peek leaves the intent in the queue, so the get on the next line can still take it.
		assertTrue(AppRunner.idleUntil(() -> shadowOf(checkInList).peekNextStartedActivityForResult() != null, 10000));
		Intent capture = shadowOf(checkInList).getNextStartedActivityForResult().intent;
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
		// Plays the camera's part by writing a 1440x1080 RGB JPEG to the file that the
		// EXTRA_OUTPUT Uri points at.
		ImageIO.write(new BufferedImage(1440, 1080, BufferedImage.TYPE_INT_RGB), "jpg", new File(((Uri) capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath()));
		// The result carries no data Intent, so the screen has to take the photo from the file it
		// handed out.
		shadowOf(checkInList).receiveResult(capture, Activity.RESULT_OK, null);
		assertTrue(AppRunner.idleUntil(() -> newestCheckIn("1").optBoolean("photoSent"), 10000));
		assertEquals(R.drawable.icon_share, button(listView, 0));

		while (shadowOf(checkInList).getNextStartedActivity() != null);
		// The loop above drains every activity started so far, so the next started activity that
		// is peeked can only come from this click.
		row(listView, 0).findViewById(R.id.linearLayoutButton).performClick();
		assertTrue(AppRunner.idleUntil(() -> shadowOf(checkInList).peekNextStartedActivity() != null, 10000));
		Intent share = shadowOf(checkInList).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, share.getAction());
		assertEquals("I checked in at Wildsee!", share.getStringExtra(Intent.EXTRA_TEXT));
		// The shared stream is a file under the share folder of external storage.
		assertTrue(((Uri) share.getParcelableExtra(Intent.EXTRA_STREAM)).getPath().endsWith("/Iseefeld/share/image1.jpg"));

		// the photo list: today's check-in photo first, then the one from January, each with its place and time
		PictureList pictureList = loaded(Robolectric.buildActivity(PictureList.class, AppRunner.itemIntent("trophyCheckinPhotos")).setup().get());
		ListView photos = (ListView) pictureList.findViewById(R.id.listView);
		assertEquals("[Wildsee, Wildsee]", AppRunner.listTexts(photos, R.id.textViewTitle).toString());
		// The date is formatted in the Vienna default zone from the stored timestamp, so it
		// matches the list's local-time text.
		String today = new SimpleDateFormat("dd.MM.yyyy HH:mm").format(new Date(newestCheckIn("1").getLong("timestamp")));
		assertEquals("[" + today + ", 12.01.2025 12:02]", AppRunner.listTexts(photos, R.id.textViewDate).toString());
		// Position 0 is today's photo, which the date assertion above puts first.
		photos.performItemClick(null, 0, 0);
		String path = shadowOf(pictureList).getNextStartedActivity().getStringExtra("path");
		assertTrue(path, path.startsWith(Tracker.BASE + "/check_in_images/"));
		// the photo sent is the copy that CheckInList made of the camera's picture
		File kept = new File(Environment.getExternalStorageDirectory(), "Iseefeld/recordings/1_" + newestCheckIn("1").getLong("timestamp") + ".jpg");
		// The bytes the backend serves at the photo's url must equal the kept copy, so the upload
		// was this file unchanged.
		assertArrayEquals(Files.readAllBytes(kept.toPath()), new URL(path).openStream().readAllBytes());
	}

	@Test
	public void remindersStartWhenTheListIsLeftAndTellOfPlacesInRange() throws Exception {
		ActivityController<CheckInList> controller = Robolectric.buildActivity(CheckInList.class, AppRunner.itemIntent("trophyCheckin")).setup();
		// Notifications are switched on before the activity leaves; the service checks below rely
		// on this.
		loaded(controller.get()).findViewById(R.id.imageButtonReceiveNotifications).performClick();
		// Leaving the list (pause, then stop) starts NotificationsService, and restart stops it
		// again.
		controller.pause().stop();
		assertEquals(NotificationsService.class.getName(), shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getComponent().getClassName());
		controller.restart();
		assertEquals(NotificationsService.class.getName(), shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService().getComponent().getClassName());

		// the reminder service, on the places of the last list: the user walks up to the Rosshütte
		Robolectric.buildService(NotificationsService.class).create();
		NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		Tracker.gps(47.3428, 11.2261);
		// Waits up to 5000 for exactly one notification.
		assertTrue(AppRunner.idleUntil(() -> shadowOf(notificationManager).size() == 1, 5000));
		assertEquals("Rosshütte is now in range to check in", shadowOf(shadowOf(notificationManager).getAllNotifications().get(0)).getContentText().toString());
		// a place already checked in today is not announced
		context.getSharedPreferences("checkIns", Context.MODE_PRIVATE).edit().putString("3", "[{\"timestamp\":" + System.currentTimeMillis() + ",\"photoTaken\":false,\"checkInSent\":true,\"photoSent\":false}]").commit();
		// Clearing the earlier notification makes the count below reflect only what the move to
		// the next position causes.
		notificationManager.cancelAll();
		Tracker.gps(47.3470, 11.2446);
		// The condition is never true, so this call only idles for the full 500 and its result is
		// ignored.
		AppRunner.idleUntil(() -> false, 500);
		// With the check-in entry just stored for key "3", the move raises no new notification.
		assertEquals(0, shadowOf(notificationManager).size());
	}

	@Test
	public void mapPinsAndTheInfoOpenTheirPagesAndMovingAwayRefreshes() throws Exception {
		CheckInList checkInList = loaded(Robolectric.buildActivity(CheckInList.class, AppRunner.itemIntent("trophyCheckin")).setup().get());
		checkInList.findViewById(R.id.imageButtonInfo).performClick();
		Intent info = shadowOf(checkInList).getNextStartedActivity();
		assertEquals(Web.class.getName(), info.getComponent().getClassName());
		// The info page opens in the Web screen, with its address passed in the "url" extra.
		assertEquals(Tracker.BASE + "/feeds/check_in_info.html", info.getStringExtra("url"));

		checkInList.findViewById(R.id.imageButtonMap).performClick();
		MapView mapView = (MapView) checkInList.findViewById(R.id.mapView);
		assertEquals(View.VISIBLE, mapView.getVisibility());
		// The tap lands on the Rosshütte pin, and its info dialog is the latest dialog shown.
		Tracker.tapPin(mapView, 47.3427, 11.2260);
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertEquals("Rosshütte", ((TextView) dialog.findViewById(R.id.textViewTitle)).getText().toString());
		assertEquals("Mountain hut, 1751 m", ((TextView) dialog.findViewById(R.id.textViewSubtitle)).getText().toString());
		// The dialog's button opens the guide page.
		dialog.findViewById(R.id.imageButton).performClick();
		assertEquals(Tracker.BASE + "/feeds/guide.html", shadowOf(checkInList).getNextStartedActivity().getStringExtra("url"));

		// up at the Seefelder Joch, beyond the refresh distance: the places come anew for the new position
		checkInList.findViewById(R.id.imageButtonList).performClick();
		Tracker.gps(47.3470, 11.2446);
		// Lets the position update settle before the request count is taken, so the sublist below
		// holds only the refresh's requests.
		AppRunner.idleUntil(() -> false, 300);
		// Requests from this index on are the ones sent after the move.
		int requests = server.requests.size();
		checkInList.findViewById(R.id.imageButtonRefresh).performClick();
		ListView listView = (ListView) checkInList.findViewById(R.id.listView);
		// The first title changes only when the list for the new position has arrived.
		assertTrue(AppRunner.idleUntil(() -> AppRunner.listTexts(listView, R.id.textViewTitle).get(0).equals("Seefelder Joch"), 10000));
		assertEquals("[Seefelder Joch, Rosshütte, Wildsee, Gschwandtkopf, Patscherkofel]", AppRunner.listTexts(listView, R.id.textViewTitle).toString());
		// 47.3470 prints as 47.347 from a double, so the query carries the new position in that
		// form.
		assertTrue(server.requests.subList(requests, server.requests.size()).toString().contains("ia_locations_around_me?latitude=47.347&longitude=11.2446"));
		// From the Seefelder Joch, the nearest row is in range and shows the pushpin.
		assertEquals(R.drawable.icon_pushpin, button(listView, 0));
	}
}
