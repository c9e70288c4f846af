/*
 * Drives the sign-in, terms, sign-up and password-reset screens against a local backend started
 * before each test, after SignIn.reset has cleared singletons kept from earlier tests. signIn()
 * types the credentials and taps the button. It then idles until one of three outcomes is visible:
 * the screen finishing, a toast, or another activity being started. Toast texts are read from the
 * app's own toast layout through toast().
 */
package com.branofen.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import com.branofen.forgotpassword.ForgotPassword;
import com.branofen.web.Web;
import com.fenbevio.main.AppRunner;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import fenbevio.branofen.R;
import server.BackendServer;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {

	private BackendServer backendServer;

	@Before
	public void setUp() throws Exception {
		SignIn.reset();
		backendServer = BackendServer.start();
	}

	@After
	public void tearDown() {
		backendServer.stop();
	}

	/** Login as FragmentTrackerSummary's sign-in panel opens it; taps sign in with these credentials. */
	private Login signIn(String login, String password) throws Exception {
		// Without clearing, a toast from an earlier attempt would satisfy the wait below at once
		// and the caller would read the old message.
		ShadowToast.reset();
		Login screen = Robolectric.buildActivity(Login.class, new Intent(RuntimeEnvironment.getApplication(), Login.class).putExtra("cookie", "doesn't work")).setup().get();
		((EditText) screen.findViewById(R.id.editTextEmailUsername)).setText(login);
		((EditText) screen.findViewById(R.id.editTextPassword)).setText(password);
		screen.findViewById(R.id.buttonSignIn).performClick();
		// The result is not checked here; each caller asserts the outcome it expects, so a timeout
		// shows up as a failed assertion.
		AppRunner.idleUntil(() -> screen.isFinishing() || ShadowToast.getLatestToast() != null || shadowOf(screen).peekNextStartedActivity() != null, 10000);
		return screen;
	}

	private static String toast() {
		return ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.textView)).getText().toString();
	}

	@Test
	public void signsInAndShowsTheBackendsAnswerToAWrongPassword() throws Exception {
		Login wrong = signIn("anna", "wrong");
		// A rejected password leaves the screen open, with the backend's message as the toast.
		assertFalse(wrong.isFinishing());
		assertEquals("Wrong user name or password", toast());

		// Signing in with the email form of the same account is accepted, and the text typed is
		// what gets stored as emailUsername.
		Login right = signIn("anna@example.org", "powder1");
		assertTrue(right.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(right).getResultCode());
		assertEquals("anna@example.org", right.getSharedPreferences("sharedPreferences", Context.MODE_PRIVATE).getString("emailUsername", null));
	}

	@Test
	public void changedTermsMustBeAcceptedOnce() throws Exception {
		// For this account the first sign-in starts TermsOfService instead of only finishing.
		Intent termsIntent = shadowOf(signIn("ben", "carving2")).getNextStartedActivity();
		assertEquals(TermsOfService.class.getName(), termsIntent.getComponent().getClassName());
		TermsOfService terms = Robolectric.buildActivity(TermsOfService.class, termsIntent).setup().get();
		assertEquals("http://localhost:8377/api/v1/show_agb", shadowOf((android.webkit.WebView) terms.findViewById(R.id.webView)).getLastLoadedUrl());

		terms.findViewById(R.id.buttonNext).performClick();
		// Next without ticking acceptance only shows a toast; the screen stays open.
		assertEquals(terms.getString(R.string.it_you_must_accept_the_terms_and_conditions), toast());
		// Ticking the accept button first is what lets the second Next finish with RESULT_OK.
		terms.findViewById(R.id.imageButtonAccept).performClick();
		terms.findViewById(R.id.buttonNext).performClick();
		AppRunner.idleUntil(terms::isFinishing, 10000);
		assertEquals(Activity.RESULT_OK, shadowOf(terms).getResultCode());

		Login again = signIn("ben", "carving2");
		assertTrue(again.isFinishing());
		// No activity is started on the second sign-in, so the acceptance was remembered.
		assertEquals(null, shadowOf(again).getNextStartedActivity());
	}

	@Test
	public void signUpPageMakesAnAccountThatSignsIn() throws Exception {
		Login login = Robolectric.buildActivity(Login.class, new Intent(RuntimeEnvironment.getApplication(), Login.class).putExtra("cookie", "doesn't work")).setup().get();
		login.findViewById(R.id.buttonSignUp).performClick();
		// Sign-up leads through the terms screen first; after accepting, Next opens the Web screen
		// on the sign-up page.
		TermsOfService terms = Robolectric.buildActivity(TermsOfService.class, shadowOf(login).getNextStartedActivity()).setup().get();
		terms.findViewById(R.id.imageButtonAccept).performClick();
		terms.findViewById(R.id.buttonNext).performClick();
		Intent web = shadowOf(terms).getNextStartedActivity();
		assertEquals(Web.class.getName(), web.getComponent().getClassName());
		assertEquals("http://localhost:8377/sign_up", web.getStringExtra("url"));

		// what the page's form sends
		HttpURLConnection connection = (HttpURLConnection) new URL(web.getStringExtra("url")).openConnection();
		// setDoOutput makes HttpURLConnection send a POST with the url-encoded fields below; %40
		// is the encoded @.
		connection.setDoOutput(true);
		try (OutputStream out = connection.getOutputStream()) {
			out.write("username=carla&email=carla%40example.org&password=telemark3".getBytes("UTF-8"));
		}
		// The backend's reply page must confirm the account, after which the new credentials sign
		// in without any terms screen.
		assertTrue(new String(connection.getInputStream().readAllBytes(), "UTF-8").contains("has been created"));

		Login carla = signIn("carla", "telemark3");
		assertTrue(carla.isFinishing());
		assertEquals(null, shadowOf(carla).getNextStartedActivity());
	}

	@Test
	public void forgotPasswordAsksTheBackendForAKnownLogin() throws Exception {
		// Each pair is a login to type and the toast the backend's answer must produce: one for a
		// known email, one for an unknown name.
		for (String[] loginAndAnswer : new String[][] {{"ben@example.org", "Instructions to reset the password have been sent"},
				{"nobody", "There is no account with this user name or email address"}}) {
			// Reset each round so the wait ends only on this round's toast.
			ShadowToast.reset();
			ForgotPassword screen = Robolectric.buildActivity(ForgotPassword.class).setup().get();
			((EditText) screen.findViewById(R.id.editTextEmailUsername)).setText(loginAndAnswer[0]);
			screen.findViewById(R.id.buttonSendInstructions).performClick();
			AppRunner.idleUntil(() -> ShadowToast.getLatestToast() != null, 10000);
			assertEquals(loginAndAnswer[1], toast());
		}
	}
}
