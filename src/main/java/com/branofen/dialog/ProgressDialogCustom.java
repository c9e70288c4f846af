/*
 * Full-width dialog showing a fixed progress layout, with no callback or result. Callers show it,
 * and dismiss it themselves.
 */
package com.branofen.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.ViewGroup.LayoutParams;

import fenbevio.branofen.R;

public class ProgressDialogCustom extends Dialog {

	public ProgressDialogCustom(final Context context) {
		
		super(context, R.style.dialog);
		this.setContentView(R.layout.it_progress_dialog_custom);
		this.getWindow().setLayout(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);	
	}
}
