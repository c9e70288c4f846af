/*
 * Binds each FriendsListItem to a row showing a username, an optional last-update line and an
 * optional icon. getView reuses the recycled row when given, otherwise inflates the row layout,
 * then sets text and visibility from the item at that position; icon bytes stored on the item are
 * decoded on every bind.
 */
package com.branofen.friends;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import fenbevio.branofen.R;

import java.util.List;

public class FriendsListAdapter extends ArrayAdapter<FriendsListItem> {

	private LayoutInflater layoutInflater;

	/**
	 * Constructor
	 * 
	 * @param context
	 * @param objects
	*/
	public FriendsListAdapter(Context context, List<FriendsListItem> objects) {

		super(context, 0, objects);

		layoutInflater = LayoutInflater.from(context);
	}

	@Override
	public View getView(int position, View view, ViewGroup viewGroup) {

		View row = view;

		// Recycled rows keep the text and visibility of their previous item, which is why every
		// branch below sets visibility explicitly.
		if (row == null) {

			row = layoutInflater.inflate(R.layout.it_friends_list_row, null);
		}

		FriendsListItem friendsListItem = getItem(position);

		TextView textViewUsername = (TextView) row.findViewById(R.id.textViewUsername);

		textViewUsername.setText(friendsListItem.getUsername());

		TextView textViewLastLocationUpdate = (TextView) row.findViewById(R.id.textViewLastLocationUpdate);

		textViewLastLocationUpdate.setText(friendsListItem.getLastLocationUpdate());

		// Update "5 min" and distance "2 km" give "5 min (2 km)"; an empty update string hides the
		// line even when a distance exists.
		if (friendsListItem.getLastLocationUpdate().length() != 0 && friendsListItem.getDistance().length() != 0) {

			textViewLastLocationUpdate.setText(friendsListItem.getLastLocationUpdate() + " (" + friendsListItem.getDistance() + ")");

			textViewLastLocationUpdate.setVisibility(View.VISIBLE);
		}
		else if (friendsListItem.getLastLocationUpdate().length() != 0) {

			textViewLastLocationUpdate.setText(friendsListItem.getLastLocationUpdate());

			textViewLastLocationUpdate.setVisibility(View.VISIBLE);
		}
		else {

			textViewLastLocationUpdate.setVisibility(View.GONE);
		}

		ImageView imageViewIcon = (ImageView) row.findViewById(R.id.imageViewIcon);

		// Not yet loaded keeps the icon's space as INVISIBLE, loaded without bytes collapses it
		// with GONE, loaded with bytes shows the decoded bitmap.
		if (friendsListItem.isImageLoaded()) {

			if (friendsListItem.getImageData() != null) {

				imageViewIcon.setImageBitmap(BitmapFactory.decodeByteArray(friendsListItem.getImageData(), 0, friendsListItem.getImageData().length));

				imageViewIcon.setVisibility(View.VISIBLE);
			}
			else {

				imageViewIcon.setVisibility(View.GONE);
			}
		}
		else {

			imageViewIcon.setVisibility(View.INVISIBLE);
		}

		return row;
	}
}
