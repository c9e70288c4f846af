/*
 * Binds each AchievementsListItem to a row view, reusing convertView when one is given. The title
 * is always set and the subtitle is hidden when null. The icon stays invisible while its download
 * is pending, is hidden if the download finished with no data, and is otherwise decoded from the
 * stored bytes on every bind. An invalid marker appears only for items that have an id and are not
 * valid.
 */
package com.branofen.achievements;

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

public class AchievementsListAdapter extends ArrayAdapter<AchievementsListItem> {
	private LayoutInflater layoutInflater;
	
	public AchievementsListAdapter(Context context, List<AchievementsListItem> objects) {
		// Resource id 0 because getView inflates its own row layout and never uses the default
		// one.
		super(context, 0, objects);
		layoutInflater = LayoutInflater.from(context);
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View singleView = convertView;
		
		if(singleView == null) {
			singleView = layoutInflater.inflate(R.layout.it_achievements_list_row, null);
		}
		
		AchievementsListItem achievementsListItem = getItem(position);
		
		//set the title
		TextView textViewTitle = (TextView)singleView.findViewById(R.id.textViewTitle);
		textViewTitle.setText(achievementsListItem.getTitle());
		
		//set the subtitle
		TextView textViewSubtitle = (TextView)singleView.findViewById(R.id.textViewSubtitle);
		if(achievementsListItem.getSubtitle() != null) {
			textViewSubtitle.setText(achievementsListItem.getSubtitle());
			textViewSubtitle.setVisibility(TextView.VISIBLE);
		}
		else {
			textViewSubtitle.setVisibility(TextView.GONE);
		}
		
		//set the image icon
		ImageView imageViewIcon = (ImageView)singleView.findViewById(R.id.imageViewIcon);
		if(achievementsListItem.isImageLoaded() == true) {
			if(achievementsListItem.getImageData() != null) {
				// The bytes are decoded again each time the row is bound; no bitmap is kept on the
				// item.
				imageViewIcon.setImageBitmap(BitmapFactory.decodeByteArray(achievementsListItem.getImageData(), 0, achievementsListItem.getImageData().length));
				imageViewIcon.setVisibility(ImageView.VISIBLE);
			}
			else {
				imageViewIcon.setVisibility(ImageView.GONE);
			}
		}
		else {
			// INVISIBLE keeps the icon's space while it loads, so rows do not shift when it
			// arrives.
			imageViewIcon.setVisibility(ImageView.INVISIBLE);
		}
		
		//set the invalid icon
		ImageView imageViewInvalid = (ImageView)singleView.findViewById(R.id.imageViewInvalid);
		// Items with id -1 never show the marker, even though their valid flag defaults to false.
		if(achievementsListItem.isValid() == false && achievementsListItem.getId() != -1) {
			imageViewInvalid.setVisibility(ImageView.VISIBLE);
		}
		else {
			imageViewInvalid.setVisibility(ImageView.GONE);
		}

		return singleView;
	}
}
