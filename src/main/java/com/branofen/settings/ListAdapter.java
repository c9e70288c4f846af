package com.branofen.settings;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import fenbevio.branofen.R;

import java.util.List;

/**
 * Menu rows (icon and text) for the Settings and More screens.
 */
public class ListAdapter extends ArrayAdapter<ListItem> {

	private LayoutInflater layoutInflater;

	public ListAdapter(Context context, List<ListItem> objects) {
		super(context, 0, objects);
		layoutInflater = LayoutInflater.from(context);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = convertView;

		if (view == null) {
			view = layoutInflater.inflate(R.layout.it_settings_list_row, null);
		}

		ListItem listItem = getItem(position);

		ImageView imageViewIcon = (ImageView) view.findViewById(R.id.imageViewIcon);
		imageViewIcon.setImageResource(listItem.getIcon());

		TextView textViewText = (TextView) view.findViewById(R.id.textViewText);
		textViewText.setText(listItem.getText());

		return view;
	}
}
