package com.fenbevio.actionbar;

import android.content.Context;
import android.support.v4.app.FragmentActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.fenbevio.R;

/**
 * Base activity for screens whose action bar has an optional back button and an optional search
 * field. It is the FragmentActivity twin of MapActivityActionBar and works the same way. Call
 * initializeActionBar after the layout is set, because it looks up its views by id.
 * 
 * A subclass that opens an extra element over its content, such as a filter panel, reports it
 * with setActiveElementVisibility and closes it in hideActiveElement. Back then closes that
 * element first, before it closes the search field or leaves the screen.
 */
public abstract class ActivityActionBar extends FragmentActivity {
  
  private FrameLayout frameLayoutBack;
  private FrameLayout frameLayoutSearch;
  private FrameLayout frameLayoutDelete;
  private FrameLayout frameLayoutEditText;
  
  private FrameLayout frameLayoutBorderLeft;
  private FrameLayout frameLayoutBorderBottom;
  private FrameLayout frameLayoutBorderRight;

  private EditText editTextSearch;
  private TextView textViewActionBarTitle;
  
  private TextWatcher textWatcher;
  private InputMethodManager inputMethodManager;
  
  private boolean keyboardVisible = false;
  
  // Set by the subclass through setActiveElementVisibility while its element is open.
  private boolean activeElementVisible = false;
  
  private boolean search;
  
  protected String lastSearch = "";

  /**
   * With search false, the search views and inputMethodManager stay null, so clearFocus,
   * showButtons and setColor must not be called.
   */
  protected void initializeActionBar(boolean backArrow, final boolean search) {
    if (backArrow) {
      frameLayoutBack = (FrameLayout) findViewById(R.id.frameLayoutBack);
      
      frameLayoutBack.setOnClickListener(new View.OnClickListener() {

        @Override
        public void onClick(View v) {
          // The keyboard is hidden before any other step, so it never stays open over the title or
          // after finish.
          if (keyboardVisible) {
            inputMethodManager.hideSoftInputFromWindow(editTextSearch.getWindowToken(), 0);
          }
          
          // An open active element is closed first, and the arrow then stays on this screen.
          if (activeElementVisible) {
            hideActiveElement();
            activeElementVisible = false;
          } else if (search) {
            // When the search field is open, back closes it instead of leaving. The search text is
            // cleared and performSearch runs again, so results return to the unfiltered state.
            if (editTextSearch != null && frameLayoutEditText.getVisibility() == View.VISIBLE) {
              frameLayoutEditText.setVisibility(View.INVISIBLE);
              textViewActionBarTitle.setVisibility(View.VISIBLE);
              frameLayoutSearch.setVisibility(View.VISIBLE);
              
              editTextSearch.setText("");
              // lastSearch takes the now-empty text, so a later search for the same words as
              // before counts as new and runs again.
              lastSearch = editTextSearch.getText().toString();
              
              performSearch();
            } else {
              finish();
            }
          } else {
            finish();
          }
        }
      });
    } else {
      // Without a back arrow the frame stays in the layout, but its arrow is hidden and its
      // foreground removed.
      findViewById(R.id.imageViewBackArrow).setVisibility(View.INVISIBLE);
      ((FrameLayout) findViewById(R.id.frameLayoutBack)).setForeground(null);
    }
    
    // The flag is stored after the back listener is set up, but that listener reads the final
    // parameter and not this field.
    this.search = search;
    
    if (search) {
      frameLayoutSearch = (FrameLayout) findViewById(R.id.frameLayoutSearch);
      
      frameLayoutEditText = (FrameLayout) findViewById(R.id.frameLayoutEditText);
      editTextSearch = (EditText) findViewById(R.id.editTextSearch);
      textViewActionBarTitle = (TextView) findViewById(R.id.textViewActionBarTitle);
      
      frameLayoutBorderLeft = (FrameLayout) findViewById(R.id.frameLayoutBorderLeft);
      frameLayoutBorderBottom = (FrameLayout) findViewById(R.id.frameLayoutBorderBottom);
      frameLayoutBorderRight = (FrameLayout) findViewById(R.id.frameLayoutBorderRight);
      
      frameLayoutDelete = (FrameLayout) findViewById(R.id.frameLayoutDelete);
      
      ((EditTextActionBar) editTextSearch).setActivityActionBar(this);
      
      inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
      
      editTextSearch.setOnEditorActionListener(new TextView.OnEditorActionListener() {
        
        @Override
        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
          if (actionId == EditorInfo.IME_ACTION_SEARCH) {
            // An empty query is consumed with true, so the keyboard stays open and no search runs.
            if (editTextSearch.length() == 0) {
              return true;
            }
            
            // A query that differs from the last one only in letter case is not searched again.
            // The method then returns false, so the IME handles the action as usual.
            if (editTextSearch.getText().toString().compareToIgnoreCase(lastSearch) != 0) {
              // Focus is cleared before performSearch, so the keyboard is gone and the border has
              // its idle colour while the search runs.
              clearFocus();
              lastSearch = editTextSearch.getText().toString();
              performSearch();
            }
          }
          return false;
        }
      });
      
      editTextSearch.setOnClickListener(new View.OnClickListener() {
        
        @Override
        public void onClick(View v) {
          Log.d("log", "visible: " + keyboardVisible);
          
          // keyboardVisible keeps the click, focus and delete paths from showing the keyboard
          // twice. Only clearFocus and the back handling reset it.
          if (!keyboardVisible) {
            editTextSearch.setFocusable(true);
            editTextSearch.setFocusableInTouchMode(true);
            editTextSearch.requestFocus();
            
            setColor(getResources().getColor(R.color.active));
            
            inputMethodManager.showSoftInput(editTextSearch, 0);
            
            keyboardVisible = true;
          }
        }
      });
      
      editTextSearch.setOnFocusChangeListener(new View.OnFocusChangeListener() {
        
        @Override
        public void onFocusChange(View v, boolean hasFocus) {
          if (hasFocus) {
            // Typing a search closes an open active element, so it does not cover the results.
            if (activeElementVisible) {
              hideActiveElement();
              activeElementVisible = false;
            }
            
            if (!keyboardVisible) {
              editTextSearch.setFocusable(true);
              editTextSearch.setFocusableInTouchMode(true);
              editTextSearch.requestFocus();
              
              setColor(getResources().getColor(R.color.active));
              
              inputMethodManager.showSoftInput(editTextSearch, 0);
              
              keyboardVisible = true;
            }
          }
        }
      });
      
      textWatcher = new TextWatcher() {
        
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
          // The delete button shows when the first character is typed and hides when the text is
          // empty. Text set in one step with more than one character does not show it.
          if (s.length() == 1 && frameLayoutDelete.getVisibility() == View.GONE) {
            frameLayoutDelete.setVisibility(View.VISIBLE);
          } else if (s.length() == 0 && frameLayoutDelete.getVisibility() == View.VISIBLE) {
            frameLayoutDelete.setVisibility(View.GONE);
          }
        }
        
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }
        
