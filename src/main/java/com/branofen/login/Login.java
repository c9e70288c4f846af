/*
 * Sign-in screen that posts the entered login and password on a background AsyncTask, stores the
 * credentials in shared preferences on success, then checks whether new terms of service must be
 * accepted. The task's integer result picks the outcome in onPostExecute: open the main menu or
 * return RESULT_OK, show a toast, or open TermsOfService for a result. Whether the launching
 * intent carries extras sets two modes throughout: without extras it is a standalone entry point
 * with sign-up and try buttons; with extras it returns a result and handles back itself. The
 * used_as_library flag further changes sign-up, back handling and a refresh flag.
 */
package com.branofen.login;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.branofen.BaseActivity;
import com.branofen.dialog.ProgressDialogCustom;
import com.branofen.forgotpassword.ForgotPassword;
import com.branofen.main.MainMenu;
import com.branofen.manager.HttpManager;
import com.branofen.recording.Recording;

import fenbevio.branofen.R;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class Login extends BaseActivity {

	private ProgressDialogCustom progressDialogCustom;
	private EditText editTextEmailUsername;
	private EditText editTextPassword;
	private Button buttonSignIn;
	private View layoutToast;
	private Button buttonSignUp;
	private Button buttonTry;
	private Button buttonForgotPassword;
	/**
	 * Form fields for the login POST; as a field, each attempt overwrites the same three keys.
	 */
	private HashMap<String,String> hashMapParameters = new HashMap<String, String>();
	/**
	 * Server error text, written in doInBackground and read in onPostExecute for result code 3.
	 */
	private String message;
	private LoginTask loginTask;

	/*
	 * onCreate
	*/
	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		setContentView(R.layout.it_login);

		findViewsById();
		createView();
	}

	/*
	 * findViewsById
	*/
	private void findViewsById() {

		editTextEmailUsername = (EditText) findViewById(R.id.editTextEmailUsername);
		editTextPassword = (EditText) findViewById(R.id.editTextPassword);
		buttonSignIn = (Button) findViewById(R.id.buttonSignIn);
		// Inflated once and reused by every showToast call, which only swaps the text.
		layoutToast = getLayoutInflater().inflate(R.layout.it_layout_toast, (ViewGroup) findViewById(R.id.frameLayoutRoot));
		buttonSignUp = (Button) findViewById(R.id.buttonSignUp);
		buttonTry = (Button) findViewById(R.id.buttonTry);
		buttonForgotPassword = (Button) findViewById(R.id.buttonForgotPassword);
	}

	/*
	 * createView
	*/
	private void createView() {

		buttonSignIn.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {

				loginTask = new LoginTask();
				loginTask.execute();
			}
		});

		// With extras the try button is always hidden and sign-up appears only in library mode.
		if (!(getIntent().getExtras() == null)) {

			if (!getResources().getBoolean(R.bool.used_as_library)) {

				buttonSignUp.setVisibility(View.GONE);
			}
			else {

				buttonSignUp.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {

						startActivity(new Intent(getApplicationContext(), TermsOfService.class));
					}
				});
			}

			buttonTry.setVisibility(View.GONE);
		}
		else {

			buttonSignUp.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {

					startActivity(new Intent(getApplicationContext(), TermsOfService.class));
				}
			});

			buttonTry.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {

					// The try flow needs GPS enabled and mounted external storage before opening
					// Recording; either failing shows a toast instead.
					LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);

					if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {

						if (android.os.Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {

							startActivity(new Intent(getApplicationContext(), Recording.class));
						}
						else {

							showToast(getResources().getString(R.string.it_unable_to_access_storage_media));
						}
					}
					else {

						showToast(getResources().getString(R.string.it_gps_must_be_enabled));
					}
				}
			});
		}

		buttonForgotPassword.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {

				startActivity(new Intent(getApplicationContext(), ForgotPassword.class));
			}
		});
	}

	/**
	 * Shows a toast message
	 * 
	 * @param text Text displayed in the toast
	*/
	private void showToast(String text) {

		TextView textView = (TextView) layoutToast.findViewById(R.id.textView);
		textView.setText(text);

		Toast toast = new Toast(getApplicationContext());
		toast.setDuration(Toast.LENGTH_LONG);
		toast.setView(layoutToast);
		toast.show();
	}

	@Override
	protected void onDestroy() {
		// cancel(false) lets the running request finish but keeps onPostExecute from running, so
		// it no longer dismisses dialogs or starts screens for a destroyed activity.
		if (loginTask != null) {
			loginTask.cancel(false);
		}
		if (progressDialogCustom != null) {
			progressDialogCustom.dismiss();
		}
		super.onDestroy();
	}

	/**
	 * LoginTask
	 * 
	 * Checks if the credentials are correct and if there are any updates
	 * regarding the terms of services
	*/
	private class LoginTask extends AsyncTask<Void, Void, Integer> {

		@Override
		protected void onPreExecute() {
			
			progressDialogCustom = new ProgressDialogCustom(Login.this);
			// Non-cancelable so the user cannot start a second attempt while the request runs.
			progressDialogCustom.setCancelable(false);
			progressDialogCustom.show();
		}

		@Override
		protected Integer doInBackground(Void... voids) {

			// Result codes: 0 success, 1 no response, 2 response not a JSON object, 3 server error
			// with message, 4 terms check reported an error.
			int returnValue = 0;

			hashMapParameters.put("buddy[login]", editTextEmailUsername.getText().toString());
			hashMapParameters.put("buddy[password]", editTextPassword.getText().toString());
			hashMapParameters.put("buddy[remember_me]", "1");

			String jsonString = HttpManager.getInstance(getApplicationContext()).httpPostLogin(getResources().getString(R.string.url_base) + getResources().getString(R.string.url_login), hashMapParameters);

			if (jsonString == null) {

				returnValue = 1;
			}
			else {

				try {

					if (new JSONTokener(jsonString).nextValue() instanceof JSONObject) {

						// The string is tokenized again for the cast; the first parse only tested
						// the type.
						JSONObject jsonObject = (JSONObject) new JSONTokener(jsonString).nextValue();

						if (jsonObject.isNull("error")) {}
						else {

							returnValue = 3;

							message = jsonObject.getString("error");

							return returnValue;
						}

						// Credentials are saved before the terms check, so they stay stored even
						// when code 4 follows.
						SharedPreferences sharedPreferences = getApplicationContext().getSharedPreferences("sharedPreferences", Context.MODE_PRIVATE);
						SharedPreferences.Editor editorSharedPreferences = sharedPreferences.edit();
						editorSharedPreferences.putString("emailUsername", editTextEmailUsername.getText().toString());
						editorSharedPreferences.putString("password", editTextPassword.getText().toString());
						editorSharedPreferences.commit();

						// In library mode, when app_id matches the compared id ignoring case,
						// mainMenuRefresh is also set to true.
						if (getResources().getBoolean(R.bool.used_as_library) && getResources().getString(R.string.app_id).compareToIgnoreCase("2901") == 0) {

							editorSharedPreferences.putBoolean("mainMenuRefresh", true);
							editorSharedPreferences.commit();
						}
					}
					else {

						returnValue = 2;

						return returnValue;
					}

					jsonString = HttpManager.getInstance(getApplicationContext()).httpGet(getResources().getString(R.string.url_base) + getResources().getString(R.string.url_check_agb), true);

					// A null response or the literal "401" skips the check, leaving code 0 so the
					// login counts as successful.
					if (jsonString == null || jsonString.compareToIgnoreCase("401") == 0) {}
					else {

						if (new JSONTokener(jsonString).nextValue() instanceof JSONObject) {

							JSONObject jsonObject = (JSONObject) new JSONTokener(jsonString).nextValue();

							if (jsonObject.isNull("error")) {}
							else {

								returnValue = 4;

								return returnValue;
							}
						}
					}
				} catch (JSONException e) {

					e.printStackTrace();
				}
			}

			return returnValue;
		}

		@Override
		protected void onPostExecute(Integer integer) {

			progressDialogCustom.dismiss();

			if (integer == 0) {

				// Standalone mode opens MainMenu, sub-screen mode returns RESULT_OK to its caller;
				// both then finish.
				if (getIntent().getExtras() == null) {

					startActivity(new Intent().setClass(getApplicationContext(), MainMenu.class));
				}
				else {

					setResult(RESULT_OK);
				}

				finish();
			}
			else if (integer == 1) {

				showToast(getResources().getString(R.string.it_no_internet_connection_available));
			}
			else if (integer == 2) {

				showToast(getResources().getString(R.string.it_an_unknown_error_has_occurred));
			}
			else if (integer == 3) {

				showToast(message);
			}
			else {

				Intent intent = new Intent(getApplicationContext(), TermsOfService.class);
				intent.putExtra("new", "terms of service available");

				startActivityForResult(intent, 0);
			}
		}
	}

	/*
	 * onActivityResult
	*/
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		super.onActivityResult(requestCode, resultCode, data);

		// Whatever TermsOfService returns, this screen reports RESULT_OK and closes.
		setResult(RESULT_OK);

		finish();
	}

	/*
	 * onBackPressed
	*/
	@Override
	public void onBackPressed() {

		// Back only behaves normally in standalone mode; with extras but without the library flag
		// nothing happens and the screen stays.
		if (getIntent().getExtras() == null) {

			super.onBackPressed();
		}
		else if (getResources().getBoolean(R.bool.used_as_library)) {

			SharedPreferences sharedPreferences = getSharedPreferences("sharedPreferences", Context.MODE_PRIVATE);

			// Clears a stored login only when one exists: removes the credentials and each cookie
			// entry, e.g. cookieSize 3 removes cookie0, cookie1 and cookie2, then clears the HTTP
			// manager's cookie store.
			if (sharedPreferences.contains("emailUsername")) {

				SharedPreferences.Editor sharedPreferencesEditor = sharedPreferences.edit();
				sharedPreferencesEditor.remove("emailUsername");
				sharedPreferencesEditor.remove("password");

				int cookieSize = sharedPreferences.getInt("cookieSize", 0);

				for (int i = 0; i < cookieSize; i++) {

					sharedPreferencesEditor.remove("cookie" + i);
				}

				sharedPreferencesEditor.remove("cookieSize");
				sharedPreferencesEditor.commit();

				HttpManager.getInstance(getApplicationContext()).clearPersistentCookieStore();

				if (getResources().getString(R.string.app_id).compareToIgnoreCase("2901") == 0) {

					sharedPreferencesEditor.putBoolean("mainMenuRefresh", true);
					sharedPreferencesEditor.commit();
				}
			}

			// Sent even when nothing was stored; receivers of the package name plus
			// ".FINISH_ACTION" decide what closes.
			Intent intent = new Intent();
			intent.setAction(getPackageName() + ".FINISH_ACTION");
			sendBroadcast(intent);
		}
	}
}
