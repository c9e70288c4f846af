/*
 * Binds photo items to rows showing a thumbnail and a select toggle, and caps the number of
 * selected items at maxCount. The running count starts from the items already marked selected when
 * the adapter is built. Each toggle updates that count, the row icon and the item's flag together.
 * A toggle past the limit is refused with a custom toast.
 */
package com.branofen.dialog;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import fenbevio.branofen.R;

import java.util.List;

public class DialogPhotosListAdapter extends ArrayAdapter<DialogPhotosListItem> {
	
	private LayoutInflater layoutInflater;
	private View layoutToast;
	private Context context;
	/**
	 * count is the number of currently selected items, which is checked against maxCount on every
	 * new selection.
	 */
	private int maxCount = 5, count = 0;

	public DialogPhotosListAdapter(Context context, List<DialogPhotosListItem> objects) {
		
		super(context, 0, objects);
		layoutInflater = LayoutInflater.from(context);
		this.context = context;
		// The cast means the context must be an Activity. The toast layout is inflated once here
		// and reused by every showToast call.
		layoutToast = layoutInflater.inflate(R.layout.it_layout_toast, (ViewGroup)((Activity)context).findViewById(R.id.frameLayoutRoot));
		// Items preselected by the caller count toward the limit. With 2 preselected, only 3 more
		// can be added.
		for (int i = 0; i < objects.size(); i++) {
			if (objects.get(i).isSelected()) {
				count++;
			}
		}
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
		View view = null;
		
		// A recycled row still shows its previous item, so the thumbnail, icon and listener are
		// all set again below for the current item.
		if (convertView != null) {
			view = convertView;
		}
		else {
			view = layoutInflater.inflate(R.layout.it_dialog_photos_list_row, null);
		}
		
		final DialogPhotosListItem item = getItem(position);
		
		ImageView imageViewThumbnail = (ImageView)view.findViewById(R.id.imageViewThumbnail);
		imageViewThumbnail.setImageBitmap(item.getThumbnail());
		
		final ImageButton imageButtonSelect = (ImageButton)view.findViewById(R.id.imageButtonSelect);
		
		// Both branches set the icon, so a recycled row never keeps a check mark from another
		// item.
		if (item.isSelected()) {
			imageButtonSelect.setImageResource(R.drawable.icon_ok);
		}
		else {
			imageButtonSelect.setImageDrawable(null);
		}
		// A new listener is attached on each bind, so it closes over the item at this position.
		imageButtonSelect.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				if (item.isSelected()) {
					count--;
					imageButtonSelect.setImageDrawable(null);
					item.setSelected(false);
				}
				else {
					// With count at 5, the check is 6 <= 5, which is false, so the toast is shown
					// and nothing changes. Deselecting always succeeds, so the count drops back
					// under the cap.
					if (count + 1 <= maxCount) {
						count++;
						imageButtonSelect.setImageResource(R.drawable.icon_ok);
						item.setSelected(true);
					}
					else {
						showToast(context.getResources().getString(R.string.it_you_can_not_send_more_than_5_photos));
					}
				}
			}
		});
		
		return view;
	}
	
	private void showToast(String message) {
		
		// Reuses the single inflated toast layout, replacing its text for each message.
		TextView textView = (TextView)layoutToast.findViewById(R.id.textView);
		textView.setText(message);
		Toast toast = new Toast(context);
		toast.setDuration(Toast.LENGTH_LONG);
		toast.setView(layoutToast);
		toast.show();
	}
}
