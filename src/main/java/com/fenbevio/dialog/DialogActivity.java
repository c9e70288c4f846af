package com.fenbevio.dialog;

import android.app.Activity;
import android.os.Bundle;

import com.fenbevio.R;

/**
 * Shows the "text" extra of its intent in a dialog and finishes once the dialog is closed.
 */
public class DialogActivity extends Activity implements DialogResult {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// present the text passed in the intent
		DialogCustom dialogCustom = new DialogCustom(this, R.style.dialog, 0, this, null, getIntent().getExtras().getString("text"), null, getResources().getString(R.string.ok), null);
		dialogCustom.show();
	}
	
	@Override
	public void dialogResult(int requestCode, int result) {
		finish();
	}
	
}
