/*
 * List adapter that shows each POI's title in a row inflated from ar_poi_row, with the visible row
 * count capped at maxPois.
 */
package com.fenbevio.ar;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.fenbevio.R;
import com.fenbevio.adapter.BaseArrayAdapter;

import java.util.List;

public class ARPOIsAdapter extends BaseArrayAdapter<POI> {
  private LayoutInflater layoutInflater;
  private int size;
  private int maxPois;
  
  public ARPOIsAdapter(Context context, List<POI> objects, int maxPois) {
    super(context, 0, objects);
    layoutInflater = LayoutInflater.from(context);
    
    // The list size is read once here and not refreshed, so getCount reflects the list as it was
    // at construction.
    size = objects.size();
    
    this.maxPois = maxPois;
  }
  
  @Override
  public View getView(int position, View convertView, ViewGroup parent) {
    View rowView = convertView;
    
    // Reuses a recycled row when the list passes one and inflates a new row only when convertView
    // is null.
    if (rowView == null) {
      rowView = layoutInflater.inflate(R.layout.ar_poi_row, null);
    }
    
    POI item = getItem(position);
    
    TextView textViewTitle = (TextView) rowView.findViewById(R.id.textViewTitle);
    textViewTitle.setText(item.getTitle());
    
    return rowView;
  }
  
  @Override
  public int getCount() {
    // Returns whichever is smaller, e.g. 12 POIs with maxPois 5 gives 5 rows.
    return Math.min(maxPois, size);
  }
}
