package com.fenbevio.infowindow;

import android.content.Context;
import android.support.v4.app.FragmentActivity;
import android.util.TypedValue;
import android.view.View;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;
import com.fenbevio.R;

/**
 * Supplies a single inflated view that is reused for every marker. Whatever state render leaves on
 * it carries over to the next marker.
 */
public class InfoWindowAdapterCustom implements GoogleMap.InfoWindowAdapter {

	private View infoWindow;
	private boolean showArrow;
	private float titleTextSize;

	public InfoWindowAdapterCustom(Context context, boolean showArrow) {
		// The context must be a FragmentActivity; any other context fails this cast.
		infoWindow = ((FragmentActivity) context).getLayoutInflater().inflate(R.layout.frame_layout_info_window, null);
		titleTextSize = ((TextView) infoWindow.findViewById(R.id.textViewTitle)).getTextSize();
		
		this.showArrow = showArrow;
	}

	@Override
	public View getInfoWindow(Marker marker) {

		// check if title is valid
		if (marker.getTitle() == null || (marker.getTitle() != null && marker.getTitle().length() == 0))
			return null;

		// perform rendering
		render(marker);

		// return the info window
		return infoWindow;
	}

	/**
	 * Returning null here means the default contents are used whenever getInfoWindow also returns
	 * null.
	 */
	@Override
	public View getInfoContents(Marker marker) {
		return null;
	}

	private void render(Marker marker) {
		TextView textView = (TextView) infoWindow.findViewById(R.id.textViewTitle);
		textView.setText(marker.getTitle());
		// When a snippet is present, the title size is reset and the snippet is made visible
		// again, so a marker shown earlier without a snippet leaves no larger title or hidden
		// snippet in the shared view.
		if (marker.getSnippet() != null && marker.getSnippet().length() != 0) {
			textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, titleTextSize);
			textView = (TextView) infoWindow.findViewById(R.id.textViewSnippet);
			textView.setText(marker.getSnippet());
			textView.setVisibility(View.VISIBLE);
		}
		else {
			// title is more important - configure it as larger font
			textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
			// no snippet - hide it
			TextView textViewSnippet = (TextView) infoWindow.findViewById(R.id.textViewSnippet);
			textViewSnippet.setVisibility(View.GONE);
		}

		// show arrow
		if (showArrow == true) {
			View imageViewArrow = infoWindow.findViewById(R.id.imageViewArrow);
			imageViewArrow.setVisibility(View.VISIBLE);
		}
	}
}
