/*
 * Draws a circular inclinometer dial centred in the view: a darkened lower half split by a
 * horizontal line, and a ring with a tick every 10 degrees. Once a reading exists, it also draws a
 * red arc for tilt beyond 30 degrees, plus a tilted label and two arrows. The constructor converts
 * every size from dp to pixels once, and onDraw works out the radii from the current canvas size
 * on each pass. setInclination stores the angle and the inverse flag, builds the label and
 * invalidates the view, so the next onDraw shows the new reading; until it is first called, only
 * the static dial appears.
 */
package com.fenbevio.inclinometer;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

public class InclinometerView extends View {

	/**
	 * Pixel sizes converted from dp in the constructor; together they set the ring, tick, label
	 * and arrow geometry that onDraw uses.
	 */
	private int margin;
	private int marginLine;
	private int marginText;
	private int sizeLineSmall;
	private int sizeLineBig;
	private int radiusTextBox;
	private int widthArrow;
	private int heightArrow;


	private Paint paintBackground;
	private Paint paintLineSmall;
	private Paint paintLineBig;
	private Paint paintRing;
	private Paint paintLine;
	private Paint paintText;
	private Paint paintTextBox;
	private Paint paintArc;
	private Paint paintArrow;

	/**
	 * In degrees and read by onDraw; its sign chooses which side the red arc grows toward and
	 * which way the label and arrows turn.
	 */
	private float inclination;
	private boolean inverse;
	/**
	 * Stays null until setInclination runs; onDraw checks for null to skip the arc, label and
	 * arrows.
	 */
	private String inclinationText = null;

	public InclinometerView(Context context, AttributeSet attrs) {
		super(context, attrs);

		// Each dp value is multiplied by screen density and rounded to the nearest pixel by adding
		// 0.5 before the int cast; at density 1.5, 24 dp gives (int) 36.5 = 36 px.
		this.margin = (int)(24 * context.getResources().getDisplayMetrics().density + 0.5f);
		this.marginLine = (int)(4 * context.getResources().getDisplayMetrics().density + 0.5f);
		this.marginText = (int)(8 * context.getResources().getDisplayMetrics().density + 0.5f);

		this.sizeLineSmall = (int)(8 * context.getResources().getDisplayMetrics().density + 0.5f);
		this.sizeLineBig = (int)(16 * context.getResources().getDisplayMetrics().density + 0.5f);
		this.radiusTextBox = (int)(8 * context.getResources().getDisplayMetrics().density + 0.5f);
		this.widthArrow = (int)(28 * context.getResources().getDisplayMetrics().density + 0.5f);
		this.heightArrow = (int)(24 * context.getResources().getDisplayMetrics().density + 0.5f);

		paintBackground = new Paint();
		paintBackground.setAntiAlias(true);
		paintBackground.setStyle(Paint.Style.FILL);
		paintBackground.setColor(0x80000000);

		paintLineSmall = new Paint();
		paintLineSmall.setAntiAlias(true);
		paintLineSmall.setStyle(Paint.Style.STROKE);
		paintLineSmall.setColor(0xffffffff);
		paintLineSmall.setStrokeWidth(2 * context.getResources().getDisplayMetrics().density + 0.5f);

		paintLineBig = new Paint();
		paintLineBig.setAntiAlias(true);
		paintLineBig.setStyle(Paint.Style.STROKE);
		paintLineBig.setColor(0xffffffff);
		paintLineBig.setStrokeWidth(4 * context.getResources().getDisplayMetrics().density + 0.5f);

		paintRing = new Paint();
		paintRing.setAntiAlias(true);
		paintRing.setStyle(Paint.Style.STROKE);
		paintRing.setColor(0xc0000000);
		// The ring band is as wide as a big tick plus a marginLine gap on each side, so every tick
		// fits inside it; at density 1 this is 4 + 16 + 4 = 24 px.
		paintRing.setStrokeWidth(marginLine + sizeLineBig + marginLine);

		paintLine = new Paint();
		paintLine.setAntiAlias(true);
		paintLine.setStyle(Paint.Style.STROKE);
		paintLine.setColor(0xffd9dee0);
		paintLine.setStrokeWidth(2 * context.getResources().getDisplayMetrics().density + 0.5f);

		paintText = new Paint();
		paintText.setAntiAlias(true);
		paintText.setColor(0xffffffff);
		paintText.setTextSize(32 * context.getResources().getDisplayMetrics().density + 0.5f);
		paintText.setTextAlign(Paint.Align.CENTER);
		paintText.setFakeBoldText(true);

		paintTextBox = new Paint();
		paintTextBox.setAntiAlias(true);
		paintTextBox.setStyle(Paint.Style.FILL);
		paintTextBox.setColor(0xc0000000);

		paintArc = new Paint();
		paintArc.setAntiAlias(true);
		paintArc.setStyle(Paint.Style.STROKE);
		paintArc.setColor(0xffe52d1a);
		// The arc stroke equals the big tick length, so the red band is as thick as the tick
		// region.
		paintArc.setStrokeWidth(sizeLineBig);

		paintArrow = new Paint();
		paintArrow.setAntiAlias(true);
		paintArrow.setStyle(Paint.Style.FILL);
		paintArrow.setColor(0xffd9dee0);
	}

