/*
 * A dialog in the shared dialog style that shows the progress layout, stretched to the full screen
 * width with a height that wraps its content.
 */
package com.fenbevio.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.ViewGroup.LayoutParams;

import com.fenbevio.R;

public class ProgressDialogCustom extends Dialog {

	public ProgressDialogCustom(Context context) {
		super(context, R.style.dialog);

		setContentView(R.layout.progress_dialog);

		// force width of the dialog
		getWindow().setLayout(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
	}

}
