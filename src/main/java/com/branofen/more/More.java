/*
 * Shows a menu list with icons for help, partners, recommend, web platform, apps, imprint and
 * release notes, and opens the matching screen when an entry is tapped. onCreate sets the layout
 * and starts LoadTask. Its doInBackground looks up the views, fills listItems and builds the
 * adapter. onPostExecute then calls createView on the UI thread, which attaches the adapter and
 * click handler and hides the loading frame. Taps are routed by each entry's displayed text, not
 * by its position.
 */
package com.branofen.more;

import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ListView;

import com.branofen.BaseActivity;
import com.branofen.apps.Apps;
import com.branofen.recommend.Recommend;
import com.branofen.releasenotes.ReleaseNotes;
import com.branofen.settings.ListAdapter;
import com.branofen.settings.ListItem;
import com.branofen.web.Web;

import fenbevio.branofen.R;

import java.util.ArrayList;
import java.util.List;

public class More extends BaseActivity {
	
	/**
	 * Filled once by LoadTask.doInBackground; the same list instance is handed to ListAdapter.
	 */
	private List<ListItem> listItems = new ArrayList<ListItem>();
	private LoadTask loadTask;
	/**
	 * Covers the list until createView hides it.
	 */
	private FrameLayout frameLayoutLoading;
	private ListView listView;
	private ListAdapter listAdapter;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.it_more);
		
		// start loading task
		loadTask = new LoadTask();
		// execute() returns at once, so the list stays empty and the loading frame stays shown
		// until onPostExecute runs createView.
		loadTask.execute();
	}
	
	/**
	 * Must run before createView, because createView uses both fields; LoadTask calls it first in
	 * doInBackground.
	 */
	private void findViewsById() {
		frameLayoutLoading = (FrameLayout)findViewById(R.id.frameLayoutLoading);
		listView = (ListView)findViewById(R.id.listView);
	}
	
	/**
	 * Runs only from onPostExecute, after doInBackground has set listView and listAdapter.
	 */
	private void createView() {
		listView.setAdapter(listAdapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Routing goes by the item's label, so reordering the entries in LoadTask needs no
				// change here; a label that matches none of the strings below does nothing.
				ListItem listItem = (ListItem)parent.getItemAtPosition(position);
				String parentText = listItem.getText();
				// compareToIgnoreCase returns 0 only when both strings are equal ignoring case, so
				// each branch matches the same resource string that was used to build its item.
				if (parentText.compareToIgnoreCase(getResources().getString(R.string.it_iski_apps)) == 0) {
					// start apps overview
			    	Intent intent = new Intent(getApplicationContext(), Apps.class);
					startActivity(intent);
				}
				else if (parentText.compareToIgnoreCase(getResources().getString(R.string.it_faq_help)) == 0) {
					Intent intent = new Intent(getApplicationContext(), Web.class);
					// Web receives the full address in the "url" extra, made of the shared base
					// string followed by the page-specific path; the partners and imprint branches
					// build theirs the same way.
					intent.putExtra("url", getResources().getString(R.string.url_base_no_versioning) + getResources().getString(R.string.url_faq));
					startActivity(intent);
			    }
				else if (parentText.compareToIgnoreCase(getResources().getString(R.string.it_iski_tracker_partners)) == 0) {
					// start partners site
					Intent intent = new Intent(getApplicationContext(), Web.class);
					intent.putExtra("url", getResources().getString(R.string.url_base_no_versioning) + getResources().getString(R.string.url_partners));
					startActivity(intent);
				}
				else if (parentText.compareToIgnoreCase(getResources().getString(R.string.it_recommend_app)) == 0) {
					// start Recommend activity
					Intent intent = new Intent(getApplicationContext(), Recommend.class);
					startActivity(intent);
				}
				else if (parentText.compareToIgnoreCase(getResources().getString(R.string.it_imprint)) == 0) {
					Intent intent = new Intent(getApplicationContext(), Web.class);
					intent.putExtra("url", getResources().getString(R.string.url_base_no_versioning) + getResources().getString(R.string.url_imprint));
					startActivity(intent);
				}
				else if (parentText.compareToIgnoreCase(getResources().getString(R.string.it_web_platform)) == 0) {
					// Unlike the other pages, the web platform opens through ACTION_VIEW, so
					// Android picks an outside app to handle the URI instead of the Web activity.
					Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(getResources().getString(R.string.url_web_platform)));
					startActivity(intent);
				}
				else if (parentText.compareToIgnoreCase(getResources().getString(R.string.it_release_notes)) == 0) {
					Intent intent = new Intent(getApplicationContext(), ReleaseNotes.class);
					startActivity(intent);
				}
	        }
	    });
		
		// Hiding the loading frame last reveals the list only once the adapter and listener are in
		// place.
		frameLayoutLoading.setVisibility(View.GONE);
	}
	
	/**
	 * The Integer result is a status code; only 0 leads to createView, and doInBackground always
	 * returns 0.
	 */
	private class LoadTask extends AsyncTask<Void, Void, Integer> {		
		@Override
		protected Integer doInBackground(Void...params) {
			findViewsById();
			
			// The order of these add calls is the order the entries appear on screen.
			listItems.add(new ListItem(R.drawable.icon_help, getResources().getString(R.string.it_faq_help)));
			
			listItems.add(new ListItem(R.drawable.icon_partners, getResources().getString(R.string.it_iski_tracker_partners)));
			listItems.add(new ListItem(R.drawable.icon_recommend, getResources().getString(R.string.it_recommend_app)));
			listItems.add(new ListItem(R.drawable.icon_web, getResources().getString(R.string.it_web_platform)));
			listItems.add(new ListItem(R.drawable.icon_helmet, getResources().getString(R.string.it_iski_apps)));
			listItems.add(new ListItem(R.drawable.icon_info, getResources().getString(R.string.it_imprint)));
			listItems.add(new ListItem(R.drawable.icon_info, getResources().getString(R.string.it_release_notes)));

			// The adapter is built over the listItems list filled above.
			listAdapter = new ListAdapter(getApplicationContext(), listItems);
			
			return 0;
		}
		
		@Override
	    protected void onPostExecute(Integer result) {
			// Any value other than 0 falls through the switch and leaves the loading frame visible
			// with no list.
			switch (result) {
			case 0:
				createView();
				break;
			}
	    }
	}
}
