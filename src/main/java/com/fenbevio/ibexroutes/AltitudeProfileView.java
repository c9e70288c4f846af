/*
 * Plots a list of altitudes as a yellow line across the view. setValues stores the minimum, the
 * range and the values, then requests a redraw. onDraw maps each value to a point, and nothing is
 * drawn until setValues has been given a non-null list.
 */
package com.fenbevio.ibexroutes;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

import java.util.List;

public class AltitudeProfileView extends View {

    private float strokeWidthDp = 1;
    private float strokeWidthPx;
    private Paint paintStroke;

    private int altitudeMin;
    private int altitudeDifference;
    private List<Integer> altitudeValues = null;

    public AltitudeProfileView(Context context) {
        super(context);
        initialize(context.getResources());
    }

    public AltitudeProfileView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initialize(context.getResources());
    }

    public AltitudeProfileView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initialize(context.getResources());
    }

    private void initialize(Resources resources) {

        strokeWidthPx = strokeWidthDp * resources.getDisplayMetrics().density + 0.5f; // '+ 0.5f' for rounding

        paintStroke = new Paint();
        paintStroke.setAntiAlias(true);
        paintStroke.setStyle(Paint.Style.STROKE);
        paintStroke.setColor(0xFFFFFF00);
        paintStroke.setStrokeWidth(strokeWidthPx);

    }

    @Override
    protected void onDraw(Canvas canvas) {

        super.onDraw(canvas);

        if (altitudeValues != null) {

            Path path = new Path();
            // Y is flipped so that higher altitudes sit higher on screen. With min 100 and
            // difference 200, an altitude of 200 maps to (1 - 0.5) * height, the middle; 100 maps
            // to the bottom and 300 to the top.
            path.moveTo(0, (1f - (float) (altitudeValues.get(0) - altitudeMin) / (float) altitudeDifference) * getHeight());

            for (int i = 1; i < altitudeValues.size(); i++) {
                // X steps by width / size, so with 4 values the points fall at 0, 1/4, 2/4 and 3/4
                // of the width.
                float dx = (float) i / (float) altitudeValues.size();
                path.lineTo(dx * getWidth(), (1f - (float) (altitudeValues.get(i) - altitudeMin) / (float) altitudeDifference) * getHeight());
            }

            path.moveTo(0, (1f - (float) (altitudeValues.get(0) - altitudeMin) / (float) altitudeDifference) * getHeight());
            path.close();
            canvas.drawPath(path, paintStroke);

        }

    }

    @Override
    protected void onSizeChanged(int w, int h, int wOld, int hOld) {

        super.onSizeChanged(w, h, wOld, hOld);

        // update
        invalidate();

    }

    public void setValues(int altitudeMin, int altitudeDifference, List<Integer> altitudeValues) {

        this.altitudeMin = altitudeMin;
        this.altitudeDifference = altitudeDifference;
        // The list is kept by reference, so later changes to it show up at the next redraw.
        this.altitudeValues = altitudeValues;

        //update
        invalidate();

    }

}
