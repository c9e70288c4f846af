/*
 * Signs in, opens the recommend screen and sends three addresses in turn. Each must produce its
 * own toast: a malformed address, one that already has an account, and one that is accepted.
 */
package com.branofen.recommend;

import static org.junit.Assert.assertEquals;

import android.widget.EditText;
import android.widget.TextView;

import com.branofen.login.SignIn;
import com.fenbevio.main.AppRunner;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import fenbevio.branofen.R;
import server.BackendServer;

@RunWith(RobolectricTestRunner.class)
public class RecommendTest {

	private BackendServer backendServer;

	@After
	public void tearDown() {
		backendServer.stop();
	}

	@Test
	public void recommendsTheAppByEmailThroughTheBackend() throws Exception {
		backendServer = BackendServer.start();
		SignIn.as("anna", "powder1");
		Recommend recommend = Robolectric.buildActivity(Recommend.class).setup().get();
		for (String[] emailAndAnswer : new String[][] {{"carla@", "Invalid email address"}, {"ben@example.org", "ben@example.org already uses the ski tracker"},
				{"carla@example.org", "Recommendation sent"}}) {
			// Clearing before each send makes the wait end only on this send's toast.
			ShadowToast.reset();
			((EditText) recommend.findViewById(R.id.editTextEmail)).setText(emailAndAnswer[0]);
			recommend.findViewById(R.id.buttonSendRecommendation).performClick();
			AppRunner.idleUntil(() -> ShadowToast.getLatestToast() != null, 10000);
			assertEquals(emailAndAnswer[1], ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.textView)).getText().toString());
		}
	}
}
