/*
 * Orders WinterRegionsListItem entries by three keys in turn, each largest first: the new-snow
 * date string, then new snow height, then getSnowHeightSorting. A later key is read only when
 * every earlier key ties, and a full tie returns 0.
 */
package com.fenbevio.regions;

import java.util.Comparator;

public class WinterRegionsListComparatorSnowSimpleISKIFreerideRegionsList
        implements Comparator<WinterRegionsListItem> {

    private static WinterRegionsListComparatorSnowSimpleISKIFreerideRegionsList instance = null;

    public int compare(WinterRegionsListItem item1, WinterRegionsListItem item2) {
        int result = 0;

        String newSnowDate1 = item1.getNewSnowDate();
        String newSnowDate2 = item2.getNewSnowDate();

        // The swapped operands give a descending date order; both date strings must be non-null or
        // compareTo throws NullPointerException.
        result = newSnowDate2.compareTo(newSnowDate1);

        if (result == 0) {
            int snowHeight1 = item1.getNewSnowHeight();
            int snowHeight2 = item2.getNewSnowHeight();
            if (snowHeight1 < snowHeight2) {
                result = 1;
            } else if (snowHeight1 > snowHeight2) {
                result = -1;
            } else {
                // Reached only when the date and the new snow height both tie; for example, with
                // the same date and 20 new snow each, sorting heights 150 vs 90 give -1, so item1
                // comes first.
                snowHeight1 = item1.getSnowHeightSorting();
                snowHeight2 = item2.getSnowHeightSorting();
                if (snowHeight1 < snowHeight2) {
                    result = 1;
                } else if (snowHeight1 > snowHeight2) {
                    result = -1;
                }
            }
        }

        return result;
    }

    public static WinterRegionsListComparatorSnowSimpleISKIFreerideRegionsList getInstance() {
        if (instance == null) {
            instance = new WinterRegionsListComparatorSnowSimpleISKIFreerideRegionsList();
        }
        return instance;
    }

}
