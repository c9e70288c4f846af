/*
 * Draws a polyline through a list of latitude/longitude pairs given in degrees. Every point is
 * reprojected to screen pixels on each draw, so the line follows panning and zooming.
 * Canvas.drawLines needs both endpoints of each segment listed separately, so each inner point is
 * written twice.
 */
package com.fenbevio.overlay;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;
import com.google.android.maps.Projection;
import com.fenbevio.R;

import java.util.ArrayList;
import java.util.List;

public class KmlOverlay extends Overlay {

	private Paint paintLine;
	private List<Double> listLatitude = new ArrayList<Double>();
	private List<Double> listLongitude = new ArrayList<Double>();
	private float[] points;
	private int lineWidth = 3;
	private Projection projection;
	
	public KmlOverlay(Context context, List<Double> listLatitude, List<Double> listLongitude) {
		this.paintLine = new Paint();
		this.paintLine.setAntiAlias(true);
		this.paintLine.setColor(context.getResources().getColor(R.color.kml_overlay));
		// Converts 3dp to pixels and rounds; at density 1.5 this is 3*1.5+0.5 = 5 px.
		this.paintLine.setStrokeWidth((int) (lineWidth * context.getResources().getDisplayMetrics().density + 0.5F));

		this.listLatitude = listLatitude;
		this.listLongitude = listLongitude;
	}
	
	@Override
	public void draw(Canvas canvas, MapView mapView, boolean shadow) {
		super.draw(canvas, mapView, shadow);
		
		int size = listLongitude.size();
				
		// A segment needs at least two points, so fewer draws nothing. Both lists must have the
		// same length because the longitude count drives the loop.
		if(size >= 2) {
			projection = mapView.getProjection();
			
			// Each point gives two floats and each inner point two more. For example, 4 points
			// need 8 + 4 = 12 floats, which is three segments of four floats each.
			points = new float[(size * 2) + ((size - 2) * 2)];
			
			GeoPoint actualGeoPoint;
			int x = 0;
			for(int i=0; i < size; i++) {
				// Degrees are scaled to microdegrees, as GeoPoint expects; the cast truncates.
				actualGeoPoint = new GeoPoint((int)(listLatitude.get(i).doubleValue() * 1E6), (int)(listLongitude.get(i).doubleValue() * 1E6));
				
				Point actualPoint = new Point();
				projection.toPixels(actualGeoPoint, actualPoint);
				points[x] = actualPoint.x; x++;
				points[x] = actualPoint.y; x++;
				
				// the first element and the last element is now only one time in the array
				if(i == 0 || i == size - 1) {
					//DO NOTHING
				} else {
					points[x] = actualPoint.x; x++;
					points[x] = actualPoint.y; x++;
				}
			}
			
			canvas.drawLines(points, paintLine);
		}
	}
}
