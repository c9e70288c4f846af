package com.fenbevio.favorites;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.fenbevio.R;

import java.util.List;

/**
 * One row per favorite, showing its title. ArrayAdapter's filter matches the search text against
 * FavoritesListItem.toString(), which is the title.
 */
public class FavoritesListAdapter extends ArrayAdapter<FavoritesListItem> {

	private LayoutInflater layoutInflater;

	public FavoritesListAdapter(Context context, List<FavoritesListItem> objects) {
		super(context, 0, objects);

		layoutInflater = LayoutInflater.from(context);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View v = convertView;

		if (v == null) {
			v = layoutInflater.inflate(R.layout.favorites_list_row, null);
		}

		TextView textViewTitle = (TextView) v.findViewById(R.id.textViewTitle);
		textViewTitle.setText(getItem(position).getTitle());

		return v;
	}

}
