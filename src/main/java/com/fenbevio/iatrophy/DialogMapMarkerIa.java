/*
 * Shows a map marker's title and snippet in a full-width dialog and reports to a DialogResult once
 * when it closes. With a non-empty type, the image button asks TypeManager for an intent built
 * from the type and URL; if one comes back, it starts it, reports result 1 and dismisses. Any
 * other dismissal reports -1 with the same request code.
 */
package com.fenbevio.iatrophy;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import com.fenbevio.R;
import com.fenbevio.manager.TypeManager;
import com.branofen.dialog.DialogResult;

public class DialogMapMarkerIa extends Dialog {
	private ImageButton imageButton;
	private TextView textViewTitle, textViewSubtitle;
	private DialogResult dialogResult;
	private int requestCode;
	/**
	 * Set before dismiss on the button path, so the overridden dismiss does not also report -1
	 * after 1 was sent.
	 */
	private boolean dialogResultPerformed = false;

	public DialogMapMarkerIa(final Context context, int requestCode, DialogResult dialogResult, String title, String snippet, final String url, final String type) {
		super(context, R.style.dialog);
		
		setContentView(R.layout.dialog_map_marker_ia);
		
		getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		
		this.dialogResult = dialogResult;
		this.requestCode = requestCode;
		
		imageButton = (ImageButton)findViewById(R.id.imageButton);
		
		textViewTitle = (TextView)findViewById(R.id.textViewTitle);
		
		textViewSubtitle = (TextView)findViewById(R.id.textViewSubtitle);
		
		// An empty type hides the button, so the dialog can only be dismissed, which reports -1.
		if (type.length() != 0) {
			imageButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					Intent intent = TypeManager.getInstance(context).getIntent(type, url, "", -1, -1, null);
					// When no intent is returned the dialog stays open and nothing is reported.
					if (intent != null) {
						context.startActivity(intent);
						DialogMapMarkerIa.this.dialogResult.dialogResult(DialogMapMarkerIa.this.requestCode, 1);

						dialogResultPerformed = true;
						dismiss();
					}
				}
			});
		} else {
			imageButton.setVisibility(View.GONE);
		}
		
		textViewTitle.setText(title);
		textViewSubtitle.setText(snippet);
	}
	
	@Override
	public void dismiss() {
		super.dismiss();
		if (!dialogResultPerformed) {
			dialogResult.dialogResult(requestCode, -1);
		}
	}
}
