package com.branofen.altitudespeedprofile;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;

import fenbevio.branofen.R;

import java.util.ArrayList;
import java.util.List;

/**
 * The custom view class including all the necessary methods to display a graph of altitude and speed versus time.
 */

public class ProfileView extends View implements View.OnTouchListener {

    private int sizeAxesDp = 2;
    private int marginAxesYDp = 4;
    private int canvasWidth;
    private int canvasHeight;
    private int drawingWidth;
    private int drawingHeight;
    private int startingPointX;
    private int startingPointY;
    private int sizeAxesPx;
    private int marginAxisYPx;
    private int sizeTextPx;
    private int sizeTextDp = 14;
    private int sizeSliderPx;
    private int sizeSliderDp = 20;
    private int positionSliderX;
    private int widthMarkerDp = 60;
    private int widthMarkerPx;
    private int heightMarkerDp = 30;
    private int heightMarkerPx;
    private int positionMarkerY;
    private String labelYAxis;
    private int minAltitude;
    private int maxAltitude;
    private int minSpeed;
    private int maxSpeed;
    private long minTimestamp;
    private long maxTimestamp;
    private List<Long> listTimestamp = new ArrayList<>();
    private List<Integer> listAltitude = new ArrayList<>();
    private List<Integer> listSpeed = new ArrayList<>();
    private Paint paintAxes;
    private Paint paintText;
    private Paint paintMarker;
    private Paint paintLine;
    private Paint paintPath;
    private Path pathAltitude;
    private Path pathSpeed;
    private Paint paintSlider;
    private Path pathMarker;
    private float[] pointsAltitude;
    private float[] pointsSpeed;
    private boolean valuesSet = false;
    private float touchX;
    private boolean translate = false;
    private boolean metersInAltitude = true;
    private String output;
    private long timestamp = -1;

    public ProfileView(Context context) {
        super(context);

        initialization(context.getResources());
    }

    /**
     * Constructor needed when exported by xml in a layout.
     *
     * @param context the context this view is working in
     * @param attrs   this passes the set of attributes associated with this view
     */
    public ProfileView(Context context, AttributeSet attrs) {
        super(context, attrs);

        initialization(context.getResources());
    }

