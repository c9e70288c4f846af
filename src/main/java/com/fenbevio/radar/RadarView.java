/*
 * Draws a round radar-style backdrop centred in the view: a translucent white disc, a small solid
 * white dot at the centre, and white outline rings at full and half radius. Each constructor calls
 * initialization, which builds the three Paint objects and the dot radius from the screen density.
 * onDraw only reads that state.
 */
package com.fenbevio.radar;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

public class RadarView extends View {

	private Paint paintRadar;
	private Paint paintBorder;
	private Paint paintCenter;
	private int size;

	public RadarView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initialization(context);
	}

	public RadarView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initialization(context);
	}

	public RadarView(Context context) {
		super(context);
		initialization(context);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		// The disc radius is half the shorter side, so the circle always fits; a 300 by 200 view
		// gives centre 150,100 and radius 100.
		canvas.drawCircle(getMeasuredWidth() / 2,
				getMeasuredHeight() / 2, Math.min(getMeasuredWidth() / 2,
						getMeasuredHeight() / 2), paintRadar);

		canvas.drawCircle(getMeasuredWidth() / 2,
				getMeasuredHeight() / 2, size, paintCenter);

		// The outline is drawn after the fill so the ring sits on top of the translucent disc.
		canvas.drawCircle(getMeasuredWidth() / 2,
				getMeasuredHeight() / 2, Math.min(getMeasuredWidth() / 2,
						getMeasuredHeight() / 2), paintBorder);

		// The inner ring is at half the outer radius; in the 300 by 200 example that is 50.
		canvas.drawCircle(getMeasuredWidth() / 2,
				getMeasuredHeight() / 2, Math.min(getMeasuredWidth() / 2,
						getMeasuredHeight() / 2) / 2, paintBorder);
	}

	private void initialization(Context context) {
		paintRadar = new Paint();
		paintRadar.setARGB(64, 255, 255, 255);
		paintRadar.setAntiAlias(true);

		paintBorder = new Paint();
		paintBorder.setARGB(255, 255, 255, 255);
		paintBorder.setStyle(Paint.Style.STROKE);
		// The stroke is 1dp plus half a pixel and stays a float; at density 2.0 it is 2.5 px.
		paintBorder.setStrokeWidth(1f * context.getResources().getDisplayMetrics().density + 0.5f);
		paintBorder.setAntiAlias(true);

		paintCenter = new Paint();
		paintCenter.setARGB(255, 255, 255, 255);
		paintCenter.setAntiAlias(true);

		// The dot radius is 2dp rounded to whole pixels; at density 1.5 it is (int) 3.5 = 3.
		size = (int) (2f * context.getResources().getDisplayMetrics().density + 0.5f);
	}

}
