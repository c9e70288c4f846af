/*
 * Binds WinterRegionsListItemDeprecated entries to rows of the older row layout, filling in name,
 * subtitle, temperature text and a weather icon. No separate reset step is needed, because the
 * only view whose visibility changes is set explicitly in both branches.
 */
package com.fenbevio.regions;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.fenbevio.R;
import com.fenbevio.adapter.BaseArrayAdapter;

import java.util.List;

public class WinterRegionsListAdapterDeprecated extends BaseArrayAdapter<WinterRegionsListItemDeprecated> {

	private LayoutInflater layoutInflater;

	public WinterRegionsListAdapterDeprecated(Context context, List<WinterRegionsListItemDeprecated> objects) {
		super(context, 0, objects);

		this.layoutInflater = LayoutInflater.from(context);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		// Reuse view if possible
		View rowView = convertView;
		// A row is inflated only when no recycled view is offered; a recycled row has all its
		// fields overwritten below.
		if (rowView == null) {
			// Load view from XML
			rowView = layoutInflater.inflate(R.layout.winter_regions_list_row_deprecated, null);
		}

		// Get and populate entry under position
		WinterRegionsListItemDeprecated winterRegionsListItem = getItem(position);

		// Title
		TextView textViewName = (TextView) rowView.findViewById(R.id.textViewName);
		textViewName.setText(winterRegionsListItem.getName());
		// Subtitle
		TextView textViewSubTitle = (TextView) rowView.findViewById(R.id.textViewSubTitle);
		textViewSubTitle.setText(winterRegionsListItem.getSubTitle());
		// Temperature
		TextView textViewTemperature = (TextView) rowView.findViewById(R.id.textViewTemperature);
		textViewTemperature.setText(winterRegionsListItem.getTemperature());
		// Weather icon
		ImageView imageView = (ImageView) rowView.findViewById(R.id.imageView);
		// -1 marks a status with no known icon, as set in WinterRegionsList.generateList; the icon
		// is then removed, and it is shown again when a reused row gets a real one.
		if (winterRegionsListItem.getIcon() != -1) {
			imageView.setBackgroundResource(winterRegionsListItem.getIcon());
			imageView.setVisibility(View.VISIBLE);
		}
		else {
			imageView.setVisibility(View.GONE);
		}

		// Return populated row
		return rowView;

	}

}
