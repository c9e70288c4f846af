/*
 * Draws a polyline in the checkpoint colour through a list of latitude/longitude pairs on a map.
 * Each draw pass projects every coordinate to screen pixels and hands canvas.drawLines a flat
 * array of segment end points. Because the projection is redone on every pass, the line follows
 * the map as it pans and zooms.
 */
package com.branofen.overlay;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;
import com.google.android.maps.Projection;

import fenbevio.branofen.R;

import java.util.ArrayList;
import java.util.List;

public class LineStringOverlay extends Overlay {
	
	private Paint paintLine;
	private int lineWidth = 3;
	private List<Double> listLatitude = new ArrayList<Double>();
	private List<Double> listLongitude = new ArrayList<Double>();
	private Projection projection;
	// draw point coordinates
	private float[] points;
	
	public LineStringOverlay(Context context, List<Double> listLatitude, List<Double> listLongitude) {
		paintLine = new Paint();
		paintLine.setAntiAlias(true);
		paintLine.setColor(context.getResources().getColor(R.color.checkpoints));
		// Converts the 3 dp width to pixels, rounding to the nearest value: at density 1.5,
		// 3*1.5+0.5 = 5.0, so the stroke is 5 px.
		paintLine.setStrokeWidth((int)(lineWidth*context.getResources().getDisplayMetrics().density+0.5f));
		// Only the references are stored, so later changes to the caller's lists show up on the
		// next draw.
		this.listLatitude = listLatitude;
		this.listLongitude = listLongitude;
	}
	
	@Override
	public void draw(Canvas canvas, MapView mapView, boolean shadow) {
		super.draw(canvas, mapView, shadow);
		
		// The count comes from the longitude list; the latitude list must hold at least as many
		// entries, or get(i) throws.
		int listSize = listLongitude.size();
		// need at least two GeoPoint to draw
		if (listSize >= 2) {
			projection = mapView.getProjection();
			// drawLines takes four floats per segment, and n points make n-1 segments: 2n + 2(n-2)
			// = 4(n-1). For 3 points that is 8 floats: p0, p1, p1, p2.
			points = new float[listSize*2+(listSize-2)*2];
			GeoPoint geoPoint;
			Point point;
			// write index into points
			int pointsIndex = 0;
			
			for (int i = 0; i < listSize; i++) {
		    	// GeoPoint takes microdegrees, so degrees are multiplied by 1E6 and truncated to
		    	// int; for example, 47.1234567 becomes 47123456.
		    	geoPoint = new GeoPoint((int)(listLatitude.get(i) * 1E6), (int)(listLongitude.get(i) * 1E6));
				point = new Point();
		    	// calculate pixel coordinates
				projection.toPixels(geoPoint, point);
				points[pointsIndex] = point.x;
				pointsIndex++;
				points[pointsIndex] = point.y;
				pointsIndex++;
				// duplicate inner coordinates, each one ends a line and starts the next
				if (!(i == 0 || i == (listSize-1))) {
					points[pointsIndex] = point.x;
					pointsIndex++;
					points[pointsIndex] = point.y;
					pointsIndex++;
				}
			}
			
			canvas.drawLines(points, paintLine);
		}
	}
}
