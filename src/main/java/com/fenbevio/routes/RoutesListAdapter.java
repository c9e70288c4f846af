/*
 * Binds route items to recycled list rows: title and subtitle text, an icon looked up by name
 * through reflection, a tinted or default icon background, and a thumbnail. Thumbnails come from
 * RoutesListItem's shared download queue. getView starts a download for any item not yet loaded
 * and shows a placeholder, and a later redraw shows the image once the item is marked loaded.
 */
package com.fenbevio.routes;

import android.content.Context;
import android.content.res.Resources;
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

import java.lang.reflect.Field;
import java.util.List;

public class RoutesListAdapter extends BaseArrayAdapter<RoutesListItem> {
	
	private LayoutInflater layoutInflater;
	private Resources resources;
	private float radius;

	public RoutesListAdapter(Context context, List<RoutesListItem> objects) {
		super(context, 0, objects);
		layoutInflater = LayoutInflater.from(context);
		resources = context.getResources();
		
		float scale = resources.getDisplayMetrics().density;
		// Converts 2 density-independent pixels to physical pixels, rounded to nearest: density
		// 1.5 gives 2*1.5+0.5 = 3.5, truncated to 3, stored as 3.0.
		radius = (int) (2 * scale + 0.5f);
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
		// A recycled row is reused when given and only a missing one is inflated, so the views
		// below are overwritten on each call.
		View row = convertView;
		
		if (row == null) {
			row = layoutInflater.inflate(R.layout.routes_list_row, null);
		}
		
		RoutesListItem routesListRow = getItem(position);
		
		TextView title = (TextView) row.findViewById(R.id.textViewTitle);
		title.setText(routesListRow.getTitle());
		
		TextView subTitle = (TextView) row.findViewById(R.id.textViewSubTitle);
		subTitle.setText(routesListRow.getSubTitle());
		
		ImageView imageViewPicto = (ImageView) row.findViewById(R.id.imageViewPicto);
		try {
			// Takes the icon name up to its first dot, e.g. "hike.png" gives "hike", and reads the
			// static int field of that name; a missing field or a null icon lands in the catch and
			// leaves the image as it was.
			Field field = R.drawable.class.getField(routesListRow.getIcon().split("\\.")[0]);
			int iconId = field.getInt(null);
			imageViewPicto.setImageDrawable(resources.getDrawable(iconId));
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		
		LinearLayout linearLayoutPictoMain = (LinearLayout) row.findViewById(R.id.linearLayoutPictoMain);
		// -1 means no custom color. Otherwise a rounded rectangle with all eight corner radii (x
		// and y for four corners) is tinted with the color using SRC_IN.
		if (routesListRow.getIconColor() != -1) {
		
			ShapeDrawable shapeDrawable = new ShapeDrawable(new RoundRectShape(new float[]{radius, radius, radius, radius, radius, radius, radius, radius}, null, null));
			shapeDrawable.setColorFilter(routesListRow.getIconColor(), PorterDuff.Mode.SRC_IN);
			linearLayoutPictoMain.setBackgroundDrawable(shapeDrawable);
		}
		else {
			linearLayoutPictoMain.setBackgroundResource(R.drawable.pictos_regions_detail_background);
		}
		
		ImageView imageViewThumbnail = (ImageView) row.findViewById(R.id.imageViewThumbnail);
		ImageView imageViewPlaceHolder =(ImageView) row.findViewById(R.id.imageViewPlaceholder);
		
		// Three states: loaded with bytes decodes and shows the thumbnail; loaded without bytes (a
		// failed fetch) hides both views; not loaded queues a download and shows the placeholder.
		if (routesListRow.isImageLoaded()) {
			if (routesListRow.getImageData() != null) {
				imageViewPlaceHolder.setVisibility(View.GONE);
				imageViewThumbnail.setImageBitmap(BitmapFactory.decodeByteArray(routesListRow.getImageData(), 0, routesListRow.getImageData().length));
				imageViewThumbnail.setVisibility(View.VISIBLE);
			}
			else {
				imageViewThumbnail.setVisibility(View.GONE);
				imageViewPlaceHolder.setVisibility(View.GONE);
			}
		}
		else {
			routesListRow.loadImage();
						
			imageViewThumbnail.setVisibility(View.GONE);
			imageViewPlaceHolder.setVisibility(View.VISIBLE);
		}
		return row;
	}
}
