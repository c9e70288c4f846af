/*
 * Binds check-in items to list rows, showing at most listItemCount of them. Each row shows title,
 * subtitle, distance text and icon. Whether the item's sort distance is within checkInRadius,
 * whether it is checked in and whether a photo was taken decide which indicators show and which
 * action the row's button offers. The button calls back into CheckInList with the row position:
 * check in when in range and not checked in, take a photo when in range and checked in without
 * one, and share when checked in with a photo at any distance.
 */
package com.fenbevio.iatrophy;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fenbevio.R;

import java.util.List;

public class CheckInListAdapter extends ArrayAdapter<CheckInListItem> {
	private LayoutInflater layoutInflater;
	/**
	 * The same list handed to the superclass, kept here to bound getCount.
	 */
	private List<CheckInListItem> objects;
	/**
	 * listItemCount caps the rows shown; checkInRadius is compared directly with each item's
	 * distanceSort, so both must use the same unit.
	 */
	private int listItemCount, checkInRadius;
	private CheckInList checkInList;
	
	public CheckInListAdapter(Context context, List<CheckInListItem> objects, int listItemCount, int checkInRadius, CheckInList checkInList) {
		super(context, 0, objects);
		layoutInflater = LayoutInflater.from(context);
		this.objects = objects;
		this.listItemCount = listItemCount;
		this.checkInRadius = checkInRadius;
		this.checkInList = checkInList;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		View view = convertView;
		if (view == null) {
			// Rows are recycled, so every branch below sets the checkmark, button and distance
			// visibility, because a reused row may still show another item's state.
			view = layoutInflater.inflate(R.layout.check_in_list_row, null);
		}

		CheckInListItem checkInListItem = getItem(position);

		TextView titleTextView = (TextView)view.findViewById(R.id.textViewTitle);
		titleTextView.setText(checkInListItem.getTitle());

		TextView subtitleTextView = (TextView)view.findViewById(R.id.textViewSubtitle);
		subtitleTextView.setText(checkInListItem.getSubtitle());
		
		TextView distanceTextView = (TextView)view.findViewById(R.id.textViewDistance);
		distanceTextView.setText(checkInListItem.getDistance());
		
		ImageView iconImageView = (ImageView)view.findViewById(R.id.imageViewIcon);
		iconImageView.setImageResource(checkInListItem.getIcon());
		
		FrameLayout frameLayoutDefault = (FrameLayout)view.findViewById(R.id.frameLayoutDefault);
		// A non-empty type gives the selectable background and an empty type the plain one.
		if (checkInListItem.getType().length() != 0) {
			frameLayoutDefault.setBackgroundResource(R.drawable.it_list_item_selector);
		} else {
			frameLayoutDefault.setBackgroundResource(R.drawable.it_list_item_normal);
		}
		
		// The test is inclusive: with radius 100, an item whose distanceSort is exactly 100 counts
		// as in range.
		if (checkInListItem.getDistanceSort() <= checkInRadius) {
			TextView textViewDistance = (TextView)view.findViewById(R.id.textViewDistance);
			textViewDistance.setVisibility(View.GONE);
			
			if (!checkInListItem.getCheckedIn()) {
				ImageView imageViewCheckmark = (ImageView)view.findViewById(R.id.imageViewCheckmark);
				imageViewCheckmark.setVisibility(View.GONE);

				// The three icons are reordered for each state, and the leading icon matches the
				// button's action: pushpin to check in, photo to take a photo, share to share.
				ImageView imageView1 = (ImageView)view.findViewById(R.id.imageView1);
				imageView1.setImageResource(R.drawable.icon_pushpin);
				
				ImageView imageView2 = (ImageView)view.findViewById(R.id.imageView2);
				imageView2.setImageResource(R.drawable.icon_photo);
				
				ImageView imageView3 = (ImageView)view.findViewById(R.id.imageView3);
				imageView3.setImageResource(R.drawable.icon_share);
				
				LinearLayout linearLayoutButton = (LinearLayout)view.findViewById(R.id.linearLayoutButton);
				linearLayoutButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						// Uses the position captured at bind time; setting a listener replaces the
						// one left from the row's earlier binding.
						checkInList.checkInMethod(position);
					}
				});
				linearLayoutButton.setVisibility(View.VISIBLE);
			} else {
				ImageView imageViewCheckmark = (ImageView)view.findViewById(R.id.imageViewCheckmark);
				imageViewCheckmark.setVisibility(View.VISIBLE);

				// In range and checked in: a photo already taken offers sharing, otherwise taking
				// a photo.
				if (checkInListItem.getPhotoTaken()) {
					ImageView imageView1 = (ImageView)view.findViewById(R.id.imageView1);
					imageView1.setImageResource(R.drawable.icon_share);
					
					ImageView imageView2 = (ImageView)view.findViewById(R.id.imageView2);
					imageView2.setImageResource(R.drawable.icon_pushpin);
					
					ImageView imageView3 = (ImageView)view.findViewById(R.id.imageView3);
					imageView3.setImageResource(R.drawable.icon_photo);
					
					LinearLayout linearLayoutButton = (LinearLayout)view.findViewById(R.id.linearLayoutButton);
					linearLayoutButton.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View view) {
							checkInList.shareMethod(position);
						}
					});
					linearLayoutButton.setVisibility(View.VISIBLE);
				} else {
					ImageView imageView1 = (ImageView)view.findViewById(R.id.imageView1);
					imageView1.setImageResource(R.drawable.icon_photo);
					
					ImageView imageView2 = (ImageView)view.findViewById(R.id.imageView2);
					imageView2.setImageResource(R.drawable.icon_share);
					
					ImageView imageView3 = (ImageView)view.findViewById(R.id.imageView3);
					imageView3.setImageResource(R.drawable.icon_pushpin);
					
					LinearLayout linearLayoutButton = (LinearLayout)view.findViewById(R.id.linearLayoutButton);
					linearLayoutButton.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View view) {
							checkInList.takePhotoMethod(position);
						}
					});
					linearLayoutButton.setVisibility(View.VISIBLE);
				}
			}
		} else {
			// Out of range, checking in and taking a photo are not offered; only an item already
			// checked in with a photo gets a button, which shares.
			if (!checkInListItem.getCheckedIn()) {
				ImageView imageViewCheckmark = (ImageView)view.findViewById(R.id.imageViewCheckmark);
				imageViewCheckmark.setVisibility(View.GONE);
				
				LinearLayout linearLayoutButton = (LinearLayout)view.findViewById(R.id.linearLayoutButton);
				linearLayoutButton.setVisibility(View.GONE);
				
				TextView textViewDistance = (TextView)view.findViewById(R.id.textViewDistance);
				textViewDistance.setVisibility(View.VISIBLE);
			} else {
				ImageView imageViewCheckmark = (ImageView)view.findViewById(R.id.imageViewCheckmark);
				imageViewCheckmark.setVisibility(View.VISIBLE);

				if (checkInListItem.getPhotoTaken()) {
					TextView textViewDistance = (TextView)view.findViewById(R.id.textViewDistance);
					textViewDistance.setVisibility(View.GONE);

					ImageView imageView1 = (ImageView)view.findViewById(R.id.imageView1);
					imageView1.setImageResource(R.drawable.icon_share);
					
					ImageView imageView2 = (ImageView)view.findViewById(R.id.imageView2);
					imageView2.setImageResource(R.drawable.icon_pushpin);
					
					ImageView imageView3 = (ImageView)view.findViewById(R.id.imageView3);
					imageView3.setImageResource(R.drawable.icon_photo);
					
					LinearLayout linearLayoutButton = (LinearLayout)view.findViewById(R.id.linearLayoutButton);
					linearLayoutButton.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View view) {
							checkInList.shareMethod(position);
						}
					});
					linearLayoutButton.setVisibility(View.VISIBLE);
				} else {
					// Checked in without a photo but out of range, so no action is offered and the
					// distance text shows instead.
					LinearLayout linearLayoutButton = (LinearLayout)view.findViewById(R.id.linearLayoutButton);
					linearLayoutButton.setVisibility(View.GONE);
					
					TextView textViewDistance = (TextView)view.findViewById(R.id.textViewDistance);
					textViewDistance.setVisibility(View.VISIBLE);
				}
			}
		}
		
		return view;
	}

	@Override
	public int getCount() {
		// With 30 items and listItemCount 10, 10 rows show; with 4 items, 4 rows show.
		return Math.min(objects.size(), listItemCount);
	}
}
