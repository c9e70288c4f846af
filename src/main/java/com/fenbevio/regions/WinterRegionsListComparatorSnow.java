/*
 * Orders WinterRegionsListItem entries by getSnowHeightSorting, highest first, through one shared
 * comparator created on first use.
 */
package com.fenbevio.regions;

import java.util.Comparator;

public class WinterRegionsListComparatorSnow implements
        Comparator<WinterRegionsListItem> {

    private static WinterRegionsListComparatorSnow instance = null;

    public int compare(WinterRegionsListItem item1, WinterRegionsListItem item2) {
        int snowHeight1 = item1.getSnowHeightSorting();
        int snowHeight2 = item2.getSnowHeightSorting();
        // Heights 120 vs 80 return -1, which puts item1 first, and equal heights return 0;
        // comparing instead of subtracting means extreme values cannot overflow.
        return snowHeight1 < snowHeight2 ? 1 : snowHeight1 > snowHeight2 ? -1
                : 0;
    }

    public static WinterRegionsListComparatorSnow getInstance() {
        if (instance == null) {
            instance = new WinterRegionsListComparatorSnow();
        }
        return instance;
    }
}
