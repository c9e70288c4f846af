/*
 * Shows the favorites stored in the "favorites" shared preferences as a title-sorted list that can
 * be filtered by typing. They are stored as three parallel strings (urls, titles and types) joined
 * by a separator. A background task splits these into items, and the UI thread then builds the
 * adapter and listeners unless back was pressed in the meantime. A tap opens the item with the
 * intent that TypeManager gives, and a long press offers removal, which dialogResult applies by
 * rewriting all three strings. The url field keeps the url of the last tapped or long-pressed
 * item, and onRestart and dialogResult use it to work out which entry to drop.
 */
package com.fenbevio.favorites;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ListView;

import com.fenbevio.R;
import com.fenbevio.dialog.DialogCustom;
import com.fenbevio.dialog.DialogResult;
import com.fenbevio.manager.TypeManager;
import com.fenbevio.statistics.ActivityStatistics;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class FavoritesList extends ActivityStatistics implements DialogResult {

	/**
	 * Set on back press so that the loading task skips building the view.
	 */
	private boolean backPressed = false;
	private String url;
	private Context context;
	private DialogCustom dialogCustom;
	private FavoritesListAdapter adapter;
	private Intent intent;
	private List<FavoritesListItem> listFavoritesList = new ArrayList<FavoritesListItem>();
	private EditText editText;
	private FrameLayout frameLayoutLoading;
	private LoadXmlTask loadXmlTask;
	private ListView listView;
	private SharedPreferences sharedPreferences;
	private SharedPreferences.Editor editor;
	/**
	 * split treats this as a regular expression, but none of its characters is special, so entries
	 * are split on the exact four-character sequence.
	 */
	private String separator = ";,:#";
	private TextWatcher textWatcher;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.favorites_list);
		initializeActionBar(true, false);

		context = this;

		loadXmlTask = new LoadXmlTask();
		loadXmlTask.execute();
	}

	/** Gets views by ID */
   private void findViewsByID(){
		listView = (ListView) findViewById(R.id.listView);
		frameLayoutLoading = (FrameLayout) findViewById(R.id.frameLayoutLoading);
		editText = (EditText) findViewById(R.id.editText);		
	}

	/** Generates the list of favorites */
	private void generateList() {
		sharedPreferences = getSharedPreferences("favorites", 0);

		String temp = sharedPreferences.getString("urls", null);
		// If urls is present, titles and types must be present too, with the same number of
		// entries; the same index i in each describes one favorite.
		if (temp != null) {
			String[] urls = temp.split(separator);
			String[] titles = sharedPreferences.getString("titles", null).split(separator);
			String[] types = sharedPreferences.getString("types", null).split(separator);

			// For example, urls "a;,:#b" and titles "A;,:#B" give the items (A, a) and (B, b),
			// each with its type.
			for (int i = 0; i < urls.length; i++)
				listFavoritesList.add(new FavoritesListItem(titles[i], types[i], urls[i]));

			// After this sort the displayed order is by title and can differ from the stored
			// order.
			Collections.sort(listFavoritesList, ComparatorAz.getInstance());
		}
	}

	/** Creates the listView, adapter and listeners for item clicks, long item clicks and text changes */
	private void createView() {
		adapter = new FavoritesListAdapter(context, listFavoritesList);

		textWatcher = new TextWatcher() {
			@Override
			public void afterTextChanged(Editable s) {}
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// Every keystroke re-filters the adapter by the whole current text.
				adapter.getFilter().filter(s);
			}
		};
		editText.addTextChangedListener(textWatcher);

		listView.setAdapter(adapter);
		listView.setTextFilterEnabled(true);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id){ 
				FavoritesListItem favoritesListItem = (FavoritesListItem) parent.getItemAtPosition(position);
				url = favoritesListItem.getUrl();
				// A null intent means TypeManager has nothing to open for this type, so the tap
				// does nothing.
				intent = TypeManager.getInstance(context).getIntent(favoritesListItem.getType(), favoritesListItem.getUrl(), "", -1, -1, null);
				if (intent != null) {
					// An intent that carries the "ignoreOnRestartForCount" extra calls
					// setIgnoreOnRestartForCount before it is started.
					if (intent.getExtras() != null && intent.getExtras().getBoolean("ignoreOnRestartForCount")) {
						setIgnoreOnRestartForCount();
						startActivity(intent);
					}
					else
						startActivity(intent);
				}
			}
		});
		listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
 			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) { 
				FavoritesListItem favoritesListItem = (FavoritesListItem) parent.getItemAtPosition(position);
				url = favoritesListItem.getUrl();
				// The dialog reports back through dialogResult, where result 0 is taken as
				// confirming the removal.
				dialogCustom = new DialogCustom(context, R.style.dialog, 0, FavoritesList.this, null, getResources().getString(R.string.remove_from_favorites), favoritesListItem.getTitle(), getResources().getString(R.string.remove), getResources().getString(R.string.cancel));
				dialogCustom.setCancelable(false);
				dialogCustom.show();
				// Returning true consumes the long press, so no item click fires as well.
				return true;
			}
		});

		frameLayoutLoading.setVisibility(View.GONE);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		backPressed = true;
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// The stored favorites may have changed while this screen was stopped, for example from
		// the screen an item opened.
		String urls = sharedPreferences.getString("urls", null);

		// When nothing is stored any more, only the first item is dropped, which empties a list
		// that held a single favorite.
		if (urls == null) {
			if (listFavoritesList.size() != 0) {
				listFavoritesList.remove(0);
				adapter.notifyDataSetChanged();
			}
		}
		else {
			// A count mismatch is taken to mean the last-used url was removed. The first item that
			// matches it, ignoring case, is dropped, and setting i to size ends the loop.
			if (listFavoritesList.size() != urls.split(separator).length) {
				for (int i = 0; i < listFavoritesList.size(); i++) {
					if (listFavoritesList.get(i).getUrl().compareToIgnoreCase(url) == 0) {
						listFavoritesList.remove(i);
						i = listFavoritesList.size();
					}
				}
				adapter.notifyDataSetChanged();
			}
		}
	}

	/** Receives the answer when the user clicks over a dialog */
	@Override
	public void dialogResult(int dialog, int result) {
		// Any result other than 0 leaves the favorites unchanged.
		if (result == 0) {
			editor = sharedPreferences.edit();

			String urls = sharedPreferences.getString("urls", null);
			String titles = sharedPreferences.getString("titles", null);
			String types = sharedPreferences.getString("types", null);

			String[] temp = urls.split(separator);

			// A single stored entry is handled by the else branch, which deletes all three keys
			// instead of rebuilding them.
			if (temp.length != 1) {
				int index = 0;
				StringBuilder stringBuilderUrls = new StringBuilder();
				int i;
				for (i = 0; i < temp.length; i++) {
					// Every url except the chosen one is kept. index records the position of the
					// chosen one so that titles and types drop the same slot; if several urls
					// match, index ends up as the last of them.
					if (temp[i].compareToIgnoreCase(url) != 0)
						stringBuilderUrls.append(temp[i] + separator);
					else
						index = i;
					if (i < listFavoritesList.size() && listFavoritesList.get(i).getUrl().compareToIgnoreCase(url) == 0)
						listFavoritesList.remove(i);
				}
				// Trims the trailing separator, so "a;,:#c;,:#" becomes "a;,:#c".
				urls = stringBuilderUrls.substring(0, stringBuilderUrls.length() - separator.length());

				temp = titles.split(separator);
				String[] temp2 = types.split(separator);
				StringBuilder stringBuilderTitles = new StringBuilder();
				StringBuilder stringBuilderTypes = new StringBuilder();
				for (i = 0; i < temp.length; i++) {
					// Skipping the same position keeps titles and types aligned with the rebuilt
					// urls.
					if (i != index) {
						stringBuilderTitles.append(temp[i] + separator);
						stringBuilderTypes.append(temp2[i] + separator);
					}
				}

				titles = stringBuilderTitles.substring(0, stringBuilderTitles.length() - separator.length());
				types = stringBuilderTypes.substring(0, stringBuilderTypes.length() - separator.length());

				editor.putString("titles", titles);
				editor.putString("types", types);
				editor.putString("urls", urls);
				// commit writes the three keys synchronously before the list is refreshed.
				editor.commit();
			}
			else {
				listFavoritesList.remove(0);

				editor.remove("titles");
				editor.remove("types");
				editor.remove("urls");
				editor.commit();
			}
			adapter.notifyDataSetChanged();
		}
	}

	/**
	 * LoadXmlTask
	 * Loads the stored favorites and creates the view unless back was pressed meanwhile
	 */
	private class LoadXmlTask extends AsyncTask<Void, Void, Integer> {

		@Override
		protected Integer doInBackground(Void... params) {
			// createView relies on the views found here, and onPostExecute only runs it after this
			// method returns.
			findViewsByID();

			generateList();

			// Returns -1 if back was pressed while loading, so onPostExecute does not build the
			// view.
			return (backPressed)? -1 : 0;
		}

		@Override
		protected void onPostExecute(Integer result) {
			if (result == 0) createView();
		}
	}

}
