package com.branofen.overlay;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.RadialGradient;
import android.graphics.Shader;
import android.location.Location;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;
import com.google.android.maps.Projection;

/**
 * Shows the user position as a marker inside an accuracy circle.
 */
public class UserLocationOverlay extends Overlay {
	
	private Paint paintFill;
	private Paint paintStroke;
	private Paint paintMarker;
	private double latitude;
	private double longitude;
	// accuracy (in meters), -1 while unknown
	private float accuracy = -1;
	private Projection projection;
	private Point pointLeft = new Point();
	private Point pointCenter = new Point();
	private int strokeWidth = 1;
	private int markerRadius = 10;
	
	public UserLocationOverlay(Context context) {
		paintFill = new Paint();
		paintFill.setAntiAlias(true);
		paintFill.setStyle(Paint.Style.FILL);
		// Translucent black fill, drawn after the white stroke.
		paintFill.setColor(0x20000000);
		paintStroke = new Paint();
		paintStroke.setAntiAlias(true);
		paintStroke.setStyle(Paint.Style.STROKE);
		paintStroke.setColor(Color.WHITE);
		paintStroke.setStrokeWidth((int)(strokeWidth*context.getResources().getDisplayMetrics().density+0.5f));
		paintMarker = new Paint();
		paintMarker.setAntiAlias(true);
		paintMarker.setStyle(Paint.Style.FILL);
		// convert to pixels
		markerRadius = (int)(markerRadius*context.getResources().getDisplayMetrics().density+0.5f);
	}
	
	@Override
	public void draw(Canvas canvas, MapView mapView, boolean shadow) {
		super.draw(canvas, mapView, shadow);
		
		// Nothing is drawn until setAccuracy has given a value other than -1.
		if (accuracy != -1) {
			projection = mapView.getProjection();
			float[] result = new float[1];
			GeoPoint geoPoint;
			// calculate distance (in meters) between 2 GeoPoints
			Location.distanceBetween(latitude, longitude, latitude, longitude + 1, result);
			// result = length in meters of one degree of longitude at this latitude
			float longitudeLineDistance = result[0];
			// calculate the point corresponding to the set radius, reduced longitude corresponding to radius geoPoint
			geoPoint = new GeoPoint((int)(latitude * 1E6), (int)((longitude-(accuracy/longitudeLineDistance)) * 1E6));
			// calculate corresponding pixel coordinates of radius geoPoint
			projection.toPixels(geoPoint, pointLeft);
			// calculate corresponding pixels coordinates
			geoPoint = new GeoPoint((int)(latitude * 1E6), (int)(longitude * 1E6));
			projection.toPixels(geoPoint, pointCenter);
			// determine pixel length from the circle center pixels coordinates to the one of the radius geoPoint
			int pointRadiusPixels = pointCenter.x-pointLeft.x;
			// draw the circle by using the pixels coordinates of point and the point radius pixel length
			canvas.drawCircle(pointCenter.x, pointCenter.y, pointRadiusPixels, paintStroke);
			canvas.drawCircle(pointCenter.x, pointCenter.y, pointRadiusPixels, paintFill);
			// draw user location marker
			RadialGradient radialGradient = new RadialGradient(pointCenter.x, pointCenter.y, markerRadius, 0xFF7FD6FF, 0xFF008ACB, Shader.TileMode.CLAMP);
			paintMarker.setShader(radialGradient);
			canvas.drawCircle(pointCenter.x, pointCenter.y, markerRadius, paintMarker);
		}
	}
	
	/**
	 * This does not redraw; the new position shows on the next draw of the map.
	 */
	public void setLatitudeLongitude(double latitude, double longitude) {
		this.latitude = latitude;
		this.longitude = longitude;
	}
	
	public void setAccuracy(float accuracy) {
		this.accuracy = accuracy;
	}
}
