package com.fenbevio.regions;

import java.util.Comparator;

/**
 * Orders WinterRegionsListItem entries by getFineWeatherValue, smallest value first, which is the
 * opposite direction from the lift and height comparators in this package.
 */
public class WinterRegionsListComparatorWeather implements
        Comparator<WinterRegionsListItem> {

    private static WinterRegionsListComparatorWeather instance = null;

    public int compare(WinterRegionsListItem item1, WinterRegionsListItem item2) {
        int fineWeatherValue1 = item1.getFineWeatherValue();
        int fineWeatherValue2 = item2.getFineWeatherValue();

        // Values 2 vs 5 return -1, so item1 comes before item2; equal values return 0 and leave
        // their relative order to the sort.
        return fineWeatherValue1 < fineWeatherValue2 ? -1
                : fineWeatherValue1 > fineWeatherValue2 ? 1 : 0;
    }

    public static WinterRegionsListComparatorWeather getInstance() {
        if (instance == null) {
            instance = new WinterRegionsListComparatorWeather();
        }
        return instance;
    }
}
