/*
 * Draws the user-location bitmap centred on the last latitude and longitude set through the
 * setters, scaled into a square with a 25dp radius.
 */
package com.fenbevio.overlay;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.RectF;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;
import com.google.android.maps.Projection;
import com.fenbevio.R;

public class UserLocationOverlay extends Overlay {
	
	/**
	 * -1 means no position yet. draw checks only longitude, so it is setting longitude that makes
	 * the marker appear.
	 */
	private double longitude = -1;
	private double latitude = -1;
	private Bitmap bitmap;
	private int radiusDp = 25;
	private int radiusPx;
	
	public UserLocationOverlay(Resources resources) {
		this.bitmap = BitmapFactory.decodeResource(resources, R.drawable.user_location);
		// At density 2 this is 25*2+0.5 = 50 px, giving a 100 px square.
		this.radiusPx = (int) (radiusDp * resources.getDisplayMetrics().density + 0.5f);
	}
	
	@Override
	public void draw(Canvas canvas, MapView mapView, boolean shadow) {
		super.draw(canvas, mapView, shadow);
		
		if(longitude == -1) {
			// in this case we don't have coordinates now
		} else {
			Projection projection = mapView.getProjection();
			
			GeoPoint geoPoint = new GeoPoint((int)(latitude * 1E6), (int) (longitude * 1E6));
			Point point = new Point();
			projection.toPixels(geoPoint, point);
			
			RectF rect = new RectF(point.x - radiusPx, point.y - radiusPx, point.x + radiusPx, point.y + radiusPx);
			
			// A null source rectangle scales the whole bitmap into rect.
			canvas.drawBitmap(bitmap, null, rect, null);
		}
	}
	
	public void setLatitude(double latitude) {
		this.latitude = latitude;
	}
	
	public void setLongitude(double longitude) {
		this.longitude = longitude;
	}
}
