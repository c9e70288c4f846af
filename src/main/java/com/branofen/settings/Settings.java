/*
 * Settings screen with five list entries and a toggle for whether location is sent. onCreate
 * starts LoadTask, which binds views, opens the "sharedPreferences" store and builds the list and
 * adapter. Its onPostExecute then calls createView, which depends on those fields and wires the
 * listeners. Sign-out and account deletion first ask through a DialogCustom whose answer arrives
 * in dialogResult. Deletion then runs SendDeleteRequestTask, whose integer result picks a toast or
 * a re-login. Returning from any activity started for a result reopens this screen fresh.
 */
package com.branofen.settings;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.branofen.BaseActivity;
import com.branofen.avatar.Avatar;
import com.branofen.dialog.DialogCustom;
import com.branofen.dialog.DialogResult;
import com.branofen.dialog.ProgressDialogCustom;
import com.branofen.login.Login;
import com.branofen.manager.HttpManager;
import com.branofen.web.Web;

import fenbevio.branofen.R;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class Settings extends BaseActivity implements DialogResult {

	/**
	 * Request codes handed to DialogCustom and compared in dialogResult to tell which confirmation
	 * answered.
	 */
	private static final int DIALOG_SIGN_OUT = 0;
	private static final int DIALOG_DELETE_ACCOUNT = 1;

	/**
	 * One inflated view that showToast reuses for every toast, changing only its text.
	 */
	private View layoutToast;
	private ImageButton imageButtonHideLocation;

	private List<ListItem> listItems;
	private ListView listView;
	private ListAdapter listAdapter;

	private FrameLayout frameLayoutLoading;

	private DialogCustom dialogCustom;
	private ProgressDialogCustom progressDialogCustom;
	private SendDeleteRequestTask sendDeleteRequestTask;
	private LoadTask loadTask;

	private SharedPreferences sharedPreferences;
	private SharedPreferences.Editor editor;

	/**
	 * Status text from the delete response, written in the background by SendDeleteRequestTask and
	 * shown by its onPostExecute. It is set only when the response is a JSON object with a
	 * non-null "status".
	 */
	private String message;

	public Settings() {
		super();

		// Created here so the list exists before LoadTask fills it.
		listItems = new ArrayList<ListItem>();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.it_settings);

		loadTask = new LoadTask();
		loadTask.execute();
	}

	private void findViewsById() {
		frameLayoutLoading = (FrameLayout) findViewById(R.id.frameLayoutLoading);
		listView = (ListView) findViewById(R.id.listView);
		layoutToast = getLayoutInflater().inflate(R.layout.it_layout_toast, (ViewGroup) findViewById(R.id.frameLayoutRoot));
		imageButtonHideLocation = (ImageButton) findViewById(R.id.imageButtonHideLocation);
	}

	private void createView() {
		// "sendLocation" defaults to true when absent, so the check icon shows only after the user
		// has turned location sending off.
		if (!sharedPreferences.getBoolean("sendLocation", true)) {
			imageButtonHideLocation.setImageResource(R.drawable.icon_ok);
		}

		imageButtonHideLocation.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Each tap flips the stored flag and the icon together: the check icon means the
				// flag is false, and no image means it is true again.
				if (sharedPreferences.getBoolean("sendLocation", true)) {
					imageButtonHideLocation.setImageResource(R.drawable.icon_ok);
					editor.putBoolean("sendLocation", false);
					editor.commit();
				} else {
					imageButtonHideLocation.setImageDrawable(null);
					editor.putBoolean("sendLocation", true);
					editor.commit();
				}
			}
		});

		listView.setAdapter(listAdapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Items are matched by their shown text against the same string resources LoadTask
				// used to build them, ignoring case.
				String text = ((ListItem) parent.getItemAtPosition(position)).getText();

				if (text.compareToIgnoreCase(getResources().getString(R.string.it_user_profile)) == 0) {
					Intent intent = new Intent(getApplicationContext(), Web.class);
					// The profile page uses the unversioned base URL and asks Web to check the
					// sign-in status. The terms page below uses the versioned base.
					intent.putExtra("url", getResources().getString(R.string.url_base_no_versioning) + getResources().getString(R.string.url_edit));
					intent.putExtra("checkSignInStatus", true);
					startActivity(intent);
				} else if (text.compareToIgnoreCase(getResources().getString(R.string.it_avatar)) == 0) {
					startActivity(new Intent(getApplicationContext(), Avatar.class));
				} else if (text.compareToIgnoreCase(getResources().getString(R.string.it_sign_out)) == 0) {
					// Sign-out is refused with a toast while the recording service of this package
					// is running.
					if (isServiceRunning()) {
						showToast(getResources().getString(R.string.it_currently_not_possible));
					} else {
						// Not cancelable, so the user must press one of the two buttons; the
						// choice comes back in dialogResult under DIALOG_SIGN_OUT.
						dialogCustom = new DialogCustom(Settings.this, DIALOG_SIGN_OUT, Settings.this, getResources().getString(R.string.it_sign_out),
								getResources().getString(R.string.it_cancel), getResources().getString(R.string.it_do_you_really_want_to_sign_out), null);
						dialogCustom.setCancelable(false);
						dialogCustom.show();
					}
				} else if (text.compareToIgnoreCase(getResources().getString(R.string.it_delete_account)) == 0) {
					dialogCustom = new DialogCustom(Settings.this, DIALOG_DELETE_ACCOUNT, Settings.this, getResources().getString(R.string.it_delete),
							getResources().getString(R.string.it_cancel), getResources().getString(R.string.it_do_you_really_want_to_delete_your_account), null);
					dialogCustom.setCancelable(false);
					dialogCustom.show();
				} else if (text.compareToIgnoreCase(getResources().getString(R.string.it_terms_and_conditions)) == 0) {
					Intent intent = new Intent(getApplicationContext(), Web.class);
					intent.putExtra("url", getResources().getString(R.string.url_base) + getResources().getString(R.string.url_show_agb));
					startActivity(intent);
				}
			}
		});

		// The loading overlay is hidden only after the adapter and listeners are in place.
		frameLayoutLoading.setVisibility(View.GONE);
	}

	/**
	 * Scans running services, with Integer.MAX_VALUE as the limit, for one whose package equals
	 * this app's package and whose class is the recording service. Both names are compared
	 * ignoring case.
	 */
	private boolean isServiceRunning() {
		boolean serviceRunning = false;

		String version = "";
		PackageInfo packageInfo;
		try {
			packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
			version = packageInfo.packageName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}

		ActivityManager activityManager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
		List<ActivityManager.RunningServiceInfo> serviceInfos = activityManager.getRunningServices(Integer.MAX_VALUE);
		for (ActivityManager.RunningServiceInfo runningServiceInfo : serviceInfos) {
			if (runningServiceInfo.service.getPackageName().compareToIgnoreCase(version) == 0
					&& runningServiceInfo.service.getClassName().compareToIgnoreCase("com.branofen.recording.RecordingService") == 0) {
				serviceRunning = true;
				break;
			}
		}

		return serviceRunning;
	}

	private void showToast(String text) {
		((TextView) layoutToast.findViewById(R.id.textView)).setText(text);
		Toast toast = new Toast(getApplicationContext());
		toast.setDuration(Toast.LENGTH_LONG);
		toast.setView(layoutToast);
		toast.show();
	}

	@Override
	public void dialogResult(int requestCode, int result) {
		if (requestCode == DIALOG_SIGN_OUT) {
			// Only result 1 acts; any other answer leaves the stored sign-in data untouched.
			if (result == 1) {
				SharedPreferences sharedPreferences = getSharedPreferences("sharedPreferences", Context.MODE_PRIVATE);
				SharedPreferences.Editor editor = sharedPreferences.edit();

				editor.remove("emailUsername");
				editor.remove("password");

				// Cookies are stored as "cookie0" up to "cookie" plus count minus one, with the
				// count in "cookieSize". For example, size 3 removes cookie0, cookie1 and cookie2,
				// and a missing count gives 0, so nothing is removed.
				int cookieSize = sharedPreferences.getInt("cookieSize", 0);

				for (int i = 0; i < cookieSize; i++) {
					editor.remove("cookie" + i);
				}

				editor.remove("cookieSize");
				editor.commit();

				// Clears the cookies HttpManager keeps, in addition to the copies just removed
				// from preferences.
				HttpManager.getInstance(getApplicationContext()).clearPersistentCookieStore();

				// The same editor is reused after the first commit to set "mainMenuRefresh", and
				// only when app_id matches this value.
				if (getResources().getString(R.string.app_id).compareToIgnoreCase("2901") == 0) {
					editor.putBoolean("mainMenuRefresh", true);
					editor.commit();
				}

				// Tell the open activities to close themselves
				Intent intent = new Intent();
				intent.setAction(getPackageName() + ".FINISH_ACTION");
				sendBroadcast(intent);
			}
		} else if (requestCode == DIALOG_DELETE_ACCOUNT) {
			if (result == 1) {
				// A confirmed deletion sends the request off the UI thread; the result is handled
				// in onPostExecute.
				sendDeleteRequestTask = new SendDeleteRequestTask();
				sendDeleteRequestTask.execute();
			}
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Whatever result comes back, a new Settings instance is started and this one finished, so
		// a new LoadTask rebuilds the list.
		startActivity(new Intent(getApplicationContext(), Settings.class));
		finish();
	}

	private class SendDeleteRequestTask extends AsyncTask<Void, Void, Integer> {

		@Override
		protected void onPreExecute() {
			// The non-cancelable progress dialog blocks the screen until onPostExecute dismisses
			// it.
			progressDialogCustom = new ProgressDialogCustom(Settings.this);
			progressDialogCustom.setCancelable(false);
			progressDialogCustom.show();
		}

		@Override
		protected Integer doInBackground(Void... params) {
			String url = getResources().getString(R.string.url_base) + getResources().getString(R.string.url_delete_account);
			// Result codes: 0 is a parsed or unparsed reply, 1 is a null response (no connection),
			// 2 is a reply of "401", and 3 is a reply that is not a JSON object.
			String response = HttpManager.getInstance(getApplicationContext()).httpGet(url, true);

			if (response == null) {
				return 1;
			} else if (response.compareToIgnoreCase("401") == 0) {
				return 2;
			} else {
				try {
					Object object = new JSONTokener(response).nextValue();

					if (!(object instanceof JSONObject)) {
						return 3;
					}

					// Tokenizes the same text a second time to get the object the check above
					// confirmed.
					JSONObject jsonObject = (JSONObject) new JSONTokener(response).nextValue();

					if (!jsonObject.isNull("status")) {
						message = jsonObject.getString("status");
					}
				} catch (JSONException e) {
					// A JSON error still falls through to code 0, so the toast shows whatever
					// message currently holds.
					e.printStackTrace();
				}

				return 0;
			}
		}

		@Override
		protected void onPostExecute(Integer result) {
			progressDialogCustom.dismiss();

			if (result == 0) {
				showToast(message);
			} else if (result == 1) {
				showToast(getResources().getString(R.string.it_no_internet_connection_available));
			} else if (result == 2) {
				Intent intent = new Intent(getApplicationContext(), Login.class);
				intent.putExtra("cookie", "doesn't work");
				// Started for a result with request code 0, so onActivityResult restarts Settings
				// once Login returns.
				startActivityForResult(intent, 0);
			} else {
				// Code 3, and any other unexpected code, shows the generic error.
				showToast(getResources().getString(R.string.it_an_unknown_error_has_occurred));
			}
		}
	}

	private class LoadTask extends AsyncTask<Void, Void, Integer> {

		@Override
		protected Integer doInBackground(Void... params) {
			// Views, preferences and items are all set up here so that createView in onPostExecute
			// has them. This method always returns 0.
			findViewsById();

			sharedPreferences = getSharedPreferences("sharedPreferences", Context.MODE_PRIVATE);
			editor = sharedPreferences.edit();

			listItems.add(new ListItem(R.drawable.icon_user_profile, getResources().getString(R.string.it_user_profile)));
			listItems.add(new ListItem(R.drawable.icon_photo, getResources().getString(R.string.it_avatar)));
			listItems.add(new ListItem(R.drawable.icon_x, getResources().getString(R.string.it_sign_out)));
			listItems.add(new ListItem(R.drawable.icon_deleteuser, getResources().getString(R.string.it_delete_account)));
			listItems.add(new ListItem(R.drawable.icon_justice, getResources().getString(R.string.it_terms_and_conditions)));

			// The adapter is built over the same listItems list filled above.
			listAdapter = new ListAdapter(getApplicationContext(), listItems);

			return 0;
		}

		@Override
		protected void onPostExecute(Integer result) {
			if (result == 0) {
				createView();
			}
		}
	}
}
