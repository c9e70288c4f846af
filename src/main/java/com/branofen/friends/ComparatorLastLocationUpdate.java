/*
 * Orders friends list items by their location-update sort key, largest first, through one lazily
 * created shared comparator.
 */
package com.branofen.friends;

import java.util.Comparator;

public class ComparatorLastLocationUpdate implements Comparator<FriendsListItem> {
    private static ComparatorLastLocationUpdate instance;

    @Override
    public int compare(FriendsListItem item1, FriendsListItem item2) {
        long lastLocationUpdate1 = item1.getLastLocationUpdateSort();
        long lastLocationUpdate2 = item2.getLastLocationUpdateSort();
        // Keys 500 and 300 give -1, putting 500 first; comparing directly avoids the overflow a
        // subtraction of longs could cause.
        return lastLocationUpdate1 < lastLocationUpdate2 ? 1 : (lastLocationUpdate1 > lastLocationUpdate2 ? -1 : 0);  // most recent update first
    }

    public static ComparatorLastLocationUpdate getInstance() {
        if (instance == null) instance = new ComparatorLastLocationUpdate();
        return instance;
    }
}
