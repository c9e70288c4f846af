/*
 * A single refresh callback that each implementer reacts to in its own way.
 */
package com.fenbevio.main;

public interface FragmentInterfaceTrackerSummary {
    public void refresh();
}
