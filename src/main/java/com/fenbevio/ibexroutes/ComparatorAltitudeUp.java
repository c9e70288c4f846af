/*
 * Orders list items by ascending altitude-up value through one lazily created shared instance.
 */
package com.fenbevio.ibexroutes;

import java.util.Comparator;

public class ComparatorAltitudeUp implements Comparator<IbexRoutesListItem> {

    private static ComparatorAltitudeUp instance = null;

    @Override
    public int compare(IbexRoutesListItem lhs, IbexRoutesListItem rhs) {
        float altitudeUpLhs = lhs.getAltitudeUp();
        float altitudeUpRhs = rhs.getAltitudeUp();
        // Returns 1 when lhs is larger, -1 when it is smaller and 0 otherwise; for example, 300
        // against 120 gives 1, so larger climbs sort later.
        return (altitudeUpLhs > altitudeUpRhs) ? 1 : ((altitudeUpLhs < altitudeUpRhs) ? -1 : 0);
    }

    public static ComparatorAltitudeUp getInstance() {
        if (instance == null) {
            instance = new ComparatorAltitudeUp();
        }
        return instance;
    }

}
