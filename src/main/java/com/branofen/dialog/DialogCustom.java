/*
 * Builds a dialog with one or two buttons, optional body text and an optional message field, and
 * reports the outcome through the DialogResult callback. A button click reports 1 or 2 and sets
 * dialogResultPerformed before calling dismiss. The overridden dismiss therefore reports -1 only
 * when the dialog closes without a button click. When a hint is given, the typed message is saved
 * to the shared CacheManager before the result is reported.
 */
package com.branofen.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.branofen.manager.CacheManager;

import fenbevio.branofen.R;

public class DialogCustom  extends Dialog {

	private Button button1, button2;
	private TextView textViewText;
	private EditText editTextMessage;
	/**
	 * Obtained only when an edit-text hint is passed; otherwise it stays null.
	 */
	private CacheManager cacheManager;
	private DialogResult dialogResult;
	/**
	 * Set by either button before dismiss, so dismiss can tell a chosen result from a plain close.
	 */
	private boolean dialogResultPerformed = false;
	private int requestCode;
	
	public DialogCustom(final Context context, final int requestCode, final DialogResult dialogResult, 
			               final String button1Text, final String button2Text, final String text, 
			               final String editTextHint) {
		
		super(context, R.style.dialog);
		this.setContentView(R.layout.it_dialog_custom);
		// Sets the window to full width with height fitted to content; this is applied after
		// setContentView.
		this.getWindow().setLayout(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		this.dialogResult = dialogResult;
		this.requestCode = requestCode;
		
		button1 = (Button)findViewById(R.id.button1);
		button2 = (Button)findViewById(R.id.button2);
		textViewText = (TextView)findViewById(R.id.textViewText);
		editTextMessage = (EditText)findViewById(R.id.editTextMessage);
		
		button1.setText(button1Text);
		button1.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				// cacheManager is only assigned when editTextHint was non-null; with no hint the
				// field stays empty and this branch is not taken. The typed message is stored
				// before the result is reported, so the callback's task can read it.
				if (editTextMessage.getText().toString().length() > 0) {
					cacheManager.setMessage(editTextMessage.getText().toString());
				}
				
				dialogResult.dialogResult(requestCode, 1);
				dialogResultPerformed = true;
				
				dismiss();
			}
		});
		// A null button2Text hides the second button and gives it no listener, leaving button 1 as
		// the only choice.
		if (button2Text != null) {
			button2.setText(button2Text);
			button2.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					
					// Same flow as button 1, but it reports which = 2.
					if (editTextMessage.getText().toString().length() > 0) {
						cacheManager.setMessage(editTextMessage.getText().toString());
					}
					
					dialogResult.dialogResult(requestCode, 2);
					dialogResultPerformed = true;
					
					dismiss();
				}
			});
		}
		else {
			button2.setVisibility(View.GONE);
		}
		// A null text hides the body TextView instead of showing it empty.
		if (text != null) {
			textViewText.setText(text);
		}
		else {
			textViewText.setVisibility(View.GONE);
		}
		// A non-null hint is what makes the message field visible. clearMessage runs first, so a
		// message saved by an earlier dialog is not read together with this dialog's result.
		if (editTextHint != null) {
			cacheManager = CacheManager.getInstance(context);
			cacheManager.clearMessage();
			editTextMessage.setHint(editTextHint);
			editTextMessage.setVisibility(View.VISIBLE);
		}
	}
	
	@Override
	public void dismiss() {
		
		// The window is closed first, then the -1 "no choice" result is reported if no button set
		// the flag.
		super.dismiss();
		if (!dialogResultPerformed) {
			dialogResult.dialogResult(requestCode, -1);
		}
	}
}
