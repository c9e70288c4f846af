package com.fenbevio.ar;

/**
 * This holds the screen position where a visible POI was drawn and its position in the POI list,
 * so a touch can be matched back to the POI.
 */
public class ActivePOI {
  private float x;
  private float y;
  private int position;
  
  /**
   * Plain value holder: the fields are set only here and never change.
   */
  public ActivePOI(float x, float y, int position) {
    this.x = x;
    this.y = y;
    this.position = position;
  }
  
  public float getX() {
    return x;
  }
  
  public float getY() {
    return y;
  }
  
  public int getPosition() {
    return position;
  }
}
