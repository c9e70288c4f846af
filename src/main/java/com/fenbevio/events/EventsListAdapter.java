/*
 * Turns each event into a row with title, subtitle and thumbnail, reusing convertView when given.
 * The thumbnail shown depends on the item's image state: the loaded image, nothing when the
 * download produced no data, or a placeholder while the item's loader is asked for the image.
 */
package com.fenbevio.events;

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

/**
 * @see BaseArrayAdapter
 */
public class EventsListAdapter extends BaseArrayAdapter<EventsListItem>{
	private LayoutInflater layoutInflater;

	public EventsListAdapter(Context context, List<EventsListItem> objects){
		// Resource id 0 is passed because getView inflates the row layout itself.
		super(context, 0, objects);
		
		layoutInflater=LayoutInflater.from(context);
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent){
		View rowView=convertView;
		
		if(rowView==null){
			rowView=layoutInflater.inflate(R.layout.events_list_row, null);
		}
		
		EventsListItem eventsListItem=getItem(position);
		
		TextView textView=(TextView)rowView.findViewById(R.id.textViewTitle);
		textView.setText(eventsListItem.getTitle());
		
		TextView textViewSubTitle=(TextView)rowView.findViewById(R.id.textViewSubTitle);
		textViewSubTitle.setText(eventsListItem.getSubTitle());
		
		ImageView imageViewThumbnail=(ImageView)rowView.findViewById(R.id.imageViewThumbnail);
		ImageView imageViewPlaceHolder=(ImageView)rowView.findViewById(R.id.imageViewPlaceholder);
		
		// The subtitle set above already holds the formatted date from the item's constructor.
		if(eventsListItem.isImageLoaded()){
			if(eventsListItem.getImageData()!=null){
				imageViewPlaceHolder.setVisibility(View.GONE);
				imageViewThumbnail.setImageBitmap(BitmapFactory.decodeByteArray(eventsListItem.getImageData(), 0, eventsListItem.getImageData().length));
				imageViewThumbnail.setVisibility(View.VISIBLE);
			}else{
				imageViewThumbnail.setVisibility(View.GONE);
				imageViewPlaceHolder.setVisibility(View.GONE);
			}
		}else{
			// Called on every bind of an unloaded item. A request for an item that is already
			// queued adds nothing.
			eventsListItem.loadImage();
			imageViewThumbnail.setVisibility(View.GONE);
			imageViewPlaceHolder.setVisibility(View.VISIBLE);
		}
		
		return rowView;
	}
}
