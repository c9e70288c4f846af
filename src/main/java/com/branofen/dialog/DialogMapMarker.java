/*
 * Shows a map marker's username and last location update, with one image button. Tapping the
 * button opens the SkiDays screen for the marker's id, reports 1 and dismisses. Closing the dialog
 * any other way reports -1 through the overridden dismiss.
 */
package com.branofen.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.ImageButton;
import android.widget.TextView;

import com.branofen.skidays.SkiDays;

import fenbevio.branofen.R;

public class DialogMapMarker extends Dialog {

	private ImageButton imageButton;
	private TextView textViewUsername, textViewLastLocationUpdate;
	private DialogResult dialogResult;
	private boolean dialogResultPerformed = false;
	private int requestCode;
	
	public DialogMapMarker(final Context context, final int requestCode, final DialogResult dialogResult,
			                   final String username, final String lastLocationUpdate, final int id) {
		
		super(context, R.style.dialog);
		this.setContentView(R.layout.it_dialog_map_marker);
		this.getWindow().setLayout(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		this.dialogResult = dialogResult;
		this.requestCode = requestCode;
		
		imageButton = (ImageButton)findViewById(R.id.imageButton);
		textViewUsername = (TextView)findViewById(R.id.textViewUsername);
		textViewLastLocationUpdate = (TextView)findViewById(R.id.textViewLastLocationUpdate);
		
		imageButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				// The activity is started before the result is reported, so the callback runs
				// while the new screen is already launching. The id passed into the constructor
				// travels as the "id" extra.
				Intent intent = new Intent(context, SkiDays.class);
				intent.putExtra("id", id);
				context.startActivity(intent);
				dialogResult.dialogResult(requestCode, 1);
				// Set before dismiss so the override does not report -1 as well.
				dialogResultPerformed = true;
				dismiss();
			}
		});
		
		textViewUsername.setText(username);
		textViewLastLocationUpdate.setText(lastLocationUpdate);
	}
	
	@Override
	public void dismiss() {
		
		super.dismiss();
		if (!dialogResultPerformed) {
			dialogResult.dialogResult(requestCode, -1);
		}
	}
}
