/*
 * Tests the in-app browser Web as the rankings item of the overview opens it, with a local backend
 * started and stopped around each test. When signed in, the WebView loads the rankings page and
 * the cookie manager holds a session cookie. The test then fetches the page outside the app with
 * only that cookie, to show that the backend recognises the user. When signed out, Web starts
 * Login and the WebView loads nothing.
 */
package com.branofen.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.CookieManager;
import android.webkit.WebView;

import com.branofen.login.Login;
import com.branofen.login.SignIn;
import com.fenbevio.main.AppRunner;
import com.fenbevio.manager.TypeManager;

import java.net.HttpURLConnection;
import java.net.URL;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import fenbevio.branofen.R;
import server.BackendServer;

@RunWith(RobolectricTestRunner.class)
public class WebTest {

	/**
	 * One constant serves as the intent's url, the expected loaded URL and the cookie lookup key,
	 * so the three cannot drift apart.
	 */
	private static final String RANKINGS = "http://localhost:8377/rankings";
	private BackendServer backendServer;

	@Before
	public void setUp() throws Exception {
		backendServer = BackendServer.start();
	}

	@After
	public void tearDown() {
		backendServer.stop();
	}

	/** Web as the "Rankings" item of the overview (type trophyBrowser, url from home.json) opens it. */
	private static Web open() {
		Intent intent = TypeManager.getInstance(RuntimeEnvironment.getApplication()).getIntent("trophyBrowser", RANKINGS, "Rankings", -1, -1, null);
		return Robolectric.buildActivity(Web.class, intent).setup().get();
	}

	@Test
	public void opensTheBackendsPageWithTheSessionCookie() throws Exception {
		assertTrue(SignIn.as("anna", "powder1"));
		Web web = open();
		WebView webView = (WebView) web.findViewById(R.id.webView);
		// The load can happen after an asynchronous sign-in check, so the test waits for a loaded
		// URL and does not read it straight away.
		AppRunner.idleUntil(() -> shadowOf(webView).getLastLoadedUrl() != null, 10000);
		assertEquals(RANKINGS, shadowOf(webView).getLastLoadedUrl());
		String cookie = CookieManager.getInstance().getCookie(RANKINGS);
		// The cookie is passed as the failure message, so a wrong cookie is shown in the report.
		assertTrue(cookie, cookie.startsWith("session="));

		// what the page shows with that cookie
		HttpURLConnection connection = (HttpURLConnection) new URL(RANKINGS).openConnection();
		// Only the cookie is sent. The page marks the signed-in user as "(you)" only if the
		// backend ties this cookie to that session.
		connection.setRequestProperty("Cookie", cookie);
		String page = new String(connection.getInputStream().readAllBytes(), "UTF-8");
		assertTrue(page, page.contains("<li><b>anna (you)</b>: 14810 m</li><li>ben: 7360 m</li>"));
	}

	@Test
	public void signedOutGoesToLoginInstead() throws Exception {
		// Sign-in state is cleared so Web finds no session.
		SignIn.reset();
		Web web = open();
		Intent login = shadowOf(web).getNextStartedActivity();
		assertEquals(Login.class.getName(), login.getComponent().getClassName());
		// The condition is never true, so the full 1000 is idled, giving any delayed load time to
		// happen before the test checks that none did.
		AppRunner.idleUntil(() -> false, 1000);
		assertNull(shadowOf((WebView) web.findViewById(R.id.webView)).getLastLoadedUrl());
	}
}
