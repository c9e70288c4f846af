/*
 * Binds a list of WinterRegionsListFilterItem objects to rows of the filter_row layout, showing
 * each item's name and icon. Rows are recycled through convertView, so getView resets each view it
 * touches for every position.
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

public class WinterRegionsListFilterAdapter extends
        ArrayAdapter<WinterRegionsListFilterItem> {
    private LayoutInflater layoutInflater;

    public WinterRegionsListFilterAdapter(Context context,
            List<WinterRegionsListFilterItem> objects) {
        // Resource id 0 is passed because getView inflates filter_row itself.
        super(context, 0, objects);

        layoutInflater = LayoutInflater.from(context);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View rowView = convertView;
        // A new row is inflated without a parent only when there is no row to recycle.
        if (rowView == null) {
            rowView = layoutInflater.inflate(R.layout.filter_row, null);
        }

        WinterRegionsListFilterItem item = getItem(position);

        TextView textView = (TextView) rowView.findViewById(R.id.textView);
        // An empty name hides the text view with GONE, which also frees its space, and a null name
        // throws NullPointerException. VISIBLE is set again because a recycled row may still be
        // hidden.
        if (item.getName().length() != 0) {
            textView.setText(item.getName());
            textView.setVisibility(View.VISIBLE);
        } else {
            textView.setVisibility(View.GONE);
        }

        ImageView imageView = (ImageView) rowView.findViewById(R.id.imageView);
        // The icon is set on every call so that a recycled row never shows the previous item's
        // icon.
        imageView.setImageDrawable(item.getIcon());

        return rowView;
    }
}
