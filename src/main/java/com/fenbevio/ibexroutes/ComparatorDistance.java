/*
 * Orders list items by ascending distance through one lazily created shared instance.
 */
package com.fenbevio.ibexroutes;

import java.util.Comparator;

public class ComparatorDistance implements Comparator<IbexRoutesListItem> {

    private static ComparatorDistance instance = null;

    @Override
    public int compare(IbexRoutesListItem lhs, IbexRoutesListItem rhs) {
        float distanceLhs = lhs.getDistance();
        float distanceRhs = rhs.getDistance();
        // A NaN on either side makes both tests false and gives 0, so such an item compares equal
        // to every other.
        return (distanceLhs > distanceRhs) ? 1 : ((distanceLhs < distanceRhs) ? -1 : 0);
    }

    public static ComparatorDistance getInstance() {
        if (instance == null) {
            instance = new ComparatorDistance();
        }
        return instance;
    }

}
