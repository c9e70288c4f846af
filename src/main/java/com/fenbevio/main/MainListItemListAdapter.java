/*
 * Builds the rows of the main list from MainListItem objects. Display options and default colors
 * are read once from resources in the constructor. getView then inflates one of two row layouts
 * and chooses which icon view to fill. It applies an item's own colors where the item flags them
 * as set, and the defaults otherwise. Recycled rows skip inflation and the visibility setup, which
 * still works because the resource flags are fixed for the adapter's lifetime.
 */
package com.fenbevio.main;

import android.content.Context;
import android.graphics.PorterDuff;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fenbevio.R;

import java.util.List;

public class MainListItemListAdapter extends ArrayAdapter<MainListItem> {

    private LayoutInflater mLayoutInflater;
    private boolean fullScreenHeaderImages;
    private boolean mainListPictoBackground;
    private int backgroundColor;
    private int fontColor;
    private int plainIconColor;

    public MainListItemListAdapter(Context context, List<MainListItem> items) {
        // Passes resource 0 because getView inflates the rows itself instead of relying on
        // ArrayAdapter's default view.
        super(context, 0, items);
        mLayoutInflater = LayoutInflater.from(context);
        fullScreenHeaderImages = context.getResources().getBoolean(R.bool.full_screen_header_images);
        mainListPictoBackground = context.getResources().getBoolean(R.bool.picto_background);
        backgroundColor = context.getResources().getColor(R.color.overview_list_background);
        fontColor = context.getResources().getColor(R.color.overview_list_title);
        plainIconColor = context.getResources().getColor(R.color.overview_list_picto_foreground);
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        View currentView = view;
        // Inflation and visibility setup happen only for new rows, because a recycled view already
        // has the layout chosen by the same flags.
        if (view == null) {
            if (fullScreenHeaderImages) {
                currentView = mLayoutInflater.inflate(R.layout.main_list_row2, null);
                // Without the picto background, the framed picto is hidden and the plain icon is
                // shown. This layout uses GONE while the other uses INVISIBLE, so only this one
                // frees the picto's space.
                if (!mainListPictoBackground) {
                    currentView.findViewById(R.id.linearLayoutPicto).setVisibility(View.GONE);
                    currentView.findViewById(R.id.imageViewPictoPlain).setVisibility(View.VISIBLE);
                }
            } else {
                currentView = mLayoutInflater.inflate(R.layout.main_list_row, null);
                if (!mainListPictoBackground) {
                    currentView.findViewById(R.id.linearLayoutPicto).setVisibility(View.INVISIBLE);
                    currentView.findViewById(R.id.imageViewPictoPlain).setVisibility(View.VISIBLE);
                }
            }
        }
        MainListItem item = getItem(position);

        ImageView imageView;
        // This must match the icon view made visible above, otherwise the icon would be drawn into
        // a hidden view.
        if (mainListPictoBackground) {
            imageView = (ImageView)currentView.findViewById(R.id.imageViewPicto);
        } else {
            imageView = (ImageView)currentView.findViewById(R.id.imageViewPictoPlain);
        }
        TextView textView = (TextView)currentView.findViewById(R.id.textView1);
        LinearLayout linearLayout = (LinearLayout)currentView.findViewById(R.id.linearLayoutMain);

        // Per-item colors override the resource defaults when set
        imageView.setImageDrawable(item.getIcon());
        // SRC_ATOP tints only the icon's opaque pixels, keeping its shape while replacing its
        // color.
        if (!item.isPlainIconColorSet()) {
            imageView.setColorFilter(this.plainIconColor, PorterDuff.Mode.SRC_ATOP);
        } else {
            imageView.setColorFilter(item.getPlainIconColor(), PorterDuff.Mode.SRC_ATOP);
        }
        textView.setText(item.getTitle());
        if (!item.isFontColorSet()) {
            textView.setTextColor(this.fontColor);
        } else {
            textView.setTextColor(item.getFontColor());
        }
        if (!item.isBackgroundColorSet()) {
            linearLayout.setBackgroundColor(this.backgroundColor);
        } else {
            linearLayout.setBackgroundColor(item.getBackgroundColor());
        }
        return currentView;
    }
}
