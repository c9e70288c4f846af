/*
 * Orders friends list items by username with a collator for the default locale, shared through one
 * lazily created instance.
 */
package com.branofen.friends;

import java.text.Collator;
import java.util.Comparator;
import java.util.Locale;

public class ComparatorUsername implements Comparator<FriendsListItem> {
    private static ComparatorUsername instance;
    private static Collator collator;

    @Override
    public int compare(FriendsListItem item1, FriendsListItem item2) {
        String username1 = item1.getUsername();
        String username2 = item2.getUsername();
        return collator.compare(username1, username2);
    }

    public static ComparatorUsername getInstance() {
        if (instance == null) instance = new ComparatorUsername();
        // The collator is replaced on every call, so it follows the current default locale;
        // compare needs getInstance to have run first.
        collator = Collator.getInstance(Locale.getDefault());
        return instance;
    }
}