    /**
     * Constructor needed when exported by xml in a layout.
     *
     * @param context  the context this view is working in
     * @param attrs    this passes the set of attributes associated with this view
     * @param defStyle the custom defined style for this view
     */
    public ProfileView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        initialization(context.getResources());
    }

    /**
     * Initializes the necessary parameters in order to display the view
     */
    private void initialization(Resources resources) {
        // Axes and Labels

        labelYAxis = getResources().getString(R.string.it_meters_in_altitude);

        // Axes
        // Dp values
        DisplayMetrics displayMetrics = resources.getDisplayMetrics();
        // Dp to px with rounding to nearest: 2 dp at density 2.75 gives 5.5 + 0.5 = 6 px. The same
        // pattern is used for every dp size below.
        sizeAxesPx = (int) (sizeAxesDp * displayMetrics.density + 0.5f);

        // 4 Dp
        marginAxisYPx = (int) (marginAxesYDp * displayMetrics.density + 0.5f);

        paintAxes = new Paint();
        paintAxes.setAntiAlias(true);
        paintAxes.setColor(Color.WHITE);

        // Labels
        // 14 Dp
        sizeTextPx = (int) (sizeTextDp * displayMetrics.density + 0.5f);

        paintText = new Paint();
        paintText.setAntiAlias(true);
        paintText.setColor(Color.WHITE);
        paintText.setTextSize(sizeTextPx);

        // Paths

        // Paint Line
        paintLine = new Paint();
        paintLine.setAntiAlias(true);
        paintLine.setColor(resources.getColor(R.color.profile_view_line_color));
        paintLine.setStrokeWidth(resources.getDimension(R.dimen.profile_view_line_stroke_width));

        // Slider
        sizeSliderPx = (int) (sizeSliderDp * displayMetrics.density + 0.5f);

        // Paint Path
        paintPath = new Paint();
        paintPath.setAntiAlias(true);
        paintPath.setColor(resources.getColor(R.color.profile_view_path_color));

        // Paint Slider
        paintSlider = new Paint();
        paintSlider.setAntiAlias(true);
        // ARGB colour: alpha 0x40 over black gives a translucent dark band behind the slider line.
        paintSlider.setColor(0x40000000);

        // Set the position of the starting point
        startingPointX = (int) (paintText.getTextSize() + marginAxisYPx + sizeAxesPx);
        // canvasHeight is still 0 here, so this value is only provisional; onSizeChanged
        // recomputes startingPointY once the real height is known.
        startingPointY = (int) (canvasHeight - (paintText.getTextSize() + sizeAxesPx));

        positionSliderX = startingPointX + sizeAxesPx / 2;

        // 60 DP
        widthMarkerPx = (int) (widthMarkerDp * displayMetrics.density + 0.5f);
        // 30 DP
        heightMarkerPx = (int) (heightMarkerDp * displayMetrics.density + 0.5f);

        // Paint Marker
        paintMarker = new Paint();
        paintMarker.setAntiAlias(true);
        paintMarker.setColor(Color.BLACK);
    }

    /**
     * Draws the necessary objects on the view
     *
     * @param canvas the canvas in which we should draw
     */
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // Draw Axes
        // X - Axis
        canvas.drawRect(
                paintText.getTextSize() + marginAxisYPx,
                canvasHeight - sizeAxesPx - paintText.getTextSize(),
                canvasWidth - sizeSliderPx + sizeAxesPx / 2,
                canvasHeight - paintText.getTextSize(),
                paintAxes);

        // Y - Axis
        canvas.drawRect(
                paintText.getTextSize() + marginAxisYPx,
                0,
                sizeAxesPx + paintText.getTextSize() + marginAxisYPx,
                canvasHeight - paintText.getTextSize(),
                paintAxes);

        // Draw Labels
        // X - Axis
        canvas.drawText(getResources().getString(R.string.it_time),
                canvasWidth / 2 - paintText.measureText(getResources().getString(R.string.it_time)) / 2 +
                        (marginAxisYPx + paintText.getTextSize()) / 2 - sizeSliderPx / 2,
                canvasHeight, paintText);

        // Y - Axis
        canvas.save();
        // The translate and rotate together turn the Y label to run bottom-to-top along the left
        // edge. save/restore limits the transform to this one label.
        canvas.translate(-(canvasWidth / 2 - paintText.getTextSize() / 2), -paintText.getTextSize() / 2);
        canvas.rotate(-90, canvasWidth / 2, canvasHeight / 2);
        canvas.drawText(labelYAxis,
                canvasWidth / 2 - paintText.measureText(labelYAxis) / 2,
                canvasHeight / 2 + paintText.getTextSize() / 2,
                paintText);
        canvas.restore();

        // Nothing data-related is drawn until setValues has supplied the lists and the paths and
        // point arrays exist.
        if (valuesSet) {
            // Draw the path
            if (metersInAltitude) {
                canvas.drawPath(pathAltitude, paintPath);
                canvas.drawLines(pointsAltitude, paintLine);
            } else {
                canvas.drawPath(pathSpeed, paintPath);
                canvas.drawLines(pointsSpeed, paintLine);
            }

            // The slider band is sizeSliderPx wide on each side of positionSliderX. It reaches
            // heightMarkerPx above the plot top so the marker stays inside the band.
            canvas.drawRect(positionSliderX - sizeSliderPx,
                    startingPointY - drawingHeight - heightMarkerPx,
                    positionSliderX + sizeSliderPx,
                    startingPointY,
                    paintSlider);

            canvas.drawRect(positionSliderX - sizeAxesPx / 2,
                    startingPointY - drawingHeight - heightMarkerPx,
                    positionSliderX + sizeAxesPx / 2,
                    startingPointY,
                    paintAxes);

            // Draw the marker right of the slider in the left half of the graph, otherwise left of it
            if (positionSliderX <= (startingPointX + drawingWidth / 2)) {
                pathMarker = new Path();
                pathMarker.moveTo(positionSliderX, positionMarkerY);
                pathMarker.lineTo(positionSliderX + widthMarkerPx / 3, positionMarkerY + heightMarkerPx / 2);
                pathMarker.lineTo(
                        positionSliderX + widthMarkerPx / 3 + paintText.measureText(output) + widthMarkerPx / 8,
                        positionMarkerY + heightMarkerPx / 2);
                pathMarker.lineTo(
                        positionSliderX + widthMarkerPx / 3 + paintText.measureText(output) + widthMarkerPx / 8,
                        positionMarkerY - heightMarkerPx / 2);
                pathMarker.lineTo(positionSliderX + widthMarkerPx / 3, positionMarkerY - heightMarkerPx / 2);
                pathMarker.lineTo(positionSliderX, positionMarkerY);
                pathMarker.close();

                canvas.drawPath(pathMarker, paintMarker);

                // The text starts where the arrow tip ends; the y offset roughly centres the
                // glyphs vertically in the box.
                canvas.drawText(output,
                        positionSliderX + widthMarkerPx / 3,
                        positionMarkerY + heightMarkerPx / 2 - sizeTextPx / 2 - paintText.descent() / 2,
                        paintText);
            } else {
                pathMarker = new Path();
                pathMarker.moveTo(positionSliderX, positionMarkerY);
                pathMarker.lineTo(positionSliderX - widthMarkerPx / 3, positionMarkerY + heightMarkerPx / 2);
                pathMarker.lineTo(
                        positionSliderX - widthMarkerPx / 3 - paintText.measureText(output) - widthMarkerPx / 8,
                        positionMarkerY + heightMarkerPx / 2);
                pathMarker.lineTo(
                        positionSliderX - widthMarkerPx / 3 - paintText.measureText(output) - widthMarkerPx / 8,
                        positionMarkerY - heightMarkerPx / 2);
                pathMarker.lineTo(positionSliderX - widthMarkerPx / 3, positionMarkerY - heightMarkerPx / 2);
                pathMarker.lineTo(positionSliderX, positionMarkerY);
                pathMarker.close();

                canvas.drawPath(pathMarker, paintMarker);

                // Mirrored case: the text is placed so it ends at the arrow's left base, measured
                // back by the text width.
                canvas.drawText(output,
                        positionSliderX - widthMarkerPx / 3 - paintText.measureText(output),
                        positionMarkerY + heightMarkerPx / 2 - sizeTextPx / 2 - paintText.descent() / 2,
                        paintText);
            }
        }
    }

    /**
     * Method to adjust the view size each time the screen orientation changes, as well as when the view is first
     * to be drawn.
     *
     * @param width  the new width
     * @param height the new height
     * @param oldw   the old width
     * @param oldh   the old height
     */
    protected void onSizeChanged(int width, int height, int oldw, int oldh) {
        super.onSizeChanged(width, height, oldw, oldh);

        canvasWidth = width;
        canvasHeight = height;

        startingPointY = (int) (canvasHeight - (paintText.getTextSize() + sizeAxesPx));
        // A size change puts the slider back at the start of the time axis, and the marker back at
        // the first sample.
        positionSliderX = startingPointX;

        drawingWidth = canvasWidth - startingPointX - sizeSliderPx;
        // This reduces to startingPointY - heightMarkerPx / 2, which leaves half a marker height
        // free above the highest value so the marker box is not clipped at the top.
        drawingHeight = canvasHeight - (canvasHeight - startingPointY) - heightMarkerPx / 2;

        if (valuesSet) {
            if (metersInAltitude) {
                // The value is mapped linearly into [startingPointY - drawingHeight,
                // startingPointY]. With altitude 1500, min 1000, max 2000 and drawingHeight 400,
                // it is 200 px above the axis.
                positionMarkerY = (int) (startingPointY
                        - drawingHeight * fraction(listAltitude.get(0), minAltitude, maxAltitude));

                output = String.valueOf(listAltitude.get(0)) + " m";
            } else {
                positionMarkerY = (int) (startingPointY
                        - drawingHeight * fraction(listSpeed.get(0), minSpeed, maxSpeed));

                output = String.valueOf(listSpeed.get(0)) + " km/h";
            }

            // The points depend on drawingWidth and drawingHeight, so they must be rebuilt after
            // every resize.
            calculatePoints();
        }
    }

    /**
     * Method to set up the view by passing the necessary values that will be displayed on the graph.
     *
     * @param listTimestamp The List of all the timestamps that will be displayed on the x-axis
     * @param listAltitude The List of all the altitudes
     * @param minAltitude  The minimum altitude of the data
     * @param maxAltitude  The maximum altitude of the data
     * @param listSpeed The List of all the speeds
     * @param minSpeed  The minimum speed
     * @param maxSpeed  The maximum speed
     */
    public void setValues(List<Long> listTimestamp, List<Integer> listAltitude, int minAltitude, int maxAltitude,
                          List<Integer> listSpeed, int minSpeed, int maxSpeed) {
        this.listTimestamp = listTimestamp;
        // The time range is taken from the first and last entries, so timestamps must be in
        // ascending order. All three lists must have the same length and index-aligned samples.
        minTimestamp = listTimestamp.get(0);
        maxTimestamp = listTimestamp.get(listTimestamp.size() - 1);

        this.listAltitude = listAltitude;
        this.minAltitude = minAltitude;
        this.maxAltitude = maxAltitude;

        this.listSpeed = listSpeed;
        this.minSpeed = minSpeed;
        this.maxSpeed = maxSpeed;

        // If this runs before the first layout, positions use zero-size dimensions. onSizeChanged
        // recomputes them once the view is measured.
        calculatePoints();

        if (metersInAltitude) {
            output = String.valueOf(listAltitude.get(0)) + " m";
            positionMarkerY = (int) (startingPointY
                    - drawingHeight * fraction(listAltitude.get(0), minAltitude, maxAltitude));
        } else {
            output = String.valueOf(listSpeed.get(0)) + " km/h";
        }

        // The touch listener is attached only once data exists, because onTouch reads the time
        // range and lists.
        setOnTouchListener(this);
        // This is set last, so onDraw skips the data layer until every field above is filled.
        valuesSet = true;
    }

    /**
     * Method to change the profile being displayed when user interaction happens.
     *
     * @param metersInAltitude A boolean to determine whether the altitude or the speed should be displayed.
     */
    public void switchProfile(boolean metersInAltitude) {
        this.metersInAltitude = metersInAltitude;

        if (metersInAltitude) {
            // A timestamp of -1 means the slider has not been dragged since start. The marker then
            // shows the first sample; otherwise the current slider time is kept across the switch.
            if (timestamp != -1) {
                output = getAltitudeByTimestamp(timestamp);
            } else {
                positionMarkerY = (int) (startingPointY
                        - drawingHeight * fraction(listAltitude.get(0), minAltitude, maxAltitude));

                output = String.valueOf(listAltitude.get(0)) + " m";
            }

            labelYAxis = getResources().getString(R.string.it_meters_in_altitude);
        } else {
            if (timestamp != -1) {
                output = getSpeedByTimestamp(timestamp);
            } else {
                positionMarkerY = (int) (startingPointY
                        - drawingHeight * fraction(listSpeed.get(0), minSpeed, maxSpeed));

                output = String.valueOf(listSpeed.get(0)) + " km/h";
            }

            labelYAxis = getResources().getString(R.string.it_speed);
        }

        invalidate();
    }

    /**
     * Pre-calculates the points that will be needed during onDraw to set the path of the graph
     */
    private void calculatePoints() {
        // For the altitude path
        pointsAltitude = new float[Math.max(listTimestamp.size() * 2 + (listTimestamp.size() - 2) * 2,
                listTimestamp.size() * 2)];
        int counterAltitude = 0;

        pathAltitude = new Path();
        // The fill path starts on the X axis at the plot origin. After the data points it returns
        // along the axis, so the closed shape is the area under the curve.
        pathAltitude.moveTo(startingPointX, startingPointY);

        // For the speed path
        pointsSpeed = new float[Math.max(listTimestamp.size() * 2 + (listTimestamp.size() - 2) * 2,
                listTimestamp.size() * 2)];
        int counterSpeed = 0;

        pathSpeed = new Path();
        pathSpeed.moveTo(startingPointX, startingPointY);

        for (int i = 0; i < listTimestamp.size(); i++) {
            long tempTimestamp = listTimestamp.get(i);
            int tempAltitude = listAltitude.get(i);

            // The same linear mapping as for Y: a timestamp halfway between min and max lands at
            // startingPointX + drawingWidth / 2.
            int paintPositionX = (int) (startingPointX + drawingWidth *
                    fraction(tempTimestamp, minTimestamp, maxTimestamp));
            int paintPositionY = (int) (startingPointY - drawingHeight *
                    fraction(tempAltitude, minAltitude, maxAltitude));

            // Define the points for the lines
            pointsAltitude[counterAltitude] = paintPositionX;
            counterAltitude++;

            pointsAltitude[counterAltitude] = paintPositionY;
            counterAltitude++;

            // The first and last points are each the endpoint of only one segment, so they are
            // written once.
            if ((i != 0) && (i != listTimestamp.size() - 1)) {
                pointsAltitude[counterAltitude] = paintPositionX;
                counterAltitude++;

                pointsAltitude[counterAltitude] = paintPositionY;
                counterAltitude++;
            }

            pathAltitude.lineTo(paintPositionX, paintPositionY);

            // The variable is reused here to hold the speed sample for the same index and x
            // position.
            tempAltitude = listSpeed.get(i);

            paintPositionY = (int) (startingPointY - drawingHeight *
                    fraction(tempAltitude, minSpeed, maxSpeed));

            pointsSpeed[counterSpeed] = paintPositionX;
            counterSpeed++;

            pointsSpeed[counterSpeed] = paintPositionY;
            counterSpeed++;

            if ((i != 0) && (i != listTimestamp.size() - 1)) {
                pointsSpeed[counterSpeed] = paintPositionX;
                counterSpeed++;

                pointsSpeed[counterSpeed] = paintPositionY;
                counterSpeed++;
            }

            pathSpeed.lineTo(paintPositionX, paintPositionY);
        }

        // The path drops to the axis at the right edge and runs back to the origin, closing the
        // filled area under the curve.
        pathAltitude.lineTo(startingPointX + drawingWidth, startingPointY);
        pathAltitude.lineTo(startingPointX, startingPointY);
        pathAltitude.close();

        pathSpeed.lineTo(startingPointX + drawingWidth, startingPointY);
        pathSpeed.lineTo(startingPointX, startingPointY);
        pathSpeed.close();
    }

    /**
     * Returns the relative position of value between min and max, or 0 when the range is empty.
     */
    private static float fraction(long value, long min, long max) {
        return max == min ? 0 : (float) (value - min) / (max - min);
    }

    /**
     * Method that finds the altitude of the metric attached (instantaneously) to the passed timestamp
     *
     * @param timestamp The timestamp including temporal information from start to finish
     * @return The altitude of the metric elapsed since starting from at that timestamp
     */
    private String getAltitudeByTimestamp(long timestamp) {
        String output;

        // This scans backward and takes the last sample at or before the given time. The value
        // steps from sample to sample and is not interpolated. As a side effect, it also moves
        // positionMarkerY to that sample.
        for (int i = listTimestamp.size() - 1; i >= 0; i--) {
            long temp = listTimestamp.get(i);

            if (temp <= timestamp) {
                positionMarkerY = (int) (startingPointY - drawingHeight *
                        fraction(listAltitude.get(i), minAltitude, maxAltitude));
                output = String.valueOf(listAltitude.get(i)) + " m";

                return output;
            }
        }
        // This is reached only when the time is before every sample; an empty label is then shown.
        output = "";

        return output;
    }

    /**
     * Method that finds the speed of the metric attached (instantaneously) to the passed timestamp
     *
     * @param timestamp The timestamp including temporal information from start to finish
     * @return The speed of the metric elapsed since starting from at that timestamp
     */
    private String getSpeedByTimestamp(long timestamp) {
        String output;

        // Same backward step lookup as for altitude, using the speed list and scale;
        // positionMarkerY is updated as well.
        for (int i = listTimestamp.size() - 1; i >= 0; i--) {
            long temp = listTimestamp.get(i);

            if (temp <= timestamp) {
                positionMarkerY = (int) (startingPointY - drawingHeight *
                        fraction(listSpeed.get(i), minSpeed, maxSpeed));
                output = String.valueOf(listSpeed.get(i)) + " km/h";

                return output;
            }
        }
        output = "";

        return output;
    }

    /**
     * Method to set up the way the view should respond to the user's touch interactivity.
     *
     * @param v     The view
     * @param event The event passed by the sys
     * @return Always true
     */
    public boolean onTouch(View v, MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            // A drag starts only when the press lands inside the slider band and within the plot's
            // vertical range.
            if (event.getX() > positionSliderX - sizeSliderPx && event.getX() < positionSliderX + sizeSliderPx) {
                if (event.getY() > startingPointY - drawingHeight && event.getY() < startingPointY) {
                    translate = true;
                }
            }
        } else if (event.getAction() == MotionEvent.ACTION_MOVE) {
            if (translate) {
                // touchX holds the x of the previous event, so each move shifts the slider by the
                // finger's delta since the last event.
                positionSliderX += (event.getX() - touchX);

                // The slider is clamped to the plot's time axis, so the relative position below
                // stays within 0..1.
                if (positionSliderX < startingPointX) {
                    positionSliderX = startingPointX;
                } else if (positionSliderX > startingPointX + drawingWidth) {
                    positionSliderX = startingPointX + drawingWidth;
                }

                // Pixel position is converted back to time. Example: drawingWidth 500, slider 250
                // px in, range 0..1000 gives timestamp 500.
                float relativeSliderPosition = (float) (positionSliderX - startingPointX) / drawingWidth;
                long timestampTemp = (long) ((maxTimestamp - minTimestamp) * relativeSliderPosition);

                timestamp = minTimestamp + timestampTemp;

                if (metersInAltitude) {
                    output = getAltitudeByTimestamp(timestamp);
                } else {
                    output = getSpeedByTimestamp(timestamp);
                }

                invalidate();
            }
        } else if (event.getAction() == MotionEvent.ACTION_UP) {
            translate = false;
        }

        // This is updated for every event, including DOWN, so the first MOVE delta is measured
        // from the press point.
        touchX = event.getX();

        // Always consuming the event keeps the MOVE and UP events of the gesture coming to this
        // listener.
        return true;
    }
}
