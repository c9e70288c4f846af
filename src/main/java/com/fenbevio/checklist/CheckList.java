/*
 * Shows a checklist passed as JSON in the intent extra "items", with a progress bar and percentage
 * above it. LoadIntentTask runs first: it turns each category into an optional title row followed
 * by its item rows, counts all items and required items, and works out the per-item bar step. Once
 * parsing is done, createView attaches the adapter and the tap handler, unless the activity was
 * destroyed during loading. Each tap on an item row toggles it, adjusts the checked counters, and
 * redraws the bar width, the percentage and the bar color.
 */
package com.fenbevio.checklist;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Display;
import android.view.View;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.fenbevio.R;
import com.fenbevio.statistics.ActivityStatistics;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class CheckList extends ActivityStatistics {

	private List<CheckListItem> checkListItems = new ArrayList<CheckListItem>();

	/**
	 * Set in onDestroy and read at the end of doInBackground, so a result produced after the
	 * activity is gone skips createView.
	 */
	private boolean onDestroy = false;
	
	private LoadIntentTask loadIntentTask;

	private Bundle extras;
	
	/**
	 * Checked counts change on every tap; the totals are fixed while parsing and are the targets
	 * the bar color compares against.
	 */
	private int countTotalCurrent = 0;
	private int countTotal = 0;
	private int countRequired = 0;
	private int countRequiredCurrent = 0;
	/**
	 * Share of the bar per item, in percent and in pixels. With 10 items and a 1039.5 px wide bar,
	 * stepPercent is 10 and stepPixel is 103.95.
	 */
	private float stepPercent;
	private float stepPixel;
	private int height;
	private FrameLayout.LayoutParams layoutParams;
	
	private CheckListAdapter adapter;
	
	private ListView listView;
	private FrameLayout frameLayoutLoading;
	private TextView textViewText;
	private FrameLayout frameLayoutBar;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.check_list);

		initializeActionBar(true, false);

		loadIntentTask = new LoadIntentTask();
		loadIntentTask.execute();
	}

	private void findViewsById() {
		listView = (ListView) findViewById(R.id.listView);
		frameLayoutLoading = (FrameLayout) findViewById(R.id.frameLayoutLoading);
		textViewText = (TextView) findViewById(R.id.textViewPercentage);
		frameLayoutBar = (FrameLayout) findViewById(R.id.frameLayoutBar);
	}
	
	private void createView() {
		listView.setAdapter(adapter);
		
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				CheckListItem checkListItem = (CheckListItem) parent.getItemAtPosition(position);

				// Only item rows react to taps; title rows have a non-null title and are ignored.
				if (checkListItem.getTitle() == null) {
					if (checkListItem.isChecked()) {
						checkListItem.setChecked(false);
						countTotalCurrent--;
						// The type test is case-insensitive and matches the one used when counting
						// countRequired, so the checked and total required counts stay comparable.
						if (checkListItem.getType().compareToIgnoreCase("required") == 0) {
							countRequiredCurrent--;
						}
					}
					else {
						checkListItem.setChecked(true);
						countTotalCurrent++;
						if (checkListItem.getType().compareToIgnoreCase("required") == 0) {
							countRequiredCurrent++;
						}
					}

					// The bar width is rebuilt from the count rather than adjusted by a step. With
					// stepPixel 103.95 and 3 items checked, the width is round(311.85) = 312 px
					// and the text reads "30 %".
					layoutParams = new FrameLayout.LayoutParams(Math.round(stepPixel * countTotalCurrent), height);
					textViewText.setText(Math.round(stepPercent * countTotalCurrent) + " %");
					if (countRequired > 0) { // if there is at least one required item then percent bar uses the open color if all required items are checked, else the closed color
						if (countRequiredCurrent == countRequired) {
							textViewText.setTextColor(getResources().getColor(R.color.resort_open));
							frameLayoutBar.setBackgroundColor(getResources().getColor(R.color.resort_open));
						}
						else {
							textViewText.setTextColor(getResources().getColor(R.color.resort_closed));
							frameLayoutBar.setBackgroundColor(getResources().getColor(R.color.resort_closed));
						}	
					}
					else { // else percent bar uses the open color if all items are checked, else the closed color
						if (countTotalCurrent == countTotal) {
							textViewText.setTextColor(getResources().getColor(R.color.resort_open));
							frameLayoutBar.setBackgroundColor(getResources().getColor(R.color.resort_open));
						}
						else {
							textViewText.setTextColor(getResources().getColor(R.color.resort_closed));
							frameLayoutBar.setBackgroundColor(getResources().getColor(R.color.resort_closed));
						}	
					}
					
					frameLayoutBar.setLayoutParams(layoutParams);
					// Redraws the rows so the tapped row shows or hides its check icon according
					// to isChecked.
					adapter.notifyDataSetChanged();
				}
			}
		
		});
		
		// The loading overlay is hidden only after the list has its adapter.
		frameLayoutLoading.setVisibility(View.GONE);
	}
	
	private class LoadIntentTask extends AsyncTask<Void, Void, Integer> {

		@SuppressWarnings("deprecation")
	@Override
		 protected Integer doInBackground(Void... params) {
			// bar length
			Display display = getWindowManager().getDefaultDisplay(); 
			// The bar width is the display width minus 20dp. Adding 0.5 before truncation rounds
			// to whole pixels: at density 2, 20dp is 40.5, so a 1080 px display gives 1039.5.
			float width = display.getWidth() - (20 * getResources().getDisplayMetrics().density + 0.5f); // 20dp for padding 
			// At density 2 this is 8.5, truncated to 8 px.
			height = (int) (4 * getResources().getDisplayMetrics().density + 0.5f);

			// get arguments from intent
			extras = getIntent().getExtras();		
			// Stays 1 unless some category has a title, so the adapter declares the second row
			// type only when title rows exist.
			int viewTypeCount = 1;

			try {
		        // Expects an array of objects, each with an optional "title", an optional "type"
		        // and a required "items" array of strings. A JSONException stops parsing, and the
		        // rows and counts gathered so far are kept.
		        JSONArray categoryArray = (JSONArray) new JSONTokener(extras.getString("items")).nextValue();
		        for(int i = 0; i < categoryArray.length(); i++) {
		        	JSONObject categoryItem = categoryArray.getJSONObject(i);
		        	if (categoryItem.has("title")) {
		        		// Title rows pass null for the first two arguments and item rows pass null
		        		// for the third; the rest of the code tells the two apart by getTitle()
		        		// being null.
		        		checkListItems.add(new CheckListItem(null, null, categoryItem.getString("title")));
		        		viewTypeCount = 2;
		        	}
		        	String type;
		        	if (categoryItem.has("type")) {
		        		type = categoryItem.getString("type");
		        	}
		        	else {
		        		type = "optional"; // default
		        	}
		        	JSONArray itemsArray = categoryItem.getJSONArray("items");
		        	// Totals are summed across categories, so the percentage covers the whole
		        	// list, not one category.
		        	countTotal = countTotal + itemsArray.length();
		        	if (type.compareToIgnoreCase("required") == 0) {
		        		countRequired = countRequired + itemsArray.length();
		        	}
		        	for(int j = 0; j < itemsArray.length(); j++) {
		        		checkListItems.add(new CheckListItem(itemsArray.getString(j), type, null));
		        	}
		        }
			}
			catch (JSONException e) {
	    		e.printStackTrace();
	        }

			stepPercent = 100.0f / countTotal; // for percent
			stepPixel = width / countTotal; // for pixel
			
			// fire up adapter
			adapter = new CheckListAdapter(getApplicationContext(), checkListItems, viewTypeCount);		
			
			findViewsById();
			
   		// Returns -1 if the activity was destroyed while parsing, and onPostExecute then builds
   		// nothing.
   		return onDestroy ? -1 : 0;
     }
     
     @Override
     protected void onPostExecute(Integer result) {
     	if (result == 0) {
     		createView(); 	
    		}
  		  }
  	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		
		onDestroy = true;
	}
	
}
