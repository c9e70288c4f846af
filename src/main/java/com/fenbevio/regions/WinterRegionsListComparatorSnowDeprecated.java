/*
 * Orders WinterRegionsListItemDeprecated entries by getSnowheight, highest first, through one
 * comparator instance that is created lazily and reused.
 */
package com.fenbevio.regions;

import java.util.Comparator;

public class WinterRegionsListComparatorSnowDeprecated implements
        Comparator<WinterRegionsListItemDeprecated> {

    private static WinterRegionsListComparatorSnowDeprecated instance = null;

    public int compare(WinterRegionsListItemDeprecated item1,
            WinterRegionsListItemDeprecated item2) {
        int snowheight1 = item1.getSnowheight();
        int snowheight2 = item2.getSnowheight();
        // Heights 50 vs 90 return 1, so item2 sorts before item1, and equal heights return 0.
        return snowheight1 < snowheight2 ? 1 : snowheight1 > snowheight2 ? -1
                : 0;
    }

    /**
     * The first call creates the instance and every later call returns it; the comparator keeps no
     * per-call state.
     */
    public static WinterRegionsListComparatorSnowDeprecated getInstance() {
        if (instance == null) {
            instance = new WinterRegionsListComparatorSnowDeprecated();
        }
        return instance;
    }

}
