/*
 * Value holder pairing a rotation angle with a position, both fixed at construction, plus a y
 * value that is set after creation.
 */
package com.fenbevio.ar;

public class ActivePOINavigation {
  private float rotationAngle;
  private int position;
  private float y;
  
  public ActivePOINavigation(float rotationAngle, int position) {
    this.rotationAngle = rotationAngle;
    this.position = position;
  }
  
  public void setY(float y) {
    this.y = y;
  }
  
  public float getY() {
    return y;
  }
  
  public float getRotationAngle() {
    return rotationAngle;
  }
  
  public int getPosition() {
    return position;
  }
}
