/*
 * Tests the Settings activity against a local backend that is started before each test and stopped
 * after it. open builds Settings from the intent the type manager makes for the tracker settings
 * item, then waits until the loading frame is hidden. tap clicks list rows whose text matches a
 * string resource. The first test checks the rows, the location-sharing toggle stored in shared
 * preferences, the profile and avatar screens it launches, and sign-out. The second test deletes
 * an account and then checks that its login no longer works.
 */
package com.branofen.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.branofen.avatar.Avatar;
import com.branofen.login.SignIn;
import com.branofen.manager.HttpManager;
import com.branofen.web.Web;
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
import org.robolectric.shadows.ShadowToast;

import fenbevio.branofen.R;
import server.BackendServer;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

	private BackendServer backendServer;

	@Before
	public void setUp() throws Exception {
		// A new server is started for each test, and tearDown stops it, so tests never share a
		// running backend.
		backendServer = BackendServer.start();
	}

	@After
	public void tearDown() {
		backendServer.stop();
	}

	/** Settings as the "Tracker settings" item of the overview opens it, once its list is shown. */
	private static Settings open() throws Exception {
		// The intent comes from the type manager's type and title, not a hand-built Intent, so
		// Settings gets the extras the overview item would give it.
		Intent intent = TypeManager.getInstance(RuntimeEnvironment.getApplication()).getIntent("trophySettings", "", "Tracker settings", -1, -1, null);
		Settings settings = Robolectric.buildActivity(Settings.class, intent).setup().get();
		// The list loads asynchronously, so rows are read only after the loading frame reports
		// GONE, with 10000 as the limit on the wait.
		AppRunner.idleUntil(() -> settings.findViewById(R.id.frameLayoutLoading).getVisibility() == View.GONE, 10000);
		return settings;
	}

	private static void tap(Settings settings, int textId) {
		ListView listView = (ListView) settings.findViewById(R.id.listView);
		// Every row whose text equals the resolved string is clicked, and none if nothing matches,
		// so a missing row surfaces only in a later assertion.
		for (int i = 0; i < listView.getCount(); i++) {
			if (((ListItem) listView.getItemAtPosition(i)).getText().equals(settings.getString(textId))) {
				// The index is passed as both position and id, and the null view is enough because
				// Settings reacts to the position.
				listView.performItemClick(null, i, i);
			}
		}
	}

	@Test
	public void locationSharingProfileAvatarAndSignOut() throws Exception {
		assertTrue(SignIn.as("anna", "powder1"));
		Settings settings = open();
		assertEquals(AppRunner.listTexts((ListView) settings.findViewById(R.id.listView), R.id.textViewText).toString(),
				"[User profile, Avatar, Sign out, Delete account, Terms and conditions]");

		SharedPreferences preferences = settings.getSharedPreferences("sharedPreferences", Context.MODE_PRIVATE);
		ImageButton hideLocation = (ImageButton) settings.findViewById(R.id.imageButtonHideLocation);
		// The first click turns sharing off, and the default true in the read means only a stored
		// false passes. The second click is read with default false, so only a stored true passes.
		hideLocation.performClick();
		assertFalse(preferences.getBoolean("sendLocation", true));
		assertNotNull(hideLocation.getDrawable());
		hideLocation.performClick();
		assertTrue(preferences.getBoolean("sendLocation", false));

		tap(settings, R.string.it_user_profile);
		// getNextStartedActivity takes started intents one at a time in order, so the profile and
		// avatar checks each read their own launch.
		Intent profile = shadowOf(settings).getNextStartedActivity();
		assertEquals(Web.class.getName(), profile.getComponent().getClassName());
		assertEquals("http://localhost:8377/edit", profile.getStringExtra("url"));
		assertTrue(profile.getBooleanExtra("checkSignInStatus", false));
		tap(settings, R.string.it_avatar);
		assertEquals(Avatar.class.getName(), shadowOf(settings).getNextStartedActivity().getComponent().getClassName());

		// Before sign-out the check URL returns "{}", which gives a baseline to compare with the
		// "401" afterwards.
		String check = settings.getString(R.string.url_base) + settings.getString(R.string.url_check);
		assertEquals("{}", HttpManager.getInstance(settings).httpGet(check, true));
		tap(settings, R.string.it_sign_out);
		// button1 is the confirm button of the dialog that sign-out opens. Nothing is signed out
		// until it is clicked.
		ShadowDialog.getLatestDialog().findViewById(R.id.button1).performClick();
		// The stored login is removed, so the app has nothing to sign in with again.
		assertNull(preferences.getString("emailUsername", null));
		// the session cookie is gone and no login is kept to sign in with again
		assertEquals("401", HttpManager.getInstance(settings).httpGet(check, true));
	}

	@Test
	public void deletedAccountCanNoLongerSignIn() throws Exception {
		assertTrue(SignIn.as("ben", "carving2"));
		Settings settings = open();
		tap(settings, R.string.it_delete_account);
		// Deleting needs the same confirmation through button1 of the latest dialog.
		ShadowDialog.getLatestDialog().findViewById(R.id.button1).performClick();
		// The deletion reply arrives asynchronously, so the toast is awaited before its text is
		// read.
		AppRunner.idleUntil(() -> ShadowToast.getLatestToast() != null, 10000);
		assertEquals("Your account has been deleted", ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.textView)).getText().toString());
		// SignIn.as returns false once the backend no longer knows the account.
		assertFalse(SignIn.as("ben", "carving2"));
	}
}
