/*
 * Shows autocomplete suggestions as list rows with two looks: a title beginning with "#" becomes a
 * grey section header with the marker removed, and any other title becomes a selectable white row
 * with an optional flag icon. The constructor turns dp paddings into pixels once, and getView
 * applies them to each row.
 */
package com.fenbevio.snowtrex.snowtrexsearch;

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

public class SnowtrexAutocompleteAdapter extends ArrayAdapter<SnowtrexAutocompleteItem> {

	private LayoutInflater layoutInflater;
	
	/**
	 * Horizontal padding in pixels for both row kinds, while paddingTopBottom only applies to
	 * normal rows. At density 1.5, 10 dp becomes (int)(15 + 0.5) = 15 px.
	 */
	private int paddingLeftRight;
	private int paddingTopBottom;
	
	/**
	 * Constructor
	 * @param context
	 * @param itemList
	 */
	public SnowtrexAutocompleteAdapter(Context context, List<SnowtrexAutocompleteItem> itemList) {
		
		super(context, 0, itemList);
		
		this.layoutInflater = LayoutInflater.from(context);
		
		final float scale = context.getResources().getDisplayMetrics().density;
		paddingLeftRight = (int) (10 * scale + 0.5f);
		// Adding 0.5 before the cast rounds to the nearest pixel: at density 1.5, 15 dp gives
		// (int)(22.5 + 0.5) = 23 px.
		paddingTopBottom = (int) (15 * scale + 0.5f);
	}
	
	/**
	 * @see android.widget.Adapter#getView(int, android.view.View, android.view.ViewGroup)
	 */
	@Override
	public View getView(int _pos, View _convertView, ViewGroup _parent) {
	
		View view = _convertView;
		
		// Rows are recycled, so each branch below sets every property it changed (foreground,
		// padding, colours, flag visibility); otherwise a reused header row would keep its grey
		// look as a normal row.
		if(view == null) {
			
			view = layoutInflater.inflate(R.layout.snowtrex_autocomplete_row, null);
		}
		
		TextView textViewText = (TextView)view.findViewById(R.id.textViewText);
		// The layout must nest textViewText inside a LinearLayout inside a FrameLayout, or these
		// casts throw ClassCastException.
		LinearLayout linearLayout = (LinearLayout)textViewText.getParent();
		FrameLayout frameLayout = (FrameLayout)linearLayout.getParent();
		ImageView imageViewFlag = (ImageView)view.findViewById(R.id.imageViewFlag);
		
		SnowtrexAutocompleteItem item = getItem(_pos);
		
		// titles starting with "#" are section headers
		if(!item.getTitle().startsWith("#")) {
			
			frameLayout.setForeground(getContext().getResources().getDrawable(R.drawable.foreground_selector));
			
			linearLayout.setPadding(paddingLeftRight, paddingTopBottom, paddingLeftRight, paddingTopBottom);
			linearLayout.setBackgroundColor(0xFFFFFFFF);
			textViewText.setTextColor(0xFF000000);
			textViewText.setText(item.getTitle());
			
			// A flag value of -1 or below means no icon; anything else is used as a drawable
			// resource id.
			if(item.getFlag() > -1) {
				
				imageViewFlag.setImageResource(item.getFlag());
				imageViewFlag.setVisibility(View.VISIBLE);
			}
			else {
				
				imageViewFlag.setVisibility(View.GONE);
			}
				
		}
		else {
			
			frameLayout.setForeground(null);
			
			linearLayout.setPadding(paddingLeftRight, 0, paddingLeftRight, 0);
			linearLayout.setBackgroundColor(0xFF606060);
			textViewText.setTextColor(0xFFFFFFFF);
			// Drops only the leading marker, so "#Alps" shows as "Alps".
			textViewText.setText(item.getTitle().substring(1));
			
			imageViewFlag.setVisibility(View.GONE);
		}
		
		return view;
	}
}
