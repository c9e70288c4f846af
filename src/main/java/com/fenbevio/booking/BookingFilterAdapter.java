/*
 * Renders each filter option as a row inflated from booking_filter_row, showing the item's icon
 * drawable or, for items whose type is "text", its name in a text view. The rows come from the
 * list given to the constructor, read through ArrayAdapter's getItem.
 */
package com.fenbevio.booking;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.fenbevio.R;

import java.util.List;

public class BookingFilterAdapter extends ArrayAdapter<BookingFilterItem>
{
	private LayoutInflater layoutInflater = null;
	
	public BookingFilterAdapter(Context context, List<BookingFilterItem> objects)
	{
		super(context, 0, objects);
		
		this.layoutInflater = LayoutInflater.from(context);
	}

	@Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
		// A fresh row is inflated on every call and convertView goes unused, so the text branch
		// never has to undo state left behind by an icon row.
		View view = layoutInflater.inflate(R.layout.booking_filter_row, null);
		final BookingFilterItem item = this.getItem(position);
		
		ImageView imageView = (ImageView)view.findViewById(R.id.imageView);
		
		// A null type fails this equals test and takes the icon branch.
		if (!"text".equals(item.getType()))
		{
			imageView.setImageResource(item.getIcon());
		}
		else
		{
			TextView textView = (TextView)view.findViewById(R.id.textView);
			textView.setText(item.getName());
			
			FrameLayout frameLayout = (FrameLayout)view.findViewById(R.id.frameLayout);
			frameLayout.setForeground(null);
			
			imageView.setVisibility(View.GONE);
			textView.setVisibility(View.VISIBLE);
		}
			
		return view;
    }
}
