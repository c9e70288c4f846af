/*
 * Immutable holder that groups a POI list with its type, name, icon, an ignoreVerticalData setting
 * and a maxPois limit, all fixed by the constructor.
 */
package com.fenbevio.ar;

import android.graphics.drawable.Drawable;

import java.util.ArrayList;

public class Category {
  private ArrayList<POI> listPOIs;
  private String type;
  private String name;
  private Drawable icon;
  private int ignoreVerticalData;
  private int maxPois;
  
  public Category(ArrayList<POI> listPOIs, String type, String name, Drawable icon, int ignoreVerticalData, int maxPois) {
    this.listPOIs = listPOIs;
    this.type = type;
    this.name = name;
    this.icon = icon;
    this.ignoreVerticalData = ignoreVerticalData;
    this.maxPois = maxPois;
  }
  
  /**
   * Returns the stored list itself, so changes made through it affect this category.
   */
  public ArrayList<POI> getListPOIs() {
    return listPOIs;
  }
  
  public String getType() {
    return type;
  }
  
  public String getName() {
    return name;
  }
  
  public Drawable getIcon() {
    return icon;
  }
  
  public int getIgnoreVerticalData() {
    return ignoreVerticalData;
  }
  
  public int getMaxPois() {
    return maxPois;
  }
}
