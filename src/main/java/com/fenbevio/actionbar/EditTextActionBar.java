package com.fenbevio.actionbar;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.widget.EditText;

/**
 * Search field of the action bar. Its back key, pressed while the soft keyboard is shown, takes
 * the field out of edit mode through the owning activity's clearFocus.
 */
public class EditTextActionBar extends EditText {
  
  private MapActivityActionBar mapActivityActionBar = null;
  private ActivityActionBar activityActionBar = null;
  
  public EditTextActionBar(Context context, AttributeSet attrs) {
    super(context, attrs);
  }
  
  public void setActivityActionBar(MapActivityActionBar mapActivityActionBar) {
    this.mapActivityActionBar = mapActivityActionBar;
  }
  
  public void setActivityActionBar(ActivityActionBar activityActionBar) {
    this.activityActionBar = activityActionBar;
  }
  
  /**
   * onKeyPreIme runs before the keyboard consumes the back key, so the key is seen even while the
   * keyboard is open.
   */
  @Override
  public boolean onKeyPreIme(int keyCode, KeyEvent event) {
    // Only the key-up is handled, so clearFocus runs once per press.
    if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
      if (activityActionBar != null) {
        activityActionBar.clearFocus();
      } else if (mapActivityActionBar != null) {
        mapActivityActionBar.clearFocus();
      }
    }
    // The key is always passed on so the keyboard still closes normally.
    return super.onKeyPreIme(keyCode, event);
  }
}