        @Override
        public void afterTextChanged(Editable s) {
        }
      };
      
      editTextSearch.addTextChangedListener(textWatcher);
      
      frameLayoutDelete.setOnClickListener(new View.OnClickListener() {

        @Override
        public void onClick(View v) {
          if (activeElementVisible) {
            hideActiveElement();
            activeElementVisible = false;
          }
          
          // Clearing the text goes through the watcher, which hides the delete button again.
          editTextSearch.setText("");
          
          if (!keyboardVisible) {
            editTextSearch.setFocusable(true);
            editTextSearch.setFocusableInTouchMode(true);
            editTextSearch.requestFocus();
            
            setColor(getResources().getColor(R.color.active));
            
            inputMethodManager.showSoftInput(editTextSearch, 0);
            
            keyboardVisible = true;
          }
        }
      });
      
      frameLayoutSearch.setOnClickListener(new View.OnClickListener() {

        @Override
        public void onClick(View v) {
          // The search button swaps the title for the edit field. The field stays open until back
          // is pressed.
          frameLayoutSearch.setVisibility(View.GONE);
          textViewActionBarTitle.setVisibility(View.GONE);
          frameLayoutEditText.setVisibility(View.VISIBLE);
          
          editTextSearch.setFocusable(true);
          editTextSearch.setFocusableInTouchMode(true);
          editTextSearch.requestFocus();
          
          setColor(getResources().getColor(R.color.active));
          
          inputMethodManager.showSoftInput(editTextSearch, 0);
          
          keyboardVisible = true;
        }
      });
    }
  }
  
  private void setColor(int color) {
    frameLayoutBorderLeft.setBackgroundColor(color);
    frameLayoutBorderBottom.setBackgroundColor(color);
    frameLayoutBorderRight.setBackgroundColor(color);
  }
  
  /**
   * This takes the field out of edit mode: the border goes back to the foreground colour and the
   * keyboard hides if it is shown. It does not close the field.
   */
  public void clearFocus() {
    editTextSearch.clearFocus();
    
    setColor(getResources().getColor(R.color.action_bar_foreground));
    
    if (keyboardVisible) {
      inputMethodManager.hideSoftInputFromWindow(editTextSearch.getWindowToken(), 0);
      keyboardVisible = false;
    }
  }
  
  /**
   * This hook does nothing here. It runs after lastSearch has been updated, so subclasses should
   * read the query from lastSearch.
   */
  protected void performSearch() {
    
  }
  
  protected void showButtons() {
    frameLayoutSearch.setVisibility(View.VISIBLE);
  }
  
  /**
   * The subclass reports here whether its active element is open. While it is, back, the delete
   * button and focusing the search field call hideActiveElement and reset the flag.
   */
  protected void setActiveElementVisibility(boolean visible) {
    activeElementVisible = visible;
  }
  
  /**
   * This hook does nothing here. A subclass that reports an active element closes it here; the
   * flag is reset by the caller.
   */
  protected void hideActiveElement() {
    
  }
  
  /**
   * This does nothing here. ActivityStatistics overrides it to keep the next onRestart from
   * counting as a new session; it must be called before an activity is started from inside the
   * app.
   */
  public void setIgnoreOnRestartForCount() {
    
  }
  
  @Override
  public void onBackPressed() {
    if (activeElementVisible) {
      // An open active element is closed first and the screen stays.
      hideActiveElement();
      activeElementVisible = false;
    } else if (search) {
      // The check and the steps match the back-button handler, so the hardware key and the
      // on-screen arrow act the same way.
      if (editTextSearch != null && frameLayoutEditText.getVisibility() == View.VISIBLE) {
        frameLayoutEditText.setVisibility(View.INVISIBLE);
        textViewActionBarTitle.setVisibility(View.VISIBLE);
        frameLayoutSearch.setVisibility(View.VISIBLE);
        
        editTextSearch.setText("");
        lastSearch = editTextSearch.getText().toString();
        
        performSearch();
      } else {
        super.onBackPressed();
      }
    } else {
      super.onBackPressed();
    }
  }
}
