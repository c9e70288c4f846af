/*
 * Binds WinterRegionsListItem entries to rows of winter_regions_list_row and adds the user's unit
 * labels to distance, snow and temperature values. The unit labels are read once from UnitsManager
 * when the adapter is built. Each getView call first makes every optional view visible again, then
 * hides the views whose value is missing, which is marked by null for text or -1 for numbers.
 */
package com.fenbevio.regions;

import android.content.Context;
import android.graphics.PorterDuff;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.fenbevio.R;
import com.fenbevio.adapter.BaseArrayAdapter;
import com.fenbevio.manager.UnitsManager;

import java.util.List;

public class WinterRegionsListAdapter extends BaseArrayAdapter<WinterRegionsListItem> {

	private LayoutInflater layoutInflater;

	/**
	 * Captured at construction, so a unit change takes effect only in a newly created adapter.
	 */
	private String celsiusFahrenheit;
	private String centimeterInch;
	private String kilometerMile;

	public WinterRegionsListAdapter(Context context, List<WinterRegionsListItem> winterRegionsList) {
		super(context, 0, winterRegionsList);
		this.layoutInflater = LayoutInflater.from(context);

		// Get user units
		UnitsManager unitsManager = UnitsManager.getInstance(context);
		celsiusFahrenheit = unitsManager.getCelsiusFahrenheit();
		centimeterInch = unitsManager.getCentimeterInch();
		kilometerMile = unitsManager.getKilometerMile();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		// Reuse view if possible
		View rowView = convertView;
		// A recycled row may carry views hidden for an earlier item, which is why resetLayout runs
		// on every call and not just after inflation.
		if ( rowView == null ) {
			// Load view from XML
			rowView = layoutInflater.inflate(R.layout.winter_regions_list_row, null);
		}

		// Reset layout if view is being recycled
		resetLayout(rowView);

		// Get and populate entry under position
		WinterRegionsListItem winterRegionsListItem = getItem(position);

		// Title
		TextView textViewName = (TextView) rowView.findViewById(R.id.textViewName);
		textViewName.setText(winterRegionsListItem.getName());
		// Distance
		TextView textViewDistance = (TextView) rowView.findViewById(R.id.textViewDistance);
		// Without a formatted distance the distance view is removed; otherwise, with the label km,
		// it shows "↔ 12.4 km".
		if ( winterRegionsListItem.getDistanceFormatted() != null) {
			textViewDistance.setText("\u2194 " + winterRegionsListItem.getDistanceFormatted() + " " + kilometerMile);
		}
		else {
			textViewDistance.setVisibility(View.GONE);
		}
		// Lifts
		ImageView imageViewLifts = (ImageView) rowView.findViewById(R.id.imageViewLifts);
		// Tints the lift icon with the item's color, drawn only over the icon's own pixels.
		imageViewLifts.setColorFilter(winterRegionsListItem.getIsClosedColor(), PorterDuff.Mode.SRC_ATOP);
		TextView textViewLifts = (TextView) rowView.findViewById(R.id.textViewLifts);
		textViewLifts.setText(winterRegionsListItem.getLiftsFormatted());
		// Snow
		TextView textViewSnow   = (TextView)  rowView.findViewById(R.id.textViewSnow);
		// Snow shows a range when a minimum is set, so 40 and 120 with the label cm give "40-120
		// cm"; otherwise it shows a single height, or hides both views with INVISIBLE so the row
		// keeps its spacing.
		if ( winterRegionsListItem.getSnowHeihgtMin() != -1 ) {
			textViewSnow.setText(winterRegionsListItem.getSnowHeihgtMin() + "-" + winterRegionsListItem.getSnowHeightMax() + " " + centimeterInch);
		}
		else if ( winterRegionsListItem.getSnowHeight() != -1 ) {
			textViewSnow.setText(winterRegionsListItem.getSnowHeight() + " " + centimeterInch);
		}
		else {
			ImageView imageViewSnow = (ImageView) rowView.findViewById(R.id.imageViewSnow);
			textViewSnow.setVisibility(View.INVISIBLE);
			imageViewSnow.setVisibility(View.INVISIBLE);
		}
		// New snow
		TextView textViewNewSnow = (TextView) rowView.findViewById(R.id.textViewNewSnow);
		ImageView imageViewNewSnow = (ImageView) rowView.findViewById(R.id.imageViewNewSnow);
		// Four cases: height and date, height only, date only with the icon still tinted, or
		// neither, which removes both text and icon.
		if ( winterRegionsListItem.getNewSnowHeight() != -1 ) {
			if ( winterRegionsListItem.getNewSnowDateFormatted() != null ) {
				textViewNewSnow.setText(winterRegionsListItem.getNewSnowHeight() + " " + centimeterInch + ", " + winterRegionsListItem.getNewSnowDateFormatted());
			}
			else {
				textViewNewSnow.setText(winterRegionsListItem.getNewSnowHeight() + " " + centimeterInch);
			}
			// Color image icon
			imageViewNewSnow.setColorFilter(winterRegionsListItem.getNewSnowHighlightColor(), PorterDuff.Mode.SRC_ATOP);
		}
		else {
			if ( winterRegionsListItem.getNewSnowDateFormatted() != null ) {
				textViewNewSnow.setText(winterRegionsListItem.getNewSnowDateFormatted());
				// Color image icon
				imageViewNewSnow.setColorFilter(winterRegionsListItem.getNewSnowHighlightColor(), PorterDuff.Mode.SRC_ATOP);
			}
			else {
				textViewNewSnow.setVisibility(View.GONE);
				imageViewNewSnow.setVisibility(View.GONE);
			}
		}
		// Snow forecast
		TextView textViewSnowForecast = (TextView) rowView.findViewById(R.id.textViewSnowForecast);
		// The forecast text and icon are removed when no forecast value is set.
		if ( winterRegionsListItem.getSnowHeightForecast() != -1 ) {
			textViewSnowForecast.setText(winterRegionsListItem.getSnowHeightForecast() + " " + centimeterInch);
		}
		else {
			ImageView imageViewSnowForecast = (ImageView) rowView.findViewById(R.id.imageViewSnowForecast);
			textViewSnowForecast.setVisibility(View.GONE);
			imageViewSnowForecast.setVisibility(View.GONE);
		}
		// Temperature
		TextView textViewTemperature = (TextView) rowView.findViewById(R.id.textViewTemperature);
		// Always shows min/max, so -5 and 2 give "-5/2" plus the unit label; no -1 check applies
		// here.
		textViewTemperature.setText(winterRegionsListItem.getTemperatureMin() + "/" + winterRegionsListItem.getTemperatureMax() + " " + celsiusFahrenheit);
		// Weather
		ImageView imageViewWeather = (ImageView) rowView.findViewById(R.id.imageViewWeather);
		// The icon value is used directly as a drawable resource id.
		imageViewWeather.setImageResource(winterRegionsListItem.getWeatherIcon());

		// Return populated row
		return rowView;

	}

	/**
	 * Restores every view that getView may hide; a new hiding branch in getView needs a matching
	 * line here, or recycled rows stay hidden.
	 */
	private void resetLayout(View rowView) {
		rowView.findViewById(R.id.textViewDistance).setVisibility(View.VISIBLE);
		rowView.findViewById(R.id.textViewSnow).setVisibility(View.VISIBLE);
		rowView.findViewById(R.id.imageViewSnow).setVisibility(View.VISIBLE);
		rowView.findViewById(R.id.textViewNewSnow).setVisibility(View.VISIBLE);
		rowView.findViewById(R.id.imageViewNewSnow).setVisibility(View.VISIBLE);
		rowView.findViewById(R.id.textViewSnowForecast).setVisibility(View.VISIBLE);
		rowView.findViewById(R.id.imageViewSnowForecast).setVisibility(View.VISIBLE);
	}

}