	/**
	 * Every rotation pivots on the canvas centre, so all the geometry is measured from width / 2
	 * and height / 2.
	 */
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		// draw dark background
		canvas.drawRect(0, canvas.getHeight() / 2, canvas.getWidth(), canvas.getHeight(), paintBackground);

		// draw horizontal line
		canvas.drawLine(0, canvas.getHeight() / 2, canvas.getWidth(), canvas.getHeight() / 2, paintLine);

		// calculate ring radius
		int radiusRing;
		// The smaller side limits the ring so it fits in the view. At density 1 on a 400 x 800
		// canvas, 400 / 2 - (24 + 4 + 8) = 164, which puts the ring's outer edge at 164 + 12 =
		// 176, 24 px from the side. radiusArc is then 12 + 164 + 8 = 184, so the 16 px red stroke
		// spans 176 to 192, just outside the ring.
		if (canvas.getWidth() <= canvas.getHeight())
			radiusRing = canvas.getWidth() / 2 - (margin + marginLine + sizeLineBig / 2);
		else
			radiusRing = canvas.getHeight() / 2 - (margin + marginLine + sizeLineBig / 2);

		// calculate inclination arch radius
		int radiusArc = (marginLine + sizeLineBig + marginLine) / 2 + radiusRing + sizeLineBig / 2;

		// draw ring background (dark circle)
		canvas.drawCircle(canvas.getWidth() / 2, canvas.getHeight() / 2, radiusRing, paintRing);

		// draw ring marks
		for (int index = 0; index < 360; index += 10) {
			// Multiples of 90 get a big tick spanning the whole sizeLineBig band around
			// radiusRing; the other steps get a shorter tick, centred in the same band by the
			// (sizeLineBig - sizeLineSmall) / 2 offset. Each tick is drawn straight up from the
			// centre, and the rotation below carries it around the ring.
			if (index % 90 == 0)
				canvas.drawLine(canvas.getWidth() / 2, canvas.getHeight() / 2 - radiusRing - sizeLineBig / 2, canvas.getWidth() / 2, canvas.getHeight() / 2 - radiusRing - sizeLineBig / 2 + sizeLineBig, paintLineBig);
			else
				canvas.drawLine(canvas.getWidth() / 2, canvas.getHeight() / 2 - radiusRing - sizeLineBig / 2 + (sizeLineBig / 2 - sizeLineSmall / 2), canvas.getWidth() / 2, canvas.getHeight() / 2 - radiusRing - sizeLineBig / 2 + (sizeLineBig / 2 - sizeLineSmall / 2) + sizeLineSmall, paintLineSmall);
			// 36 rotations of 10 degrees add up to 360, so the canvas ends the loop back in its
			// starting orientation before the inclination is drawn.
			canvas.rotate(10, canvas.getWidth() / 2, canvas.getHeight() / 2);
		}

