/*
 * Orders event list items by timestamp, newest first, through one lazily created shared instance.
 */
package com.fenbevio.events;

import java.util.Comparator;

public class ComparatorDateReverse implements Comparator<EventsListItem> {
  private static ComparatorDateReverse instance = null;

  public int compare(EventsListItem object1, EventsListItem object2) {
    long one = object1.getTimestamp();
    long two = object2.getTimestamp();

    // Equal timestamps give 0, so a stable sort keeps their existing relative order.
    return (one > two ? -1 : (one < two ? 1 : 0));
  }

  public static ComparatorDateReverse getInstance() {
    if (instance == null) {
      instance = new ComparatorDateReverse();
    }

    return instance;
  }
}
