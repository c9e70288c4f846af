/*
 * Single-method callback giving its implementer a request code and a which value.
 */
package com.fenbevio.dialog;

public interface DialogResult {

	public void dialogResult(int requestCode, int which);
}