		// inclination was measured
		if (inclinationText != null) {
			// Normal mode rotates by the inclination itself; inverse mode mirrors the arc choice
			// and rotates by 180 - inclination, turning the label and arrows half a turn further.
			if (inverse == false) {
				// draw red arc
				if (Math.abs(inclination) > 30) {
					if (inclination > 0) {
						// drawArc angles run clockwise from 3 o'clock. For an inclination of 45
						// this draws 30 to 45 degrees and the opposite 210 to 225 degrees: two
						// symmetric red bands for the tilt past 30.
						canvas.drawArc(new RectF(canvas.getWidth() / 2 - radiusArc, canvas.getHeight() / 2 - radiusArc, canvas.getWidth() / 2 + radiusArc, canvas.getHeight() / 2 + radiusArc), 30, inclination - 30, false, paintArc);
						canvas.drawArc(new RectF(canvas.getWidth() / 2 - radiusArc, canvas.getHeight() / 2 - radiusArc, canvas.getWidth() / 2 + radiusArc, canvas.getHeight() / 2 + radiusArc), 210, inclination - 30, false, paintArc);
					}
					else {
						// Negative tilt sweeps backwards from 330 and 150; for -45 the sweep is
						// -15, covering 315 to 330 and 135 to 150.
						canvas.drawArc(new RectF(canvas.getWidth() / 2 - radiusArc, canvas.getHeight() / 2 - radiusArc, canvas.getWidth() / 2 + radiusArc, canvas.getHeight() / 2 + radiusArc), 330, -(Math.abs(inclination) - 30), false, paintArc);
						canvas.drawArc(new RectF(canvas.getWidth() / 2 - radiusArc, canvas.getHeight() / 2 - radiusArc, canvas.getWidth() / 2 + radiusArc, canvas.getHeight() / 2 + radiusArc), 150, -(Math.abs(inclination) - 30), false, paintArc);
					}
				}
				// rotate view to match inclination
				canvas.rotate(inclination, canvas.getWidth() / 2, canvas.getHeight() / 2);
			}
			else {
				// draw red arc
				if (Math.abs(inclination) > 30) {
					// This mirrors the normal case: here a negative inclination grows from 30 and
					// 210, and an inclination of 45 sweeps -15 from 330 and from 150.
					if (inclination < 0) {
						canvas.drawArc(new RectF(canvas.getWidth() / 2 - radiusArc, canvas.getHeight() / 2 - radiusArc, canvas.getWidth() / 2 + radiusArc, canvas.getHeight() / 2 + radiusArc), 30, Math.abs(inclination) - 30, false, paintArc);
						canvas.drawArc(new RectF(canvas.getWidth() / 2 - radiusArc, canvas.getHeight() / 2 - radiusArc, canvas.getWidth() / 2 + radiusArc, canvas.getHeight() / 2 + radiusArc), 210, Math.abs(inclination) - 30, false, paintArc);
					}
					else {
						canvas.drawArc(new RectF(canvas.getWidth() / 2 - radiusArc, canvas.getHeight() / 2 - radiusArc, canvas.getWidth() / 2 + radiusArc, canvas.getHeight() / 2 + radiusArc), 330, -(inclination - 30), false, paintArc);
						canvas.drawArc(new RectF(canvas.getWidth() / 2 - radiusArc, canvas.getHeight() / 2 - radiusArc, canvas.getWidth() / 2 + radiusArc, canvas.getHeight() / 2 + radiusArc), 150, -(inclination - 30), false, paintArc);
					}
				}
				// rotate view to match inclination
				canvas.rotate(180 - inclination, canvas.getWidth() / 2, canvas.getHeight() / 2);
			}

			// draw text background (rounded rectangle)
			canvas.drawRoundRect(new RectF(canvas.getWidth() / 2 - (paintText.measureText(inclinationText) / 2 + marginText), canvas.getHeight() / 2 - (paintText.getTextSize() / 2 + marginText), canvas.getWidth() / 2 + (paintText.measureText(inclinationText) / 2 + marginText), canvas.getHeight() / 2 + (paintText.getTextSize() / 2 + marginText)), radiusTextBox, radiusTextBox, paintTextBox);

			// draw text
			canvas.drawText(inclinationText, canvas.getWidth() / 2, canvas.getHeight() / 2 + (paintText.getTextSize() - paintText.descent()) / 2, paintText);

			// draw arrow 1 (left)
			Path arrow = new Path();
			// The tip sits half the ring width inside radiusRing, on the ring's inner edge, and
			// the base lies widthArrow further toward the centre, so the arrow points outward. The
			// arrow is drawn after the rotation, so it tilts with the reading.
			arrow.moveTo(canvas.getWidth() / 2 - radiusRing + (marginLine + sizeLineBig + marginLine) / 2, canvas.getHeight() / 2);
			arrow.lineTo(canvas.getWidth() / 2 - radiusRing + (marginLine + sizeLineBig + marginLine) / 2 + widthArrow, canvas.getHeight() / 2 - heightArrow / 2);
			arrow.lineTo(canvas.getWidth() / 2 - radiusRing + (marginLine + sizeLineBig + marginLine) / 2 + widthArrow, canvas.getHeight() / 2 + heightArrow / 2);
			arrow.lineTo(canvas.getWidth() / 2 - radiusRing + (marginLine + sizeLineBig + marginLine) / 2, canvas.getHeight() / 2);
			arrow.close();
			canvas.drawPath(arrow, paintArrow);

			// draw arrow 2 (right)
			arrow = new Path();
			// Mirror image of the left arrow, on the opposite side of the centre.
			arrow.moveTo(canvas.getWidth() / 2 + radiusRing - (marginLine + sizeLineBig + marginLine) / 2, canvas.getHeight() / 2);
			arrow.lineTo(canvas.getWidth() / 2 + radiusRing - (marginLine + sizeLineBig + marginLine) / 2 - widthArrow, canvas.getHeight() / 2 - heightArrow / 2);
			arrow.lineTo(canvas.getWidth() / 2 + radiusRing - (marginLine + sizeLineBig + marginLine) / 2 - widthArrow, canvas.getHeight() / 2 + heightArrow / 2);
			arrow.lineTo(canvas.getWidth() / 2 + radiusRing - (marginLine + sizeLineBig + marginLine) / 2, canvas.getHeight() / 2);
			arrow.close();
			canvas.drawPath(arrow, paintArrow);
		}
	}

	/**
	 * The label shows only the rounded magnitude, so 12.6 and -12.6 both read 13°; the sign shows
	 * only through the rotation and the side of the arc.
	 */
	public void setInclination(float inclination, boolean inverse) {
		this.inclination = inclination;
		this.inverse = inverse;
		// generate text to display to the user
		inclinationText = Math.round(Math.abs(inclination)) + "°";
		// invalidate only schedules a redraw; onDraw reads the stored fields later.
		invalidate();
	}
}
