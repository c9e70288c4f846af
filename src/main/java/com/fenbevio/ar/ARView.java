/*
 * Draws a camera-style overlay with a compass radar in the top-left corner and, depending on the
 * navigation flag, either scaled POI markers placed on screen by their angle from the current
 * heading and pitch, or a vertical list of rows with an arrow turned toward each POI. State
 * arrives through setters: setPOIs and gpsPositionReceived must both happen before the POI part of
 * onDraw runs, and setViewAngles should come before setDirection because setDirection derives the
 * visible-window bounds from the current angles. Each onDraw rebuilds activePOIs or
 * activePOIsNavigation with screen positions. onTouch hit-tests against those lists, marks at most
 * one POI as clicked through clickedPOI, and the next draw shows it highlighted.
 */
package com.fenbevio.ar;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.fenbevio.R;

import java.util.ArrayList;
import java.util.Collections;

/**
 * Registers itself as its own touch listener in the constructor, so taps are handled by onTouch
 * below rather than by a caller.
 */
public class ARView extends View implements View.OnTouchListener {

	private Paint paintPOI, paintRadar, paintRadarStroke, paintRadarLine, paintRadarLineSmall, paintRadarPoint, paintRadarPointClicked, paintText, paintTextField, paintTextNavigation, paintGreen, paintRed;

	/**
	 * All angles are in degrees; horizontalViewAngle spans the full canvas width,
	 * verticalViewAngle the full height, and navigation mode uses its own horizontal window.
	 */
	private float horizontalViewAngle, horizontalViewAngleNavigation, verticalViewAngle; //field of view (aperture)
	/**
	 * The two Min values are the left edge of each horizontal window, made non-negative by adding
	 * 360 in setDirection.
	 */
	private float directionHorizontal, directionHorizontalMin, directionHorizontalNavigationMin; // direction of compass
	private float directionVertical, directionVerticalMin, directionVerticalMax; // direction of pitch gyroscop
	/**
	 * Scratch values that onDraw overwrites for each POI; deviationHorizontal is degrees right of
	 * the window's left edge, and deviationVertical is negative for POIs above the current pitch.
	 */
	private float deviationHorizontal, deviationVertical; // deviation of compass/gyroscop and POI's GPS data
	/**
	 * Distances above this are skipped, and it is the divisor for radar placement and marker
	 * scale, so it has to be above zero before drawing.
	 */
	private int maxRadius;
	/**
	 * Held by reference; the indices stored in activePOIs and activePOIsNavigation point into this
	 * list, so they are valid only until the list is reordered.
	 */
	private ArrayList<POI> POIs; // POI locations
	/**
	 * Screen centres of the markers drawn in the last frame, used by onTouch for hit testing.
	 */
	private ArrayList<ActivePOI> activePOIs = new ArrayList<ActivePOI>(); // POI locations that are currently visible
	/**
	 * The single POI whose clicked flag this view has set; it is cleared before another one is
	 * set.
	 */
	private POI clickedPOI;
	
	private ArrayList<ActivePOINavigation> activePOIsNavigation = new ArrayList<ActivePOINavigation>();
	/**
	 * Filled once on the first onDraw from the canvas size and not recalculated afterwards.
	 */
	private int width, maxNavigationElements, maxTextLengthNavigationPx;
	
	private int radiusRadarDp = 50; // radar radius
	private int radiusPOIDp = 20; // POI marker-radius
	private int radiusRadarPointDp = 3; // POI marker-radius on radar
	private int bitmapArrowWidthHeightDp = 32; // navigation arrow size
	private int textSizeDp = 12; // ar text size
	private int textSizeNavigationDp = 18; // navigation text
	/**
	 * Labels are rotated 45 degrees counter-clockwise about their anchor beside the marker.
	 */
	private int angleText = -45; // display angle of ar text
	/**
	 * Compared against getDistanceFloat, so it uses the same unit as maxRadius.
	 */
	private int ignoreVerticalDataRadius; //if POI is inside of this radius, vertical data will be ignored

	private int radiusRadarPx, radiusPOIPx, radiusPOIPxOnTouch, distance5Px, distance10Px, distance20Px, radiusRadarPointPx, bitmapArrowWidthHeightPx, textSizePx, bottomBarHeightPx, textSizeNavigationPx;
	private int bottomBarHeightDp = 48; // bottom bar height
	
	private Context context;
	private Bitmap bitmapArrow;
	private int textFieldLeftPx, textFieldHeightPx;
	
