/*
 * Turns RegionsDetailItem objects into list rows from one row layout that holds three alternative
 * sections. getView picks a section by the item's shape. An item with more than one icon shows the
 * three-column weather section. A single-icon item whose url is not badge shows the default
 * section: picto or icon, title, subtitle, arrow and an optional image. A badge item shows only
 * the spacer. Rows are recycled, so every branch sets the visibility of all three sections instead
 * of relying on the inflated defaults.
 */
package com.fenbevio.regions;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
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

public class RegionsDetailAdapter extends ArrayAdapter<RegionsDetailItem> {

	// Declaration
	private LayoutInflater layoutInflater;
	private Resources resources;
	
	// Constructor
	public RegionsDetailAdapter(Context context, List<RegionsDetailItem> items) {
		super(context, 0, items);
		
		// Initialization
		layoutInflater = LayoutInflater.from(context);
		resources = context.getResources();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
		View listRow = convertView;
		if (listRow == null)
		{
			listRow = layoutInflater.inflate(R.layout.regions_detail_row, null);
		}
		
		RegionsDetailItem item = getItem(position);
		
		LinearLayout linearLayoutDefault = (LinearLayout) listRow.findViewById(R.id.linearLayoutDefault);
		LinearLayout linearLayoutWeather = (LinearLayout) listRow.findViewById(R.id.linearLayoutWeather);
		
		// More than one icon selects the weather section. It then reads indexes 0 to 2 of both the
		// icons and the strings, so such items need at least three of each, as built by the array
		// constructor of RegionsDetailItem.
		if (item.getIcons().length > 1)
		{
			View frameLayoutSpace = listRow.findViewById(R.id.frameLayoutSpace);
			frameLayoutSpace.setVisibility(View.GONE);
			
			linearLayoutDefault.setVisibility(View.GONE);
			linearLayoutWeather.setVisibility(View.VISIBLE);
			
			if (item.getIcons()[0] != null)
			{
				ImageView imageView1 = (ImageView) listRow.findViewById(R.id.imageView1);
				imageView1.setImageDrawable(item.getIcons()[0]);
			}
			
			if (item.getIcons()[1] != null)
			{
				ImageView imageView2 = (ImageView) listRow.findViewById(R.id.imageView2);
				imageView2.setImageDrawable(item.getIcons()[1]);
			}
			
			if (item.getIcons()[2] != null)
			{
				ImageView imageView3 = (ImageView) listRow.findViewById(R.id.imageView3);
				imageView3.setImageDrawable(item.getIcons()[2]);
			}
			
			TextView textView1 = (TextView) listRow.findViewById(R.id.textView1);
			textView1.setText(item.getStrings()[0]);
			
			TextView textView2 = (TextView) listRow.findViewById(R.id.textView2);
			textView2.setText(item.getStrings()[1]);
			
			TextView textView3 = (TextView) listRow.findViewById(R.id.textView3);
			textView3.setText(item.getStrings()[2]);
		}
		else
		{
			// Only a url equal to badge, ignoring case, reaches the spacer branch. getUrl must not
			// be null here. Items from the caption constructor have url "", so they take the
			// default branch.
			if (item.getUrl().compareToIgnoreCase("badge") != 0)
			{
				View frameLayoutSpace = listRow.findViewById(R.id.frameLayoutSpace);
				frameLayoutSpace.setVisibility(View.GONE);
				
				linearLayoutWeather.setVisibility(View.GONE);
				linearLayoutDefault.setVisibility(View.VISIBLE);
				
				LinearLayout linearLayoutPictoMain = (LinearLayout) listRow.findViewById(R.id.linearLayoutPictoMain);
				
				ImageView imageViewIcon, imageViewPicto, imageViewWeatherWarning;
				
				// The background flag starts true in RegionsDetailItem, so the picto layout is
				// used unless setBackground(false) was called.
				if (item.getBackground() == true)
				{
					// White uses the resource drawable unchanged; any other colour tints a private
					// copy.
					if (item.getColor() == Color.WHITE)
					{
						linearLayoutPictoMain.setBackgroundDrawable(resources.getDrawable(R.drawable.pictos_regions_detail_background));						
					}
					else
					{
						// newDrawable().mutate() gives this row its own drawable state, so the
						// SRC_ATOP colour filter recolours only this background and not other
						// drawables loaded from the same resource.
						Drawable layerDrawable = resources.getDrawable(R.drawable.pictos_regions_detail_background).getConstantState().newDrawable().mutate();
						layerDrawable.setColorFilter(item.getColor(), PorterDuff.Mode.SRC_ATOP);
						linearLayoutPictoMain.setBackgroundDrawable(layerDrawable);
					}
					
					imageViewIcon = (ImageView) listRow.findViewById(R.id.imageViewIcon);
					imageViewIcon.setVisibility(View.GONE);
					
					imageViewPicto = (ImageView) listRow.findViewById(R.id.imageViewPicto);
					imageViewPicto.setImageDrawable(item.getIcons()[0]);
					
					linearLayoutPictoMain.setVisibility(View.VISIBLE);
					
					imageViewWeatherWarning = (ImageView) listRow.findViewById(R.id.imageViewIconWeatherWarning);
					imageViewWeatherWarning.setVisibility(View.GONE);
				}
				else
				{
					// INVISIBLE rather than GONE keeps the space of the picto block reserved while
					// the plain icon is shown instead.
					linearLayoutPictoMain.setVisibility(View.INVISIBLE);
					
					imageViewIcon = (ImageView) listRow.findViewById(R.id.imageViewIcon);
					imageViewIcon.setImageDrawable(item.getIcons()[0]);
					imageViewIcon.setVisibility(View.VISIBLE);
					
					imageViewWeatherWarning = (ImageView) listRow.findViewById(R.id.imageViewIconWeatherWarning);
					if (item.getWeatherWarning() == false)
					{
						imageViewWeatherWarning.setVisibility(View.GONE);
					}
					else
					{
						imageViewWeatherWarning.setVisibility(View.VISIBLE);
					}
				}
	
				TextView textViewTitle = (TextView) listRow.findViewById(R.id.textViewTitle);
				textViewTitle.setText(item.getTitle());
				// An empty title collapses its view so it takes no space. The title must not be
				// null, since length() is called on it.
				if (item.getTitle().length() == 0)
				{
					textViewTitle.setVisibility(View.GONE);
				}
				else
				{
					textViewTitle.setVisibility(View.VISIBLE);
				}
				
				TextView textViewSubTitle = (TextView) listRow.findViewById(R.id.textViewSubTitle);
				textViewSubTitle.setText(item.getSubTitle());
				if (item.getSubTitle().length() == 0)
				{
					textViewSubTitle.setVisibility(View.GONE);
				}
				else
				{
					// When the subtitle stands in for the title it gets the title's bold face and
					// colour. Both typeface and colour are set in each branch because a recycled
					// row may carry the other style.
					if (item.isSubtitleEqualTitle() == true)
					{
						textViewSubTitle.setTypeface(null, Typeface.BOLD);
						textViewSubTitle.setTextColor(resources.getColor(R.color.list_item_title));
					}
					else
					{
						textViewSubTitle.setTypeface(null, Typeface.NORMAL);
						textViewSubTitle.setTextColor(resources.getColor(R.color.list_item_subtitle));
					}
					textViewSubTitle.setVisibility(View.VISIBLE);
				}
	
				ImageView imageViewArrow = (ImageView) listRow.findViewById(R.id.imageViewArrow);
				
				FrameLayout frameLayoutContainer = (FrameLayout) listRow.findViewById(R.id.frameLayoutContainer);
				// An empty type marks a row with nothing to open: the arrow is hidden and the
				// pressed-state foreground is removed.
				if (item.getType().length() == 0)
				{
					imageViewArrow.setVisibility(View.GONE);
					frameLayoutContainer.setForeground(null);
				}
				else
				{
					imageViewArrow.setVisibility(View.VISIBLE);
					frameLayoutContainer.setForeground(resources.getDrawable(R.drawable.foreground_selector));
				}
				
				ImageView imageViewAd = (ImageView) listRow.findViewById(R.id.imageViewAd);
				// The bitmap and its layout params are set together by setResortDetailCellImage,
				// so a non-null image always comes with params.
				if (item.getResortDetailCellImage() != null)
				{
					imageViewAd.setImageBitmap(item.getResortDetailCellImage());
					imageViewAd.setLayoutParams(item.getResortDetailCellImageLayoutParams());
					imageViewAd.setVisibility(View.VISIBLE);
				}
				else
				{
					imageViewAd.setVisibility(View.GONE);
				}				
			}
			else
			{				
				// Badge rows show only the spacer and hide both content sections.
				View frameLayoutSpace = listRow.findViewById(R.id.frameLayoutSpace);
				frameLayoutSpace.setVisibility(View.VISIBLE);
				
				linearLayoutDefault.setVisibility(View.GONE);
				linearLayoutWeather.setVisibility(View.GONE);
			}
		}

		return listRow;
	}
	
}
