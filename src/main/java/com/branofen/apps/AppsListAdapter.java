/*
 * Builds one list row per AppsListItem with its name and icon, dimming apps that are not
 * installed. When the used_as_library flag is false, the text colors come from resources. When it
 * is true, they come from the row layout's own text color, with a half-transparent variant for
 * apps that are not installed. The icon view has three states, set by the item's loaded flag and
 * its image data.
 */
package com.branofen.apps;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import fenbevio.branofen.R;

import java.util.List;

public class AppsListAdapter extends ArrayAdapter<AppsListItem> {

    private LayoutInflater layoutInflater;
    private Resources resources;

    /**
     * -1 means not captured yet; both values are set together from the first inflated row, and
     * only when used_as_library is true.
     */
    private int textColor = -1;
    private int textColorAlpha = -1;

    public AppsListAdapter(final Context context, final List<AppsListItem> objects) {
        super(context, 0, objects);
        layoutInflater = LayoutInflater.from(context);
        resources = context.getResources();
    }

    @Override
    public View getView(final int position, final View convertView, final ViewGroup parent) {
        View view = convertView;

        if (view == null) {
            view = layoutInflater.inflate(R.layout.it_apps_list_row, null);

            // store the base text color for further work as library
            if (resources.getBoolean(R.bool.used_as_library) && textColorAlpha == -1) {
                final TextView textView = (TextView) view.findViewById(R.id.textViewText);
                textColor = textView.getTextColors().getDefaultColor();

                // generate the alpha by converting the text color to HSV and back with alpha (0 = transparent; 255 = opaque)
                final float[] hsv = new float[3];
                Color.colorToHSV(textColor, hsv);
                // Same hue, saturation and value as the default text color, with alpha 128 of 255,
                // about half opaque.
                textColorAlpha = Color.HSVToColor(128, hsv);
            }
        }

        final AppsListItem appsListItem = getItem(position);

        // text
        final TextView textViewText = (TextView) view.findViewById(R.id.textViewText);
        textViewText.setText(appsListItem.getName());

        // color
        if (appsListItem.isInstalled()) {
            if (!resources.getBoolean(R.bool.used_as_library)) {
                textViewText.setTextColor(resources.getColor(R.color.text_primary));
            } else {
                textViewText.setTextColor(textColor);
            }
        } else {
            if (!resources.getBoolean(R.bool.used_as_library)) {
                textViewText.setTextColor(resources.getColor(R.color.text_tertiary));
            } else {
                textViewText.setTextColor(textColorAlpha);
            }
        }

        // icon
        final ImageView imageViewIcon = (ImageView) view.findViewById(R.id.imageViewIcon);
        // Not loaded yet: INVISIBLE keeps the icon's space in the row. Loaded with no data: GONE
        // removes that space. Loaded with data: the icon is shown, at alpha 128 when the app is
        // not installed.
        if (appsListItem.isImageLoaded()) {
            if (appsListItem.getImageData() != null) {
                if (appsListItem.isInstalled()) {
                    imageViewIcon.setAlpha(255);
                } else {
                    imageViewIcon.setAlpha(128);
                }
                // The bytes are decoded again on every getView call for this row.
                imageViewIcon.setImageBitmap(BitmapFactory.decodeByteArray(
                        appsListItem.getImageData(), 0, appsListItem.getImageData().length));
                imageViewIcon.setVisibility(View.VISIBLE);
            } else {
                imageViewIcon.setVisibility(View.GONE);
            }
        } else {
            imageViewIcon.setVisibility(View.INVISIBLE);
        }

        return view;
    }
}
