/*
 * Renders InvitationsListItem rows from one layout holding a default invitation frame and a
 * divider frame, showing exactly one per item according to isDivider. Default rows show username,
 * full name and an icon decoded from the item's image bytes. Divider rows show either a one-line
 * header or a wrapping message, both taken from the username field. The used_as_library flag, read
 * once in the constructor, switches text colors and the header background.
 */
package com.branofen.friends;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import fenbevio.branofen.R;

import java.util.List;

public class InvitationsListAdapter extends ArrayAdapter<InvitationsListItem> {

	private LayoutInflater layoutInflater;
	private int backgroundSecondaryColor;
	private boolean usedAsLibrary;

	/**
	 * Constructor
	 * 
	 * @param context
	 * @param objects
	*/
	public InvitationsListAdapter(Context context, List<InvitationsListItem> objects) {

		super(context, 0, objects);

		layoutInflater = LayoutInflater.from(context);

		// Resolved once so each bind reuses the color instead of looking up the resource again.
		backgroundSecondaryColor = context.getResources().getColor(R.color.background_secondary);

		usedAsLibrary = context.getResources().getBoolean(R.bool.used_as_library);
	}

	@Override
	public View getView(int position, View view, ViewGroup viewGroup) {

		View row = view;

		if (row == null) {

			row = layoutInflater.inflate(R.layout.it_invitations_list_row, null);
		}

		InvitationsListItem invitationsListItem = getItem(position);

		// Both frames are set on every bind because a recycled row may last have shown the other
		// kind.
		if (!invitationsListItem.isDivider()) {

			row.findViewById(R.id.frameLayoutDivider).setVisibility(View.GONE);

			row.findViewById(R.id.frameLayoutDefault).setVisibility(View.VISIBLE);

			TextView textViewUsername = (TextView) row.findViewById(R.id.textViewUsername);

			if (invitationsListItem.getUsername().length() != 0) {

				textViewUsername.setText(invitationsListItem.getUsername());

				textViewUsername.setVisibility(View.VISIBLE);
			}
			else {

				textViewUsername.setVisibility(View.GONE);
			}

			TextView textViewName = (TextView) row.findViewById(R.id.textViewName);

			// Firstname "A" with lastname "B" shows "A B"; an empty lastname shows only the first
			// name, with no trailing space.
			if (invitationsListItem.getLastname().length() != 0) {

				textViewName.setText(invitationsListItem.getFirstname() + " " + invitationsListItem.getLastname());
			}
			else {

				textViewName.setText(invitationsListItem.getFirstname());
			}

			ImageView imageViewIcon = (ImageView) row.findViewById(R.id.imageViewIcon);

			// Unloaded hides the icon but keeps its space, loaded with null bytes collapses it,
			// loaded with bytes shows the decoded bitmap.
			if (invitationsListItem.isImageLoaded()) {

				if (invitationsListItem.getImageData() != null) {

					imageViewIcon.setImageBitmap(BitmapFactory.decodeByteArray(invitationsListItem.getImageData(), 0, invitationsListItem.getImageData().length));

					imageViewIcon.setVisibility(View.VISIBLE);
				}
				else {

					imageViewIcon.setVisibility(View.GONE);
				}
			}
			else {

				imageViewIcon.setVisibility(View.INVISIBLE);
			}
		}
		else {

			row.findViewById(R.id.frameLayoutDefault).setVisibility(View.GONE);

			FrameLayout frameLayoutDivider = (FrameLayout) row.findViewById(R.id.frameLayoutDivider);

			frameLayoutDivider.setVisibility(View.VISIBLE);

			TextView textViewText = (TextView) row.findViewById(R.id.textViewText);

			if (!invitationsListItem.isMessage()) {

				textViewText.setLines(1);
				textViewText.setSingleLine(true);

				if (invitationsListItem.getUsername().length() != 0) {

					if (usedAsLibrary) {

						textViewText.setTextColor(0xff000000);
					}

					textViewText.setText(invitationsListItem.getUsername());

					textViewText.setVisibility(View.VISIBLE);

					if (!usedAsLibrary) {

						frameLayoutDivider.setBackgroundColor(backgroundSecondaryColor);
					}
					else {

						frameLayoutDivider.setBackgroundResource(R.drawable.list_item_normal);
					}
				}
				else {

					// A header with no text collapses and gets a transparent background, so the
					// divider frame adds no visible band.
					textViewText.setVisibility(View.GONE);

					frameLayoutDivider.setBackgroundColor(0x00000000);
				}
			}
			else {

				if (usedAsLibrary) {

					textViewText.setTextColor(0xffffffff);
				}

				// Message dividers may wrap over several lines; these calls undo the single-line
				// settings a recycled header row may carry.
				textViewText.setLines(0);
				textViewText.setSingleLine(false);

				textViewText.setText(invitationsListItem.getUsername());

				textViewText.setVisibility(View.VISIBLE);

				frameLayoutDivider.setBackgroundColor(0x00000000);
			}
		}

		return row;
	}
}
