/*
 * Builds each list row from a SnowtrexListItem: a title with an optional subtitle, a thumbnail or
 * placeholder, and a price label tinted with the item's colour. Rows are recycled through
 * convertView, so every per-item property is set again on each call. The feed-wide currency and
 * priceFrom texts are written only when a row is first inflated. Thumbnails not yet fetched are
 * requested through the item's loadImage.
 */
package com.fenbevio.snowtrex.snowtrexlist;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.graphics.PorterDuff;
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

public class SnowtrexListAdapter extends BaseArrayAdapter<SnowtrexListItem>
{
	private LayoutInflater layoutInflater;
	private String currency;
	private String priceFrom;
	
	public SnowtrexListAdapter(Context context, List<SnowtrexListItem> objects, String currency, String priceFrom)
	{
		super(context, 0, objects);
		layoutInflater = LayoutInflater.from(context);
		this.currency = currency;
		this.priceFrom = priceFrom;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		View view = convertView;
		if (convertView == null)
		{
		    // Currency and priceFrom are the same for every row, so writing them once at inflation
		    // is enough and they survive recycling.
		    view = layoutInflater.inflate(R.layout.snowtrex_list_row, null);
		    
		    TextView textView = (TextView)view.findViewById(R.id.textViewPriceLabelCurrency);
		    textView.setText(currency);
		    
		    TextView textView2 = (TextView)view.findViewById(R.id.textViewPriceFrom);
		    textView2.setText(priceFrom);
		}

		SnowtrexListItem item = getItem(position);
		
		TextView textViewTitle = (TextView)view.findViewById(R.id.textViewTitle);
		textViewTitle.setText(item.getTitle());
		
		TextView textViewSubTitle = (TextView)view.findViewById(R.id.textViewSubTitle);
		textViewSubTitle.setText(item.getSubTitle());
		// Without a subtitle, the title takes 16dip and the subtitle leaves the layout. Both
		// branches must set both views, because a recycled row may carry the other state.
		if (item.getSubTitle().length() == 0)
		{
			// Set the textViewTitle's text size in DIP.
			textViewTitle.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
			textViewSubTitle.setVisibility(View.GONE);
		}
		else
		{
			// Set the textViewTitle's text size in DIP.
			textViewTitle.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
			textViewSubTitle.setVisibility(View.VISIBLE);
		}
		
		ImageView imageViewThumbnail = (ImageView)view.findViewById(R.id.imageViewThumbnail);
		ImageView imageViewPlaceHolder = (ImageView)view.findViewById(R.id.imageViewPlaceholder);		
		// Loaded with bytes shows the decoded thumbnail. Loaded without bytes, when the download
		// returned nothing, hides both views. Not yet loaded queues the download and shows the
		// placeholder until a later redraw.
		if (item.isImageLoaded())
		{
			if (item.getImageData() != null)
			{
				imageViewPlaceHolder.setVisibility(View.GONE);
				imageViewThumbnail.setImageBitmap(BitmapFactory.decodeByteArray(item.getImageData(), 0, item.getImageData().length));
				imageViewThumbnail.setVisibility(View.VISIBLE);
			}
			else
			{
				imageViewThumbnail.setVisibility(View.GONE);
				imageViewPlaceHolder.setVisibility(View.GONE);
			}
		}
		else
		{
			item.loadImage();
			imageViewThumbnail.setVisibility(View.GONE);
			imageViewPlaceHolder.setVisibility(View.VISIBLE);
		}
		
		ImageView imageViewPriceLabelLeft = (ImageView)view.findViewById(R.id.imageViewPriceLabelLeft);
		LinearLayout linearLayoutPriceLabel = (LinearLayout)view.findViewById(R.id.linearLayoutPriceLabel);
		ImageView imageViewPriceLabelRight = (ImageView)view.findViewById(R.id.imageViewPriceLabelRight);

		// SRC_ATOP tints only the opaque pixels of the two end images, so they match the colour
		// filling the label's middle.
		imageViewPriceLabelLeft.setColorFilter(item.getPriceColor(), PorterDuff.Mode.SRC_ATOP);
		linearLayoutPriceLabel.setBackgroundColor(item.getPriceColor());
		imageViewPriceLabelRight.setColorFilter(item.getPriceColor(), PorterDuff.Mode.SRC_ATOP);
		
		TextView textViewPriceLabelPrice = (TextView)view.findViewById(R.id.textViewPriceLabelPrice);
		textViewPriceLabelPrice.setText(item.getPrice());
		TextView textViewPriceFrom = (TextView)view.findViewById(R.id.textViewPriceFrom);
		textViewPriceFrom.setTextColor(item.getPriceColor());
		
		return view;
	}
}
