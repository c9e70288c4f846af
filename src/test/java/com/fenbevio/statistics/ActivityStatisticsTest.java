package com.fenbevio.statistics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.Cursor;

import com.branofen.login.SignIn;
import com.fenbevio.main.AppRunner;
import com.fenbevio.manager.TypeManager;
import com.fenbevio.web.Web;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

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

import server.BackendServer;

/** Usage statistics of a guide screen: a session per return to the app, its clicks, sent on leaving and then deleted. */
@RunWith(RobolectricTestRunner.class)
public class ActivityStatisticsTest {

	private static final String BASE = "http://localhost:8377";
	private BackendServer server;
	private ActivityController<Web> controller;
	private Context context;

	@Before
	public void setUp() throws Exception {
		server = BackendServer.start();
		context = RuntimeEnvironment.getApplication();
		// this test's app gets its own database (not the one of an earlier test's app, which the singletons keep),
		// and no upload of an earlier test's app (which may have died with it) keeps this one's from starting
		SignIn.reset();
		// The flag is static, so it outlives an app. It is set back to false through reflection.
		Field executing = ActivityStatistics.class.getDeclaredField("sendStatisticsTaskIsExecuting");
		executing.setAccessible(true);
		executing.set(null, false);
		// the config's appId, as CoverPicture stores it at the start
		context.getSharedPreferences("sharedPreferences", Context.MODE_PRIVATE).edit().putString("appID", "1001").commit();
		// The tests begin with leave() and comeBack(), so the first session they read is one that
		// comeBack() saw appear.
		controller = Robolectric.buildActivity(Web.class, TypeManager.getInstance(context).getIntent("web", BASE + "/feeds/guide.html", "", -1, -1, null)).setup();
	}

	@After
	public void tearDown() {
		server.stop();
	}

	private List<String> column(String table, String column) {
		List<String> values = new ArrayList<String>();
		// Rows from the same second keep their insert order because of _id as the tie-break.
		Cursor cursor = StatisticsDbHelper.getInstance(context).openDatabase().query(table, new String[] { column }, null, null, null, null, "timestamp ASC, _id ASC");
		while (cursor.moveToNext()) {
			values.add(cursor.getString(0));
		}
		cursor.close();
		return values;
	}

	private List<String> sessions() {
		return column(StatisticsContract.SessionInformation.TABLE_NAME, StatisticsContract.SessionInformation.COLUMN_NAME_SESSION_ID);
	}

	/** The user leaves the app, and the upload that this starts has had its time. */
	private void leave() throws Exception {
		controller.pause().stop();
		// The condition is never true, so this only runs the looper for a full second. Its result
		// is ignored.
		AppRunner.idleUntil(() -> false, 1000);
	}

	/** The user comes back to the screen from outside the app: a new session. */
	private void comeBack() throws Exception {
		// sessions are ordered by their second
		Thread.sleep(1100);
		// The count is taken before restarting, so the wait below notices the row the return adds.
		int before = sessions().size();
		controller.restart().resume();
		assertTrue(AppRunner.idleUntil(() -> sessions().size() > before, 10000));
		// A further half second of looper time, for the work that follows a new session.
		AppRunner.idleUntil(() -> false, 500);
	}

	@Test
	public void aSessionWithItsClicksIsSentWhenTheUserLeavesAndThenDeleted() throws Exception {
		leave();
		comeBack();
		String session = sessions().get(0);
		// Building the intent is enough to record a click of this type and url; no screen is
		// started.
		TypeManager.getInstance(context).getIntent("pictureGallery", BASE + "/feeds/gallery.xml", "Pictures", -1, -1, null);
		assertTrue(AppRunner.idleUntil(() -> column("SessionClick", "click").size() == 1, 10000));

		leave();
		// Both must hold: the session reached the backend, and it was then deleted locally.
		assertTrue(AppRunner.idleUntil(() -> server.statistics.size() == 1 && sessions().isEmpty(), 10000));
		JSONObject sent = new JSONObject(server.statistics.get(0));
		assertEquals(session, sent.getString("sessionId"));
		// The appId is sent as a number, taken from the "1001" stored in setUp.
		assertEquals(1001, sent.getInt("appId"));
		assertTrue(sent.getString("timestamp").endsWith("Z"));
		JSONArray clicks = sent.getJSONArray("clicks");
		assertEquals(1, clicks.length());
		assertEquals("pictureGallery", clicks.getJSONObject(0).getString("type"));
		assertEquals(BASE + "/feeds/gallery.xml", clicks.getJSONObject(0).getString("url"));
		assertEquals(0, column("SessionClick", "click").size());
	}

	@Test
	public void keptWhileTheBackendIsAwayThenSentWithAllButTheNewestSession() throws Exception {
		leave();
		comeBack();
		// With the backend stopped, both following uploads fail, so the sessions from both returns
		// stay in the database.
		server.stop();
		leave();
		comeBack();
		leave();
		List<String> kept = sessions();
		assertEquals(2, kept.size());

		// The new server takes the same port. The return after it starts a third session, which
		// stays out of the upload.
		server = BackendServer.start();
		comeBack();
		// the upload after the new session: the two kept ones in one go
		assertTrue(AppRunner.idleUntil(() -> server.statistics.size() == 2, 10000));
		assertEquals(kept.get(0), new JSONObject(server.statistics.get(0)).getString("sessionId"));
		assertEquals(kept.get(1), new JSONObject(server.statistics.get(1)).getString("sessionId"));
		// Only the newest session is left once the kept ones are sent.
		assertTrue(AppRunner.idleUntil(() -> sessions().size() == 1, 10000));
		assertTrue(!kept.contains(sessions().get(0)));
	}
}
