/*
 * Operations a fragment exposes: map show or hide, back handling, and clearing focus.
 */
package com.fenbevio.main;

public interface FragmentInterface {
    public void hideMap();
    public void showMap();
    public void onBackPressed();
    public void mapIsVisible();
    public void clearFocus();
}
