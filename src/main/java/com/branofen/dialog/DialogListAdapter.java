package com.branofen.dialog;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import fenbevio.branofen.R;

/**
 * List rows for DialogList, one text per entry.
 */
public class DialogListAdapter extends ArrayAdapter<String> {

	private LayoutInflater layoutInflater;

	public DialogListAdapter(Context context, String[] items) {
		super(context, 0, items);
		layoutInflater = LayoutInflater.from(context);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = convertView;

		if (view == null) {
			view = layoutInflater.inflate(R.layout.it_dialog_list_row, null);
		}

		TextView textViewText = (TextView) view.findViewById(R.id.textViewText);
		textViewText.setText(getItem(position));

		return view;
	}
}
