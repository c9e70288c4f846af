/*
 * Draws a recorded track as a line on a map, thinning very long tracks before drawing.
 * setLatitudeLongitude stores the caller's lists and calls update. update copies the lists into
 * arrays, sampling every nth point once there are 2000 or more. draw then projects those arrays to
 * pixels and draws connected segments by duplicating inner points. Until update has run, draw
 * draws nothing.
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

public class TrackOverlay extends Overlay {
	
	private Paint paintLine;
	private int lineWidth = 2;
	private List<Double> listLatitude = new ArrayList<Double>();
	private List<Double> listLongitude = new ArrayList<Double>();
	private double[] arrayLatitude;
	private double[] arrayLongitude;
	private Projection projection;
	// draw point coordinates
	private float[] points;
	
	/**
	 * No points are given here; the overlay draws nothing until setLatitudeLongitude is called.
	 */
	public TrackOverlay(Context context) {
		paintLine = new Paint();
		paintLine.setAntiAlias(true);
		paintLine.setColor(context.getResources().getColor(R.color.track));
		// Converts 2 dp to pixels, rounding to the nearest value; for example, density 2 gives 4
		// px.
		paintLine.setStrokeWidth((int)(lineWidth*context.getResources().getDisplayMetrics().density+0.5f));
	}
	
	@Override
	public void draw(Canvas canvas, MapView mapView, boolean shadow) {
		super.draw(canvas, mapView, shadow);
		
		// Any exception while projecting or drawing is printed, and the track is skipped for that
		// pass instead of the exception reaching the map.
		try {
			if (arrayLatitude != null) {
				// need at least two points to draw
				int arraySize = arrayLatitude.length;
				if (arraySize >= 2) {
					projection = mapView.getProjection();
					// Holds 4(arraySize-1) floats: two for each end point of the arraySize-1
					// segments, with inner points written twice.
					points = new float[arraySize*2+(arraySize-2)*2];
					GeoPoint geoPoint;
					Point point;
					
					// write index into points
					int pointsIndex = 0;
					
					for (int i = 0; i < arraySize; i++) {
				    	geoPoint = new GeoPoint((int)(arrayLatitude[i] * 1E6), (int)(arrayLongitude[i] * 1E6));
						point = new Point();
						// calculate pixel coordinates
						projection.toPixels(geoPoint, point);
						points[pointsIndex] = point.x;
						pointsIndex++;
						points[pointsIndex] = point.y;
						pointsIndex++;
						// duplicate inner coordinates, each one ends a line and starts the next
						if (!(i == 0 || i == (arraySize-1))) {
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
		catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Only the references are stored, so a later call to update() rebuilds the arrays from
	 * whatever the lists then hold.
	 */
	public void setLatitudeLongitude(List<Double> listLatitude, List<Double> listLongitude) {
		this.listLatitude = listLatitude;
		this.listLongitude = listLongitude;
		
		update();
	}
	
	public void update() {
		// The size is read from the longitude list; the latitude list needs at least as many
		// entries.
		int listSize = listLongitude.size();
		// reduce track data if 2000 points or more
		if (listSize < 2000) {
			arrayLatitude = new double[listSize];
			arrayLongitude = new double[listSize];
			
			for (int i = 0; i < listSize; i++) {
				arrayLatitude[i] = listLatitude.get(i);
				arrayLongitude[i] = listLongitude.get(i);
			}
		}
		else {
			// Uses integer division: 2500 points give a factor of 2 and 5999 give 5, which keeps
			// the drawn array at roughly 1000 to 1500 points.
			int dataReductionFactor = listSize/1000;
			// calculate new size of array, add 1 to take last geopoint into account
			int arraySize = listSize/dataReductionFactor+1;
			arrayLatitude = new double[arraySize];
			arrayLongitude = new double[arraySize];
			
			int arrayIndex = 0;
			// The loop takes ceil(n/factor) samples, never more than n/factor+1, so the samples
			// fit the array. When they fill every slot, the last sample is overwritten below by
			// the real last point; for example, with 3002 points and factor 3, sample 3000 is
			// replaced by point 3001.
			for (int i = 0; i < listSize; i = i + dataReductionFactor) {
				try {
					arrayLatitude[arrayIndex] = listLatitude.get(i);
					arrayLongitude[arrayIndex] = listLongitude.get(i);
					arrayIndex++;
				}
				catch (ArrayIndexOutOfBoundsException e) {
					e.printStackTrace();
				}
			}
			// add last geopoint to array
			arrayLatitude[arrayLatitude.length-1] = listLatitude.get(listSize-1);
			arrayLongitude[arrayLongitude.length-1] = listLongitude.get(listSize-1);
		}
	}
}
