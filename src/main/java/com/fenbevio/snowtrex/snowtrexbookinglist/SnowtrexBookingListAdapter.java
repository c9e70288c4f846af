/*
 * Builds each booking list row from a SnowtrexBookingListItem, reusing recycled row views when the
 * list supplies them. Each call shows or hides the flag, subtitle and thumbnail, tints the price
 * label with the item's colour, and rebuilds the star row. The currency and "from" text are the
 * same for the whole adapter, so they are written only when a row is first inflated. A thumbnail
 * that has not been loaded yet makes the row call the item's loadImage and show a placeholder;
 * once the background load makes the list redraw, getView runs again and takes the loaded branch.
 */
package com.fenbevio.snowtrex.snowtrexbookinglist;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.graphics.PorterDuff;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.TextView;

import com.fenbevio.R;
import com.fenbevio.adapter.BaseArrayAdapter;

import java.util.List;

public class SnowtrexBookingListAdapter extends BaseArrayAdapter<SnowtrexBookingListItem> {

	private LayoutInflater layoutInflater;
	private String currency;
	private String priceFrom;
	private int starSize;

	public SnowtrexBookingListAdapter(Context context, List<SnowtrexBookingListItem> objects, String currency, String priceFrom) {
		super(context, 0, objects);
		layoutInflater = LayoutInflater.from(context);
		this.currency = currency;
		this.priceFrom = priceFrom;
		// Converts 12 dp to whole pixels, rounding to nearest: at density 1.5 this is 18 + 0.5,
		// which gives 18 px, and at 2.625 it is 31.5 + 0.5, which gives 32 px.
		starSize = (int) (12 * context.getResources().getDisplayMetrics().density + 0.5f);
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			// Currency and "from" text are set only here because recycled rows already carry them.
			convertView = layoutInflater.inflate(R.layout.snowtrex_booking_list_row, null);
			TextView textViewPriceLabelCurrency = (TextView) convertView.findViewById(R.id.textViewPriceLabelCurrency);
			textViewPriceLabelCurrency.setText(currency);
			TextView textViewPriceFrom = (TextView) convertView.findViewById(R.id.textViewPriceFrom);
			textViewPriceFrom.setText(priceFrom);
		}
		SnowtrexBookingListItem snowtrexBookingListItem = getItem(position);
		// Flag
		ImageView flagView = (ImageView) convertView.findViewById(R.id.imageViewFlag);
		// A flag of -1 means the row has no flag; the else branch is needed so a recycled row does
		// not keep an earlier flag.
		if (snowtrexBookingListItem.getFlag() != -1) {
			flagView.setImageResource(snowtrexBookingListItem.getFlag());
			flagView.setVisibility(View.VISIBLE);
		} else {
			flagView.setVisibility(View.GONE);
		}
		// Title and subtitle
		TextView title = (TextView) convertView.findViewById(R.id.textViewTitle);
		title.setText(snowtrexBookingListItem.getTitle());
		TextView textViewSubTitle = (TextView) convertView.findViewById(R.id.textViewSubTitle);
		textViewSubTitle.setText(snowtrexBookingListItem.getSubTitle());
		// The subtitle must not be null. An empty subtitle hides its line and raises the title
		// from 14 to 16 dp, and both branches set size and visibility so recycled rows are reset.
		if (snowtrexBookingListItem.getSubTitle().length() == 0) {
			title.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
			textViewSubTitle.setVisibility(View.GONE);
		} else {
			title.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
			textViewSubTitle.setVisibility(View.VISIBLE);
		}
		// Thumbnail
		ImageView imageViewThumbnail = (ImageView) convertView.findViewById(R.id.imageViewThumbnail);
		ImageView imageViewPlaceHolder = (ImageView) convertView.findViewById(R.id.imageViewPlaceholder);
		// There are three states: loaded with bytes shows the decoded bitmap, loaded without bytes
		// (the fetch returned nothing) hides both views, and not loaded queues a fetch and shows
		// the placeholder.
		if (snowtrexBookingListItem.isImageLoaded()) {
			if (snowtrexBookingListItem.getImageData() != null) {
				imageViewPlaceHolder.setVisibility(View.GONE);
				// The bitmap is decoded from the stored bytes each time this row is bound.
				imageViewThumbnail.setImageBitmap(BitmapFactory.decodeByteArray(snowtrexBookingListItem.getImageData(), 0, snowtrexBookingListItem.getImageData().length));
				imageViewThumbnail.setVisibility(View.VISIBLE);
			} else {
				imageViewThumbnail.setVisibility(View.GONE);
				imageViewPlaceHolder.setVisibility(View.GONE);
			}
		} else {
			snowtrexBookingListItem.loadImage();
			imageViewThumbnail.setVisibility(View.GONE);
			imageViewPlaceHolder.setVisibility(View.VISIBLE);
		}
		// Price label
		ImageView imageViewPriceLabelLeft = (ImageView) convertView.findViewById(R.id.imageViewPriceLabelLeft);
		LinearLayout linearLayoutPriceLabel = (LinearLayout) convertView.findViewById(R.id.linearLayoutPriceLabel);
		ImageView imageViewPriceLabelRight = (ImageView) convertView.findViewById(R.id.imageViewPriceLabelRight);
		// One price colour tints both end caps with SRC_ATOP, fills the middle background and
		// colours the "from" text.
		imageViewPriceLabelLeft.setColorFilter(snowtrexBookingListItem.getPriceColor(), PorterDuff.Mode.SRC_ATOP);
		linearLayoutPriceLabel.setBackgroundColor(snowtrexBookingListItem.getPriceColor());
		imageViewPriceLabelRight.setColorFilter(snowtrexBookingListItem.getPriceColor(), PorterDuff.Mode.SRC_ATOP);
		TextView textViewPriceLabelPrice = (TextView) convertView.findViewById(R.id.textViewPriceLabelPrice);
		textViewPriceLabelPrice.setText(snowtrexBookingListItem.getPrice());
		TextView textViewPriceFrom = (TextView) convertView.findViewById(R.id.textViewPriceFrom);
		textViewPriceFrom.setTextColor(snowtrexBookingListItem.getPriceColor());
		// Stars
		LinearLayout linearLayoutStars = (LinearLayout) convertView.findViewById(R.id.linearLayoutStars);
		// Cleared first because a recycled row still holds the previous item's stars.
		linearLayoutStars.removeAllViews();
		if (snowtrexBookingListItem.getStarsCount() > 0) {
			int resourceId = -1;
			try {
				// Looks up the drawable by name through reflection, so star type "Star" resolves
				// the field icon_st_star; a missing field leaves -1 and no stars are drawn.
				resourceId = R.drawable.class.getField("icon_st_" + snowtrexBookingListItem.getStarsType().toLowerCase()).getInt(null);
			} catch (Exception e) {
				e.printStackTrace();
			}
			if (resourceId != -1) {
				LayoutParams layoutParams = new LayoutParams(starSize, starSize);
				// Draws the whole-star part, so a count of 3.5 gives 3 full icons.
				for (int i = 0; i < Math.floor(snowtrexBookingListItem.getStarsCount()); i++) {
					ImageView imageViewStar = (ImageView) layoutInflater.inflate(R.layout.image_view_star_snowtrex, null);
					imageViewStar.setLayoutParams(layoutParams);
					imageViewStar.setImageResource(resourceId);
					linearLayoutStars.addView(imageViewStar);
				}
				// The half star is detected from the float's text, so 3.5 prints as "3.5" and gets
				// one more icon, while 4.0 does not. If the half icon is not found, resourceId
				// still holds the full icon.
				if (String.valueOf(snowtrexBookingListItem.getStarsCount()).endsWith("5")) {
					try {
						resourceId = R.drawable.class.getField("icon_st_half_" + snowtrexBookingListItem.getStarsType().toLowerCase()).getInt(null);
					} catch (Exception e) {
						e.printStackTrace();
					}
					if (snowtrexBookingListItem.getStarsType().compareToIgnoreCase("flake") == 0) {
						// Only the "flake" half icon is drawn at half width; the other types keep
						// the square star size.
						layoutParams = new LayoutParams(starSize / 2, starSize);
					}
					ImageView imageViewStar = (ImageView) layoutInflater.inflate(R.layout.image_view_star_snowtrex, null);
					imageViewStar.setLayoutParams(layoutParams);
					imageViewStar.setImageResource(resourceId);
					linearLayoutStars.addView(imageViewStar);
				}
			}
		}
		return convertView;
	}

}
