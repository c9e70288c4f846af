/*
 * Draws a fixed picture with no data input: a gray polygon shaped like an altitude profile, black
 * horizontal lines from its peak and its low point to the right edge, and black dots on those two
 * points. Every coordinate is a fraction of the current width and height, so the picture scales
 * with the view.
 */
package com.fenbevio.ibexroutes;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

public class AltitudeMinMaxView extends View {

    private float strokeWidthDp = 1;
    private float strokeWidthPx;
    private float radiusCirclePx;
    private Paint paintStroke;
    private Paint paintFill;
    private Paint paintCircle;

    public AltitudeMinMaxView(Context context) {
        super(context);
        initialize(context.getResources());
    }

    public AltitudeMinMaxView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initialize(context.getResources());
    }

    public AltitudeMinMaxView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initialize(context.getResources());
    }

    private void initialize(Resources resources) {

        // Converts 1 dp to pixels as a float; for example, density 3 gives 3 * 1 + 0.5 = 3.5 px.
        strokeWidthPx = strokeWidthDp * resources.getDisplayMetrics().density + 0.5f; // '+ 0.5f' for rounding
        // Dot radius is twice the stroke width, so 3.5 px strokes give 7 px dots. The same value
        // insets the top and bottom points so the dots are not cut off at the view's edges.
        radiusCirclePx = 2 * strokeWidthPx;

        paintStroke = new Paint();
        paintStroke.setAntiAlias(true);
        paintStroke.setStyle(Paint.Style.STROKE);
        paintStroke.setColor(0xFF000000);
        paintStroke.setStrokeWidth(strokeWidthPx);

        paintFill = new Paint();
        paintFill.setAntiAlias(true);
        paintFill.setStyle(Paint.Style.FILL);
        paintFill.setColor(0xFF808080);

        paintCircle = new Paint();
        paintCircle.setAntiAlias(true);
        paintCircle.setStyle(Paint.Style.FILL);
        paintCircle.setColor(0xFF000000);

    }

    @Override
    protected void onDraw(Canvas canvas) {

        super.onDraw(canvas);

        Path path = new Path();
        // Polygon corners in order are the left edge near the bottom, the peak at 1/6 width, a dip
        // at 2/6 width and 4/6 height, a rise at half width and 2/6 height, and the low point at
        // 4/6 width near the bottom. close() joins the last corner back to the start.
        path.moveTo(0, getHeight() - radiusCirclePx);
        path.lineTo((float) 1 / (float) 6 * (float) getWidth(), 0 + radiusCirclePx);
        path.lineTo((float) 2 / (float) 6 * (float) getWidth(), (float) 4 / (float) 6 * (float) getHeight());
        path.lineTo(getWidth() / 2, (float) 2 / (float) 6 * (float) getHeight());
        path.lineTo((float) 4 / (float) 6 * (float) getWidth(), getHeight() - radiusCirclePx);
        path.close();
        canvas.drawPath(path, paintFill);

        // The lines and dots reuse the peak and low-point coordinates of the polygon, so moving
        // either corner means changing them as well.
        canvas.drawLine((float) 1 / (float) 6 * (float) getWidth(), 0 + radiusCirclePx, getWidth(), 0 + radiusCirclePx, paintStroke);
        canvas.drawLine((float) 4 / (float) 6 * (float) getWidth(), getHeight() - radiusCirclePx, getWidth(), getHeight() - radiusCirclePx, paintStroke);

        canvas.drawCircle((float) 1 / (float) 6 * (float) getWidth(), 0 + radiusCirclePx, radiusCirclePx, paintCircle);
        canvas.drawCircle((float) 4 / (float) 6 * (float) getWidth(), getHeight() - radiusCirclePx, radiusCirclePx, paintCircle);

    }

    @Override
    protected void onSizeChanged(int w, int h, int wOld, int hOld) {

        super.onSizeChanged(w, h, wOld, hOld);

        // update
        invalidate();

    }


}
