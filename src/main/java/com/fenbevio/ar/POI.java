/*
 * Point of interest that keeps its coordinates, display text and paint, and computes its distance,
 * compass bearing and elevation angle from a viewer location. The static initialize must run
 * before any POI is constructed, because the constructor and the distance and altitude strings use
 * the shared units manager and unit labels it sets. setDirection must be called before the
 * direction, distance and vertical-angle getters return computed values.
 */
package com.fenbevio.ar;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Paint;
import android.location.Location;

import com.fenbevio.manager.UnitsManager;

import java.text.DecimalFormat;

public class POI {
  private static UnitsManager unitsManager;
  
  private double latitude;
  private double longitude;
  private int altitude;
  private double altitudeWithOffset;
  private String title;
  private Location location;
  /**
   * Filled by Location.distanceBetween; index 0 holds the distance in meters.
   */
  private float distance[] = new float[3];
  private float direction = 712.0f;
  private float directionVertical = -1234.0f;
  private boolean clicked;
  private String description;
  private int icon;
  private Paint color;
  private String state; 
  
  private DecimalFormat decimalFormat = new DecimalFormat("0.00");
  
  private static String kilometerMile;
  private static String meterFoot;
  
  public static void initialize(Context applicationContext) {
    unitsManager = UnitsManager.getInstance(applicationContext);
      
    kilometerMile = unitsManager.getKilometerMile();
    meterFoot = unitsManager.getMeterFoot();
  }
  
  public POI(double latitude, double longitude, double altitude, float altitudeOffset, String title, String description, int icon, String color, String state, String number) {
    this.latitude = latitude;
    this.longitude = longitude;
    // The display altitude is rounded to whole units first, while altitudeWithOffset keeps the raw
    // altitude plus the offset for angle calculations.
    this.altitude = unitsManager.getAltitude((int) Math.round(altitude));
    this.altitudeWithOffset = altitudeOffset + altitude;
    this.title = title;
    
    // A non-empty number is appended, e.g. title "Tower" with number "5" becomes "Tower (5)".
    if (number.length() != 0) {
      this.title = title + " (" + number + ")";
    }
    
    location = new Location("");
    location.setLatitude(latitude);
    location.setLongitude(longitude);
    
    clicked = false;
    
    this.description = description;
    this.icon = icon;
    
    this.color = new Paint();
    // Color.parseColor throws IllegalArgumentException if the color string cannot be parsed.
    this.color.setColor(Color.parseColor(color));
    this.color.setAntiAlias(true);
    
    this.state = state;
  }
  
  public double getLatitude() {
    return latitude;
  }
  
  public double getLongitude() {
    return longitude;
  }
  
  public String getTitle() {
    return title;
  }
  
  public void setDirection(Location source) {
    Location.distanceBetween(source.getLatitude(), source.getLongitude(), latitude, longitude, distance);
    
    direction = source.bearingTo(location);
    // bearingTo returns -180 to 180 degrees, so adding 360 and taking the remainder maps it to 0
    // to 360, e.g. -90 becomes 270 and 45 stays 45.
    direction = (direction + 360.0f) % 360.0f;
    
    // Without a source altitude, directionVertical keeps its previous value.
    if (source.hasAltitude()) {
      // Angle of elevation from the height difference over ground distance, e.g. a 100 m
      // difference at 100 m away gives atan(1), 45 degrees.
      directionVertical = (float) Math.toDegrees(Math.atan(Math.abs(source.getAltitude() - altitudeWithOffset) / distance[0]));
      
      // The angle is negative when the POI lies below the viewer.
      if (altitudeWithOffset < source.getAltitude()) {
        directionVertical *= -1.0f;
      }
    }
  }
  
  public float getDirection() {
    return direction;
  }
  
  public float getDirectionVertical() {
    return directionVertical;
  }
  
  public String getDistance() {
    // Meters become kilometers before unit conversion, and the "0.00" pattern keeps two decimals,
    // e.g. 1.234 is shown as 1.23.
    return decimalFormat.format(unitsManager.getDistance(distance[0] / 1000.0f)) + " " + kilometerMile;
  }
  
  public String getAltitude() {
    return altitude + " " + meterFoot;
  }
  
  public float getDistanceFloat() {
    return distance[0];
  }
  
  public void setClicked(boolean clicked) {
    this.clicked = clicked;
  }
  
  public boolean getClicked() {
    return clicked;
  }
  
  public String getDescription() {
    return description;
  }
  
  public int getIcon() {
    return icon;
  }
  
  public Paint getColor() {
    return color;
  }
  
  public String getState() {
    return state;
  }
}
