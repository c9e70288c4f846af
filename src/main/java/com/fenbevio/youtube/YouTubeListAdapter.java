/*
 * Renders each row from a YouTubeListItem as a title plus a thumbnail area with three states.
 * Until isThumbnailLoaded is true a placeholder shows; once it is, stored image bytes are decoded
 * into the thumbnail view, and without bytes both images are hidden. LoadImagesTask changes these
 * item flags and calls notifyDataSetChanged, which redraws the rows through getView.
 */
package com.fenbevio.youtube;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.fenbevio.R;
import com.fenbevio.adapter.BaseArrayAdapter;

import java.util.List;

public class YouTubeListAdapter extends BaseArrayAdapter<YouTubeListItem> {

	// Variables
	private LayoutInflater layoutInflater;

	public YouTubeListAdapter(Context context, List<YouTubeListItem> objects) {
		// Resource id 0 is passed because getView inflates its own row layout.
		super(context, 0, objects);

		layoutInflater = LayoutInflater.from(context);
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {

		View view;

		// Reuse or inflate view
		if (convertView == null) {
			// Rows are inflated only when there is no recycled view; a reused view is fully reset
			// below, since every branch sets both image visibilities.
			view = layoutInflater.inflate(R.layout.you_tube_list_row, null);
		} else {
			view = convertView;
		}

		// Get item
		YouTubeListItem item = getItem(position);

		// Find views by ID
		TextView textTitle = (TextView) view.findViewById(R.id.textViewTitle);
		textTitle.setText(item.getTitle());

		ImageView imageViewThumbnail = (ImageView) view.findViewById(R.id.imageViewThumbnail);
		ImageView imageViewPlaceholder = (ImageView) view.findViewById(R.id.imageViewPlaceholder);

		// Thumbnail loaded?
		if (item.isThumbnailLoaded()) {
			// Yes
			if (item.getImageData() != null) {
				imageViewPlaceholder.setVisibility(View.GONE);
				// The bytes are decoded again on each getView call; no bitmap is kept.
				imageViewThumbnail.setImageBitmap(BitmapFactory.decodeByteArray(item.getImageData(), 0, item.getImageData().length));
				imageViewThumbnail.setVisibility(View.VISIBLE);
			} else {
				imageViewThumbnail.setVisibility(View.GONE);
				imageViewPlaceholder.setVisibility(View.GONE);
			}
		} else {
			imageViewThumbnail.setVisibility(View.GONE);
			imageViewPlaceholder.setVisibility(View.VISIBLE);
		}

		return view;
	}
}
