/*
 * Shows a map item's title and snippet in a themed dialog. When the item has a url, the dialog
 * body becomes a button that opens the screen TypeManager builds for the item's type.
 * ItemizedOverlayCustom creates the dialog after enlarging the tapped pin. Both ways of closing it
 * here, a successful click or the back key, call restorePin on that overlay so the small marker
 * returns.
 */
package com.fenbevio.overlay;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.maps.OverlayItem;
import com.fenbevio.R;
import com.fenbevio.booking.Offer;
import com.fenbevio.manager.TypeManager;
import com.fenbevio.statistics.MapActivityStatistics;

import java.util.List;

public class DialogItemizedOverlay extends Dialog {
	
	private ItemizedOverlayCustom itemizedOverlay;
	private OverlayItem overlayItem;
	private Intent intent;
	private LinearLayout linearLayout;
	private TextView textViewTitle;
	private TextView textViewSubTitle;
	
	public DialogItemizedOverlay(final Context context, int theme, final ItemizedOverlayCustom itemizedOverlay, OverlayItem overlayItem, final String url, final String type, final String bookingRequest, final List<Offer> offers) {
		super(context, theme);
		setContentView(R.layout.dialog_itemized_overlay);
		// Stretches the window to full width and lets the content decide the height.
		getWindow().setLayout(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        
		// initialize elements
		linearLayout = (LinearLayout)findViewById(R.id.linearLayout);
        textViewTitle = (TextView)findViewById(R.id.textViewTitle);
        textViewSubTitle = (TextView)findViewById(R.id.textViewSubTitle);
        
        // set text
        textViewTitle.setText(overlayItem.getTitle());
        // With no snippet the subtitle is hidden and the title is raised to 16dip so it fills the
        // dialog alone.
        if(overlayItem.getSnippet() == null || overlayItem.getSnippet().length() == 0) {
        	textViewTitle.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
        	textViewSubTitle.setVisibility(View.GONE);
        } else {
        	textViewSubTitle.setText(overlayItem.getSnippet());
        }
        
        this.itemizedOverlay = itemizedOverlay;
        this.overlayItem = overlayItem;
        
        // set listener
        if(url.length() == 0) {
        	((ImageView)findViewById(R.id.imageView)).setVisibility(View.GONE);
    		linearLayout.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.dialog_itemized_overlay_normal));
        } else {
	        linearLayout.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The intent is built only when the dialog is clicked, and the two -1
					// arguments are passed through as they are. A null intent leaves the dialog
					// open and the pin enlarged.
					intent = TypeManager.getInstance(context).getIntent(type, url, bookingRequest, -1, -1, offers);
					if(intent != null) {
						// When the intent carries this flag, the hosting activity is told to skip
						// its restart counting before the new screen starts; that activity must be
						// a MapActivityStatistics.
						if(intent.getExtras() != null && intent.getExtras().getBoolean("ignoreOnRestartForCount")) {
							((MapActivityStatistics)context).setIgnoreOnRestartForCount();
							context.startActivity(intent);
							dismiss();
							itemizedOverlay.restorePin(DialogItemizedOverlay.this.overlayItem);
						} else {
							context.startActivity(intent);
							dismiss();
							itemizedOverlay.restorePin(DialogItemizedOverlay.this.overlayItem);
						}
					}
				}
	        });
        }
	}
	
	@Override
	public void onBackPressed() {
		// Back closes the dialog without a click, so the pin is restored here as well.
		super.onBackPressed();
		itemizedOverlay.restorePin(overlayItem);
	}
	
}
