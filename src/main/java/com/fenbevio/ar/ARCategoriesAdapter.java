package com.fenbevio.ar;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.fenbevio.R;

import java.util.List;

/**
 * This lists the AR categories, one row per category with its icon and name.
 */
public class ARCategoriesAdapter extends ArrayAdapter<Category> {
  private LayoutInflater layoutInflater;
  
  public ARCategoriesAdapter(Context context, List<Category> objects) {
    // Resource id 0 is passed because getView inflates every row itself, so ArrayAdapter never
    // builds a row of its own.
    super(context, 0, objects);
    layoutInflater = LayoutInflater.from(context);
  }
  
  @Override
  public View getView(int position, View convertView, ViewGroup parent) {
    View rowView = convertView;
    
    if (rowView == null) {
      // A recycled row is reused as it is, so every field must be set again below.
      rowView = layoutInflater.inflate(R.layout.ar_category_row, null);
    }
    
    Category item = getItem(position);
    
    // A category without an icon shows an empty image, so a recycled row keeps no old icon.
    ImageView imageViewIcon = (ImageView) rowView.findViewById(R.id.imageViewIcon);
    imageViewIcon.setImageDrawable(item.getIcon());
    
    TextView textViewTitle = (TextView) rowView.findViewById(R.id.textViewTitle);
    textViewTitle.setText(item.getName());
    
    return rowView;
  }
}
