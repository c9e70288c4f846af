/*
 * Renders filter list rows. Each row is either a normal entry, with an icon, a name and an
 * optional active indicator, or a divider that hides the content and shows a separator. getView
 * reuses recycled rows and calls resetLayout first, so visibility left over from the row's
 * previous item is cleared before the current item's type decides what to show.
 */
package com.fenbevio.filterlist;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fenbevio.R;

import java.util.List;

public class FilterListAdapter extends ArrayAdapter<FilterListItem> {
	
	private LayoutInflater layoutInflater;
	
	public FilterListAdapter(Context context, List<FilterListItem> objects) {
		super(context, 0, objects);

		layoutInflater = LayoutInflater.from(context);
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		View v = convertView;
		
		if (v == null) {
			v = layoutInflater.inflate(R.layout.filter_list_row, null);
		}
		
		// Recycled rows may still show a divider or an active indicator from an earlier item, so
		// the default state is restored before anything is applied.
		resetLayout(v);
		
		FilterListItem item = getItem(position);

		// The type is compared case-insensitively with "divider". Every other type value renders
		// as a normal entry.
		if (item.getType().compareToIgnoreCase("divider") != 0) {
			ImageView imageViewIcon = (ImageView) v.findViewById(R.id.imageViewIcon);
			TextView textViewName = (TextView) v.findViewById(R.id.textViewName);
			
			if (item.isActive()) {
				FrameLayout frameLayoutIndicator = (FrameLayout) v.findViewById(R.id.frameLayoutIndicator);
				frameLayoutIndicator.setVisibility(View.VISIBLE);
			}
			
			imageViewIcon.setImageResource(item.getIcon());
			textViewName.setText(item.getName());
		}
		else {
			FrameLayout frameLayoutDivider = (FrameLayout) v.findViewById(R.id.frameLayoutDivider);
			LinearLayout linearLayoutContent = (LinearLayout) v.findViewById(R.id.linearLayoutContent);
			
			linearLayoutContent.setVisibility(View.GONE);
			frameLayoutDivider.setVisibility(View.VISIBLE);
		}
		
		return v;
	}
	
	/**
	 * Restores the default state: indicator and divider hidden, content visible.
	 */
	private void resetLayout(View v) {
		View frameLayoutIndicator = v.findViewById(R.id.frameLayoutIndicator);
		View frameLayoutDivider = v.findViewById(R.id.frameLayoutDivider);
		View linearLayoutContent = v.findViewById(R.id.linearLayoutContent);
		
		frameLayoutIndicator.setVisibility(View.GONE);
		frameLayoutDivider.setVisibility(View.GONE);
		linearLayoutContent.setVisibility(View.VISIBLE);
	}
}
