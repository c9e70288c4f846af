/*
 * Drives the Web activity and the FragmentWeb tab under Robolectric against a BackendServer that
 * is started fresh before each test and stopped after it. Screens are opened with the intent
 * TypeManager builds for a "web" item, so they get the same extras a tapped item would give them.
 * Links are checked by calling the WebView client's shouldOverrideUrlLoading directly and reading
 * which activity was started next. The caching tests first fetch a file while online and wait for
 * the background download to be stored. They then cut the network with goOffline and open the same
 * URL again.
 */
package com.fenbevio.web;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.webkit.WebView;

import com.fenbevio.R;
import com.fenbevio.main.AppRunner;
import com.fenbevio.manager.CacheManager;
import com.fenbevio.manager.TypeManager;

import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWebView;

import server.BackendServer;

/** Web pages as the "web" items' screen and as the webApp tab: links handed on, a jpg and a pdf kept offline. */
@RunWith(RobolectricTestRunner.class)
public class WebTest {

	/**
	 * Every loaded URL is compared against this prefix, and the cached bytes against the files
	 * under stubs/server/data that the server hands out.
	 */
	private static final String BASE = "http://localhost:8377";
	private BackendServer server;

	@Before
	public void setUp() throws Exception {
		server = BackendServer.start();
	}

	@After
	public void tearDown() {
		server.stop();
	}

	private static Web open(String type, String url) {
		// TypeManager chooses the activity extras for the type; setup() then takes the activity
		// through create, start and resume, so its WebView has already been given its first URL.
		Intent intent = TypeManager.getInstance(RuntimeEnvironment.getApplication()).getIntent(type, url, "", -1, -1, null);
		return Robolectric.buildActivity(Web.class, intent).setup().get();
	}

	private static void goOffline() {
		ConnectivityManager connectivityManager = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		// With no active network info, the app's connectivity check sees no connection for every
		// screen opened later in the same test.
		shadowOf(connectivityManager).setActiveNetworkInfo(null);
	}

	/** Follows a link in the page as the WebView would, and returns what was handed on to another app. */
	private static Intent follow(Activity activity, WebView webView, String link) {
		// The shadow WebView never loads anything, so calling the installed client by hand stands
		// in for a tap on the link.
		shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, link);
		// getNextStartedActivity removes the intent from Robolectric's queue, so each call sees
		// only what this one link started.
		return shadowOf(activity).getNextStartedActivity();
	}

	private static void assertLinksHandedOn(Activity activity, WebView webView) {
		Intent dial = follow(activity, webView, "tel:+43521269000");
		assertEquals(Intent.ACTION_DIAL, dial.getAction());
		assertEquals("tel:+43521269000", dial.getDataString());
		Intent mail = follow(activity, webView, "mailto:info@iseefeld.example");
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		assertArrayEquals(new String[] { "info@iseefeld.example" }, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
		// Other links stay in the web view
		follow(activity, webView, BASE + "/images/panorama.jpg");
		assertEquals(BASE + "/images/panorama.jpg", shadowOf(webView).getLastLoadedUrl());
	}

	@Test
	public void pageShownWithItsTelAndMailtoLinksHandedOn() {
		Web web = open("web", BASE + "/feeds/guide.html");
		WebView webView = (WebView) web.findViewById(R.id.webview);
		assertEquals(BASE + "/feeds/guide.html", shadowOf(webView).getLastLoadedUrl());
		// The shadow never reports a finished load, so onPageFinished is called by hand; only
		// after that is the loading overlay expected to be hidden.
		shadowOf(webView).getWebViewClient().onPageFinished(webView, BASE + "/feeds/guide.html");
		assertEquals(View.GONE, web.findViewById(R.id.frameLayoutLoading).getVisibility());
		assertLinksHandedOn(web, webView);
	}

	@Test
	public void webAppTabShowsItsPageWithLinksHandedOn() {
		FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
		FragmentWeb fragment = new FragmentWeb();
		Bundle arguments = new Bundle();
		arguments.putString("url", BASE + "/feeds/guide.html");
		fragment.setArguments(arguments);
		host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commit();
		// Runs the committed transaction now, so fragment.getView() below is no longer null.
		host.getSupportFragmentManager().executePendingTransactions();

		WebView webView = (WebView) fragment.getView().findViewById(R.id.webview);
		assertEquals(BASE + "/feeds/guide.html", shadowOf(webView).getLastLoadedUrl());
		assertLinksHandedOn(host, webView);
	}

	@Test
	public void jpgShownAndKeptForOfflineUse() throws Exception {
		String url = BASE + "/images/panorama.jpg";
		Web web = open("web", url);
		assertEquals(url, shadowOf((WebView) web.findViewById(R.id.webview)).getLastLoadedUrl());
		// The download runs in the background; retrieveData returns null until the file is stored,
		// and then returns its local path.
		assertTrue(AppRunner.idleUntil(() -> CacheManager.getInstance(web).retrieveData(url) != null, 10000));
		byte[] served = Files.readAllBytes(new File("stubs/server/data/images/panorama.jpg").toPath());
		assertArrayEquals(served, Files.readAllBytes(new File(CacheManager.getInstance(web).retrieveData(url)).toPath()));

		goOffline();
		Web offline = open("web", url);
		ShadowWebView webView = shadowOf((WebView) offline.findViewById(R.id.webview));
		assertTrue(AppRunner.idleUntil(() -> webView.getLastLoadDataWithBaseURL() != null, 10000));
		assertTrue(webView.getLastLoadDataWithBaseURL().data.contains("file:///" + CacheManager.getInstance(web).retrieveData(url)));

		// A picture never seen online can't be shown offline
		Web never = open("web", BASE + "/images/gallery_3.jpg");
		// gallery_3.jpg was never fetched, so nothing is cached and the screen shows its message
		// layout instead.
		assertTrue(AppRunner.idleUntil(() -> never.findViewById(R.id.linearLayoutMessage).getVisibility() == View.VISIBLE, 10000));
	}

	@Test
	public void pdfDownloadedKeptAndHandedToAViewer() throws Exception {
		String url = BASE + "/files/trail_map.pdf";
		byte[] served = Files.readAllBytes(new File("stubs/server/data/files/trail_map.pdf").toPath());
		Web web = open("web", url);
		// For a pdf the activity finishes once the file has been handed to a viewer, so finishing
		// marks the end of the download.
		assertTrue(AppRunner.idleUntil(() -> web.isFinishing(), 10000));
		Intent viewer = shadowOf(web).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, viewer.getAction());
		assertEquals("application/pdf", viewer.getType());
		assertArrayEquals(served, Files.readAllBytes(new File(viewer.getData().getPath()).toPath()));

		// Offline the kept copy is handed on
		server.stop();
		goOffline();
		Web offline = open("web", url);
		// No wait is needed here: with the copy already kept, the activity finishes during setup.
		assertTrue(offline.isFinishing());
		assertEquals(viewer.getData(), shadowOf(offline).getNextStartedActivity().getData());
	}
}
