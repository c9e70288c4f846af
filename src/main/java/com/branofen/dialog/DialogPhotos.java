/*
 * Shows a list of photo items with a confirm button. Selection happens on each row's button in
 * DialogPhotosListAdapter, which flips the selected flag on the same item objects the caller
 * passed in. Pressing the confirm button reports 1, and the caller can then read which items are
 * selected. Closing without the button reports -1.
 */
package com.branofen.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;

import fenbevio.branofen.R;

import java.util.List;

public class DialogPhotos extends Dialog {
	
	private Button button;
	private ListView listView;
	private DialogResult dialogResult;
	private DialogPhotosListAdapter dialogPhotosListAdapter;
	private int requestCode;
	private boolean dialogResultPerformed = false;
	
	public DialogPhotos(final Context context, final int requestCode, final DialogResult dialogResult,
			                final List<DialogPhotosListItem> items) {
		
		super(context, R.style.dialog);
		this.setContentView(R.layout.it_dialog_photos);
		this.getWindow().setLayout(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		this.dialogResult = dialogResult;
		this.requestCode = requestCode;
		
		button = (Button)findViewById(R.id.button);
		listView = (ListView)findViewById(R.id.listView);
		dialogPhotosListAdapter = new DialogPhotosListAdapter(context, items);
		listView.setAdapter(dialogPhotosListAdapter);
		// Row taps are ignored; selection is toggled only by each row's own button.
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			}
		});
		button.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				// Reports only "confirmed"; the chosen photos are carried by the selected flags on
				// the items, not by this value.
				dialogResult.dialogResult(requestCode, 1);
				dialogResultPerformed = true;
				dismiss();
			}
		});
	}
	
	@Override
	public void dismiss() {
		
		super.dismiss();
		if (!dialogResultPerformed) {
			dialogResult.dialogResult(requestCode, -1);
		}
	}
}
