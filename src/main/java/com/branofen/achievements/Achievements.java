/*
 * Shows the signed-in user's achievements list. onCreate starts LoadJsonTask, which in the
 * background fetches the achievements JSON, falling back to the cache. It merges that JSON with
 * the locally stored invalidated voucher ids and builds the adapter. Its onPostExecute then shows
 * the list through createView, shows a message, or sends the user to Login, depending on the
 * result code. createView starts LoadImagesTask, which downloads each row's icon and refreshes the
 * list as it goes. Tapping a row with an id opens Voucher, and coming back from it or from Login
 * restarts this screen so the data reloads.
 */
package com.branofen.achievements;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.branofen.BaseActivity;
import com.branofen.login.Login;
import com.branofen.manager.CacheManager;
import com.branofen.manager.HttpManager;

import fenbevio.branofen.R;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class Achievements extends BaseActivity {
	/**
	 * Both are assigned in generateContent on the background thread and used to rewrite the
	 * invalid voucher list.
	 */
	private SharedPreferences sharedPreferences;
	private SharedPreferences.Editor editor;
	private LoadJsonTask loadJsonTask;
	private LoadImagesTask loadImagesTask;

	private FrameLayout frameLayoutLoading;
	private TextView textViewMessage;
	private ProgressBar progressBar;
	private ListView listView;

	/**
	 * Filled once by generateContent, then handed to the adapter, which reads the same list.
	 */
	private List<AchievementsListItem> achievementsListItems = new ArrayList<AchievementsListItem>();
	private AchievementsListAdapter achievementsListAdapter;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.it_achievements);
		
		loadJsonTask = new LoadJsonTask();
		loadJsonTask.execute();
	}

	/*
	 * findViewsById
	 */
	private void findViewsById() {
		// Runs from LoadJsonTask.doInBackground before generateContent, so the views are cached by
		// the time onPostExecute needs them.
		frameLayoutLoading = (FrameLayout)findViewById(R.id.frameLayoutLoading);
		textViewMessage = (TextView)findViewById(R.id.textViewMessage);
		progressBar = (ProgressBar)findViewById(R.id.progressBar);
		listView = (ListView)findViewById(R.id.listView);
	}

	/*
	 * createView
	 */
	private void createView() {
		// achievementsListAdapter was already built by generateContent, so the image task can
		// start before the adapter is attached to the list.
		loadImagesTask = new LoadImagesTask();
		loadImagesTask.execute();

		listView.setAdapter(achievementsListAdapter);

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				AchievementsListItem achievementsListItem = (AchievementsListItem)parent.getItemAtPosition(position);
				// Items whose JSON had no id keep -1 and do nothing when tapped.
				if(achievementsListItem.getId() != -1) {
					Intent intent = new Intent(getApplicationContext(), Voucher.class);
					intent.putExtra("id", achievementsListItem.getId());
					intent.putExtra("valid", achievementsListItem.isValid());

					// Request code 1 lets onActivityResult tell a return from Voucher apart from a
					// return from Login (code 0).
					startActivityForResult(intent, 1);
				}
			}
		});

		// Hiding the loading overlay reveals the list; the icons keep filling in afterwards.
		frameLayoutLoading.setVisibility(FrameLayout.GONE);
	}

	/*
	 * generateContent
	 */
	private int generateContent() {
		// Returns 0 when the adapter is built, 1 when there is neither a network reply nor a
		// cached copy, 2 for a "401" body, and 3 for content that is not a JSON object or is
		// missing required fields; LoadJsonTask.onPostExecute maps these codes to screens.
		sharedPreferences = getSharedPreferences("sharedPreferences", MODE_PRIVATE);
		editor = sharedPreferences.edit();

		String jsonData;
		
		String url = getResources().getString(R.string.url_base)+getResources().getString(R.string.url_achievements);
		// The stored ids are one comma-separated string, so "5,7" becomes ["5","7"]; an empty
		// string splits into a single empty element, which matches no id.
		String invalidVoucherIds = sharedPreferences.getString("invalidVoucherIds", "");
		String[] arrayInvalidVoucherIds = invalidVoucherIds.split(",");

		if(invalidVoucherIds.length() > 0) {
			// Pending invalidated ids go to the server as a query parameter, e.g.
			// url?invalidated_ids=5,7, while the cache key stays the bare url.
			jsonData = HttpManager.getInstance(getApplicationContext()).httpGet(url+"?invalidated_ids="+invalidVoucherIds, true);
		}
		else {
			jsonData = HttpManager.getInstance(getApplicationContext()).httpGet(url, true);
		}
		
		//try the cache
		if(jsonData == null) {
			// Falls back to the copy saved under the same bare url by an earlier successful load.
			jsonData = CacheManager.getInstance(getApplicationContext()).retrieveData(url);
			if(jsonData == null) {
				return 1;
			}
		}

		//if http get returns 401, go to sign in page
		if(jsonData.compareToIgnoreCase("401") == 0) {
			// A "401" body returns before anything is cached, so the cache keeps the last good
			// content.
			return 2;
		}
		else {
			//make sure the content received is valid
			try {
				Object object = new JSONTokener(jsonData).nextValue();
				if(object instanceof JSONObject == false) {
					return 3;
				}
			} catch (JSONException e) {
				e.printStackTrace();
				return 3;
			}

			//if http get returned something other than 401, save it to disk cache
			CacheManager.getInstance(getApplicationContext()).saveData(url, jsonData);
		}
		
		JSONObject jsonRootObject;
		try {
			jsonRootObject = (JSONObject)new JSONTokener(jsonData).nextValue();

			// A null or missing invalidated_ids key leaves the local list untouched.
			if(jsonRootObject.isNull("invalidated_ids") == false) {
				JSONArray jsonInvalidVoucherIds = jsonRootObject.getJSONArray("invalidated_ids");
				
				int x;
				//remove the invalid voucher ids that have been confirmed by the server
				for(x=0; x<jsonInvalidVoucherIds.length(); x++) {
					for(int y=0; y<arrayInvalidVoucherIds.length; y++) {
						// Confirmed ids are blanked out: stored "5,7" with a server list [5]
						// becomes [null,"7"], which is then saved as "7".
						if(arrayInvalidVoucherIds[y] != null && String.valueOf(jsonInvalidVoucherIds.getInt(x)).compareToIgnoreCase(arrayInvalidVoucherIds[y]) == 0) {
							arrayInvalidVoucherIds[y] = null;
						}
					}
				}

				//save the updated list to shared preferences
				StringBuilder stringBuilderInvalidVoucerIds = new StringBuilder("");
				for(x=0; x<arrayInvalidVoucherIds.length; x++) {
					if(arrayInvalidVoucherIds[x] != null) {
						if(stringBuilderInvalidVoucerIds.length() > 0) {
							stringBuilderInvalidVoucerIds.append(",");
						}
						stringBuilderInvalidVoucerIds.append(arrayInvalidVoucherIds[x]);
					}
				}
				// Saving and re-reading turns the array with null holes back into plain strings,
				// so the item loop below never calls compareToIgnoreCase on null; if every id was
				// confirmed it becomes [""].
				editor.putString("invalidVoucherIds", stringBuilderInvalidVoucerIds.toString());
				editor.commit();

				//get the updated list
				arrayInvalidVoucherIds = sharedPreferences.getString("invalidVoucherIds", "").split(",");
			}

			//get the items
			JSONArray jsonArray = jsonRootObject.getJSONArray("items");

			for(int i=0; i<jsonArray.length(); i++) {
				// Defaults for keys the JSON leaves out: id -1, valid false, and no icon or
				// subtitle.
				int id = -1;
				boolean valid = false;
				String iconUrl = null;
				String title;
				String subtitle = null;

				JSONObject jsonObject = jsonArray.getJSONObject(i);
				if(jsonObject.has("id") == true) {
					id = jsonObject.getInt("id");
				}
				if(jsonObject.has("valid") == true) {
					valid = jsonObject.getBoolean("valid");
					//if the voucher is in the invalid list, make it invalid
					for(int x=0; x<arrayInvalidVoucherIds.length; x++) {
						// The local list overrides the server, so id 7 with "7" still stored is
						// shown invalid even if the server says valid; setting x to the length
						// ends the scan at the first match.
						if(arrayInvalidVoucherIds[x].compareToIgnoreCase(String.valueOf(id)) == 0) {
							valid = false;
							x = arrayInvalidVoucherIds.length;
						}
					}
				}
				if(jsonObject.has("icon") == true) {
					iconUrl = jsonObject.getString("icon");
				}
				// title is required. A JSONException skips the remaining items, and the method
				// returns 3.
				title = jsonObject.getString("title");
				if(jsonObject.has("subtitle") == true) {
					subtitle = jsonObject.getString("subtitle");
				}

				achievementsListItems.add(new AchievementsListItem(id, valid, iconUrl, title, subtitle));
			}

			// The adapter wraps the same list, so items added later would show after
			// notifyDataSetChanged.
			achievementsListAdapter = new AchievementsListAdapter(getApplicationContext(), achievementsListItems);
		} catch (JSONException e) {
			e.printStackTrace();
			return 3;
		}

		return 0;
	}
	
	/*
	 * onActivityResult
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		if(requestCode == 1) {
			if (resultCode == RESULT_OK) {
				Intent intent = new Intent(getApplicationContext(), Achievements.class);
				startActivity(intent);
				finish();
			}
		}
		else {
			// Any other request code, such as 0 from Login, restarts the screen whatever the
			// result, so it reloads after signing in.
			Intent intent = new Intent(getApplicationContext(), Achievements.class);
			startActivity(intent);
			finish();
		}
	}
	
	/*
	 * LoadImagesTask
	 */
	private class LoadImagesTask extends AsyncTask<Void, Void, Integer> {
		@Override
		protected Integer doInBackground(Void... params) {
			AchievementsListItem achievementsListItem;
			
			// Reads the adapter from the background thread while the list shows it; only the item
			// objects are changed, never the list itself.
			for(int x=0; x<achievementsListAdapter.getCount(); x++) {
				// Stops fetching as soon as the user backs out, so no further downloads start for
				// a closing screen.
				if(backPressed == true) {
					return -1;
				}
				
				achievementsListItem = achievementsListAdapter.getItem(x);
				
				byte[] image = HttpManager.getInstance(getApplicationContext()).httpGetImage(getResources().getString(R.string.url_base_no_versioning)+achievementsListItem.getIconUrl());
				if(image != null) {
					achievementsListItem.setImageData(image);
					achievementsListItem.setImageDataLoaded();
				}
				//if the image didn't load we need to do something
				else {
					// Marked loaded even when the download fails, so the adapter hides the icon
					// instead of leaving an empty slot.
					achievementsListItem.setImageDataLoaded();
				}
				
				// Refreshes the list after items 0, 3, 6 and so on, limiting redraws;
				// onPostExecute covers whatever came after the last one.
				if(x % 3 == 0) {
					publishProgress();
				}
			}
			
			return 0;
		}
		
		@Override
		protected void onProgressUpdate(Void... values) {
			achievementsListAdapter.notifyDataSetChanged();
		}
		
		@Override
		protected void onPostExecute(Integer result) {
			achievementsListAdapter.notifyDataSetChanged();
		}
	}

	/*
	 * LoadJsonTask
	 */
	private class LoadJsonTask extends AsyncTask<Void, Void, Integer> {
		@Override
		protected Integer doInBackground(Void... params) {
			findViewsById();
			return generateContent();
		}

		@Override
		protected void onPostExecute(Integer result) {
			// If the user has already left, the result is dropped so nothing is shown or started
			// for a closing screen.
			if(backPressed == false) {
				//0 == everything went ok
				if(result == 0) {
					createView();
				}
				//1 == no internet connection available
				else if(result == 1) {
					textViewMessage.setText(getResources().getString(R.string.it_no_internet_connection_available));
					progressBar.setVisibility(ProgressBar.GONE);
					textViewMessage.setVisibility(TextView.VISIBLE);
				}
				//2 == 401 error
				else if(result == 2) {
					Intent intent = new Intent(getApplicationContext(), Login.class);
					intent.putExtra("cookie", "doesn't work"); //just to pass something in the intent
					startActivityForResult(intent, 0);
				}
				//3 == unknown error
				else {
					textViewMessage.setText(getResources().getString(R.string.it_an_unknown_error_has_occurred));
					progressBar.setVisibility(ProgressBar.GONE);
					textViewMessage.setVisibility(TextView.VISIBLE);
				}
			}
		}
	}
}
