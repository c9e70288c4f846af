/*
 * Draws a downward-pointing triangle that fills the view's bounds, white inside with its two
 * slanted sides outlined. All three constructors share one setup of the paints and a reusable
 * path, and onDraw rebuilds that path from the current size.
 */
package com.fenbevio.infowindow;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

public class TriangleView extends View {

	/**
	 * Reused across draws and reset each time, so no new Path is allocated per frame.
	 */
	private Path path;

	private Paint paintStroke;
	private Paint paintFill;


	public TriangleView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		
		initialize(context);
	}

	public TriangleView(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		initialize(context);
	}
	
	public TriangleView(Context context) {
		super(context);
		
		initialize(context);
	}
	
	private void initialize(Context context) {
		paintStroke = new Paint();
		paintStroke.setAntiAlias(true);
		paintStroke.setStyle(Paint.Style.STROKE);
		paintStroke.setColor(0xff505050);
		// One dp plus half a pixel, for example 1.5 px at density 1.
		paintStroke.setStrokeWidth(1 * context.getResources().getDisplayMetrics().density + 0.5f);
		
		paintFill = new Paint();
		paintFill.setAntiAlias(true);
		paintFill.setStyle(Paint.Style.FILL);
		paintFill.setColor(0xffffffff);

		path = new Path();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		// create a triangle pointing down
		path.reset();
		// The corners are top-left, top-right and bottom-centre; the top edge gets no stroke, and
		// only the two slanted sides are outlined below.
		path.moveTo(0, 0);
		path.lineTo(getWidth(), 0);
		path.lineTo(getWidth() / 2, getHeight());
		path.lineTo(0, 0);
		path.close();

		// fill the triangle
		canvas.drawPath(path, paintFill);
		// draw left line
		canvas.drawLine(0, 0, getWidth() / 2, getHeight(), paintStroke);
		// draw right line
		canvas.drawLine(getWidth(), 0, getWidth() / 2, getHeight(), paintStroke);
	}

	/**
	 * onDraw reads getWidth and getHeight directly, so a size change forces a repaint that
	 * rebuilds the triangle at the new size.
	 */
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);

		// view size has changed - repaint
		invalidate();
	}
	
	
}
