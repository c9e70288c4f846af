/*
 * Orders WinterRegionsListItem entries by their new-snow date string, in descending lexicographic
 * order, through one shared comparator created on first use.
 */
package com.fenbevio.regions;

import java.util.Comparator;

public class WinterRegionsListComparatorNewSnow implements
        Comparator<WinterRegionsListItem> {
    private static WinterRegionsListComparatorNewSnow instance = null;

    public int compare(WinterRegionsListItem item1, WinterRegionsListItem item2) {
        String newSnowDate1 = item1.getNewSnowDate();
        String newSnowDate2 = item2.getNewSnowDate();

        // The operands are swapped to get descending order: strings "B" and "A" give
        // "A".compareTo("B") < 0, so item1 comes first; a null date throws NullPointerException.
        return newSnowDate2.compareTo(newSnowDate1);
    }

    public static WinterRegionsListComparatorNewSnow getInstance() {
        if (instance == null) {
            instance = new WinterRegionsListComparatorNewSnow();
        }

        return instance;
    }
}
