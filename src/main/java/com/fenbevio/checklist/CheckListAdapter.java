/*
 * Adapter for the flattened checklist. It uses one layout for item rows and another for title
 * rows. getItemViewType gives 0 for items and 1 for titles, so the list only recycles a row into a
 * position of the same kind. The view type count passed in must therefore be 2 whenever title rows
 * are present.
 */
package com.fenbevio.checklist;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.fenbevio.R;
import com.fenbevio.adapter.BaseArrayAdapter;

import java.util.List;

public class CheckListAdapter extends BaseArrayAdapter<CheckListItem> {
	
	private LayoutInflater layoutInflater;
	
	private int viewTypeCount; // returned by getViewTypeCount()

	public CheckListAdapter(Context context, List<CheckListItem> checkListItems, int viewTypeCountPar) {
		super(context, 0, checkListItems);

		viewTypeCount = viewTypeCountPar;
		
		layoutInflater = LayoutInflater.from(context);
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View v = convertView;
		CheckListItem checkListItem = getItem(position);

		// Inflates only when nothing is recycled. Because of the view types, a recycled view
		// already has the layout this row needs.
		if (v == null) {
			if (checkListItem.getTitle() == null) {
				v = layoutInflater.inflate(R.layout.check_list_row, null);
			}
			else {
				v = layoutInflater.inflate(R.layout.check_list_row_title, null);
			}
		}
		
		// Views are rebound on every call. The icon visibility is set in both branches so that a
		// recycled row never keeps an earlier check mark.
		if (checkListItem.getTitle() == null) {
			TextView textViewText = (TextView) v.findViewById(R.id.textViewText);
			textViewText.setText(checkListItem.getText());
			
			ImageView imageViewIcon = (ImageView) v.findViewById(R.id.imageViewIcon);
			if (checkListItem.isChecked()) {
				imageViewIcon.setVisibility(View.VISIBLE);
			}
			else {
				imageViewIcon.setVisibility(View.GONE);
			}
		}
		else {
			TextView textViewTitle = (TextView) v.findViewById(R.id.textViewTitle);
			textViewTitle.setText(checkListItem.getTitle());
		}
		
		return v;
	}

	@Override
	public int getViewTypeCount() {
		return viewTypeCount;
	}

	@Override
	public int getItemViewType(int position) {
		return (getItem(position).getTitle() == null) ? 0 : 1;
	}
	
}
