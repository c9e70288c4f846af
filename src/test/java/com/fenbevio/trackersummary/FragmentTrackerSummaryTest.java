/*
 * Checks the tracker summary tab of the start screen against a backend that serves a copy of the
 * stub data reduced to that tab. Each test copies the data into a temporary folder, starts the
 * backend on it, sets the sign-in state, then launches CoverPicture as from the launcher and waits
 * for its loading frame to go. The signed-in tests compare joined strings of the summary's text
 * views, before and after a season button is tapped. The signed-out test reads the activities that
 * the panel's buttons start. The backend is stopped after each test if it was started.
 */
package com.fenbevio.trackersummary;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Environment;
import android.view.View;
import android.widget.TextView;

import com.branofen.login.Login;
import com.branofen.login.SignIn;
import com.branofen.recording.Recording;
import com.branofen.skidays.SkiDays;
import com.fenbevio.main.AppRunner;
import com.fenbevio.main.CoverPicture;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.stream.Stream;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

import com.fenbevio.R;
import server.BackendServer;

@RunWith(RobolectricTestRunner.class)
public class FragmentTrackerSummaryTest {

	/**
	 * Files.copy refuses an existing target, so each test needs a new empty folder; the rule makes
	 * one per test and deletes it afterwards.
	 */
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();
	/**
	 * Stays null when a test fails before the start, which tearDown checks.
	 */
	private BackendServer backendServer;

	/**
	 * The backend with its own data, but a home config whose only tab is the tracker tab: the pager makes every
	 * tab's fragment at once, so the test doesn't wait for the other tabs' feeds.
	 */
	private void startBackend() throws Exception {
		Path source = Paths.get("stubs/server/data"), data = folder.getRoot().toPath();
		try (Stream<Path> files = Files.walk(source)) {
			// Files.walk also yields directories, so only regular files are copied, each under the
			// same relative path. Its parent folders are made first because Files.copy doesn't
			// create them. The stream is read with a for loop rather than forEach because
			// Files.copy throws a checked IOException that a lambda can't pass on.
			for (Path file : (Iterable<Path>) files::iterator) {
				if (Files.isRegularFile(file)) {
					Files.createDirectories(data.resolve(source.relativize(file)).getParent());
					Files.copy(file, data.resolve(source.relativize(file)));
				}
			}
		}
		// The config is read from the source, not the copy, and written over the copy with only
		// the trackerSummary tabs, kept in their order; with no such tab the list would be empty.
		JSONObject home = new JSONObject(new String(Files.readAllBytes(source.resolve("feeds/home.json")), StandardCharsets.UTF_8));
		JSONArray tabs = home.getJSONArray("tabs"), trackerTab = new JSONArray();
		for (int i = 0; i < tabs.length(); i++) {
			if (tabs.getJSONObject(i).getString("type").equals("trackerSummary")) {
				trackerTab.put(tabs.getJSONObject(i));
			}
		}
		Files.write(data.resolve("feeds/home.json"), home.put("tabs", trackerTab).toString().getBytes(StandardCharsets.UTF_8));
		// The property names the copied folder only for the start call; finally clears it even if
		// the start throws, so a later test in the same JVM doesn't see it.
		System.setProperty("backend.data", data.toString());
		try {
			backendServer = BackendServer.start();
		} finally {
			System.clearProperty("backend.data");
		}
	}

