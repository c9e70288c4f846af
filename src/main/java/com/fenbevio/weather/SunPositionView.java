/*
 * Draws the upper half of a circle as an outline and, after setValue, a yellow filled circle on
 * that arc. setValue turns a fraction into an x/y point, using the padding and radius that onDraw
 * also recomputes from the current size. onSizeChanged replays the last value so the point follows
 * a new size. Until setValue runs, x and y stay at -1 and only the arc is drawn.
 */
package com.fenbevio.weather;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

public class SunPositionView extends View {
	
	private Paint paintStroke;
	private Paint paintFill;
	private int padding;
	private float strokeWidthDp;
	private float strokeWidthPx;
	/**
	 * A -1 in either coordinate means no position yet, and onDraw then skips the filled circle.
	 */
	private float x = -1;
	private float y = -1;
	private float value;
	private boolean hasValue;
	
	public SunPositionView(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		// This must be set before initialize, which reads it; left at 0, the stroke would be 0.5
		// px.
		this.strokeWidthDp = 2;		
		// convert strokeWidth from dp to px
		this.initialize(context.getResources());
	}
	
	public SunPositionView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		
		this.strokeWidthDp = 2;		
		// convert strokeWidth from dp to px
		this.initialize(context.getResources());
	}
	
	public SunPositionView(Context context) {
		super(context);
		
		this.strokeWidthDp = 2;		
		// convert strokeWidth from dp to px
		this.initialize(context.getResources());
	}
	
	
	private void initialize (Resources resources) {
		// No truncation follows the + 0.5f, so a density of 2.0 gives a width of 4.5 px.
		this.strokeWidthPx = this.strokeWidthDp * resources.getDisplayMetrics().density + 0.5f;

		this.paintStroke = new Paint();
		this.paintStroke.setAntiAlias(true);
		this.paintStroke.setStyle(Style.STROKE);
		this.paintStroke.setColor(0xFF303030);
		this.paintStroke.setStrokeWidth(strokeWidthPx);
		
		this.paintFill = new Paint();
		this.paintFill.setAntiAlias(true);
		this.paintFill.setStyle(Style.FILL);
		this.paintFill.setColor(0xFFFFD737);
	}
	
	
	@Override
	protected void onDraw (Canvas canvas) {
		super.onDraw(canvas);
		
		float circleDiameter = Math.min(this.getHeight(), this.getWidth() / 2) * 0.3f;
		// Padding is recomputed on every draw from the current size; setValue computes it the same
		// way, and onSizeChanged reapplies the last value.
		this.padding = (int) (circleDiameter / 2.0f);
		
		float radius = Math.min(this.getWidth() / 2 - this.padding, this.getHeight() - this.padding);		
		RectF rectF = new RectF(this.padding, this.padding, radius * 2 + this.padding, radius * 2 + this.padding);
		// A start of 180 with a sweep of 180 degrees runs clockwise from the left end, over the
		// top, to the right end.
		canvas.drawArc(rectF, 180, 180, false, this.paintStroke);
		
		if (this.x == -1 || this.y == -1) {
			return;
		}		
		canvas.drawCircle(this.x, this.y, circleDiameter / 2, this.paintFill);
		
	}
	
	
 	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		
		// A setValue call made before layout used a width and height of 0, so the stored value is
		// applied again with the real size.
		if (this.hasValue) {
			this.setValue(this.value);
		}
		this.invalidate();
	}
 	
 	
	public void setValue (float value) {
		this.value = value;
		this.hasValue = true;
		// This matches onDraw: for a 400x150 view, min(150, 200) * 0.3 / 2 gives a padding of 22,
		// and the radius is min(178, 128) = 128.
		this.padding = (int) (Math.min(this.getHeight(), this.getWidth() / 2) * 0.3f / 2.0f);
		float radius = Math.min(this.getWidth() / 2 - this.padding, this.getHeight() - this.padding);

		// A value of 0 gives angle 0 and x at the left end, and 0.5 gives the top centre. A value
		// of 1 gives min(180, 0) = 0 and so the right end; the min keeps the cosine term
		// non-negative, and the branch below picks the side.
		float xTemp = (float) (radius * Math.cos(Math.toRadians(Math.min(value * 180, 180 - value * 180))));
		if (value <= 0.5f) {
			this.x = this.padding + (radius - xTemp);
		} else {
			this.x = this.padding + (radius + xTemp);
		}
		
		float yTemp = (float) (radius * Math.sin(Math.toRadians(value * 180)));
		this.y = this.padding + radius - yTemp;
		
		this.invalidate();		
	}
}
