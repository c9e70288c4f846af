/*
 * Orders WinterRegionsListItem entries by getSnowHeightForecast, largest forecast first, through
 * one comparator instance that is created lazily and then shared.
 */
package com.fenbevio.regions;

import java.util.Comparator;

public class WinterRegionsListComparatorSnowForecast implements
        Comparator<WinterRegionsListItem> {

    private static WinterRegionsListComparatorSnowForecast instance = null;

    public int compare(WinterRegionsListItem item1, WinterRegionsListItem item2) {
        int snowHeight1 = item1.getSnowHeightForecast();
        int snowHeight2 = item2.getSnowHeightForecast();
        // Forecasts 30 vs 10 return -1, so item1 comes first, and equal forecasts return 0;
        // comparing instead of subtracting means large values cannot overflow.
        return snowHeight1 < snowHeight2 ? 1 : snowHeight1 > snowHeight2 ? -1
                : 0;
    }

    public static WinterRegionsListComparatorSnowForecast getInstance() {
        if (instance == null) {
            instance = new WinterRegionsListComparatorSnowForecast();
        }
        return instance;
    }

}
