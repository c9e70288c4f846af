package com.branofen.avatar;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LightingColorFilter;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import fenbevio.branofen.R;

import java.io.ByteArrayOutputStream;

/** View with a cutting frame and buttons to adjust the size. */
public class EditView extends View implements View.OnTouchListener {

    /** Constructor needed to implement this View in xml file. */
    public EditView(Context context) {
        super(context);
        initialization(context.getResources());
    }

    /** Constructor needed to implement this View in xml file. */
    public EditView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initialization(context.getResources());
    }

    /** Constructor needed to implement this View in xml file. */
    public EditView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initialization(context.getResources());
    }

    /** Variables that store the downscaled imported bitmap. */
    private Bitmap bitmapOriginal;
    private Bitmap bitmapScaled;
    private Bitmap bitmapArrow;
    private Bitmap bitmapAvatar;
    private float scaleFactor;

    /** Paints used to draw various parts of the view. */
    private Paint paintScale;
    private Paint paintScaleBorder;
    private Paint paintTranslate;
    private Paint paintArrow;
    private Paint paintBackground;
    private Paint paintOverlay;

    /** Variables that store user interactions with the buttons. */
    private boolean scale = false;
    private float strokeWDp = 2;
    private float radiusScaleDp = 25;
    private int positionTranslateX = 0;
    private int positionTranslateY = 0;
    private boolean translate = false;
    private float strokeWidthDp = 2;

    /** Size of the rounded border around the bitmap. */
    private int sizeBorderDp = 10;

    /** Other View variables. */
    private int viewWidth;
    private int viewHeight=-1;
    private float touchX;
    private float touchY;
    private float lengthBitmapArrowDp = 30;
    private int lengthBitmapAvatarMaxDp = 240;
    private boolean firstTime = true;

    /** Position and dimension of the bitmap, used during scaling and translation. */
    private int bitmapScaledTop;
    private int bitmapScaledLeft;
    private float radiusScalePx;
    private int positionScaleX;
    private int positionScaleY;
    private float strokeWidthPx;
    private float strokeWPx;
    private float sizeBorderPx;
    private float lengthTranslatePx;
    private float lengthTranslatePxMin;
    private float lengthBitmapArrowPx;
    private int lengthBitmapAvatarMaxPx;

    /** Initialize the paints etc. */
    private void initialization(Resources resources) {
        // Adding 0.5 before truncating rounds dp to the nearest pixel; e.g. 2 dp at density 2.625
        // gives 5.25 + 0.5, which becomes 5 px.
        strokeWidthPx = (int) (strokeWidthDp * resources.getDisplayMetrics().density + 0.5f);
        strokeWPx = (int) (strokeWDp * resources.getDisplayMetrics().density + 0.5f);
        // The minimum square size comes from a dimension resource, already in pixels, and is also
        // the starting size.
        lengthTranslatePx = (int)getResources().getDimension(R.dimen.min_image_size_avatar);
        lengthTranslatePxMin = lengthTranslatePx;
        lengthBitmapArrowPx = (int) (lengthBitmapArrowDp * resources.getDisplayMetrics().density + 0.5f);
        lengthBitmapAvatarMaxPx = (int) (lengthBitmapAvatarMaxDp * resources.getDisplayMetrics().density + 0.5f);
        radiusScalePx = (int) (radiusScaleDp * resources.getDisplayMetrics().density + 0.5f);

        paintScale = new Paint();
        paintScale.setAntiAlias(true);
        paintScale.setColor(getResources().getColor(R.color.button_tertiary_top));

        paintScaleBorder = new Paint();
        paintScaleBorder.setAntiAlias(true);
        paintScaleBorder.setColor(Color.WHITE);
        paintScaleBorder.setStyle(Paint.Style.STROKE);
        paintScaleBorder.setStrokeWidth(strokeWPx);

        paintTranslate = new Paint();
        paintTranslate.setAntiAlias(true);
        paintTranslate.setStyle(Paint.Style.STROKE);
        paintTranslate.setStrokeWidth(strokeWidthPx);
        paintTranslate.setColor(Color.WHITE);

        paintArrow = new Paint();
        paintArrow.setAntiAlias(true);
        // Multiplying every channel by white keeps the colors and adds 1, which tints the arrow
        // icon only slightly.
        paintArrow.setColorFilter(new LightingColorFilter(Color.WHITE, 1));
        bitmapArrow = Bitmap.createScaledBitmap((BitmapFactory.decodeResource(
                resources, R.drawable.icon_arrow_diagonal)),(int) lengthBitmapArrowPx, (int) lengthBitmapArrowPx, true);

        paintBackground = new Paint();
        paintBackground.setAntiAlias(true);
        // Use a different background color depending on whether this is used as a library.
        if (!getResources().getBoolean(R.bool.used_as_library))
            paintBackground.setColor(getResources().getColor(R.color.background_primary));
        else
            paintBackground.setColor(Color.WHITE);
        sizeBorderPx = (int) (sizeBorderDp * resources.getDisplayMetrics().density + 0.5f);

        paintOverlay = new Paint();
        paintOverlay.setAntiAlias(true);
        paintOverlay.setColor(0x60000000);

        setOnTouchListener(this);
    }

    /** Draw the view. */
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        RectF rectF = new RectF(bitmapScaledLeft-sizeBorderPx, bitmapScaledTop-sizeBorderPx, viewWidth - bitmapScaledLeft+sizeBorderPx, viewHeight - bitmapScaledTop + sizeBorderPx);
        canvas.drawRoundRect(rectF, sizeBorderPx, sizeBorderPx, paintBackground);

        // Position the buttons in the right corners of the bitmap (only at the start).
        if (firstTime && viewHeight != -1) {
            firstTime = false;
            positionTranslateX = (int) (viewWidth / 2 - lengthTranslatePx/2);
            positionTranslateY = (int) (viewHeight / 2 + lengthTranslatePx/2);
        }
        //Draw the scaled image
        if (bitmapScaled != null) {
            canvas.drawBitmap(bitmapScaled, bitmapScaledLeft, bitmapScaledTop, null);
        }

        // Set the right position of the scale button, relative to the translate button.
        positionScaleX = (int) (positionTranslateX + lengthTranslatePx + radiusScalePx);
        positionScaleY = (int) (positionTranslateY - (lengthTranslatePx + radiusScalePx));

        // Four rectangles darken everything in the bitmap except the crop square; they tile around
        // it so no overlay area overlaps another.
        if (bitmapScaled != null) {
            // Draw background overlay
            // Top
            canvas.drawRect(positionTranslateX, bitmapScaledTop, bitmapScaledLeft + bitmapScaled.getWidth(), positionTranslateY - lengthTranslatePx, paintOverlay);
            // Right
            canvas.drawRect(positionTranslateX + lengthTranslatePx, positionTranslateY - lengthTranslatePx, bitmapScaledLeft + bitmapScaled.getWidth(), bitmapScaledTop + bitmapScaled.getHeight(), paintOverlay);
            // Bottom
            canvas.drawRect(bitmapScaledLeft, positionTranslateY, positionTranslateX + lengthTranslatePx, bitmapScaledTop + bitmapScaled.getHeight(), paintOverlay);
            // Left
            canvas.drawRect(bitmapScaledLeft, bitmapScaledTop, positionTranslateX, positionTranslateY, paintOverlay);
        }

        canvas.drawCircle(positionScaleX, positionScaleY, radiusScalePx, paintScale);
        canvas.drawCircle(positionScaleX, positionScaleY, radiusScalePx, paintScaleBorder);
        canvas.drawRect(positionTranslateX, positionTranslateY - lengthTranslatePx, positionTranslateX + lengthTranslatePx, positionTranslateY, paintTranslate);
        canvas.drawBitmap(bitmapArrow, positionScaleX - lengthBitmapArrowPx / 2, positionScaleY - lengthBitmapArrowPx/ 2, paintArrow);
    }

    /** Handle user input. */
    public boolean onTouch(View v, MotionEvent event) {

        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            // Do nothing if touch position is outside both buttons.
            if (event.getX() > positionTranslateX && event.getX() < positionTranslateX + lengthTranslatePx) {
                if (event.getY() > positionTranslateY - lengthTranslatePx && event.getY() < positionTranslateY) {
                    // Translate button pressed.
                    translate = true;
                }
            }
            else {
                if (event.getX() > positionScaleX - radiusScalePx && event.getX() < positionScaleX + radiusScalePx) {
                    if (event.getY() > positionScaleY - radiusScalePx && event.getY() < positionScaleY + radiusScalePx) {
                        // Scale button pressed.
                        scale = true;
                    }
                }
            }
        } else if (event.getAction() == MotionEvent.ACTION_MOVE) {
            // If translate button is pressed, move the button to the new position.
            if (translate) {
                positionTranslateX = (int) (positionTranslateX + (event.getX() - touchX));
                positionTranslateY = (int) (positionTranslateY + (event.getY() - touchY));

                // Keep the button inside the bitmap area.
                if (positionTranslateX < bitmapScaledLeft) {
                    positionTranslateX = (int) (bitmapScaledLeft + strokeWidthPx / 2);
                } else if (positionTranslateX > viewWidth - lengthTranslatePx - bitmapScaledLeft) {
                    positionTranslateX = (int) (viewWidth - (bitmapScaledLeft + lengthTranslatePx + strokeWidthPx / 2));
                }

                if (positionTranslateY < lengthTranslatePx + bitmapScaledTop) {
                    positionTranslateY = (int) (bitmapScaledTop + lengthTranslatePx + strokeWidthPx/2);
                } else if (positionTranslateY > viewHeight - bitmapScaledTop) {
                    positionTranslateY = (int) (viewHeight - bitmapScaledTop - strokeWidthPx/2);
                }
                invalidate();
            } else if (scale) {
                // If scale button is pressed, scale the translatable imageView.
                float translationX = Math.abs(touchX - event.getX());
                float translationY = Math.abs(touchY - event.getY());

                // Scale in the direction of the biggest translation.
                if (translationX > translationY) {
                    lengthTranslatePx -= (touchX - event.getX());
                } else {
                    lengthTranslatePx += (touchY - event.getY());
                }

                // Prevent the scaled square from getting too small or extending past the bitmap.
                if (lengthTranslatePx < lengthTranslatePxMin) {
                    lengthTranslatePx = lengthTranslatePxMin;
                } else if (positionTranslateY - lengthTranslatePx < bitmapScaledTop) {
                    lengthTranslatePx = positionTranslateY - bitmapScaledTop;
                    if (positionTranslateX + lengthTranslatePx > viewWidth - bitmapScaledLeft) {
                        float temp =viewWidth - positionTranslateX - bitmapScaledLeft;
                        lengthTranslatePx = Math.min(temp, lengthTranslatePx);
                    }
                } else if (positionTranslateX + lengthTranslatePx > viewWidth - bitmapScaledLeft) {
                    lengthTranslatePx = viewWidth - positionTranslateX - bitmapScaledLeft;
                }

                invalidate();
            }
        } else if (event.getAction() == MotionEvent.ACTION_UP) {
            translate = false;
            scale = false;
        }

        touchX = event.getX();
        touchY = event.getY();

        return true;
    }

    /** Store the original Bitmap and scale it to fit the view. */
    public void setBitmapOriginal(Bitmap bitmapOriginal) {
        this.bitmapOriginal = bitmapOriginal;

        // Scale the Bitmap, but leave enough empty space to be able to drag the outside buttons.
        if (viewHeight != -1) {
            // Four radii of margin, two per side, leave room around the bitmap for the circular
            // scale button, which sits outside the crop square's top-right corner.
            int viewPaddingWidth = viewWidth - (int) radiusScalePx * 4;
            int viewPaddingHeight = viewHeight - (int) radiusScalePx * 4;
            int bitmapWidth = bitmapOriginal.getWidth();
            int bitmapHeight = bitmapOriginal.getHeight();
            float scaleWidth = 1;
            float scaleHeight = 1;
            // Only shrinks, never enlarges: each factor stays 1 unless that side exceeds the
            // padded view, and the smaller factor keeps the aspect ratio.
            if (bitmapWidth > viewPaddingWidth) {
                scaleWidth = (float) viewPaddingWidth / (float) bitmapWidth;
            }
            if (bitmapHeight > viewPaddingHeight) {
                scaleHeight = (float) viewPaddingHeight / (float) bitmapHeight;
            }
            scaleFactor = Math.min(scaleWidth, scaleHeight);
            bitmapWidth = (int) (bitmapWidth * scaleFactor);
            bitmapHeight = (int) (bitmapHeight * scaleFactor);
            bitmapScaled = Bitmap.createScaledBitmap(bitmapOriginal, bitmapWidth, bitmapHeight, true);
            bitmapScaledLeft = (viewWidth - bitmapWidth) / 2;
            bitmapScaledTop = (viewHeight - bitmapHeight) / 2;
        }
    }

    /** Returns x position of the left edge of the crop square, in view coordinates. */
    public int getX_2(){
        return positionTranslateX;
    }

    /** Returns a y position derived from the scale button and the crop square size, in view coordinates. */
    public int getY_2(){
        return (int) (positionScaleY + lengthTranslatePx);
    }

    /** Returns the size of the crop square, in view coordinates. */
    public int getLength(){
        return (int) lengthTranslatePx;
    }

    /** Takes the original Bitmap, scales it to a fixed avatar size, cuts it and returns it as PNG bytes. */
    public byte[] cutBitmap() {
        // Calculate the right coordinates to cut the original Bitmap.
        int x = Math.max((int) ((positionTranslateX - bitmapScaledLeft) * (1f / scaleFactor)), 0);
        int y = Math.max((int) (((positionTranslateY - lengthTranslatePx) - bitmapScaledTop) * (1f / scaleFactor)), 0);
        // Length is capped so x + length and y + length stay inside the original; createBitmap
        // below throws if the region runs past the source. A length of 0 would make scale
        // infinite.
        int length = Math.min((int) (lengthTranslatePx * (1f / scaleFactor)), Math.min((bitmapOriginal.getWidth() - x), (bitmapOriginal.getHeight() - y)));

        // Cut and store the final Bitmap.
        float scale = lengthBitmapAvatarMaxPx / (float)length;
        bitmapAvatar = Bitmap.createScaledBitmap(bitmapOriginal, (int)(bitmapOriginal.getWidth()*scale), (int)(bitmapOriginal.getHeight()*scale), true);
        // Truncating x*scale and length*scale separately can push the region one pixel past the
        // scaled bitmap's edge.
        bitmapAvatar = Bitmap.createBitmap(bitmapAvatar, (int)(x*scale), (int)(y*scale), (int)(length*scale), (int)(length*scale));

        ByteArrayOutputStream byteArrayOutputstream = new ByteArrayOutputStream();
        // PNG is lossless, so the quality argument of 0 does not lower image quality.
        bitmapAvatar.compress(Bitmap.CompressFormat.PNG, 0, byteArrayOutputstream);
        return byteArrayOutputstream.toByteArray();

    }

    /** Recalculate the lengths that were initialized before this method was called. */
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        viewWidth = w;
        viewHeight = h;

        int viewPaddingWidth = viewWidth - (int) radiusScalePx * 4;
        int viewPaddingHeight = viewHeight - (int) radiusScalePx * 4;

        // Recalculate the Bitmap size to fit the view size, but leave enough empty space to be able to drag the outside buttons.
        if (bitmapOriginal != null) {
            int bitmapWidth = bitmapOriginal.getWidth();
            int bitmapHeight = bitmapOriginal.getHeight();
            float scaleWidth = 1;
            float scaleHeight = 1;
            if (bitmapWidth > viewPaddingWidth) {
                scaleWidth = (float) viewPaddingWidth / (float) bitmapWidth;
            }
            if (bitmapHeight > viewPaddingHeight) {
                scaleHeight = (float) viewPaddingHeight / (float) bitmapHeight;
            }
            scaleFactor = Math.min(scaleWidth, scaleHeight);
            bitmapWidth = (int) (bitmapWidth * scaleFactor);
            bitmapHeight = (int) (bitmapHeight * scaleFactor);
            bitmapScaled = Bitmap.createScaledBitmap(bitmapOriginal, bitmapWidth, bitmapHeight, true);
            bitmapScaledLeft = (viewWidth - bitmapWidth) / 2;
            bitmapScaledTop = (viewHeight - bitmapHeight) / 2;
        }
    }
}
