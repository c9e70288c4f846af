/*
 * Renders filter rows from SummerRegionsListFilterItem, each an icon with an optional name label,
 * reusing a recycled row when one is passed in.
 */
package com.fenbevio.regions;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.fenbevio.R;

import java.util.List;

public class SummerRegionsListFilterAdapter extends ArrayAdapter<SummerRegionsListFilterItem> {

	// Declaration
	private LayoutInflater layoutInflater;
	
	// Constructor
	public SummerRegionsListFilterAdapter(Context context, List<SummerRegionsListFilterItem> items) {
		super(context, 0, items);
		
		// Initialization
		layoutInflater = LayoutInflater.from(context);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
		View listRow = convertView;
		if (listRow == null)
		{
			listRow = layoutInflater.inflate(R.layout.filter_row, null);
		}
		
		SummerRegionsListFilterItem item = getItem(position);
		
		TextView textView = (TextView) listRow.findViewById(R.id.textView);
		// An empty name collapses the label. Both visibility states are set because a recycled row
		// may have had the other one. The name must not be null.
		if (item.getName().length() != 0)
		{
			textView.setText(item.getName());
			textView.setVisibility(View.VISIBLE);
		}
		else
		{
			textView.setVisibility(View.GONE);
		}
		
		ImageView imageView = (ImageView) listRow.findViewById(R.id.imageView);
		// The icon is set on every row, so a null icon clears any drawable left from a recycled
		// row.
		imageView.setImageDrawable(item.getIcon());

		return listRow;
	}
	
}
