/*
 * Comparator that orders POIs by ascending distance from the last setDirection call, shared
 * through one lazily created instance.
 */
package com.fenbevio.ar;

import java.util.Comparator;

public class POIComparator implements Comparator<POI> {
  private static POIComparator instance;
  
  @Override
  public int compare(POI lhs, POI rhs) {
    Double distance1 = (double) lhs.getDistanceFloat();
    Double distance2 = (double) rhs.getDistanceFloat();
    // Larger distance sorts later, and equal distances compare as 0.
    return (distance1 > distance2 ? 1 : (distance1 < distance2 ? -1 : 0));
  }
  
  public static POIComparator getInstance() {
    if (instance == null) {
      instance = new POIComparator();
    }
    
    return instance;
  }
}
