/*
 * Orders list items by ascending duration through one lazily created shared instance.
 */
package com.fenbevio.ibexroutes;

import java.util.Comparator;

public class ComparatorDuration implements Comparator<IbexRoutesListItem> {

    private static ComparatorDuration instance = null;

    @Override
    public int compare(IbexRoutesListItem lhs, IbexRoutesListItem rhs) {
        float durationLhs = lhs.getDuration();
        float durationRhs = rhs.getDuration();
        // Durations are compared as floats; for example, 1.5 against 2.0 gives -1, so the shorter
        // one sorts first.
        return (durationLhs > durationRhs) ? 1 : ((durationLhs < durationRhs) ? -1 : 0);
    }

    public static ComparatorDuration getInstance() {
        if (instance == null) {
            instance = new ComparatorDuration();
        }
        return instance;
    }

}
