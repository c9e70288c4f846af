/*
 * Orders list items by ascending length, shortest first, through one lazily created shared
 * instance.
 */
package com.fenbevio.ibexroutes;

import java.util.Comparator;

public class ComparatorLength implements Comparator<IbexRoutesListItem> {

    private static ComparatorLength instance = null;

    @Override
    public int compare(IbexRoutesListItem lhs, IbexRoutesListItem rhs) {
        float lengthLhs = lhs.getLength();
        float lengthRhs = rhs.getLength();
        return (lengthLhs > lengthRhs) ? 1 : ((lengthLhs < lengthRhs) ? -1 : 0);
    }

    public static ComparatorLength getInstance() {
        // The instance is created on the first call, and every later call returns that same
        // object.
        if (instance == null) {
            instance = new ComparatorLength();
        }
        return instance;
    }

}
