/*
 * A text field that reacts to a back-key release before the input method sees it, by telling one
 * registered owner to clear focus. setFragment and setActivity register owners by type, and they
 * keep only the two known fragment types or a Filter.
 */
package com.fenbevio.main;

import android.app.Activity;
import android.content.Context;
import android.support.v4.app.Fragment;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.widget.EditText;

import com.fenbevio.filter.Filter;

public class EditTextSearchBar extends EditText {
    /**
     * These are checked in declaration order in onKeyPreIme, and only the first non-null one is
     * notified.
     */
    private AppSectionsPagerAdapter.FragmentWinterRegionsView fragmentWinterRegionsView = null;
    private AppSectionsPagerAdapter.FragmentSnowtrexSearch fragmentSnowtrexSearch = null;
    private Filter filter = null;

    public EditTextSearchBar(Context context) {
        super(context);
    }

    public EditTextSearchBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public EditTextSearchBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Other fragment types are ignored, and if both fields get set, the winter-regions one wins.
     */
    public void setFragment(Fragment fragment) {
        if (fragment instanceof AppSectionsPagerAdapter.FragmentWinterRegionsView) {
            this.fragmentWinterRegionsView = (AppSectionsPagerAdapter.FragmentWinterRegionsView)fragment;
        } else if (fragment instanceof AppSectionsPagerAdapter.FragmentSnowtrexSearch) {
            this.fragmentSnowtrexSearch = (AppSectionsPagerAdapter.FragmentSnowtrexSearch)fragment;
        }
    }

    public void setActivity(Activity activity) {
        if (activity instanceof Filter) {
            this.filter = (Filter)activity;
        }
    }

    @Override
    public boolean onKeyPreIme(int keyCode, KeyEvent event) {
        // Acting only on ACTION_UP gives one call per press rather than one for the down event and
        // one for the up event.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP){
            if (fragmentWinterRegionsView != null) {
                fragmentWinterRegionsView.clearFocus();
            } else if (fragmentSnowtrexSearch != null) {
                fragmentSnowtrexSearch.clearFocus();
                // Only this owner also gets setText after its focus is cleared.
                fragmentSnowtrexSearch.setText();
            } else if (filter != null) {
                filter.clearFocus();
            }
        }
        // The result comes from the standard handling, and nothing here consumes the key.
        return super.onKeyPreIme(keyCode, event);
    }
}
