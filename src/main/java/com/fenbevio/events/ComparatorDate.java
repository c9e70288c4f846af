/*
 * Orders event list items by timestamp, oldest first, through one lazily created shared instance.
 */
package com.fenbevio.events;

import java.util.Comparator;

public class ComparatorDate implements Comparator<EventsListItem> {
  private static ComparatorDate instance = null;

  public int compare(EventsListItem object1, EventsListItem object2) {
    long one = object1.getTimestamp();
    long two = object2.getTimestamp();

    // Explicit comparisons avoid casting a long difference to int, which could flip the sign.
    return (one > two ? 1 : (one < two ? -1 : 0));
  }

  public static ComparatorDate getInstance() {
    if (instance == null) {
      instance = new ComparatorDate();
    }

    return instance;
  }
}
