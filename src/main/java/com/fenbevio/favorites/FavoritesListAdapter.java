package com.fenbevio.favorites;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import com.fenbevio.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * One row per favorite, showing its title. The rows are the caller's list, kept to the items whose
 * title (FavoritesListItem.toString()) contains the last search text, ignoring case. The caller's
 * list is never copied: FavoritesList removes favorites from it and then calls
 * notifyDataSetChanged, which applies the search again, so a removed favorite also leaves a
 * searched list.
 */
public class FavoritesListAdapter extends BaseAdapter implements Filterable {

	private LayoutInflater layoutInflater;
	private List<FavoritesListItem> objects;
	private List<FavoritesListItem> shownObjects;
	/**
	 * "" shows every item; any other value was lower-cased in the default locale by
	 * performFiltering.
	 */
	private String search = "";
	private Filter filter;

	public FavoritesListAdapter(Context context, List<FavoritesListItem> objects) {
		layoutInflater = LayoutInflater.from(context);
		this.objects = objects;
		// The search starts empty, so at first every item is shown.
		shownObjects = searched();
	}

	@Override
	public int getCount() {
		return shownObjects.size();
	}

	@Override
	public FavoritesListItem getItem(int position) {
		return shownObjects.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Ids are positions in the searched list, so they change whenever the search or the list
		// changes.
		return position;
	}

	@Override
	public void notifyDataSetChanged() {
		// The list is rebuilt before super so that observers already read the new count.
		shownObjects = searched();
		super.notifyDataSetChanged();
	}

	private List<FavoritesListItem> searched() {
		List<FavoritesListItem> list = new ArrayList<FavoritesListItem>();
		for (FavoritesListItem item : objects) {
			// Both sides are lower-cased in the default locale, so case is ignored: "ski" matches
			// "Ski Pass".
			if (search.length() == 0 || String.valueOf(item).toLowerCase(Locale.getDefault()).contains(search)) {
				list.add(item);
			}
		}
		return list;
	}

	@Override
	public Filter getFilter() {
		// Built once, so getFilter always returns the same instance.
		if (filter == null) {
			filter = new Filter() {
				@Override
				protected FilterResults performFiltering(CharSequence constraint) {
					// The search text only; the items are picked on the UI thread, from the list
					// as it is then.
					FilterResults results = new FilterResults();
					results.values = constraint == null ? "" : constraint.toString().toLowerCase(Locale.getDefault());
					return results;
				}

				@Override
				protected void publishResults(CharSequence constraint, FilterResults results) {
					// publishResults runs on the UI thread, so search only ever changes there.
					search = (String) results.values;
					notifyDataSetChanged();
				}
			};
		}
		return filter;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View v = convertView;

		if (v == null) {
			v = layoutInflater.inflate(R.layout.favorites_list_row, null);
		}

		TextView textViewTitle = (TextView) v.findViewById(R.id.textViewTitle);
		// getItem indexes the searched list, so the row matches what getCount reports.
		textViewTitle.setText(getItem(position).getTitle());

		return v;
	}

}
