/*
 * Binds BestOfListItem objects to best_of_list_row views and reuses recycled rows, so every branch
 * sets visibility, text size and background explicitly to clear what the previous item left.
 * Thumbnails come from the item itself: an item whose image is not loaded yet is asked to queue
 * its download and shows the placeholder until its loader refreshes the list.
 */
package com.fenbevio.bestof;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fenbevio.R;
import com.fenbevio.adapter.BaseArrayAdapter;

import java.util.List;

public class BestOfListAdapter extends BaseArrayAdapter<BestOfListItem> {
	private LayoutInflater layoutInflater;  
	/**
	 * Default row background, used for any item whose color is the -1 sentinel.
	 */
	private int backgroundColor;
	
	public BestOfListAdapter(Context context, List<BestOfListItem> listItems) {
        super(context, 0, listItems);
        layoutInflater = LayoutInflater.from(context); 
        backgroundColor = context.getResources().getColor(R.color.list_item_background);
    }   

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
    	if (convertView == null) {
			convertView = layoutInflater.inflate(R.layout.best_of_list_row, null); 
		}
    	
		BestOfListItem listItem = (BestOfListItem) getItem(position);

		TextView textViewTitle = (TextView) convertView.findViewById(R.id.textViewTitle);
		textViewTitle.setText(listItem.getTitle());
		
		TextView textViewSubTitle = (TextView) convertView.findViewById(R.id.textViewSubTitle);
		textViewSubTitle.setText(listItem.getSubTitle());

		TextView textViewDistance = (TextView) convertView.findViewById(R.id.textViewDistance);
		textViewDistance.setText(listItem.getDistanceFormatted());

		// Requires non-null subtitle and distance strings. A title-only item, with both empty,
		// gets a 16dp title and the other two views collapsed; any other item gets 14dp with both
		// shown.
		if (listItem.getSubTitle().length() == 0 && listItem.getDistanceFormatted().length() == 0) {
			textViewTitle.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
			
			
			textViewSubTitle.setVisibility(View.GONE);
			textViewDistance.setVisibility(View.GONE);
		} else {
			textViewTitle.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);

			textViewSubTitle.setVisibility(View.VISIBLE);
			textViewDistance.setVisibility(View.VISIBLE);
		}

		ImageView imageViewThumbnail = (ImageView) convertView.findViewById(R.id.imageViewThumbnail);
		ImageView imageViewPlaceHolder = (ImageView) convertView.findViewById(R.id.imageViewPlaceholder);

		
		// Three image states: loaded with data decodes and shows the bitmap (decoded again on
		// every bind), loaded without data, meaning the download returned null, hides both views,
		// and not loaded queues the download and shows the placeholder.
		if (listItem.isImageLoaded()) {
			if (listItem.getImageData() != null) {
				imageViewPlaceHolder.setVisibility(View.GONE);
				imageViewThumbnail.setImageBitmap(BitmapFactory.decodeByteArray(listItem.getImageData(), 0, listItem.getImageData().length));
				imageViewThumbnail.setVisibility(View.VISIBLE);
			} else {
				imageViewThumbnail.setVisibility(View.GONE);
				imageViewPlaceHolder.setVisibility(View.GONE);
			}
		} else {
			listItem.loadImage();
			imageViewThumbnail.setVisibility(View.GONE);
			imageViewPlaceHolder.setVisibility(View.VISIBLE);
		}
		

		LinearLayout linearLayoutBackground = (LinearLayout) convertView.findViewById(R.id.linearLayoutBackground);				
		// -1 means no custom color, so an item whose real ARGB value is -1, opaque white, also
		// falls back to the default background.
		if (listItem.getBackgroundColor() == -1) {
			linearLayoutBackground.setBackgroundColor(backgroundColor);
		} else {
			linearLayoutBackground.setBackgroundColor(listItem.getBackgroundColor());
		}
		
		
		ImageView imageViewIcon = (ImageView) convertView.findViewById(R.id.imageViewIcon);
		// -1 also means no icon; any other value is used as a drawable resource id.
		if (listItem.getIcon() == -1) {
			imageViewIcon.setVisibility(View.GONE);
		} else {
			imageViewIcon.setImageResource(listItem.getIcon());
			imageViewIcon.setVisibility(View.VISIBLE);
		}
		
        return convertView;
    }


}
