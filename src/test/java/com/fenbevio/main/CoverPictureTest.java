package com.fenbevio.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Context;
import android.database.Cursor;
import android.widget.TextView;

import com.fenbevio.dialog.DialogCustom;
import com.fenbevio.manager.CacheManager;
import com.fenbevio.statistics.StatisticsDbHelper;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import fenbevio.iseefeld.R;
import server.BackendServer;

/** The start: CoverPicture builds its tabs from the backend's config, offline from the cache of the last run. */
@RunWith(RobolectricTestRunner.class)
public class CoverPictureTest {

	/**
	 * This host is not the local backend and cannot be reached, so only a cached value of this url
	 * has any effect.
	 */
	static final String KILL_SWITCH = "http://cms.app-vendor.example/killSwitchAndroid.js";

	private BackendServer backendServer;

	@Before
	public void setUp() throws Exception {
		AppRunner.newProcess();
		backendServer = BackendServer.start();
	}

	@After
	public void tearDown() {
		stopServer();
	}

	private void stopServer() {
		// Null-safe, so a test that stopped the server early does not stop it again in tearDown.
		if (backendServer != null) {
			backendServer.stop();
			backendServer = null;
		}
	}

	/** The tabs of the config that the server gives. */
	static JSONArray configTabs() throws Exception {
		// The backend.data property can point at another data directory. @BASE@ is replaced with
		// the address the test server listens on.
		String home = new String(Files.readAllBytes(Paths.get(System.getProperty("backend.data", "stubs/server/data"), "feeds", "home.json")), StandardCharsets.UTF_8);
		return new JSONObject(home.replace("@BASE@", "http://localhost:8377")).getJSONArray("tabs");
	}

	/** The position of the config's first tab of this type. */
	static int configTabPosition(String type) throws Exception {
		JSONArray tabs = configTabs();
		for (int i = 0; i < tabs.length(); i++) {
			if (tabs.getJSONObject(i).getString("type").equals(type)) {
				return i;
			}
		}
		throw new AssertionError("no " + type + " tab");
	}

	/** The tab titles of the config that the server gives, as the tab bar writes them. */
	static List<String> configTabTitles() throws Exception {
		JSONArray tabs = configTabs();
		List<String> titles = new ArrayList<String>();
		for (int i = 0; i < tabs.length(); i++) {
			// The tab bar shows titles upper-cased.
			titles.add(tabs.getJSONObject(i).getString("title").toUpperCase());
		}
		return titles;
	}

	/** The texts of the dialogs that the start shows (the tabs' own screens may show others). */
	static List<String> startDialogs() {
		Context context = RuntimeEnvironment.getApplication();
		List<String> startTexts = List.of(context.getString(R.string.message_internet_connection_required), context.getString(R.string.message_unknown_error),
				context.getString(R.string.a_new_app_version_is_available_please_update_the_current_version),
				context.getString(R.string.this_app_version_is_no_longer_supported_please_update_the_current_version_));
		List<String> texts = new ArrayList<String>();
		for (Dialog dialog : ShadowDialog.getShownDialogs()) {
			// Only custom dialogs carrying one of the four start texts count; dialogs from the
			// tabs' own screens are ignored.
			if (dialog instanceof DialogCustom && startTexts.contains(((TextView) dialog.findViewById(R.id.textViewText)).getText().toString())) {
				texts.add(((TextView) dialog.findViewById(R.id.textViewText)).getText().toString());
			}
		}
		return texts;
	}