	/** CoverPicture started from the launcher, once the tracker tab has loaded. */
	private static CoverPicture startCoverPicture() throws Exception {
		CoverPicture coverPicture = Robolectric.buildActivity(CoverPicture.class, new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get();
		// The null check comes first because the loading frame may not be in the layout yet. The
		// result of idleUntil isn't checked here, so a tab that loads too late shows up as failing
		// assertions.
		AppRunner.idleUntil(() -> coverPicture.findViewById(R.id.frameLayoutLoading) != null && coverPicture.findViewById(R.id.frameLayoutLoading).getVisibility() == View.GONE, 20000);
		return coverPicture;
	}

	@After
	public void tearDown() {
		if (backendServer != null) {
			backendServer.stop();
		}
	}

	private static String text(CoverPicture coverPicture, int id) {
		return ((TextView) coverPicture.findViewById(id)).getText().toString();
	}

	@Test
	public void showsTheSignedInUsersSeasonsAndLastSkiDay() throws Exception {
		startBackend();
		SignIn.as("anna", "powder1");
		CoverPicture coverPicture = startCoverPicture();
		assertEquals("anna", text(coverPicture, R.id.textViewUsername));
		assertEquals("2024/25 2023/24 2022/23", text(coverPicture, R.id.buttonSeason1) + " " + text(coverPicture, R.id.buttonSeason2) + " " + text(coverPicture, R.id.buttonSeason3));
		// The expected date is formatted with the medium style of the JVM's default locale, so the
		// check holds whatever locale runs the test.
		String date = DateFormat.getDateInstance(DateFormat.MEDIUM).format(new SimpleDateFormat("yyyy-MM-dd").parse("2025-02-14"));
		assertEquals(date + ", Rosshütte 6120 m 38.45 km 14 84 km/h", text(coverPicture, R.id.textViewLastDate) + " " + text(coverPicture, R.id.textViewLastAltitudeDown) + " "
				+ text(coverPicture, R.id.textViewLastDistanceDown) + " " + text(coverPicture, R.id.textViewLastLifts) + " " + text(coverPicture, R.id.textViewLastSpeedMax));
		// three days in two resorts; the top speed was measured with a weak signal
		assertEquals("3 14810 m 91.2 km 37 2 > 132 km/h", season(coverPicture));
		// Tapping the second season button switches the summary to 2023/24, so season is read
		// again.
		coverPicture.findViewById(R.id.buttonSeason2).performClick();
		assertEquals("1 7350 m 44.2 km 16 1 88 km/h", season(coverPicture));
	}

	/**
	 * Joins the six season values with spaces, so one assertEquals reports every difference at
	 * once.
	 */
	private static String season(CoverPicture coverPicture) {
		return text(coverPicture, R.id.textViewSkidays) + " " + text(coverPicture, R.id.textViewAltitudeDown) + " " + text(coverPicture, R.id.textViewDistanceDown) + " "
				+ text(coverPicture, R.id.textViewLifts) + " " + text(coverPicture, R.id.textViewResorts) + " " + text(coverPicture, R.id.textViewSpeedMax);
	}

	@Test
	public void lastSkiDayIsTheNewestAndSeasonsWithoutSkiDaysShowNothing() throws Exception {
		startBackend();
		SignIn.as("ben", "carving2");
		CoverPicture coverPicture = startCoverPicture();
		// ben's ski days are stored oldest first
		assertEquals(DateFormat.getDateInstance(DateFormat.MEDIUM).format(new SimpleDateFormat("yyyy-MM-dd").parse("2024-12-29")) + ", Rosshütte", text(coverPicture, R.id.textViewLastDate));
		assertEquals("2 7360 m 44.5 km 21 2 69 km/h", season(coverPicture));
		coverPicture.findViewById(R.id.buttonSeason3).performClick();
		// A season without ski days still shows each value with its unit, and the distance with
		// one decimal.
		assertEquals("0 0 m 0.0 km 0 0 0 km/h", season(coverPicture));
	}

	@Test
	public void signedOutShowsTheSignInPanelWhoseButtonsOpenTheTracker() throws Exception {
		startBackend();
		// With no user signed in, the panel for signed-out users shows and the summary is
		// invisible.
		SignIn.reset();
		CoverPicture coverPicture = startCoverPicture();
		assertEquals(View.VISIBLE, coverPicture.findViewById(R.id.frameLayoutSignedOut).getVisibility());
		assertEquals(View.INVISIBLE, coverPicture.findViewById(R.id.linearLayoutSummary).getVisibility());

		coverPicture.findViewById(R.id.frameLayoutSignIn).performClick();
		// getNextStartedActivity takes the intent off the shadow's queue, so each tap's intent is
		// read in turn.
		Intent login = shadowOf(coverPicture).getNextStartedActivity();
		assertEquals(Login.class.getName(), login.getComponent().getClassName());
		assertEquals("doesn't work", login.getStringExtra("cookie"));

		coverPicture.findViewById(R.id.frameLayoutMySkiDays).performClick();
		assertEquals(SkiDays.class.getName(), shadowOf(coverPicture).getNextStartedActivity().getComponent().getClassName());

		// GPS is enabled and external storage is marked mounted before the record tap, which is
		// expected to start Recording.
		shadowOf((LocationManager) coverPicture.getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		coverPicture.findViewById(R.id.frameLayoutRecordSkiDay).performClick();
		assertEquals(Recording.class.getName(), shadowOf(coverPicture).getNextStartedActivity().getComponent().getClassName());
	}
}
