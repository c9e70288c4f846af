/*
 * Fills each row of the freeride regions list from a WinterRegionsListItem: name, optional
 * distance, snow height, new snow, snow forecast and avalanche warning icon. Unit labels are read
 * once from UnitsManager in the constructor and appended to the numbers. getView first calls
 * resetLayout to make all optional views visible again, then hides each one whose value is
 * missing. Hidden views from a recycled row therefore never carry over to the next item. Missing
 * numbers are marked by -1, and missing formatted text by null.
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

public class SimpleISKIFreerideRegionsListAdapter extends BaseArrayAdapter<WinterRegionsListItem> {

	// Declaration
	private LayoutInflater layoutInflater;
	
	private String centimeterInch;
	private String kilometerMile;	
	
	// Constructor
	public SimpleISKIFreerideRegionsListAdapter(Context context, List<WinterRegionsListItem> items) {
		super(context, 0, items);
		
		// Initialization
		layoutInflater = LayoutInflater.from(context);
		
		// Units
		UnitsManager unitsManager = UnitsManager.getInstance(context);
		// Captured once here and reused for every row this adapter builds.
		centimeterInch = unitsManager.getCentimeterInch();
		kilometerMile = unitsManager.getKilometerMile();		
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
		View listRow = convertView;
		if (listRow == null)
		{
			listRow = layoutInflater.inflate(R.layout.simple_iski_freeride_regions_list_row, null);
		}
		
		// Reset layout
		resetLayout(listRow);
		
		// Layout data		
		WinterRegionsListItem item = getItem(position);
		
		TextView textViewName = (TextView) listRow.findViewById(R.id.textViewName);
		textViewName.setText(item.getName());
		
		// Distance
		TextView textViewDistance = (TextView) listRow.findViewById(R.id.textViewDistance);
		// A null formatted distance means no distance is known, and the label is collapsed.
		if (item.getDistanceFormatted() != null) {
			textViewDistance.setText("↔ " + item.getDistanceFormatted() + " " + kilometerMile);		
		}
		else {
			textViewDistance.setVisibility(View.GONE);
		}
		
		// Snow height
		TextView textViewSnow = (TextView) listRow.findViewById(R.id.textViewSnow);
		// A minimum other than -1 shows a range, for example min 20 and max 80 with unit label U
		// gives "20-80 U" followed directly by the condition text. Otherwise a single height is
		// shown. Otherwise text and icon become INVISIBLE, which keeps their space in the row.
		if (item.getSnowHeihgtMin() != -1) {
			textViewSnow.setText(item.getSnowHeihgtMin() + "-" + item.getSnowHeightMax() + " " + centimeterInch + item.getSnowCondition());
		}
		else if (item.getSnowHeight() != -1) {
			textViewSnow.setText(item.getSnowHeight() + " " + centimeterInch + item.getSnowCondition());
		}
		else {
			ImageView imageViewSnow = (ImageView) listRow.findViewById(R.id.imageViewSnow);
			textViewSnow.setVisibility(View.INVISIBLE);
			imageViewSnow.setVisibility(View.INVISIBLE);
		}
		
		// New snow
		TextView textViewNewSnow = (TextView) listRow.findViewById(R.id.textViewNewSnow);
		ImageView imageViewNewSnow = (ImageView) listRow.findViewById(R.id.imageViewNewSnow);		
		// Height with a date gives "15 U, date", height alone gives "15 U", and a date alone is
		// shown by itself. The icon is tinted in both shown cases, and both views collapse only
		// when height and date are missing.
		if (item.getNewSnowHeight() != -1) {
			if (item.getNewSnowDateFormatted() != null) {
				textViewNewSnow.setText(item.getNewSnowHeight() + " " + centimeterInch + ", " + item.getNewSnowDateFormatted());
			}
			else {
				textViewNewSnow.setText(item.getNewSnowHeight() + " " + centimeterInch);
			}
			// SRC_ATOP paints the highlight colour over the icon's opaque pixels and keeps its
			// transparent ones.
			imageViewNewSnow.setColorFilter(item.getNewSnowHighlightColor(), PorterDuff.Mode.SRC_ATOP);
		}
		else if (item.getNewSnowDateFormatted() != null) {
			textViewNewSnow.setText(item.getNewSnowDateFormatted());
			imageViewNewSnow.setColorFilter(item.getNewSnowHighlightColor(), PorterDuff.Mode.SRC_ATOP);
		}
		else {
			textViewNewSnow.setVisibility(View.GONE);
			imageViewNewSnow.setVisibility(View.GONE);
		}
		
		// Snow height forecast
		TextView textViewSnowForecast = (TextView) listRow.findViewById(R.id.textViewSnowForecast);
		// A forecast of -1 collapses both the text and its icon.
		if (item.getSnowHeightForecast() != -1) {
			textViewSnowForecast.setText(item.getSnowHeightForecast() + " " + centimeterInch);
		}
		else {
			ImageView imageViewSnowForecast = (ImageView) listRow.findViewById(R.id.imageViewSnowForecast);
			textViewSnowForecast.setVisibility(View.GONE);
			imageViewSnowForecast.setVisibility(View.GONE);
		}
		
		// Avalanche warning level
		ImageView imageViewAvalancheWarningLevel = (ImageView) listRow.findViewById(R.id.imageViewAvalancheWarningLevel);
		// The warning icon resource is set on every row, so a recycled row always shows this
		// item's level.
		imageViewAvalancheWarningLevel.setImageResource(item.getAvalancheWarningLevelIcon());
		
		return listRow;
	}
	
	/**
	 * Sets back to VISIBLE each of the seven views that getView may hide. It must run before the
	 * item is bound.
	 */
	private void resetLayout(View listRow) {
		
		listRow.findViewById(R.id.textViewDistance).setVisibility(View.VISIBLE);
		
		listRow.findViewById(R.id.textViewSnow).setVisibility(View.VISIBLE);
		listRow.findViewById(R.id.imageViewSnow).setVisibility(View.VISIBLE);
		
		listRow.findViewById(R.id.textViewNewSnow).setVisibility(View.VISIBLE);
		listRow.findViewById(R.id.imageViewNewSnow).setVisibility(View.VISIBLE);
		
		listRow.findViewById(R.id.textViewSnowForecast).setVisibility(View.VISIBLE);
		listRow.findViewById(R.id.imageViewSnowForecast).setVisibility(View.VISIBLE);		
	}

}