	@Test
	public void startShowsTheConfigsTabsAndReportsToTheBackend() throws Exception {
		CoverPicture coverPicture = AppRunner.startCoverPicture();
		assertEquals(configTabTitles(), AppRunner.tabTitles(coverPicture));
		// the kill switch's host can't be reached and nothing is cached: the app goes on without a dialog
		assertEquals(List.of(), startDialogs());

		// GCM registration sends the registration id to url_register_device_token
		assertTrue(AppRunner.idleUntil(() -> coverPicture.getSharedPreferences("CoverPicture", Context.MODE_PRIVATE).contains("registrationId"), 10000));
		// Exactly one token is sent, and it equals the stored registration id.
		assertEquals(List.of(coverPicture.getSharedPreferences("CoverPicture", Context.MODE_PRIVATE).getString("registrationId", null)), backendServer.deviceTokens);

		// the new statistics session pings the backend and is stored with the config's appId
		assertTrue(AppRunner.idleUntil(() -> backendServer.requests.contains("GET /api/v1/appstart_ping"), 10000));
		StatisticsDbHelper statisticsDbHelper = StatisticsDbHelper.getInstance(coverPicture.getApplicationContext());
		// Exactly one session row is expected; a second would mean the session was stored twice.
		assertTrue(AppRunner.idleUntil(() -> sessions(statisticsDbHelper).size() == 1, 10000));
		// 1001 is the appId in the test config.
		assertEquals(1001, sessions(statisticsDbHelper).get(0).getInt("appId"));
	}

	private static List<JSONObject> sessions(StatisticsDbHelper statisticsDbHelper) {
		List<JSONObject> sessions = new ArrayList<JSONObject>();
		// try-with-resources closes the cursor; a row that is not valid JSON fails the test.
		try (Cursor cursor = statisticsDbHelper.openDatabase().query("SessionInformation", new String[]{"information"}, null, null, null, null, null)) {
			while (cursor.moveToNext()) {
				sessions.add(new JSONObject(cursor.getString(0)));
			}
		} catch (Exception e) {
			throw new AssertionError(e);
		}
		return sessions;
	}

	@Test
	public void offlineTheConfigComesFromTheCacheOfTheLastRun() throws Exception {
		AppRunner.startCoverPicture();
		// The first start filled the cache; with the server gone, the second start can only read
		// the config from that cache.
		stopServer();
		CoverPicture offline = AppRunner.startCoverPicture();
		assertEquals(configTabTitles(), AppRunner.tabTitles(offline));
		assertEquals(List.of(), startDialogs());
	}

	@Test
	public void offlineWithNoCacheTheInternetConnectionDialogShows() throws Exception {
		// The server is stopped before the first launch, and setUp left no cache, so there is
		// neither network nor cached config.
		stopServer();
		CoverPicture coverPicture = AppRunner.launch();
		assertTrue(AppRunner.idleUntil(() -> startDialogs().size() > 0, 20000));
		assertEquals(List.of(coverPicture.getString(R.string.message_internet_connection_required)), startDialogs());
		assertEquals(List.of(), AppRunner.tabTitles(coverPicture));
	}

	@Test
	public void aCachedKillSwitchAsksForAnUpdateOrBlocksThisVersion() throws Exception {
		// versionCode 1: a soft kill switch at 1 asks for an update after the cover and the app goes on
		CacheManager cacheManager = CacheManager.getInstance(RuntimeEnvironment.getApplication());
		// The other package's hard switch at 9 must be ignored; only the entry for
		// fenbevio.iseefeld counts.
		cacheManager.save(KILL_SWITCH, "[{\"packageName\":\"other.app\",\"hardKillSwitch\":9},{\"packageName\":\"fenbevio.iseefeld\",\"softKillSwitch\":1}]");
		CoverPicture soft = AppRunner.startCoverPicture();
		assertEquals(configTabTitles(), AppRunner.tabTitles(soft));
		assertEquals(List.of(soft.getString(R.string.a_new_app_version_is_available_please_update_the_current_version)), startDialogs());

		// a hard kill switch at 1 blocks it before the config is loaded
		ShadowDialog.reset();
		// Dialogs and requests of the first start are cleared, so the checks below only see the
		// second launch.
		backendServer.requests.clear();
		cacheManager.save(KILL_SWITCH, "[{\"packageName\":\"fenbevio.iseefeld\",\"hardKillSwitch\":1,\"softKillSwitch\":1}]");
		CoverPicture hard = AppRunner.launch();
		assertTrue(AppRunner.idleUntil(() -> startDialogs().size() > 0, 20000));
		assertEquals(List.of(hard.getString(R.string.this_app_version_is_no_longer_supported_please_update_the_current_version_)), startDialogs());
		// No config request proves the block comes before the config is loaded.
		assertFalse(backendServer.requests.contains("GET /feeds/home.json"));
	}
}
