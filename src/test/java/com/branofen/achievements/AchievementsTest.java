/*
 * Robolectric tests of the achievements list, run against a local backend that is started before
 * each test and stopped after it. The first test signs in, opens the list, follows a row to its
 * voucher and redeems the voucher by a touch and a dialog confirmation. It then checks that the
 * redeemed id stays in shared preferences until the next list load sends it as invalidated_ids,
 * that the stored ids are cleared after that load, and that the row keeps its invalid mark. The
 * second test checks that only the thresholds the account's totals reach are listed.
 */
package com.branofen.achievements;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.branofen.login.SignIn;
import com.fenbevio.main.AppRunner;
import com.fenbevio.manager.TypeManager;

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
public class AchievementsTest {

	private BackendServer backendServer;

	@Before
	public void setUp() throws Exception {
		backendServer = BackendServer.start();
	}

	@After
	public void tearDown() {
		backendServer.stop();
	}

	/** Achievements as the overview's "Achievements" item opens it, once its list is shown. */
	private static ListView open() throws Exception {
		Intent intent = TypeManager.getInstance(RuntimeEnvironment.getApplication()).getIntent("trophyAchievements", "", "Achievements", -1, -1, null);
		Achievements achievements = Robolectric.buildActivity(Achievements.class, intent).setup().get();
		// Waits up to 10000 ms for the loading overlay to be gone, which is when the list has been
		// filled.
		AppRunner.idleUntil(() -> achievements.findViewById(R.id.frameLayoutLoading).getVisibility() == View.GONE, 10000);
		return (ListView) achievements.findViewById(R.id.listView);
	}

	/** Whether each row shows the invalid mark. */
	private static String invalid(ListView listView) {
		String marks = "";
		for (int i = 0; i < listView.getCount(); i++) {
			// Each row is inflated fresh, with a null convertView, so its mark reflects only that
			// item: three rows with only the third redeemed give "--x".
			marks += listView.getAdapter().getView(i, null, listView).findViewById(R.id.imageViewInvalid).getVisibility() == View.VISIBLE ? "x" : "-";
		}
		return marks;
	}

	@Test
	public void voucherRedeemedHereIsReportedWithTheNextList() throws Exception {
		SignIn.as("anna", "powder1");
		ListView listView = open();
		assertEquals("[First ski day, Five ski days, 10,000 m downhill]", AppRunner.listTexts(listView, R.id.textViewTitle).toString());
		assertEquals("---", invalid(listView));

		// Position 2 is the third row, whose voucher carries id 3, as the next assertion checks.
		listView.performItemClick(null, 2, 2);
		Intent voucherIntent = shadowOf((Activity) listView.getContext()).getNextStartedActivity();
		assertEquals(3, voucherIntent.getIntExtra("id", -1));
		Voucher voucher = Robolectric.buildActivity(Voucher.class, voucherIntent).setup().get();
		TextView header = (TextView) voucher.findViewById(R.id.textViewHeader);
		AppRunner.idleUntil(() -> header.getText().length() > 0, 10000);
		assertEquals("Free hot chocolate", header.getText().toString());
		assertEquals("For anna", ((TextView) voucher.findViewById(R.id.textViewBuddyInfo)).getText().toString());

		// tapping the voucher and confirming redeems it on the device
		long now = SystemClock.uptimeMillis();
		// An ACTION_UP at (10, 10) on the voucher background opens the confirmation dialog, and
		// button1 confirms it.
		voucher.findViewById(R.id.webViewBackground).dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 10, 10, 0));
		ShadowDialog.getLatestDialog().findViewById(R.id.button1).performClick();
		assertEquals(View.VISIBLE, voucher.findViewById(R.id.imageViewInvalid).getVisibility());
		// Until the next list load, the redeemed id exists only on the device, stored as the
		// string "3".
		assertEquals("3", voucher.getSharedPreferences("sharedPreferences", Context.MODE_PRIVATE).getString("invalidVoucherIds", null));

		listView = open();
		// Reopening the list reports the stored id, which shows up among the server's recorded
		// requests as a query parameter.
		assertTrue(backendServer.requests.contains("GET /api/v1/achievements?invalidated_ids=3"));
		assertEquals("--x", invalid(listView));
		// the backend confirmed it, so it isn't sent again, and it stays redeemed
		assertEquals("", voucher.getSharedPreferences("sharedPreferences", Context.MODE_PRIVATE).getString("invalidVoucherIds", null));
		// The stored ids are now empty, so the mark on this further load can only come from the
		// backend's list.
		assertEquals("--x", invalid(open()));
	}

	@Test
	public void achievementsAreEarnedFromTheAccountsTotals() throws Exception {
		SignIn.as("ben", "carving2");
		// two ski days, 7,360 m: only the first of the thresholds is reached
		assertEquals("[First ski day]", AppRunner.listTexts(open(), R.id.textViewTitle).toString());
	}
}
