/*
 * Fills rows of the summer regions list from SummerRegionsListItem. Each row shows the name, a
 * subtitle combined with the optional distance, a min/max temperature with the unit label, a
 * weather icon, and a warning icon shown or hidden per item. Unit labels are read from
 * UnitsManager once in the constructor and reused for every row.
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
import com.fenbevio.manager.UnitsManager;

import java.util.List;

public class SummerRegionsListAdapter extends BaseArrayAdapter<SummerRegionsListItem> {

	// Declaration
	private LayoutInflater layoutInflater;
	
	private String celsiusFahrenheit;
	private String kilometerMile;

	// Constructor
	public SummerRegionsListAdapter(final Context context, final List<SummerRegionsListItem> items) {
		super(context, 0, items);
		
		// Initialization
		layoutInflater = LayoutInflater.from(context);

		// Units
		UnitsManager unitsManager = UnitsManager.getInstance(context);
		// Captured once here and reused for every row this adapter builds.
		celsiusFahrenheit = unitsManager.getCelsiusFahrenheit();
		kilometerMile = unitsManager.getKilometerMile();
	}

	@Override
	public View getView(final int position, final View convertView, final ViewGroup parent) {
		
		View listRow = convertView;
		if (listRow == null)
		{
			listRow = layoutInflater.inflate(R.layout.summer_regions_list_row, null);
		}
		
		// Layout data
		final SummerRegionsListItem item = getItem(position);
		
		final TextView textViewName = (TextView) listRow.findViewById(R.id.textViewName);
		textViewName.setText(item.getName());
		
		TextView textViewSubtitle = (TextView) listRow.findViewById(R.id.textViewSubtitle);		
		// With subtitle Valley and distance 12, the text is "Valley, 12 U". An empty subtitle
		// gives "12 U", and a null distance shows the subtitle alone. The subtitle must not be
		// null when a distance exists.
		if (item.getDistanceFormatted() != null) {
			if (item.getSubtitle().length() > 0) {
				textViewSubtitle.setText(item.getSubtitle() + ", " + item.getDistanceFormatted() + " " + kilometerMile);
			}
			else {
				textViewSubtitle.setText(item.getDistanceFormatted() + " " + kilometerMile);
			}
		}
		else {
			textViewSubtitle.setText(item.getSubtitle());
		}
		
		final TextView textViewTemperature = (TextView) listRow.findViewById(R.id.textViewTemperature);		
		// Min 8 and max 21 with unit label U gives "8/21 U".
		textViewTemperature.setText(item.getTemperatureMin() + "/" + item.getTemperatureMax() + " " + celsiusFahrenheit);
		
		final ImageView imageViewWeather = (ImageView) listRow.findViewById(R.id.imageViewWeather);
		imageViewWeather.setImageResource(item.getWeatherIcon());
		
		final ImageView imageViewWeatherWarning = (ImageView) listRow.findViewById(R.id.imageViewWeatherWarning);
		// Both states are set explicitly because a recycled row may still show the previous item's
		// warning.
		if (item.getWeatherWarning() == false) {
			imageViewWeatherWarning.setVisibility(View.GONE);
		}
		else {
			imageViewWeatherWarning.setVisibility(View.VISIBLE);
		}
		
		return listRow;
	}

}
