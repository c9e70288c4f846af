/*
 * Binds BookingListItem objects to recycled booking_list_row views. It fills the text fields,
 * moves each item's prebuilt star layout into the row and picks between thumbnail, placeholder or
 * no image. A row whose item has no image yet asks the item to queue a download, and the item's
 * loader later asks the list to refresh, so getView runs again and shows the result.
 */
package com.fenbevio.booking;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fenbevio.R;
import com.fenbevio.adapter.BaseArrayAdapter;

import java.util.List;

public class BookingListAdapter extends BaseArrayAdapter<BookingListItem>
{
	private LayoutInflater layoutInflater = null;
	/**
	 * Two layout-param objects shared by every row's price frame: full size when the row shows no
	 * image at all, and full width with content height otherwise.
	 */
	private LinearLayout.LayoutParams layoutParamsFillParent;
	private LinearLayout.LayoutParams layoutParamsWrapContent;

	public BookingListAdapter(Context context, List<BookingListItem> objects)
	{
		super(context, 0, objects);
		
		this.layoutInflater = LayoutInflater.from(context);		
		this.layoutParamsFillParent = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.FILL_PARENT, 
				LinearLayout.LayoutParams.FILL_PARENT);
		this.layoutParamsWrapContent = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.FILL_PARENT, 
				LinearLayout.LayoutParams.WRAP_CONTENT);
	}
	
	@Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
		View view = convertView;
		
		// Rows are recycled, so each branch below sets every view's state explicitly; otherwise a
		// reused row would keep the previous item's visibility and image.
		if (view == null)
		{
			view = layoutInflater.inflate(R.layout.booking_list_row, null);
		}
		
		final BookingListItem item = this.getItem(position);
		
		TextView textTitle = (TextView)view.findViewById(R.id.textViewTitle);
		textTitle.setText(item.getTitle());
		
		TextView textSubTitle = (TextView)view.findViewById(R.id.textViewSubTitle);
		textSubTitle.setText(item.getSubTitle());
		
		TextView textViewDistance = (TextView)view.findViewById(R.id.textViewDistance);
		textViewDistance.setText(item.getDistanceFormatted());
		
		TextView textViewStars = (TextView)view.findViewById(R.id.textViewStars);
		textViewStars.setText(item.getStarsText());
		
		TextView textViewPrice = (TextView)view.findViewById(R.id.textViewPrice);
		textViewPrice.setText(item.getPriceText());
		
		LinearLayout linearLayoutStars = (LinearLayout)view.findViewById(R.id.linearLayoutStars);		
		if (item.getLinearLayoutStars() != null)
		{
			// Removes every child except the last, which drops the star layout a recycled row
			// received from its previous item; with two children, count minus one is 1 and only
			// index 0 is removed.
			linearLayoutStars.removeViews(0, linearLayoutStars.getChildCount() - 1);
			// A view can have only one parent, and the same star layout moves between rows as they
			// recycle, so it is detached from its old row before addView.
			if (item.getLinearLayoutStars().getParent() != null)
				((ViewGroup)item.getLinearLayoutStars().getParent()).removeView(item.getLinearLayoutStars());
			linearLayoutStars.addView(item.getLinearLayoutStars(), 0);	
			linearLayoutStars.setVisibility(View.VISIBLE);
		}
		else
		{
			linearLayoutStars.setVisibility(View.GONE);
		}
		
		ImageView imageViewThumbnail = (ImageView)view.findViewById(R.id.imageViewThumbnail);		
		ImageView imageViewPlaceholder = (ImageView)view.findViewById(R.id.imageViewPlaceholder);	
		FrameLayout frameLayoutPrice = (FrameLayout)view.findViewById(R.id.frameLayoutPrice);
		
		if (item.isImageLoaded())
    	{
			if (item.getImageData() != null)
			{
				imageViewPlaceholder.setVisibility(View.GONE);
				imageViewThumbnail.setImageBitmap(
						BitmapFactory.decodeByteArray(
								item.getImageData(), 
								0, 
								item.getImageData().length));
				imageViewThumbnail.setVisibility(View.VISIBLE);
				
				frameLayoutPrice.setLayoutParams(layoutParamsWrapContent);
			}
			else
			{
				// Loaded with null data means the download failed; both images are hidden and the
				// price frame takes the whole space.
				imageViewThumbnail.setVisibility(View.GONE);
				imageViewPlaceholder.setVisibility(View.GONE);
				
				frameLayoutPrice.setLayoutParams(layoutParamsFillParent);
			}
    	}
    	else
    	{
			item.loadImage();
			imageViewThumbnail.setVisibility(View.GONE);
			imageViewPlaceholder.setVisibility(View.VISIBLE);
			
			frameLayoutPrice.setLayoutParams(layoutParamsWrapContent);
    	}
		
		return view;
    }
}
