/*
 * Shows a titled list of strings and reports the tapped item's position as the result. Any close
 * without a tap reports -1. The flag set in the click handler stops the overridden dismiss from
 * also reporting -1.
 */
package com.branofen.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import fenbevio.branofen.R;

public class DialogList extends Dialog {

	private TextView textView;
	private ListView listView;
	private DialogResult dialogResult;
	private DialogListAdapter dialogListAdapter;
	private int requestCode;
	private boolean dialogResultPerformed = false;
	
	public DialogList(final Context context, final int requestCode, final DialogResult dialogResult, 
			              final String text, final String [] items) {
		
		super(context, R.style.dialog);
		this.setContentView(R.layout.it_dialog_list);
		this.getWindow().setLayout(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		this.dialogResult = dialogResult;
		this.requestCode = requestCode;
		
		textView = (TextView)findViewById(R.id.textView);
		listView = (ListView)findViewById(R.id.listView);
		// Sets the heading text directly; unlike DialogCustom, this dialog does not hide the view
		// when the text is null.
		textView.setText(text);
		dialogListAdapter = new DialogListAdapter(context, items);
		listView.setAdapter(dialogListAdapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				
				// The position is zero-based, so tapping the third item reports 2. Positions are
				// never negative, so they cannot be confused with -1.
				dialogResult.dialogResult(requestCode, position);
				dialogResultPerformed = true;
				dismiss();
			}
		});
	}

	@Override
	public void dismiss() {
		
		super.dismiss();
		// The result is reported after the window closes, and only when no item was tapped.
		if (!dialogResultPerformed) {
			dialogResult.dialogResult(requestCode, -1);
		}
	}
}
