/*
 * Checks the start screen, release notes, main menu and More list while signed in against a local
 * backend. startScreen() opens StartScreen with an intent naming another package, idles until it
 * finishes and returns the activity it started. Calling it twice in one test shows that the
 * release notes come only the first time. The menu test reads the season figures, answers the
 * new-version dialog and follows the ranking and More entries by the intents they start.
 */
package com.branofen.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.branofen.login.SignIn;
import com.branofen.more.More;
import com.branofen.recommend.Recommend;
import com.branofen.releasenotes.ReleaseNotes;
import com.branofen.web.Web;
import com.fenbevio.main.AppRunner;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import fenbevio.branofen.R;
import server.BackendServer;

@RunWith(RobolectricTestRunner.class)
public class MainMenuTest {

	private BackendServer backendServer;

	@Before
	public void setUp() throws Exception {
		backendServer = BackendServer.start();
		// The sign-in result is not asserted here.
		SignIn.as("anna", "powder1");
	}

	@After
	public void tearDown() {
		backendServer.stop();
	}

	/** The activity that StartScreen opens after its two seconds. */
	private static Intent startScreen() throws Exception {
		// as the partner apps list opens it (Apps: component fenbevio.iseefeld/com.branofen.main.StartScreen)
		StartScreen startScreen = Robolectric.buildActivity(StartScreen.class, new Intent().setClassName("fenbevio.iseefeld", StartScreen.class.getName())).setup().get();
		AppRunner.idleUntil(startScreen::isFinishing, 10000);
		return shadowOf(startScreen).getNextStartedActivity();
	}

	@Test
	public void startScreenShowsTheReleaseNotesOnceThenTheMainMenu() throws Exception {
		Intent notes = startScreen();
		assertEquals(ReleaseNotes.class.getName(), notes.getComponent().getClassName());
		ReleaseNotes releaseNotes = Robolectric.buildActivity(ReleaseNotes.class, notes).setup().get();
		// The notes are loaded as HTML data, not from a URL, so the check reads the data of the
		// last loadDataWithBaseURL call.
		assertTrue(shadowOf((WebView) releaseNotes.findViewById(R.id.webView)).getLastLoadDataWithBaseURL().data.contains("What's new in version 1.0"));
		releaseNotes.findViewById(R.id.buttonNext).performClick();
		assertEquals(MainMenu.class.getName(), shadowOf(releaseNotes).getNextStartedActivity().getComponent().getClassName());

		// A second start in the same test goes straight to MainMenu.
		assertEquals(MainMenu.class.getName(), startScreen().getComponent().getClassName());
	}

	@Test
	public void mainMenuShowsTheSeasonAsksForTheNewVersionAndLeadsOn() throws Exception {
		MainMenu mainMenu = Robolectric.buildActivity(MainMenu.class).setup().get();
		// The figures are filled in once loading ends, so the texts are read only after the
		// overlay is gone.
		AppRunner.idleUntil(() -> mainMenu.findViewById(R.id.frameLayoutLoading).getVisibility() == View.GONE, 10000);
		String shown = "";
		for (int id : new int[] {R.id.textViewUsername, R.id.textViewSeason, R.id.textViewSkidays, R.id.textViewAltitudeDown, R.id.textViewDistanceDown, R.id.textViewLifts,
				R.id.textViewResorts, R.id.textViewLastResortName, R.id.textViewLastSpeedMax}) {
			// Joining the nine texts with | lets one assertion compare them all in order; the
			// expected string ends with a trailing |.
			shown += ((TextView) mainMenu.findViewById(id)).getText() + "|";
		}
		assertEquals("anna|2024/25|3|14810 m|91.2 km|37|2|Rosshütte|84 km/h|", shown);

		// the backend's newest version is 2, this app's versionCode is 1
		ShadowDialog.getLatestDialog().findViewById(R.id.button1).performClick();
		Intent store = shadowOf(mainMenu).getNextStartedActivity();
		assertEquals("market://details?id=fenbevio.iseefeld", store.getDataString());

		mainMenu.findViewById(R.id.frameLayoutRanking).performClick();
		Intent rankings = shadowOf(mainMenu).getNextStartedActivity();
		assertEquals(Web.class.getName(), rankings.getComponent().getClassName());
		assertEquals("http://localhost:8377/rankings", rankings.getStringExtra("url"));

		mainMenu.findViewById(R.id.frameLayoutMore).performClick();
		More more = Robolectric.buildActivity(More.class, shadowOf(mainMenu).getNextStartedActivity()).setup().get();
		ListView listView = (ListView) more.findViewById(R.id.listView);
		// Item positions only mean something once all 7 entries are present.
		AppRunner.idleUntil(() -> listView.getCount() == 7, 10000);
		// Position 2 starts Recommend and position 5 a Web screen on the imprint page; the view
		// argument is null because no row view is needed.
		listView.performItemClick(null, 2, 2);
		assertEquals(Recommend.class.getName(), shadowOf(more).getNextStartedActivity().getComponent().getClassName());
		listView.performItemClick(null, 5, 5);
		assertEquals("http://localhost:8377/imprint", shadowOf(more).getNextStartedActivity().getStringExtra("url"));
	}
}
