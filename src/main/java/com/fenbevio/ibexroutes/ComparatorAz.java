/*
 * Orders list items alphabetically by title, using a Collator for the device's default locale.
 */
package com.fenbevio.ibexroutes;

import java.text.Collator;
import java.util.Comparator;
import java.util.Locale;

public class ComparatorAz implements Comparator<IbexRoutesListItem> {

    private static ComparatorAz instance = null;
    private static Collator collator;

    @Override
    public int compare(IbexRoutesListItem lhs, IbexRoutesListItem rhs) {
        String titleLhs = lhs.getTitle();
        String titleRhs = rhs.getTitle();
        return collator.compare(titleLhs, titleRhs);
    }

    public static ComparatorAz getInstance() {
        if (instance == null) {
            instance = new ComparatorAz();
        }
        // The collator is refreshed for the current default locale on every call, and compare
        // reads it from this static field, so comparators must be obtained here.
        collator = Collator.getInstance(Locale.getDefault());
        return instance;
    }

}
