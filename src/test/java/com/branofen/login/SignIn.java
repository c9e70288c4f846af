package com.branofen.login;

import android.content.Context;

import com.branofen.manager.CacheManager;
import com.branofen.manager.HttpManager;
import com.fenbevio.manager.TypeManager;
import com.fenbevio.statistics.StatisticsDbHelper;

import java.lang.reflect.Field;
import java.util.HashMap;

import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;

import fenbevio.branofen.R;

/** Signs a test in to the replacement backend the way the app does, for tests of the tracker's screens. */
public class SignIn {

	/**
	 * Forgets the app's singletons, which keep the context of the test that made them, and with it an earlier
	 * test's cookies and stored login. Call it before a test that starts signed out.
	 */
	public static void reset() throws Exception {
		// Each class must keep its singleton in a static field named instance. Renaming it makes
		// getDeclaredField throw NoSuchFieldException.
		for (Class<?> singleton : new Class<?>[] {HttpManager.class, CacheManager.class, TypeManager.class, StatisticsDbHelper.class}) {
			Field instance = singleton.getDeclaredField("instance");
			instance.setAccessible(true);
			// The target is null because the field is static.
			instance.set(null, null);
		}
	}

	/**
	 * Signs in through HttpManager.httpPostLogin, which keeps the session cookie, and stores the login as Login
	 * does (BaseActivity lets a user with a stored login in; HttpManager signs in again with it after a 401).
	 * True when the backend took the password.
	 */
	public static boolean as(String login, String password) throws Exception {
		// Starts from fresh singletons, so this sign-in's cookie is the only one held.
		reset();
		Context context = RuntimeEnvironment.getApplication();
		HashMap<String, String> parameters = new HashMap<String, String>();
		parameters.put("buddy[login]", login);
		parameters.put("buddy[password]", password);
		parameters.put("buddy[remember_me]", "1");
		String answer = HttpManager.getInstance(context).httpPostLogin(context.getString(R.string.url_base) + context.getString(R.string.url_login), parameters);
		// A missing "error" or a JSON null one counts as success. An answer that is not JSON
		// throws instead of returning false.
		if (answer == null || !new JSONObject(answer).isNull("error")) {
			return false;
		}
		// The login is stored only after the backend accepted it.
		context.getSharedPreferences("sharedPreferences", Context.MODE_PRIVATE).edit().putString("emailUsername", login).putString("password", password).commit();
		return true;
	}
}
