/*
 * Renders SkiDaysListItemSharedLibrary items in the same three-panel row as the plain list
 * adapter: a default track panel, an unsent panel and a divider panel, chosen from the item's
 * unsent and divider flags. The default panel adds a track-type icon and three generic value
 * slots, each an optional icon plus text, so the row does not fix which quantities it shows. Icon
 * fields hold drawable resource ids, with -1 meaning no icon. Recycled rows are reset by setting
 * every visibility and background explicitly in each branch.
 */
package com.branofen.skidays;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import fenbevio.branofen.R;

import java.util.List;

public class SkiDaysListAdapterSharedLibrary extends ArrayAdapter<SkiDaysListItemSharedLibrary> {

	private LayoutInflater layoutInflater = null;
	
	public SkiDaysListAdapterSharedLibrary(Context context, List<SkiDaysListItemSharedLibrary> objects) {
		super(context, 0, objects);
		layoutInflater = LayoutInflater.from(context);
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = convertView; //Reuse view object
		
		// A row is inflated from the shared-library layout only when no recycled row is passed in.
		if (view == null)
			view = layoutInflater.inflate(R.layout.it_ski_days_list_row_shared_library, null);
		
		SkiDaysListItemSharedLibrary item = getItem(position);
		
		// Divider rows are only recognized among unsent items; a divider item whose unsent flag is
		// false renders as a normal track row.
		if (!item.isUnsent()) {
			
			view.findViewById(R.id.frameLayoutUnsent).setVisibility(View.GONE);
			view.findViewById(R.id.frameLayoutDivider).setVisibility(View.GONE);
			view.findViewById(R.id.frameLayoutDefault).setVisibility(View.VISIBLE);

			ImageView imageView = (ImageView) view.findViewById(R.id.imageViewTrackType);
			// A track-type icon of -1 hides the image view, and it must be set to GONE here
			// because a recycled row may still show the previous item's icon.
			if (item.getTrackTypeIcon() != -1) {
				imageView.setImageResource(item.getTrackTypeIcon());
				imageView.setVisibility(View.VISIBLE);
			}
			else imageView.setVisibility(View.GONE);
			
			TextView textView = (TextView) view.findViewById(R.id.textViewResortName);
			textView.setText(item.getResortName());
			// An empty resort name hides the name line; a null name would fail at length().
			if (item.getResortName().length() != 0) textView.setVisibility(View.VISIBLE);
			else textView.setVisibility(View.GONE);
			
			// Once the geometry is processed, the start date and the three value slots are shown;
			// before that, an in-progress label replaces the values.
			if (item.isGeometryProcessed()) {
				
				view.findViewById(R.id.textViewInProgress).setVisibility(View.GONE);
				view.findViewById(R.id.linearLayoutValues).setVisibility(View.VISIBLE);
				
				textView = (TextView) view.findViewById(R.id.textViewStartdate);
				textView.setText(item.getStartdate());
				
				// An icon id of -1 hides that value's image, while its text is always set.
				if (item.getIcon1() != -1) {
					imageView = (ImageView) view.findViewById(R.id.imageViewValue1);
					imageView.setImageResource(item.getIcon1());
					imageView.setVisibility(View.VISIBLE);
				}
				else view.findViewById(R.id.imageViewValue1).setVisibility(View.GONE);
				textView = (TextView) view.findViewById(R.id.textViewValue1);
				textView.setText(item.getText1());

				if (item.getIcon2() != -1) {
					imageView = (ImageView) view.findViewById(R.id.imageViewValue2);
					imageView.setImageResource(item.getIcon2());
					imageView.setVisibility(View.VISIBLE);
				}
				else view.findViewById(R.id.imageViewValue2).setVisibility(View.GONE);
				textView = (TextView) view.findViewById(R.id.textViewValue2);
				textView.setText(item.getText2());

				if (item.getIcon3() != -1) {
					imageView = (ImageView) view.findViewById(R.id.imageViewValue3);
					imageView.setImageResource(item.getIcon3());
					imageView.setVisibility(View.VISIBLE);
				}
				else view.findViewById(R.id.imageViewValue3).setVisibility(View.GONE);
				textView = (TextView) view.findViewById(R.id.textViewValue3);
				textView.setText(item.getText3());
			} else {
				
				view.findViewById(R.id.linearLayoutValues).setVisibility(View.GONE);
				view.findViewById(R.id.textViewInProgress).setVisibility(View.VISIBLE);

				textView = (TextView) view.findViewById(R.id.textViewStartdate);
				textView.setText(item.getStartdate());
				
			}
			
			// The photo marker's visibility is set both ways so that a recycled row does not keep
			// it.
			if (item.hasPhotos()) view.findViewById(R.id.imageViewPhoto).setVisibility(View.VISIBLE);
			else view.findViewById(R.id.imageViewPhoto).setVisibility(View.GONE);
			
		} else {

			if (!item.isDivider()) {
				
				view.findViewById(R.id.frameLayoutDefault).setVisibility(View.GONE);
				view.findViewById(R.id.frameLayoutDivider).setVisibility(View.GONE);
				view.findViewById(R.id.frameLayoutUnsent).setVisibility(View.VISIBLE);
				
				TextView textView = (TextView) view.findViewById(R.id.textViewStartdateUnsent);
				textView.setText(item.getStartdate());
				
			} else {
				
				view.findViewById(R.id.frameLayoutDefault).setVisibility(View.GONE);
				view.findViewById(R.id.frameLayoutUnsent).setVisibility(View.GONE);
				FrameLayout frameLayout = (FrameLayout) view.findViewById(R.id.frameLayoutDivider);
				frameLayout.setVisibility(View.VISIBLE);
				
				TextView textView = (TextView) view.findViewById(R.id.textViewText);
				// A labelled divider uses the list_item_normal drawable as its background, and an
				// unlabelled one is transparent.
				if (item.getResortName().length() != 0) {
					textView.setText(item.getResortName()); 
					textView.setVisibility(View.VISIBLE);
					frameLayout.setBackgroundResource(R.drawable.list_item_normal);
				} else {
					textView.setVisibility(View.GONE);
					frameLayout.setBackgroundColor(Color.TRANSPARENT);
				}
				
			}
			
		}
				
		return view;
		
	}

}
