/*
 * Robolectric test of the partner apps list, run while signed out and against a local backend. The
 * list is opened with the same kind of intent that its overview item uses. The test checks the
 * listed names and that a row whose app is not installed has half-opaque text. It also checks that
 * tapping opens an installed app directly and opens another app's store page with ACTION_VIEW.
 */
package com.branofen.apps;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.branofen.login.SignIn;
import com.fenbevio.main.AppRunner;
import com.fenbevio.manager.TypeManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import fenbevio.branofen.R;
import server.BackendServer;

@RunWith(RobolectricTestRunner.class)
public class AppsTest {

	private BackendServer backendServer;

	@After
	public void tearDown() {
		backendServer.stop();
	}

	@Test
	public void opensAnInstalledAppAndAnothersStorePage() throws Exception {
		// The server is started inside the test rather than in a setup method, so tearDown relies
		// on this line having run.
		backendServer = BackendServer.start();
		SignIn.reset();
		Intent intent = TypeManager.getInstance(RuntimeEnvironment.getApplication()).getIntent("trophyPlan", "", "Partner apps", -1, -1, null);
		Apps apps = Robolectric.buildActivity(Apps.class, intent).setup().get();
		ListView listView = (ListView) apps.findViewById(R.id.listView);
		AppRunner.idleUntil(() -> apps.findViewById(R.id.frameLayoutLoading).getVisibility() == View.GONE, 10000);
		assertEquals("[Iseefeld ski tracker, Seefeld hiking, Tyrol snow report]", AppRunner.listTexts(listView, R.id.textViewText).toString());
		// an app that isn't installed is dimmed
		TextView hiking = (TextView) listView.getAdapter().getView(1, null, listView).findViewById(R.id.textViewText);
		TextView tracker = (TextView) listView.getAdapter().getView(0, null, listView).findViewById(R.id.textViewText);
		// Shifting right by 24 bits keeps the alpha byte of the ARGB colour: 128 is about half
		// opacity for the app that is not installed, and 255 is fully opaque.
		assertEquals(128, hiking.getCurrentTextColor() >>> 24);
		assertEquals(255, tracker.getCurrentTextColor() >>> 24);

		// the tracker is this app, so it is installed and opened at its launch_url
		listView.performItemClick(null, 0, 0);
		Intent opened = shadowOf(apps).getNextStartedActivity();
		assertEquals("fenbevio.iseefeld/com.branofen.main.StartScreen", opened.getComponent().flattenToString());
		listView.performItemClick(null, 1, 1);
		opened = shadowOf(apps).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, opened.getAction());
		// The store page is a market: URI whose id parameter is the other app's package name.
		assertEquals("market://details?id=com.fenbevio.seefeldhiking", opened.getDataString());
	}
}
