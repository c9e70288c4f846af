/*
 * Shows the signed-in user's season overview screen. When the activity is created, a background
 * task looks up the views and fetches the overview JSON, falling back to a cached copy when the
 * request returns null. It parses the JSON into the activity's fields. On the UI thread, the
 * result code then either fills the views, shows an error message or opens login. The fields are
 * shared state between the background parse and the later view filling, so createView runs only
 * after generateContent returns 0. A finished login, or a refresh flag found in preferences on
 * restart, relaunches the screen so the load runs again.
 */
package com.branofen.main;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.LocationManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.branofen.BaseActivity;
import com.branofen.dialog.DialogCustom;
import com.branofen.dialog.DialogResult;
import com.branofen.friends.Friends;
import com.branofen.login.Login;
import com.branofen.manager.CacheManager;
import com.branofen.manager.HttpManager;
import com.branofen.more.More;
import com.branofen.recording.Recording;
import com.branofen.settings.Settings;
import com.branofen.skidays.SkiDays;
import com.branofen.web.Web;

import fenbevio.branofen.R;

import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Iterator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class MainMenu extends BaseActivity implements DialogResult
{
	/**
	 * Request code passed to DialogCustom and checked again in dialogResult to recognise the
	 * update prompt.
	 */
	private static final int DIALOG_NEW_VERSION_AVAILABLE = 0;

	/**
	 * One decimal for the season distance, so 12.345 km is shown as 12.3 km; the two-decimal
	 * pattern below shows a last-day 3.456 km as 3.46 km.
	 */
	private DecimalFormat decimalFormat = new DecimalFormat("0.0");
	private DecimalFormat decimalFormatLong = new DecimalFormat("0.00");
	/**
	 * Parses the last ski day's date in the form sent by the server; dateFormat then renders it in
	 * the device locale's medium style.
	 */
	private SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd");
	private DateFormat dateFormat = DateFormat.getDateInstance(DateFormat.MEDIUM);

	private LoadJsonTask loadJsonTask;
	private LoadImageTask loadImageTask;
	private DialogCustom dialogCustom;

	private View layoutToast;
	private FrameLayout frameLayoutLoading, frameLayoutFriendRequests, frameLayoutSkiDays, frameLayoutFriends,
		frameLayoutMore, frameLayoutRanking;
	private ImageView imageViewAvatar;
	private LinearLayout linearLayoutLastSkiDay;
	private ImageButton imageButtonSettings;
	private TextView textViewMessage, textViewUsername, textViewSeason, textViewFriendRequests, textViewSkidays,
		textViewAltitudeDown, textViewDistanceDown, textViewLifts, textViewResorts, textViewLastDate,
		textViewLastAltiudeDown, textViewLastDistanceDown, textViewLastLifts, textViewLastSpeedMax,
		textViewLastResortName;
	private ProgressBar progressBar;
	private Button buttonRecordSkiDay;
	private Bitmap bitmapAvatar;

	/**
	 * Parsed values keep these defaults when a key is absent or null in the response, so missing
	 * totals show as 0 and missing text shows as empty.
	 */
	private String username = "", avatarUrl = "", season = "";
	private int friendRequests = 0, skidays = 0, altitudeDown = 0, lifts = 0, resorts = 0;
	private double distanceDown = 0.0;
	/**
	 * Set only when last_skiday is present and non-null; when false, createView hides the whole
	 * last-day block.
	 */
	private boolean lastSkiDay = false;
	private String lastDate = "";
	private int lastAltitudeDown = 0;
	private double lastDistanceDown = 0.0;
	private int lastLifts = 0;
	private double lastSpeedMax = 0.0;
	/**
	 * Either empty or "> " when the response flags the top speed as restricted; it is prefixed to
	 * the rounded speed.
	 */
	private String lastSpeedMaxRestricted = "", lastResortName = "";

	private int newestVersion = 0;
	private boolean forceUpdate = false;
	private String storeUrl = "";
	/**
	 * This app's own version code; it stays 0 if the package lookup fails, and then any positive
	 * newestVersion triggers the update prompt.
	 */
	private int versionNumber = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.it_main_menu);

		// Loading starts at once; the views are looked up inside the task's background step,
		// before the content is parsed.
		loadJsonTask = new LoadJsonTask();
		loadJsonTask.execute();
	}

	private void findViewsById()
	{
		frameLayoutLoading = (FrameLayout) findViewById(R.id.frameLayoutLoading);

		buttonRecordSkiDay = (Button) findViewById(R.id.buttonRecordSkiDay);
		textViewMessage = (TextView) findViewById(R.id.textViewMessage);
		progressBar = (ProgressBar) findViewById(R.id.progressBar);

		textViewUsername = (TextView) findViewById(R.id.textViewUsername);
		textViewSeason = (TextView) findViewById(R.id.textViewSeason);
		textViewSkidays = (TextView) findViewById(R.id.textViewSkidays);
		textViewAltitudeDown = (TextView) findViewById(R.id.textViewAltitudeDown);
		textViewDistanceDown = (TextView) findViewById(R.id.textViewDistanceDown);
		textViewLifts = (TextView) findViewById(R.id.textViewLifts);
		textViewResorts = (TextView) findViewById(R.id.textViewResorts);

		textViewLastDate = (TextView) findViewById(R.id.textViewLastDate);
		textViewLastAltiudeDown = (TextView) findViewById(R.id.textViewLastAltitudeDown);
		textViewLastDistanceDown = (TextView) findViewById(R.id.textViewLastDistanceDown);
		textViewLastLifts = (TextView) findViewById(R.id.textViewLastLifts);
		textViewLastSpeedMax = (TextView) findViewById(R.id.textViewLastSpeedMax);
		textViewLastResortName = (TextView) findViewById(R.id.textViewLastResortName);

		linearLayoutLastSkiDay = (LinearLayout) findViewById(R.id.linearLayoutLastSkiDay);

		imageViewAvatar = (ImageView) findViewById(R.id.imageViewAvatar);
		frameLayoutFriendRequests = (FrameLayout) findViewById(R.id.frameLayoutFriendRequests);
		textViewFriendRequests = (TextView) findViewById(R.id.textViewFriendRequests);
		imageButtonSettings = (ImageButton) findViewById(R.id.imageButtonSettings);

		frameLayoutMore = (FrameLayout) findViewById(R.id.frameLayoutMore);
		frameLayoutSkiDays = (FrameLayout) findViewById(R.id.frameLayoutSkiDays);
		frameLayoutFriends = (FrameLayout) findViewById(R.id.frameLayoutFriends);
		frameLayoutRanking = (FrameLayout) findViewById(R.id.frameLayoutRanking);

		// Inflated once and reused by every showToast call, which only swaps its text.
		layoutToast = getLayoutInflater().inflate(R.layout.it_layout_toast,
			(ViewGroup) findViewById(R.id.frameLayoutRoot));
	}

	/**
	 * Returns 0 when data was obtained, 1 when neither the network nor the cache gave any data, 2
	 * when the body is the string 401, and 3 when the body is not a JSON object. It runs on the
	 * background thread and writes its results into the fields that createView later reads.
	 */
	private int generateContent()
	{
		int status = 1;

		String url = getResources().getString(R.string.url_base) + getResources().getString(R.string.url_overview);
		String data = HttpManager.getInstance(getApplicationContext()).httpGet(url, true);

		// A null response falls back to the copy cached by an earlier successful load, so the
		// screen can still open without a connection.
		if (data == null)
		{
			data = CacheManager.getInstance(getApplicationContext()).retrieveData(url);

			if (data == null) return status;
		}

		// A body of 401, compared ignoring case, returns 2, which sends the user to the login
		// screen.
		if (data.compareToIgnoreCase("401") == 0) return 2;
		else
		{
			try
			{
				// Only a top-level object is accepted; a JSON array or bare value returns 3
				// without touching the cache.
				if (!(new JSONTokener(data).nextValue() instanceof JSONObject)) return 3;
				else
				{
					// Cached before the fields are parsed, so the fallback above can reuse it next
					// time; a body that came from the cache is stored again.
					CacheManager.getInstance(getApplicationContext()).saveData(url, data);

					JSONObject jsonObject = (JSONObject) new JSONTokener(data).nextValue();

					// Each key is read only when present and non-null, so a partial response
					// leaves the other fields at their defaults.
					if (!jsonObject.isNull("username")) username = jsonObject.getString("username");
					if (!jsonObject.isNull("avatar_url")) avatarUrl = jsonObject.getString("avatar_url");
					if (!jsonObject.isNull("season")) season = jsonObject.getString("season");
					if (!jsonObject.isNull("friend_requests")) friendRequests = jsonObject.getInt("friend_requests");

					if (!jsonObject.isNull("total"))
					{
						JSONObject temp = jsonObject.getJSONObject("total");

						if (temp != null)
						{
							if (!temp.isNull("skidays")) skidays = temp.getInt("skidays");
							if (!temp.isNull("altitude_down")) altitudeDown = temp.getInt("altitude_down");
							if (!temp.isNull("distance_down")) distanceDown = temp.getDouble("distance_down");
							if (!temp.isNull("lifts")) lifts = temp.getInt("lifts");
							if (!temp.isNull("resorts")) resorts = temp.getInt("resorts");
						}
					}

					if (!jsonObject.isNull("last_skiday"))
					{
						JSONObject temp = jsonObject.getJSONObject("last_skiday");

						if (temp != null)
						{
							lastSkiDay = true;

							if (!temp.isNull("date")) lastDate = temp.getString("date");
							if (!temp.isNull("altitude_down")) lastAltitudeDown = temp.getInt("altitude_down");
							if (!temp.isNull("distance_down")) lastDistanceDown = temp.getDouble("distance_down");
							if (!temp.isNull("lifts")) lastLifts = temp.getInt("lifts");
							if (!temp.isNull("speed_max")) lastSpeedMax = temp.getDouble("speed_max");
							// The prefix is added only when the key exists and its value is true.
							if (!temp.isNull("speed_max_restricted")
								&& temp.getBoolean("speed_max_restricted")) lastSpeedMaxRestricted = "> ";
							if (!temp.isNull("resort_name")) lastResortName = temp.getString("resort_name");
						}
					}

					if (!jsonObject.isNull("version_information"))
					{
						JSONObject temp = jsonObject.getJSONObject("version_information");

						if (temp != null)
						{
							if (!temp.isNull("newest_version"))
							{
								// The version arrives as a string and is converted to an int for
								// the comparison with versionNumber in createView.
								newestVersion = Integer.parseInt(temp.getString("newest_version"));
							}

							if (!temp.isNull("force_update")) forceUpdate = temp.getBoolean("force_update");
							if (!temp.isNull("store_url")) storeUrl = temp.getString("store_url");
						}
					}
				}
			}
			catch (JSONException e)
			{
				// A malformed value stops parsing here. Fields read before it keep their new
				// values, the rest keep their defaults, and the method still returns 0.
				e.printStackTrace();
			}
		}

		try
		{
			// Read after parsing so that createView can compare it with newestVersion.
			PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
			versionNumber = packageInfo.versionCode;
		}
		catch (PackageManager.NameNotFoundException e)
		{
			e.printStackTrace();
		}

		status = 0;

		return status;
	}

	/**
	 * Runs on the UI thread after a status of 0 and turns the parsed fields into the visible
	 * screen; the avatar is fetched by a separate task.
	 */
	private void createView()
	{
		// An empty avatar path hides the image instead of requesting it.
		if (avatarUrl.length() != 0)
		{
			loadImageTask = new LoadImageTask();
			loadImageTask.execute();
		}
		else
		{
			imageViewAvatar.setVisibility(View.GONE);
		}

		frameLayoutSkiDays.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				startActivity(new Intent(getApplicationContext(), SkiDays.class));
			}
		});

		frameLayoutMore.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				startActivity(new Intent(getApplicationContext(), More.class));
			}
		});

		frameLayoutFriends.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				startActivity(new Intent(getApplicationContext(), Friends.class));
			}
		});

		frameLayoutRanking.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				Intent intent = new Intent(getApplicationContext(), Web.class);
				// The rankings page opens in the Web activity, built from the base URL without
				// versioning, unlike the overview request, which uses the versioned base.
				intent.putExtra("url", getResources().getString(R.string.url_base_no_versioning)
					+ getResources().getString(R.string.url_rankings));
				intent.putExtra("checkSignInStatus", true);
				startActivity(intent);
			}
		});

		buttonRecordSkiDay.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				LocationManager locationManager =
					(LocationManager) getSystemService(Context.LOCATION_SERVICE);

				// Recording starts only when the GPS provider is enabled and external storage is
				// mounted; each failed check shows its own toast instead.
				if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER))
				{
					String storageState = Environment.getExternalStorageState();

					if (Environment.MEDIA_MOUNTED.equals(storageState))
						startActivity(new Intent(getApplicationContext(), Recording.class));
					else showToast(getResources().getString(
						R.string.it_unable_to_access_storage_media));
				}
				else showToast(getResources().getString(R.string.it_gps_must_be_enabled));
			}
		});

		imageButtonSettings.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				startActivity(new Intent(getApplicationContext(), Settings.class));
			}
		});

		textViewUsername.setText(username);
		textViewSeason.setText(season);
		textViewSkidays.setText(String.valueOf(skidays));
		textViewAltitudeDown.setText(String.valueOf(altitudeDown) + " m");
		textViewDistanceDown.setText(decimalFormat.format(distanceDown) + " km");
		textViewLifts.setText(String.valueOf(lifts));
		textViewResorts.setText(String.valueOf(resorts));

		// The badge is made visible only for a positive count; with 0, its visibility is left as
		// the layout sets it.
		if (friendRequests > 0)
		{
			textViewFriendRequests.setText(String.valueOf(friendRequests));
			frameLayoutFriendRequests.setVisibility(View.VISIBLE);
		}

		if (lastSkiDay)
		{
			try
			{
				// Converts from the yyyy-MM-dd form to the locale's medium style; an unparsable
				// value leaves the date blank but keeps the other last-day values.
				textViewLastDate.setText(dateFormat.format(simpleDateFormat.parse(lastDate)));
			}
			catch (ParseException e)
			{
				e.printStackTrace();
				textViewLastDate.setText("");
			}

			textViewLastAltiudeDown.setText(String.valueOf(lastAltitudeDown) + " m");
			textViewLastDistanceDown.setText(decimalFormatLong.format(lastDistanceDown) + " km");
			textViewLastLifts.setText(String.valueOf(lastLifts));
			// Rounded to whole km/h, so 87.6 with the restricted flag set shows as > 88 km/h.
			textViewLastSpeedMax.setText(lastSpeedMaxRestricted
				+ String.valueOf(Math.round(lastSpeedMax)) + " km/h");
			textViewLastResortName.setText(lastResortName);
		}
		else linearLayoutLastSkiDay.setVisibility(View.GONE);

		// The update prompt is skipped while the recording service runs. With forceUpdate the
		// dialog cannot be dismissed by cancelling.
		if (!isServiceRunning() && newestVersion > versionNumber)
		{
			dialogCustom =
				new DialogCustom(this, DIALOG_NEW_VERSION_AVAILABLE, this, getResources().getString(
					R.string.it_download), null, getResources().getString(
					R.string.it_a_new_version_is_available), null);

			if (forceUpdate) dialogCustom.setCancelable(false);

			dialogCustom.show();
		}

		// Hiding the loading overlay last reveals the filled screen.
		frameLayoutLoading.setVisibility(View.GONE);
	}

	/**
	 * Uses the shared layoutToast view, so a later call replaces the text of that same view.
	 */
	private void showToast(String text)
	{
		((TextView) layoutToast.findViewById(R.id.textView)).setText(text);

		Toast toast = new Toast(getApplicationContext());
		toast.setDuration(Toast.LENGTH_LONG);
		toast.setView(layoutToast);
		toast.show();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);

		// Any result, including one from the Login screen started for status 2, relaunches this
		// screen and finishes this instance, so the overview is loaded again.
		startActivity(new Intent(getApplicationContext(), MainMenu.class));
		finish();
	}

	@Override
	protected void onRestart()
	{
		super.onRestart();

		SharedPreferences sharedPreferences =
			getSharedPreferences("sharedPreferences", Context.MODE_PRIVATE);
		boolean mainMenuRefresh = sharedPreferences.getBoolean("mainMenuRefresh", false);

		// The flag is cleared and committed before relaunching; otherwise each restart of the new
		// instance would relaunch it again.
		if (mainMenuRefresh)
		{
			SharedPreferences.Editor editor = sharedPreferences.edit();
			editor.putBoolean("mainMenuRefresh", false);
			editor.commit();

			startActivity(new Intent(getApplicationContext(), MainMenu.class));
			finish();
		}
	}

	/**
	 * Runs the view lookup and the network parse off the UI thread, then branches on the returned
	 * status.
	 */
	private class LoadJsonTask extends AsyncTask<Void, Void, Integer>
	{
		@Override
		protected Integer doInBackground(Void... params)
		{
			findViewsById();
			return generateContent();
		}

		@Override
		protected void onPostExecute(Integer result)
		{
			// When backPressed is set, the result is dropped and no view is touched.
			if (!backPressed)
			{
				if (result == 0) createView();
				else if (result == 1)
				{
					textViewMessage.setText(getResources().getString(
						R.string.it_no_internet_connection_available));
					progressBar.setVisibility(View.GONE);
					textViewMessage.setVisibility(View.VISIBLE);
				}
				else if (result == 2)
				{
					Intent intent = new Intent(getApplicationContext(), Login.class);
					intent.putExtra("cookie", "doesn't work");
					// Started for a result so that onActivityResult reloads the screen when login
					// returns.
					startActivityForResult(intent, 0);
				}
				else
				{
					// Reached for status 3, a body that is not a JSON object.
					textViewMessage.setText(getResources().getString(
						R.string.it_an_unknown_error_has_occurred));
					progressBar.setVisibility(View.GONE);
					textViewMessage.setVisibility(View.VISIBLE);
				}
			}
		}
	}

	/**
	 * Downloads the avatar relative to the unversioned base URL and decodes it; status 1 covers
	 * both a failed download and bytes that do not decode to a bitmap.
	 */
	private class LoadImageTask extends AsyncTask<Void, Void, Integer>
	{
		@Override
		protected Integer doInBackground(Void... params)
		{
			Integer status = 0;

			String url = getResources().getString(R.string.url_base_no_versioning) + avatarUrl;
			byte[] data = HttpManager.getInstance(getApplicationContext()).httpGetImage(url);

			if (data == null) status = 1;
			else
			{
				bitmapAvatar = BitmapFactory.decodeByteArray(data, 0, data.length);

				if (bitmapAvatar == null) status = 1;
			}

			return status;
		}

		@Override
		protected void onPostExecute(Integer result)
		{
			if (!backPressed)
			{
				// On failure the image view is hidden rather than left empty.
				if (result == 0) imageViewAvatar.setImageBitmap(bitmapAvatar);
				else if (result == 1) imageViewAvatar.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * True only when a service with the class name com.branofen.recording.RecordingService from
	 * this app's package is listed as running. Names are compared ignoring case.
	 */
	private boolean isServiceRunning()
	{
		boolean isServiceRunning = false;
		// Stays empty if the package lookup fails, and the comparison below then matches only a
		// service whose package name is also empty.
		String packageName = "";

		try
		{
			PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
			packageName = packageInfo.packageName;
		}
		catch (PackageManager.NameNotFoundException e)
		{
			e.printStackTrace();
		}

		ActivityManager activityManager =
			(ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
		// Integer.MAX_VALUE asks for every running service.
		List<ActivityManager.RunningServiceInfo> runningServiceInfo =
			activityManager.getRunningServices(Integer.MAX_VALUE);
		Iterator<ActivityManager.RunningServiceInfo> iterator = runningServiceInfo.iterator();
		ActivityManager.RunningServiceInfo info = null;
		String componentPackageName = "", componentClassName = "";

		while (iterator.hasNext())
		{
			info = iterator.next();

			componentPackageName = info.service.getPackageName();
			componentClassName = info.service.getClassName();

			// Both package and class name must match; the loop stops at the first match.
			if (componentPackageName.compareToIgnoreCase(packageName) == 0
				&& componentClassName.compareToIgnoreCase("com.branofen.recording.RecordingService") == 0)
			{
				isServiceRunning = true;
				break;
			}
		}

		return isServiceRunning;
	}

	/**
	 * Callback from DialogCustom. For the update dialog, position 1 opens storeUrl with an
	 * ACTION_VIEW intent. With forceUpdate, a fresh non-cancelable dialog is shown again, so the
	 * prompt is still there when the user comes back. Other positions do nothing.
	 */
	public void dialogResult(int requestCode, int position)
	{
		if (requestCode == DIALOG_NEW_VERSION_AVAILABLE)
		{
			if (position == 1)
			{
				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(storeUrl));
				startActivity(intent);

				if (forceUpdate)
				{
					dialogCustom =
						new DialogCustom(this, DIALOG_NEW_VERSION_AVAILABLE, this,
							getResources().getString(R.string.it_download), null,
							getResources().getString(R.string.it_a_new_version_is_available), null);
					dialogCustom.setCancelable(false);
					dialogCustom.show();
				}
			}
		}
	}
}
