/*
 * Orders WinterRegionsListItemDeprecated entries by lift count, most lifts first, through one
 * comparator that is created lazily and then shared.
 */
package com.fenbevio.regions;

import java.util.Comparator;

public class WinterRegionsListComparatorLiftsDeprecated implements
        Comparator<WinterRegionsListItemDeprecated> {

    private static WinterRegionsListComparatorLiftsDeprecated instance = null;

    public int compare(WinterRegionsListItemDeprecated item1,
            WinterRegionsListItemDeprecated item2) {
        int lifts1 = item1.getLifts();
        int lifts2 = item2.getLifts();
        // Lifts 10 vs 4 return -1, so item1 sorts first, and equal counts return 0; comparing
        // instead of subtracting means large values cannot overflow.
        return lifts1 < lifts2 ? 1 : lifts1 > lifts2 ? -1 : 0;
    }

    public static WinterRegionsListComparatorLiftsDeprecated getInstance() {
        if (instance == null) {
            instance = new WinterRegionsListComparatorLiftsDeprecated();
        }
        return instance;
    }
}
