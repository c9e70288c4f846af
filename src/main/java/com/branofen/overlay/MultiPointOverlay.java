package com.branofen.overlay;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.location.Location;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;
import com.google.android.maps.Projection;

import fenbevio.branofen.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Draws a filled circle of a fixed ground radius around each coordinate, scaled with the map zoom.
 */
public class MultiPointOverlay extends Overlay {
	
	private Paint paintPoint;
	/**
	 * Radius in meters on the ground, not pixels.
	 */
	private int pointRadius = 250;
	private List<Double> listLatitude = new ArrayList<Double>();
	private List<Double> listLongitude = new ArrayList<Double>();
	private Projection projection;
	private Point pointLeft = new Point();
	private Point pointCenter = new Point();
	
	public MultiPointOverlay(Context context, List<Double> listLatitude, List<Double> listLongitude) {
		paintPoint = new Paint();
		paintPoint.setAntiAlias(true);
		paintPoint.setColor(context.getResources().getColor(R.color.checkpoints));
		this.listLatitude = listLatitude;
		this.listLongitude = listLongitude;
	}
	
	@Override
	public void draw(Canvas canvas, MapView mapView, boolean shadow) {
		super.draw(canvas, mapView, shadow);
		
		projection = mapView.getProjection();
		float[] result = new float[1];
		GeoPoint geoPoint;
		int pointRadiusPixels = 0;
		
		for (int i = 0; i < listLongitude.size(); i++) {
			// calculate distance (in meters) between 2 GeoPoints
			Location.distanceBetween(listLatitude.get(i), listLongitude.get(i), listLatitude.get(i), listLongitude.get(i) + 1, result);
			// result = length in meters of one degree of longitude at this latitude
			float longitudeLineDistance = result[0];
			// calculate the point corresponding to the set radius, reduced longitude corresponding to radius geoPoint
			geoPoint = new GeoPoint((int)(listLatitude.get(i) * 1E6), (int)((listLongitude.get(i)-(pointRadius/longitudeLineDistance)) * 1E6));
			// calculate corresponding pixel coordinates of radius geoPoint
			projection.toPixels(geoPoint, pointLeft);
			// calculate corresponding pixels coordinates
			geoPoint = new GeoPoint((int)(listLatitude.get(i) * 1E6), (int)(listLongitude.get(i) * 1E6));
			projection.toPixels(geoPoint, pointCenter);
			// determine pixel length from the circle center pixels coordinates to the one of the radius geoPoint
			pointRadiusPixels = pointCenter.x-pointLeft.x;
			// draw the circle by using the pixels coordinates of point and the point radius pixel length
			canvas.drawCircle(pointCenter.x, pointCenter.y, pointRadiusPixels, paintPoint);
		}
	}
}
