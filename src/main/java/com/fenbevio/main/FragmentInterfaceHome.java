/*
 * Lets callers ask an implementer to refresh or to report changed data.
 */
package com.fenbevio.main;

public interface FragmentInterfaceHome {
    public void refresh();
    public void notifyDataSetChanged();
}
