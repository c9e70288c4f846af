/*
 * Adapter that shows each YrItem in the yr_row layout. It reuses a recycled row when one is given,
 * then fills the five text fields and the weather icon.
 */
package com.fenbevio.weather;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.fenbevio.R;

import java.util.List;

public class YrAdapter extends ArrayAdapter<YrItem>
{
	   private LayoutInflater layoutInflater;

	   public YrAdapter(Context context, List<YrItem> objects)
	   {
	      // Resource id 0 because getView inflates its own layout instead of relying on
	      // ArrayAdapter's default view.
	      super(context, 0, objects);
	     
	      layoutInflater = LayoutInflater.from(context);
	   }

	   @Override
	   public View getView(int position, View convertView, ViewGroup parent)
	   {
	      View view;

	      // Recycled rows are reused, so every field below is always set again to avoid showing
	      // the previous item's values.
	      if (convertView == null)
	      {
	    	  // Inflated without a parent, so layout parameters from the row's root element are
	    	  // not applied against the ListView.
	    	  view = layoutInflater.inflate(R.layout.yr_row, null);
	      }
	      else
	      {
	    	  view = convertView;
	      }

	      YrItem item = getItem(position);

	      TextView textViewMax = (TextView)view.findViewById(R.id.textViewTemperatureMax);
	      textViewMax.setText(item.getTempMax());
	      
	      TextView textViewMin = (TextView)view.findViewById(R.id.textViewTemperatureMin);
	      textViewMin.setText(item.getTempMin());
	      
	      TextView textViewWeekday = (TextView)view.findViewById(R.id.textViewDay);
	      textViewWeekday.setText(item.getDay());
	      
	      TextView textViewDate = (TextView)view.findViewById(R.id.textViewDate);
	      textViewDate.setText(item.getDate());
	      
	      TextView textViewWind = (TextView)view.findViewById(R.id.textViewWind);
	      textViewWind.setText(item.getWind());
	      
	      ImageView imageViewWeather = (ImageView)view.findViewById(R.id.imageView);
	      
	      // -1 marks a day with no known icon; the transparent background clears any icon left on
	      // a recycled row.
	      if (item.getIcon() != -1)
	      {
	    	  imageViewWeather.setBackgroundResource(item.getIcon());
	      }
	      else
	      {
	    	  imageViewWeather.setBackgroundColor(Color.parseColor("#00000000"));
	      }
	      
	      return view;
	   }
}
