package com.fenbevio.filter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.fenbevio.R;

import java.util.List;

/**
 * Darstellung des Inhalts eines Filters
 */
public class FilterAdapter extends BaseAdapter {
    /**
     * Inflater für den Inhalt eines Filters
     */
	private LayoutInflater layoutInflater;
    /**
     * Container für alle Filter
     */
	private List<FilterItem> listFilterItems;

    /**
     * Konstruktor
     * @param context       Aktueller Kontext
     * @param listFilterItems   Container für alle Filter
     */
	public FilterAdapter(Context context, List<FilterItem> listFilterItems) {
		layoutInflater = LayoutInflater.from(context);
		this.listFilterItems = listFilterItems;
	}

    /**
     * Liefert die Anzahl an Filtern
     * @return      Anzahl an Filtern
     */
	public int getCount() {
		return listFilterItems.size();
	}

    /**
     * Liefert immer null
     * @param position  Position
     * @return          null
     */
	public Object getItem(int position) {
		// Callers must read items from the shared list; this adapter exposes neither item objects
		// nor ids.
		return null;
	}

	public long getItemId(int position) {
		return 0;
	}

    /**
     * Liefert die Ansicht (Layout) eines Filters
     */
    public View getView(int position, View convertView, ViewGroup parent) {
		// Recycled rows are reused as is, so the indicator visibility is set in both states to
		// avoid showing a stale state.
		View view = convertView;
	    if (view == null) {
	    	view = layoutInflater.inflate(R.layout.filter_item, null);
	    }
	    FilterItem filterItem = listFilterItems.get(position);
	    FrameLayout frameLayoutIndicator = (FrameLayout)view.findViewById(R.id.frameLayoutIndicator);
	    if (filterItem.isActive()) {
		    frameLayoutIndicator.setVisibility(View.VISIBLE);
	    } else {
		    frameLayoutIndicator.setVisibility(View.GONE);
	    }
	    ImageView imageView = (ImageView)view.findViewById(R.id.imageViewIcon);
	    // Items whose icon was not found carry -1, which is passed on unchanged as the resource
	    // id.
	    imageView.setImageResource(filterItem.getIcon());
	    TextView textView = (TextView)view.findViewById(R.id.textViewText);
	    textView.setText(filterItem.getText());
	    return view;
	}
}