	/**
	 * firstTime triggers the one-off layout measurement in onDraw; navigation selects the drawing
	 * and touch mode.
	 */
	private boolean navigation = false, gpsPositionReceived = false, firstTime = true;

	
	public ARView(Context context, AttributeSet attrs) {
		super(context, attrs);

		this.context = context;
		
		// set pixel
		radiusRadarPx = (int) (radiusRadarDp * context.getResources().getDisplayMetrics().density + 0.5f);
		// Each dp value is multiplied by the screen density, plus 0.5 and truncated, which rounds
		// to the nearest pixel; for example 10 dp at density 2.625 gives 26.25 + 0.5 = 26.75,
		// stored as 26.
		distance5Px = (int) (5 * context.getResources().getDisplayMetrics().density + 0.5f);
		distance10Px = (int) (10 * context.getResources().getDisplayMetrics().density + 0.5f);
		distance20Px = (int) (20 * context.getResources().getDisplayMetrics().density + 0.5f);
		radiusPOIPx = (int) (radiusPOIDp * context.getResources().getDisplayMetrics().density + 0.5f);
		// The touch target is 1.5 times the unscaled marker radius, so 30 dp, making taps a little
		// more forgiving than the drawn circle.
		radiusPOIPxOnTouch = (int) (radiusPOIDp * 1.5f * context.getResources().getDisplayMetrics().density + 0.5f);
		radiusRadarPointPx = (int) (radiusRadarPointDp * context.getResources().getDisplayMetrics().density + 0.5f);
		bitmapArrowWidthHeightPx = (int) (bitmapArrowWidthHeightDp * context.getResources().getDisplayMetrics().density + 0.5f);
		textSizePx = (int) (textSizeDp * context.getResources().getDisplayMetrics().density + 0.5f);
		bottomBarHeightPx = (int) (bottomBarHeightDp * context.getResources().getDisplayMetrics().density + 0.5f);
		textSizeNavigationPx = (int) (textSizeNavigationDp * context.getResources().getDisplayMetrics().density + 0.5f);
		
		// Defines Colors
		paintPOI = new Paint();
		paintPOI.setARGB(180, 224, 0, 27);
		paintPOI.setAntiAlias(true);
		
		paintRadar = new Paint();
		paintRadar.setARGB(180, 255, 255, 255);
		paintRadar.setAntiAlias(true);

		paintRadarStroke = new Paint();
		paintRadarStroke.setARGB(127, 255, 255, 255);
		// border of compass
		paintRadarStroke.setStrokeWidth((1 * context.getResources().getDisplayMetrics().density + 0.5f));
		paintRadarStroke.setStyle(Paint.Style.STROKE);
		paintRadarStroke.setAntiAlias(true);

		paintRadarLine = new Paint();
		paintRadarLine.setARGB(255, 255, 255, 255);
		// border of visible area
		paintRadarLine.setStrokeWidth((2 * context.getResources().getDisplayMetrics().density + 0.5f));
		paintRadarLine.setAntiAlias(true);
		
		paintRadarLineSmall = new Paint();
		paintRadarLineSmall.setARGB(255, 255, 255, 255);
		// border of visible area
		paintRadarLineSmall.setStrokeWidth((1 * context.getResources().getDisplayMetrics().density + 0.5f));
		paintRadarLineSmall.setAntiAlias(true);

		paintRadarPoint = new Paint();
		paintRadarPoint.setARGB(255, 0, 0, 0);
		paintRadarPoint.setAntiAlias(true);
		
		paintRadarPointClicked = new Paint();
		paintRadarPointClicked.setARGB(255, 255, 0, 0);
		paintRadarPointClicked.setAntiAlias(true);
		
		paintText = new Paint();
		paintText.setARGB(255, 0, 0, 0);
		paintText.setTextSize(textSizePx);
		paintText.setAntiAlias(true);
		
		paintTextField = new Paint();
		paintTextField.setARGB(180, 255, 255, 255);
		paintTextField.setAntiAlias(true);
		
		paintTextNavigation = new Paint();
		paintTextNavigation.setARGB(255, 0, 0, 0);
		paintTextNavigation.setTextSize(textSizeNavigationPx);
		paintTextNavigation.setAntiAlias(true);
		
		// The arrow image is decoded and scaled to a square once here and reused for every
		// navigation row.
		bitmapArrow = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.arrow_ar), bitmapArrowWidthHeightPx, bitmapArrowWidthHeightPx, true);
		// Rows start right of the radar: its diameter plus a 10 dp margin on each side, 120 dp
		// with the default 50 dp radius.
		textFieldLeftPx = distance10Px * 2 + radiusRadarPx * 2;
		// Row height is the arrow plus 10 dp above and below, 52 dp with the defaults, so the
		// arrow sits vertically centred in its row.
		textFieldHeightPx = distance10Px * 2 + bitmapArrowWidthHeightPx;

		paintGreen = new Paint();
		paintGreen.setARGB(255, 0, 255, 0);
		paintGreen.setAntiAlias(true);
		
		paintRed = new Paint();
		paintRed.setARGB(255, 255, 0, 0);
		paintRed.setAntiAlias(true);
		
		setOnTouchListener(this);
	}

	/**
	 * Always draws the radar background. Nothing else is drawn until a GPS position has been
	 * reported, and then either the AR markers or the navigation list is drawn, with every POI
	 * within maxRadius also plotted as a dot on the radar.
	 */
	@Override
	protected void onDraw(Canvas canvas) {

		// The canvas size is read only once here, so later size changes do not update the row
		// count or the text width limit.
		if(firstTime) {
			firstTime = false;
			
			// Counts how many rows plus their 5 dp gaps fit above the bottom bar; at density 1 and
			// a height of 800 px this gives (800 - 5 - 48) / (52 + 5) = 13 rows, using integer
			// division.
			maxNavigationElements = (canvas.getHeight() - distance5Px - bottomBarHeightPx) / (textFieldHeightPx + distance5Px);
			
			width = canvas.getWidth();
			// Space left for a row title: the row's left edge, the arrow with its margins, the
			// coloured circle (diameter textFieldHeightPx / 2) and the padding around it are all
			// subtracted from the width.
			maxTextLengthNavigationPx = width - textFieldLeftPx - distance10Px - bitmapArrowWidthHeightPx - distance10Px - distance10Px - distance10Px - textFieldHeightPx / 2 - distance10Px;
		}

		// Draws radar
		canvas.drawCircle(radiusRadarPx + distance10Px, radiusRadarPx + distance10Px, radiusRadarPx, paintRadar);
		// The outline and the two inner rings at 2/3 and 1/3 of the radius share the radar centre
		// (radius + 10 dp, radius + 10 dp); the ring radii use integer division.
		canvas.drawCircle(radiusRadarPx + distance10Px, radiusRadarPx + distance10Px, radiusRadarPx, paintRadarStroke);
		canvas.drawCircle(radiusRadarPx + distance10Px, radiusRadarPx + distance10Px, radiusRadarPx / 3 * 2, paintRadarStroke);
		canvas.drawCircle(radiusRadarPx + distance10Px, radiusRadarPx + distance10Px, radiusRadarPx / 3, paintRadarStroke);

		// Draws visible area
		RectF rectF = new RectF(distance10Px, distance10Px, radiusRadarPx * 2 + distance10Px, radiusRadarPx * 2 + distance10Px);
		
		// POIs is dereferenced from here on, so setPOIs must have been called before
		// gpsPositionReceived.
		if(gpsPositionReceived) {
			
			if(!navigation) {

				// The wedge starts at 270 degrees, which is straight up in Android's
				// clockwise-from-three-o'clock arc angles, minus half the view angle; with 60
				// degrees it covers 240 to 300. The two lines use sin for x and negative cos for
				// y, so they mark the left and right edges of the same wedge.
				if(POIs.size() != 0) {
					canvas.drawArc(rectF, 270 - horizontalViewAngle / 2, horizontalViewAngle, true, paintRadar);
					canvas.drawLine(radiusRadarPx + distance10Px, radiusRadarPx + distance10Px, (float) (radiusRadarPx + distance10Px + Math.sin(Math.toRadians(360 - horizontalViewAngle / 2)) * radiusRadarPx), (float) (radiusRadarPx + distance10Px + Math.cos(Math.toRadians(360 - horizontalViewAngle / 2)) * -radiusRadarPx), paintRadarLine);
					canvas.drawLine(radiusRadarPx + distance10Px, radiusRadarPx + distance10Px, (float) (radiusRadarPx + distance10Px + Math.sin(Math.toRadians(horizontalViewAngle / 2)) * radiusRadarPx), (float) (radiusRadarPx + distance10Px + Math.cos(Math.toRadians(horizontalViewAngle / 2)) * -radiusRadarPx), paintRadarLine);	
				}

				// Recreated each frame so onTouch never matches a marker that is no longer shown.
				activePOIs = new ArrayList<ActivePOI>();
				
				// Draws POIs and compass data points
				for(int i = POIs.size() - 1; i >= 0; i--) {
					//get overview data
					if(POIs.get(i).getDistanceFloat() <= maxRadius) {

						// Window test with wrap-around: heading 10 and view angle 60 give a left
						// edge of 340; a POI at 20 fails the first test, then 360 - 340 + 20 = 40
						// is within 60, so it is shown 40 degrees from the left edge. A POI
						// exactly on the left edge takes the else branch and gives 360, so it is
						// left out.
						boolean addToArrayList = false, drawOverOrUnder = false;

						//check if a POI's direction (GPS data) is within the visible area (direction of compass and viewing angle)
						if(POIs.get(i).getDirection() > directionHorizontalMin) {
							if(POIs.get(i).getDirection() - directionHorizontalMin <= horizontalViewAngle) {
								addToArrayList = true;
								deviationHorizontal = POIs.get(i).getDirection() - directionHorizontalMin;
							}
						}
						else
							if(360 - directionHorizontalMin + POIs.get(i).getDirection() <= horizontalViewAngle) {
								addToArrayList = true;
								deviationHorizontal = 360 - directionHorizontalMin + POIs.get(i).getDirection();
							}


						//ignore vertical data if POI is close
						if(addToArrayList)
							if((POIs.get(i).getDistanceFloat() > ignoreVerticalDataRadius) && (POIs.get(i).getDirectionVertical() != -1234))
								if((POIs.get(i).getDirectionVertical() > directionVerticalMin) && (POIs.get(i).getDirectionVertical() < directionVerticalMax))
								{
									// The pitch window is exclusive at both ends; a POI outside it
									// is removed even though its heading matched. The deviation is
									// the absolute pitch difference, made negative when the POI's
									// value is greater than the current pitch.
									drawOverOrUnder = true;

									//compute deviation of vertical data
									deviationVertical = Math.abs(directionVertical - POIs.get(i).getDirectionVertical());

									//if this POI is above the user, the value should be negative
									if(directionVertical < POIs.get(i).getDirectionVertical())
										deviationVertical *= -1;
								}
								else
									addToArrayList = false;

							else {
								// Close POIs, and POIs whose vertical value is -1234, skip the
								// pitch test and are placed on the horizontal centre line.
								deviationVertical = 0;
								drawOverOrUnder = true;
							}

						//add active POIs to ArrayList
						if(addToArrayList && drawOverOrUnder) {

							float bitmap_height, bitmap_width;
							float y_arText, x_arText, scale;

							//drawing POI marker
							//deviation in px
							y_arText = canvas.getHeight() / 2 + canvas.getHeight() / verticalViewAngle * deviationVertical;
							// Width 1080, a 60 degree view and a deviation of 40 give x = 720,
							// measured from the left edge.
							x_arText = canvas.getWidth() / horizontalViewAngle * deviationHorizontal;

							// Markers shrink linearly with distance, from 1.5 at distance 0 down
							// to 0.5 at maxRadius; halfway out gives 1.0.
							scale = 1.5f - POIs.get(i).getDistanceFloat() / maxRadius;

							float radiusPOIPxScaled = radiusPOIPx * scale;
							float paddingScaled = distance20Px * scale;

							//draw circle
							canvas.drawCircle(x_arText, y_arText, radiusPOIPxScaled, POIs.get(i).getColor());

							//drawing icons
							Bitmap bitmap_temp = BitmapFactory.decodeResource(context.getResources(), POIs.get(i).getIcon());

							// The icon is decoded from resources for each marker, and its longer
							// side is fitted to the circle's diameter minus scaled padding while
							// keeping the aspect ratio; a 64x32 icon with a target of 40 becomes
							// 40x20.
							if(bitmap_temp.getHeight() >= bitmap_temp.getWidth())
							{
								bitmap_height = 2 * radiusPOIPxScaled - paddingScaled;
								bitmap_width = bitmap_temp.getWidth() * (bitmap_height / bitmap_temp.getHeight());
							}
							else
							{
								bitmap_width = 2 * radiusPOIPxScaled - paddingScaled;
								bitmap_height = bitmap_temp.getHeight() * (bitmap_width / bitmap_temp.getWidth());
							}

							bitmap_temp = Bitmap.createScaledBitmap(bitmap_temp, (int) bitmap_width, (int) bitmap_height, true);

							// Subtracting half the scaled size centres the icon on the marker.
							canvas.drawBitmap(bitmap_temp, x_arText - bitmap_temp.getWidth() / 2, y_arText - bitmap_temp.getHeight() / 2, null);

							// Translate, rotate, translate back rotates the label about its anchor
							// point, 10 px right of and above the marker's top-right corner,
							// rather than about the canvas origin.
							canvas.save();

							canvas.translate(x_arText + radiusPOIPxScaled + distance10Px, y_arText - radiusPOIPxScaled - distance10Px);

							canvas.rotate(angleText);

							canvas.translate(-(x_arText + radiusPOIPxScaled + distance10Px), -(y_arText - radiusPOIPxScaled - distance10Px));

							// Text scale is clamped so the label is at least 8 dp; with a 12 dp
							// size and scale 0.5 it becomes 8 / 12, about 0.67. The circle and
							// icon above keep the unclamped scale.
							if(textSizeDp * scale < 8)
								scale = 8f / textSizeDp;

							paintText.setTextSize(textSizePx * scale);

							float distance20PxScaled = distance20Px * scale;
							float distance10PxScaled = distance10Px * scale;
							float distance5PxScaled = distance5Px * scale;

							// The label background spans the text width plus 20 px scaled, and the
							// text height plus 20 px scaled, ending at the marker's top edge.
							canvas.drawRect(x_arText + radiusPOIPxScaled, y_arText - radiusPOIPxScaled - paintText.getTextSize() - distance20PxScaled, x_arText + radiusPOIPxScaled + paintText.measureText(POIs.get(i).getTitle()) + distance20PxScaled, y_arText - radiusPOIPxScaled, paintTextField);

							//place status indicator
							if(POIs.get(i).getState().compareToIgnoreCase("0") == 0) {
								// State "0" draws a red strip and "1" a green strip 5 px scaled
								// wide on the label's left edge; any other state draws no strip.
								canvas.drawRect(x_arText + radiusPOIPxScaled, y_arText - radiusPOIPxScaled - paintText.getTextSize() - distance20PxScaled, x_arText + radiusPOIPxScaled + distance5PxScaled, y_arText - radiusPOIPxScaled, paintRed);
							}
							else if(POIs.get(i).getState().compareToIgnoreCase("1") == 0) {
								canvas.drawRect(x_arText + radiusPOIPxScaled, y_arText - radiusPOIPxScaled - paintText.getTextSize() - distance20PxScaled, x_arText + radiusPOIPxScaled + distance5PxScaled, y_arText - radiusPOIPxScaled, paintGreen);
							}

							canvas.drawText(POIs.get(i).getTitle(), x_arText + radiusPOIPxScaled + distance10PxScaled, y_arText - radiusPOIPxScaled - distance10PxScaled, paintText);

							// Restore pairs with the save above; an IllegalStateException is
							// printed instead of ending the frame.
							try {
								canvas.restore();
							} catch(IllegalStateException e) {
								e.printStackTrace();
							}

							// Save POI for touch detection
							activePOIs.add(new ActivePOI(canvas.getWidth() / horizontalViewAngle * deviationHorizontal, canvas.getHeight() / 2 + canvas.getHeight() / verticalViewAngle * deviationVertical, i));
							
							// Resets the shared paint so the next POI starts from the base text
							// size.
							paintText.setTextSize(textSizePx);
						}

						// Draw POI-Marker
						float deviationDirectionPoi = 0, y_markerPoi, x_markerPoi;
						// Computes the signed angle from the heading to the POI in the range -180
						// to 180, positive to the right; heading 350 and POI 10 give +20, while
						// heading 10 and POI 350 give -20.
						if(directionHorizontal > POIs.get(i).getDirection()) {
							deviationDirectionPoi = directionHorizontal - POIs.get(i).getDirection();
							if(deviationDirectionPoi > 180) {
								deviationDirectionPoi = 360 - deviationDirectionPoi;
							} else {
								deviationDirectionPoi *= -1;
							}
						} else {
							deviationDirectionPoi = POIs.get(i).getDirection() - directionHorizontal;
							if(deviationDirectionPoi > 180) {
								deviationDirectionPoi = 360 - deviationDirectionPoi;
								deviationDirectionPoi = -1 * (deviationDirectionPoi);
							}
						}

						// The dot is placed at that angle clockwise from up, at distance /
						// maxRadius of the radar radius; negative cos puts positive values above
						// the centre.
						x_markerPoi = (float) (radiusRadarPx + distance10Px + Math.sin(Math.toRadians(deviationDirectionPoi)) * (POIs.get(i).getDistanceFloat() / maxRadius * radiusRadarPx));
						y_markerPoi = (float) (radiusRadarPx + distance10Px + Math.cos(Math.toRadians(deviationDirectionPoi)) * (POIs.get(i).getDistanceFloat() / maxRadius * -radiusRadarPx));

						if(POIs.get(i).getClicked() == false)
							canvas.drawCircle(x_markerPoi, y_markerPoi, radiusRadarPointPx, paintRadarPoint);
						else
							canvas.drawCircle(x_markerPoi, y_markerPoi, radiusRadarPointPx, paintRadarPointClicked);
					}
				}
			}
			else {
				//draw navigation data
				canvas.drawArc(rectF, 270 - horizontalViewAngleNavigation / 2, horizontalViewAngleNavigation, true, paintRadar);
				// The same wedge as in AR mode, drawn with the navigation view angle and thinner
				// edge lines.
				canvas.drawLine(radiusRadarPx + distance10Px, radiusRadarPx + distance10Px, (float) (radiusRadarPx + distance10Px + Math.sin(Math.toRadians(360 - horizontalViewAngleNavigation / 2)) * radiusRadarPx), (float) (radiusRadarPx + distance10Px + Math.cos(Math.toRadians(360 - horizontalViewAngleNavigation / 2)) * -radiusRadarPx), paintRadarLineSmall);
				canvas.drawLine(radiusRadarPx + distance10Px, radiusRadarPx + distance10Px, (float) (radiusRadarPx + distance10Px + Math.sin(Math.toRadians(horizontalViewAngleNavigation / 2)) * radiusRadarPx), (float) (radiusRadarPx + distance10Px + Math.cos(Math.toRadians(horizontalViewAngleNavigation / 2)) * -radiusRadarPx), paintRadarLineSmall);
				
				float deviationDirectionPoi;
				// Rebuilt each frame; it holds only POIs inside the navigation window, while the
				// radar below plots all POIs within maxRadius.
				activePOIsNavigation = new ArrayList<ActivePOINavigation>();
				
				for(int i = POIs.size() - 1; i >= 0; i--) {
					//get overview data
					if(POIs.get(i).getDistanceFloat() <= maxRadius) {

						boolean addToArrayList = false;
						
						//check if a POI's direction (GPS data) is within the visible area (direction of compass and viewing angle)
						if(POIs.get(i).getDirection() > directionHorizontalNavigationMin) {
							if(POIs.get(i).getDirection() - directionHorizontalNavigationMin <= horizontalViewAngleNavigation) {
								addToArrayList = true;
								deviationHorizontal = POIs.get(i).getDirection() - directionHorizontalNavigationMin;
							}
						}
						else
							if(360 - directionHorizontalNavigationMin + POIs.get(i).getDirection() <= horizontalViewAngleNavigation) {
								addToArrayList = true;
								deviationHorizontal = 360 - directionHorizontalNavigationMin + POIs.get(i).getDirection();
							}
						
						
						//add active POIs to ArrayList 
						if(addToArrayList) {						
							// Turns the offset from the window's left edge into a signed angle
							// from straight ahead; with a 180 degree window, an offset of 30 gives
							// -60 (left) and 120 gives +30.
							activePOIsNavigation.add(new ActivePOINavigation(deviationHorizontal < horizontalViewAngleNavigation/2 ? 1*((horizontalViewAngleNavigation/2)-deviationHorizontal) * -1 : deviationHorizontal - horizontalViewAngleNavigation/2, i));		
						}
						
						// Draw POI-Marker
						float y_markerPoi, x_markerPoi;
						
						// Uses the same signed radar angle as the AR branch.
						if(directionHorizontal > POIs.get(i).getDirection()) {
							deviationDirectionPoi = directionHorizontal - POIs.get(i).getDirection();
							if(deviationDirectionPoi > 180) {
								deviationDirectionPoi = 360 - deviationDirectionPoi;
							} else {
								deviationDirectionPoi *= -1;
							}
						} else {
							deviationDirectionPoi = POIs.get(i).getDirection() - directionHorizontal;
							if(deviationDirectionPoi > 180) {
								deviationDirectionPoi = 360 - deviationDirectionPoi;
								deviationDirectionPoi = -1*deviationDirectionPoi;
							}
						}

						x_markerPoi = (float) (radiusRadarPx + distance10Px + Math.sin(Math.toRadians(deviationDirectionPoi)) * (POIs.get(i).getDistanceFloat() / maxRadius * radiusRadarPx));
						y_markerPoi = (float) (radiusRadarPx + distance10Px + Math.cos(Math.toRadians(deviationDirectionPoi)) * (POIs.get(i).getDistanceFloat() / maxRadius * -radiusRadarPx));

						if(POIs.get(i).getClicked() == false)
							canvas.drawCircle(x_markerPoi, y_markerPoi, radiusRadarPointPx, paintRadarPoint);
						else
							canvas.drawCircle(x_markerPoi, y_markerPoi, radiusRadarPointPx, paintRadarPointClicked);
					}
				}
				
				// number of navigation entries shown, centered vertically above the bottom bar
				int navigationRowCount = maxNavigationElements > activePOIsNavigation.size() ? activePOIsNavigation.size() : maxNavigationElements;
				
				// Top of the first entry so the block of navigationRowCount rows, each textFieldHeightPx
				// tall with distance5Px gaps, is centred on the middle of the area above the
				// bottom bar. Example with 2 rows, textFieldHeightPx 104 and distance5Px 10: half
				// the height minus 5 minus 104, so the gap sits on the centre line.
				int y_page = navigationRowCount%2 == 0 ?
						(canvas.getHeight() - bottomBarHeightPx)/2 -
						distance5Px/2 - (navigationRowCount/2 * textFieldHeightPx) - ((navigationRowCount/2 - 1) * distance5Px)
						:
						(canvas.getHeight() - bottomBarHeightPx)/2 -
						textFieldHeightPx/2 - ((navigationRowCount-1)/2 * textFieldHeightPx) - ((navigationRowCount-1)/2 * distance5Px);
				
				// draw navigation entries
				for(int i = activePOIsNavigation.size() - 1; i >= activePOIsNavigation.size() - navigationRowCount; i--) {
					
					// Rows are taken from the end of activePOIsNavigation, which holds the lowest
					// POI indices because the loop above counts down, so the top row is the
					// lowest-index POI in the window.
					canvas.drawRect(textFieldLeftPx,
							y_page, 
							canvas.getWidth() - distance10Px,
							y_page + textFieldHeightPx,
							paintTextField);
					
					// Uses the same state strip as the AR labels: red for "0", green for "1",
					// along the row's left edge.
					if(POIs.get(activePOIsNavigation.get(i).getPosition()).getState().compareToIgnoreCase("0") == 0) {		
						canvas.drawRect(textFieldLeftPx,
								y_page, 
								textFieldLeftPx + distance5Px,
								y_page + textFieldHeightPx,
								paintRed);
					} else if(POIs.get(activePOIsNavigation.get(i).getPosition()).getState().compareToIgnoreCase("1") == 0) {
						canvas.drawRect(textFieldLeftPx,
								y_page, 
								textFieldLeftPx + distance5Px,
								y_page + textFieldHeightPx,
								paintGreen);
					}
					
					// A clicked row gets a 5 px stroke border pushed out about 2.5 dp on both
					// sides; the local Paint hides the field of the same name.
					if(POIs.get(activePOIsNavigation.get(i).getPosition()).getClicked()) {
						Paint paintRadarLine = new Paint();
						paintRadarLine.setARGB(255, 255, 255, 255);
						paintRadarLine.setStyle(Paint.Style.STROKE);
						paintRadarLine.setStrokeWidth(distance5Px);
						paintRadarLine.setAntiAlias(true);
						
						canvas.drawRect(textFieldLeftPx - (2.5f * context.getResources().getDisplayMetrics().density + 0.5f), y_page, canvas.getWidth() - distance10Px +  (2.5f * context.getResources().getDisplayMetrics().density + 0.5f), y_page + textFieldHeightPx, paintRadarLine);
					}
					
					// The arrow is rotated about its own centre, which is (left + 10 dp + half the
					// arrow, row middle).
					canvas.save();
					
					canvas.translate(textFieldLeftPx + distance10Px + bitmapArrowWidthHeightPx/2, textFieldHeightPx/2 + y_page);
						
					canvas.rotate(activePOIsNavigation.get(i).getRotationAngle());
					
					canvas.translate(-(textFieldLeftPx + distance10Px + bitmapArrowWidthHeightPx/2), -(textFieldHeightPx/2 + y_page));
					
					// Top-left at 10 dp inside the row; because the row is the arrow plus 20 dp,
					// the arrow's centre matches the rotation pivot.
					canvas.drawBitmap(bitmapArrow, textFieldLeftPx + distance10Px, distance10Px + y_page, null);
					
					canvas.restore();
					
					// Only titles wider than the computed limit are shortened.
					String temp = POIs.get(activePOIsNavigation.get(i).getPosition()).getTitle();
					if(paintTextNavigation.measureText(temp) > maxTextLengthNavigationPx)
					    temp = removeCharacterAtEnd(temp);
					
					// The baseline is set at the row middle plus half the text size, which roughly
					// centres the text vertically.
					canvas.drawText(temp, textFieldLeftPx + distance10Px*2 + bitmapArrowWidthHeightPx, textFieldHeightPx/2 + y_page + paintTextNavigation.getTextSize()/2, paintTextNavigation);
					
					// The colour circle has a radius of a quarter of the row height, and its right
					// edge sits 20 dp from the view's edge.
					canvas.drawCircle(canvas.getWidth() - distance20Px - textFieldHeightPx/4, textFieldHeightPx/2 + y_page, textFieldHeightPx/4, POIs.get(activePOIsNavigation.get(i).getPosition()).getColor());
					
					// Stores the row centre so onTouch can match taps against rows drawn in this
					// frame.
					activePOIsNavigation.get(i).setY(textFieldHeightPx/2 + y_page);
					
					y_page += textFieldHeightPx + distance5Px;
				}
			}
		}
	}
	
	/**
	 * Acts only on ACTION_UP and returns true for every event, so the view consumes all touches it
	 * receives.
	 */
	public boolean onTouch(View v, MotionEvent event) {
		
		if(event.getAction() == MotionEvent.ACTION_UP){
			
			float x = event.getX();
			float y = event.getY();
			
			if(!navigation) {
			
				// Go through all views and check if they are in range
				for(int i=activePOIs.size()-1; i>=0; i--) {
	
					// Hit area is a square of half-width radiusPOIPxOnTouch around each marker
					// centre, with strict bounds. The search starts from the last entry, which is
					// the lowest POI index and so the marker drawn on top.
					if(activePOIs.get(i).getX() < radiusPOIPxOnTouch + x && activePOIs.get(i).getX() > x - radiusPOIPxOnTouch && activePOIs.get(i).getY() < radiusPOIPxOnTouch + y && activePOIs.get(i).getY() > y - radiusPOIPxOnTouch) {
	
						// Only one POI stays marked: the previous one is cleared before the new
						// one is set, and tapping the current one leaves it marked.
						if(clickedPOI != null)
			            clickedPOI.setClicked(false);
			    		clickedPOI = POIs.get(activePOIs.get(i).getPosition());
			    		clickedPOI.setClicked(true);
			    		invalidate();
				    	
						((AR)context).setVisibleScrollView(clickedPOI.getTitle(), clickedPOI.getDistance() + ", " + clickedPOI.getAltitude() + "\n" + clickedPOI.getDescription());
						
						// Setting i to -1 ends the loop after the first match.
						i = -1;
					}
				}
			}
			else {
				// Only taps within the rows' horizontal span count; width stays 0 until the first
				// onDraw, so no tap matches before that.
				if(x < width - distance10Px && x > textFieldLeftPx) {
					
					// Uses the same row count as onDraw so index i refers to the same drawn row.
					int navigationRowCount = Math.min(maxNavigationElements, activePOIsNavigation.size());

					// Go through all views and check if they are in range
					for(int i=activePOIsNavigation.size()-1; i>=activePOIsNavigation.size() - navigationRowCount; i--) {
						
						// Vertical tolerance is (arrow + 40 dp) / 2, 36 dp with the defaults,
						// which is more than half a 52 dp row. Neighbouring zones overlap, and the
						// first match from the top row wins.
						if(Math.abs(activePOIsNavigation.get(i).getY() - y) <= (bitmapArrowWidthHeightPx + distance20Px*2)/2) {
							
							// Tapping the marked row unmarks it; this branch does not call
							// invalidate, so the change shows on the next redraw, such as the one
							// triggered by setDirection.
							if(clickedPOI != null && clickedPOI.getClicked() && clickedPOI == POIs.get(activePOIsNavigation.get(i).getPosition())) {
								clickedPOI.setClicked(false);
							}
							else {
								if(clickedPOI != null)
						            clickedPOI.setClicked(false);
								
					    		clickedPOI = POIs.get(activePOIsNavigation.get(i).getPosition());
					    		clickedPOI.setClicked(true);
					    		
					    		invalidate();
							}
							
							i = -1;
						}
					}
				}
			}
	    }
		
		return true;
	}

	/**
	 * From now on onDraw draws POIs, not only the radar background.
	 */
	public void gpsPositionReceived() {
		this.gpsPositionReceived = true;
	}
	
	/**
	 * Neither mode switch calls invalidate; the new mode shows on the next redraw.
	 */
	public void enableNavigation() {
		navigation = true;
	}
	
	public void disableNavigation() {
		navigation = false;
	}
	
	/**
	 * Stores heading and pitch and works out the window edges from the current view angles;
	 * heading 20 with a 60 degree angle gives 20 - 30 = -10, stored as 350. The pitch bounds are
	 * not wrapped.
	 */
	public void setDirection(int directionHorizontal, int directionVertical) {
		this.directionHorizontal = directionHorizontal;
		this.directionVertical = directionVertical;

		// Save max and min direction in variables
		float temp = directionHorizontal - horizontalViewAngle / 2;
		if(temp < 0) {
			directionHorizontalMin = 360 + temp;
		} else {
			directionHorizontalMin = temp;
		}
		
		temp = directionHorizontal - horizontalViewAngleNavigation / 2;
		if(temp < 0) {
			directionHorizontalNavigationMin = 360 + temp;
		} else {
			directionHorizontalNavigationMin = temp;
		}
		
		temp = directionVertical - verticalViewAngle / 2;
		directionVerticalMin = temp;
		
		temp = directionVertical + verticalViewAngle / 2;
		directionVerticalMax = temp;

		// Each sensor update redraws the whole overlay.
		invalidate();

	}

	/**
	 * Keeps the caller's list itself, so later changes to it show on the next draw; this setter
	 * does not redraw.
	 */
	public void setPOIs(ArrayList<POI> POIs) {
		this.POIs = POIs;
	}

	/**
	 * Sorts the list in place, so indices saved from the last frame may point to other POIs until
	 * onDraw runs again.
	 */
	public void sortPOIs() {
		Collections.sort(POIs, POIComparator.getInstance());
		invalidate();
	}
	
	public void setViewAngles(float horizontalViewAngle, float verticalViewAngle, float horizontalViewAngleNavigation) {
		this.horizontalViewAngle = horizontalViewAngle;
		this.verticalViewAngle = verticalViewAngle;
		this.horizontalViewAngleNavigation = horizontalViewAngleNavigation;
		
		invalidate();
	}
	
	/**
	 * Clears the current highlight and redraws; clickedPOI still refers to the same POI
	 * afterwards.
	 */
	public void updateRadar() {
	    if(clickedPOI != null) {
	    	clickedPOI.setClicked(false);
	    	invalidate();
	    }
	}
	
	/**
	 * Drops the last two characters, then one more at a time until the text plus "..." fits
	 * maxTextLengthNavigationPx. A string shorter than two characters makes substring throw, and
	 * if even "..." alone is too wide, deleteCharAt is called on an empty buffer and throws.
	 */
	private String removeCharacterAtEnd(String string) {
		StringBuffer stringBuffer = new StringBuffer(string.length()-1);

		stringBuffer.append(string.substring(0, string.length()-2));

		while(paintTextNavigation.measureText(stringBuffer + "...") > maxTextLengthNavigationPx) {
			stringBuffer = stringBuffer.deleteCharAt(stringBuffer.length() -1);
		}

		return stringBuffer + "...";
	}
	
	/**
	 * Lets callers read the current mode.
	 */
	public boolean getNavigation() {
		return this.navigation;
	}
	
	/**
	 * Sets the distance limit used for filtering, radar scale and marker size.
	 */
	public void setMaxRadius(int radius) {
		maxRadius = radius;
	}
	
	/**
	 * Sets the distance within which pitch is ignored and POIs are drawn on the centre line.
	 */
	public void setIgnoreVerticalDataRadius(int ignoreVerticalData) {
		ignoreVerticalDataRadius = ignoreVerticalData;
	}
}
