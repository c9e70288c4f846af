/*
 * Draws a wind rose and an arrow turned by the angle given to setValue. onDraw strokes a grey
 * circle with diameters every 45 degrees about the view centre. It then builds the arrow path and
 * rotates the canvas by the stored value before filling it. setValue only stores the angle and
 * asks for a redraw.
 */
package com.fenbevio.weather;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

public class WindDirectionView extends View {
	
	private Paint paintBackground;
	private Paint paintArrow;
	private float value;

	
	public WindDirectionView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		
		this.initialize(context.getResources());
	}
	
	
	public WindDirectionView(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		this.initialize(context.getResources());
	}
	
	
	public WindDirectionView(Context context) {
		super(context);
		
		this.initialize(context.getResources());
	}
	
	
	private void initialize (Resources resources) {
		this.paintBackground = new Paint();
		this.paintBackground.setAntiAlias(true);
		this.paintBackground.setColor(0xFF808080);
		this.paintBackground.setStyle(Style.STROKE);
		
		this.paintArrow = new Paint();
		this.paintArrow.setAntiAlias(true);
		this.paintArrow.setColor(0xFF303030);
		this.paintArrow.setStyle(Style.FILL);
	}
	
	
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		
		// The radius is 40 percent of the width, e.g. 40px for a 100px wide view.
		float circleRadius = (float) (this.getWidth() * 0.8) / 2.0f;
		canvas.drawCircle(this.getWidth() / 2, this.getHeight() / 2, circleRadius, this.paintBackground);
		canvas.drawLine(this.getWidth() / 2, this.getHeight() / 2 - circleRadius, this.getWidth() / 2, this.getHeight() / 2 + circleRadius, this.paintBackground);
		// save and restore undo the loop's turns, so the arrow's rotation starts from an unrotated
		// canvas.
		canvas.save();
		// Each step turns the canvas a further 45 degrees, so the seven lines lie at 45 to 315
		// degrees and each diameter is drawn twice.
		for (int degree = 45; degree < 360; degree += 45) {
			canvas.rotate(45, this.getWidth() / 2, this.getHeight() / 2);
			canvas.drawLine(this.getWidth() / 2, this.getHeight() / 2 - circleRadius, this.getWidth() / 2, this.getHeight() / 2 + circleRadius, this.paintBackground);
		}
		canvas.restore();
		
		float arrowWidthPx = (float) (this.getWidth() * 0.4);
		Path path = new Path();
		// Unrotated, the path is a chevron with its tip at the bottom centre and its tails at the
		// top corners, notched arrowWidthPx / 2 below the top; a 100 px wide view gives 40 px
		// across and 20 px deep.
		path.moveTo(this.getWidth() / 2, this.getHeight());
		path.lineTo(this.getWidth() / 2 - arrowWidthPx / 2, 0);
		path.lineTo(this.getWidth() / 2, arrowWidthPx / 2);
		path.lineTo(this.getWidth() / 2 + arrowWidthPx / 2, 0);
		path.lineTo(this.getWidth() / 2, this.getHeight());
		path.close();
		// Positive values turn the arrow clockwise about the centre.
		canvas.rotate(this.value, this.getWidth() / 2, this.getHeight() / 2);
		canvas.drawPath(path, this.paintArrow);
		
	}
	
	
	public void setValue (float value) {
		this.value = value;
		this.invalidate();
	}
}
