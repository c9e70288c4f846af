/*
 * Binds IbexRoutesListItem entries to rows of a list. It reuses or inflates a row layout, copies
 * the item's preformatted title, length, duration and altitude strings into text views, and shows
 * an optional pictogram on a rounded coloured or default background. The thumbnail area depends on
 * the item's load state, and getView starts the item's background download the first time it sees
 * an unloaded item.
 */
package com.fenbevio.ibexroutes;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PorterDuff;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RoundRectShape;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fenbevio.R;
import com.fenbevio.adapter.BaseArrayAdapter;

import java.util.List;

/**
 * ListAdapter class for IbexRoutes list view
 */
public class IbexRoutesListAdapter extends BaseArrayAdapter<IbexRoutesListItem>{
	/** LayoutInflator */
	private LayoutInflater layoutInflater;
	
	/** Resources */
	private Resources resources;
	
	/** Radius */
	private float radius;
	
	/** Class constructor */
	public IbexRoutesListAdapter(Context context, List<IbexRoutesListItem> objects) {
		// getView below inflates its own row layout, so no layout resource id is given here.
		super(context, 0, objects);
		
		layoutInflater = LayoutInflater.from(context);
		
		resources = context.getResources();
		float density = resources.getDisplayMetrics().density;
		// Converts 2 dp to whole pixels, rounding to nearest: at density 1.5, 2*1.5+0.5 = 3.5
		// truncates to 3.
		radius = (int) (2.0f * density + 0.5f);		
	}
	
	/** Method called to create / show a particular row */
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = convertView;
		
		// A recycled row still holds the previous item's values, so every view below is set or
		// hidden on each call.
		if(view == null) {
			view = layoutInflater.inflate(R.layout.ibex_routes_list_row, null);
		}
		
		IbexRoutesListItem ibexRoutesListItem = getItem(position);
		
		TextView textViewTitle = (TextView) view.findViewById(R.id.textViewTitle);
		textViewTitle.setText(ibexRoutesListItem.getTitle());	
		
		TextView textViewLength = (TextView) view.findViewById(R.id.textViewLength);
		textViewLength.setText(ibexRoutesListItem.getLengthFormatted());
		
		TextView textViewDuration = (TextView) view.findViewById(R.id.textViewDuration);
		textViewDuration.setText(ibexRoutesListItem.getDurationFormatted());
		
		TextView textViewAltitudeUp = (TextView) view.findViewById(R.id.textViewAltitudeUp);
		textViewAltitudeUp.setText(ibexRoutesListItem.getAltitudeUpFormatted());
		
		TextView textViewAltitudeDown = (TextView) view.findViewById(R.id.textViewAltitudeDown);
		textViewAltitudeDown.setText(ibexRoutesListItem.getAltitudeDownFormatted());
		
		LinearLayout linearLayoutPicto = (LinearLayout) view.findViewById(R.id.linearLayoutPicto);
		if(ibexRoutesListItem.isIconAvailable()){
			ImageView imageViewPicto  = (ImageView) view.findViewById(R.id.imageViewPicto);
			try {
				 // Any exception from setting the icon is logged and the rest of the row is still
				 // filled.
				 imageViewPicto.setImageResource(ibexRoutesListItem.getIcon());
			} catch (Exception e) {
				e.printStackTrace();
			}			
			
			LinearLayout linearLayoutPictoMain = (LinearLayout) view.findViewById(R.id.linearLayoutPictoMain);
			// -1 means no custom colour, so the default background drawable is used instead.
			if(ibexRoutesListItem.getIconBackgroundColor() != -1){
				float rds = radius;
				// Eight values give an x/y radius pair for each of the four corners; with no inset
				// the shape is a solid fill that the SRC_IN filter tints.
				ShapeDrawable shapeDrawable = new ShapeDrawable(new RoundRectShape(new float[] { rds, rds, rds, rds, rds, rds, rds, rds}, null, null));
				shapeDrawable.setColorFilter(ibexRoutesListItem.getIconBackgroundColor(), PorterDuff.Mode.SRC_IN);
			    linearLayoutPictoMain.setBackgroundDrawable(shapeDrawable);
			}else{
				linearLayoutPictoMain.setBackgroundResource(R.drawable.pictos_regions_detail_background);	
			}
			
			linearLayoutPicto.setVisibility(View.VISIBLE);
		}else{
			linearLayoutPicto.setVisibility(View.GONE);
		}
		
		ImageView imageViewThumbnail = (ImageView) view.findViewById(R.id.imageViewThumbnail);
		ImageView imageViewPlaceHolder = (ImageView) view.findViewById(R.id.imageViewPlaceholder);
		
		// Loaded with data shows the thumbnail, loaded without data hides both images, and not yet
		// loaded queues a download and shows the placeholder.
		if(ibexRoutesListItem.isImageLoaded()){			
			if(ibexRoutesListItem.getImageData() != null){
				imageViewPlaceHolder.setVisibility(View.GONE);
				
				// The bytes are decoded again on every bind, since no Bitmap is kept.
				Bitmap bitmap = BitmapFactory.decodeByteArray(ibexRoutesListItem.getImageData(), 0, ibexRoutesListItem.getImageData().length);				
				imageViewThumbnail.setImageBitmap(bitmap);
				imageViewThumbnail.setVisibility(View.VISIBLE);
			}else{
				imageViewThumbnail.setVisibility(View.GONE);
				imageViewPlaceHolder.setVisibility(View.GONE);
			}			
		}else{
			// loadImage skips items already queued, so rebinding the same row does not queue it
			// twice.
			ibexRoutesListItem.loadImage();
			imageViewThumbnail.setVisibility(View.GONE);
			imageViewPlaceHolder.setVisibility(View.VISIBLE);
		}		
		
		return view;
	}	
}
