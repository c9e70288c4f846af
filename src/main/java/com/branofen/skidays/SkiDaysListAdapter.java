/*
 * Turns each SkiDaysListItem into a list row with three alternative panels: default for a recorded
 * track, unsent, and divider. getView picks the panel from the item's flags, hides the other two
 * and fills the chosen one from the item's preformatted strings. Rows are recycled, so every
 * branch sets the visibility of each panel and sub-view it touches, and nothing from the
 * previously shown item is left behind.
 */
package com.branofen.skidays;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.TextView;

import fenbevio.branofen.R;

import java.util.List;

public class SkiDaysListAdapter extends ArrayAdapter<SkiDaysListItem> {

	private LayoutInflater layoutInflater = null;
	
	/**
	 * Resolved once in the constructor and reused as the background of divider rows that carry
	 * text.
	 */
	private int backgroundSecondaryColor;
	
	public SkiDaysListAdapter(Context context, List<SkiDaysListItem> objects) {
		super(context, 0, objects);
		layoutInflater = LayoutInflater.from(context);
		
		backgroundSecondaryColor = context.getResources().getColor(R.color.background_secondary);
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = convertView; //Reuse view object
		
		// A null convertView means no recycled row is available, so a new one is inflated;
		// otherwise the old row is rebound to this item.
		if (view == null)
			view = layoutInflater.inflate(R.layout.it_ski_days_list_row, null);
		
		SkiDaysListItem item = getItem(position);
		
		// The divider flag is only checked for unsent items; an item marked as divider but not
		// unsent renders as a normal track row.
		if (!item.isUnsent()) {
			
			view.findViewById(R.id.frameLayoutUnsent).setVisibility(View.GONE);
			view.findViewById(R.id.frameLayoutDivider).setVisibility(View.GONE);
			view.findViewById(R.id.frameLayoutDefault).setVisibility(View.VISIBLE);
		
			TextView textView = (TextView) view.findViewById(R.id.textViewResortName);
			textView.setText(item.getResortName());
			// An empty resort name hides its line; the name must not be null, since length() is
			// called on it.
			if (item.getResortName().length() != 0) textView.setVisibility(View.VISIBLE);
			else textView.setVisibility(View.GONE);
			
			// Until the geometry is processed, the values are hidden behind an in-progress label
			// and only the start date is shown.
			if (item.isGeometryProcessed()) {
				
				view.findViewById(R.id.textViewInProgress).setVisibility(View.GONE);
				view.findViewById(R.id.linearLayoutValues).setVisibility(View.VISIBLE);
				
				textView = (TextView) view.findViewById(R.id.textViewStartdate);
				textView.setText(item.getStartdate());
				
				textView = (TextView) view.findViewById(R.id.textViewDistanceDown);
				textView.setText(item.getDistanceDown());
				
				textView = (TextView) view.findViewById(R.id.textViewAltitudeDown);
				textView.setText(item.getAltitudeDown());

				textView = (TextView) view.findViewById(R.id.textViewSpeedMax);
				textView.setText(item.getSpeedMax());
				
			} else {
				
				view.findViewById(R.id.linearLayoutValues).setVisibility(View.GONE);
				view.findViewById(R.id.textViewInProgress).setVisibility(View.VISIBLE);

				textView = (TextView) view.findViewById(R.id.textViewStartdate);
				textView.setText(item.getStartdate());
				
			}
			
			if (item.hasPhotos()) view.findViewById(R.id.imageViewPhoto).setVisibility(View.VISIBLE);
			else view.findViewById(R.id.imageViewPhoto).setVisibility(View.GONE);
			
		} else {

			if (!item.isDivider()) {
				
				view.findViewById(R.id.frameLayoutDefault).setVisibility(View.GONE);
				view.findViewById(R.id.frameLayoutDivider).setVisibility(View.GONE);
				view.findViewById(R.id.frameLayoutUnsent).setVisibility(View.VISIBLE);
				
				TextView textView = (TextView) view.findViewById(R.id.textViewStartdateUnsent);
				textView.setText(item.getStartdate());
				
			} else {
				
				view.findViewById(R.id.frameLayoutDefault).setVisibility(View.GONE);
				view.findViewById(R.id.frameLayoutUnsent).setVisibility(View.GONE);
				FrameLayout frameLayout = (FrameLayout) view.findViewById(R.id.frameLayoutDivider);
				frameLayout.setVisibility(View.VISIBLE);
				
				TextView textView = (TextView) view.findViewById(R.id.textViewText);
				// A labelled divider gets the secondary background and an unlabelled one is
				// transparent; both are set because a recycled row keeps its old color.
				if (item.getResortName().length() != 0) {
					textView.setText(item.getResortName()); 
					textView.setVisibility(View.VISIBLE);
					frameLayout.setBackgroundColor(backgroundSecondaryColor);
				} else {
					textView.setVisibility(View.GONE);
					frameLayout.setBackgroundColor(Color.TRANSPARENT);
				} 
				
			}
			
		}
				
		return view;
		
	}

}
