/*
 * Renders the string rows of DialogCustom's list. A string starting with "#" becomes a grey,
 * unselectable separator with the marker removed and no vertical padding. Any other string becomes
 * a white row with black text, a selector foreground and full padding.
 */
package com.fenbevio.dialog;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fenbevio.R;

import java.util.List;

public class DialogListAdapter extends ArrayAdapter<String> {

	private LayoutInflater layoutInflater;
	private int paddingLeftRight;
	private int paddingTopBottom;

	public DialogListAdapter(Context context, List<String> list) {
		super(context, 0, list);

		layoutInflater = LayoutInflater.from(context);
		
	    // Pixel paddings are computed once. At density 1.5 they are 10 × 1.5 + 0.5 = 15.5,
	    // truncated to 15, and 15 × 1.5 + 0.5 = 23.
	    paddingLeftRight = (int) (10 * context.getResources().getDisplayMetrics().density + 0.5f);
	    paddingTopBottom = (int) (15 * context.getResources().getDisplayMetrics().density + 0.5f);
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		View v = convertView;

		if (v == null) {
			v = layoutInflater.inflate(R.layout.dialog_row, null);
		}

		TextView textViewText = (TextView) v.findViewById(R.id.textViewText);
		// Depends on the row layout nesting the text view in a LinearLayout inside a FrameLayout;
		// these casts fail with any other layout.
		LinearLayout linearLayoutPadding = (LinearLayout)  textViewText.getParent();
		FrameLayout frameLayoutText = (FrameLayout)  linearLayoutPadding.getParent();
		
		// Both branches set the foreground, padding, background and text color, because a recycled
		// row may have been used for the other kind of entry.
		if (!getItem(position).startsWith("#")) { // # means disabled
			frameLayoutText.setForeground(getContext().getResources().getDrawable(R.drawable.foreground_selector));
			linearLayoutPadding.setPadding(paddingLeftRight, paddingTopBottom, paddingLeftRight, paddingTopBottom);
			linearLayoutPadding.setBackgroundColor(Color.WHITE);
			textViewText.setTextColor(Color.BLACK);
			
			textViewText.setText(getItem(position));
		}
		else {
			frameLayoutText.setForeground(null);
			linearLayoutPadding.setPadding(paddingLeftRight, 0, paddingLeftRight, 0);
			linearLayoutPadding.setBackgroundColor(0xFF606060);
			textViewText.setTextColor(Color.WHITE);
			
			// Drops the marker character, so "#Section" is shown as "Section".
			textViewText.setText(getItem(position).substring(1));
		}
		
		return v;
	}
	
}
