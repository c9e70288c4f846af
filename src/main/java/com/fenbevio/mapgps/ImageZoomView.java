package com.fenbevio.mapgps;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapRegionDecoder;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

/**
 * Shows a large map image at the zoom and pan of a ZoomState, with the elements of the active
 * category and the user's location on top. The whole image is kept as a small preview; when the
 * view is zoomed in further than the preview's detail, the visible region is decoded from the
 * BitmapRegionDecoder at the matching sample size once the map has stopped moving.
 */
public class ImageZoomView extends View implements Observer {

    /** Time the map must stand still before the visible region is decoded in detail. */
    private static final long DETAIL_DELAY_MILLIS = 150;

    private ZoomState zoomState;

    /**
     * Owned by this view. The zoom control observes it through getAspectQuotient().
     */
    private final AspectQuotient aspectQuotient = new AspectQuotient();

    private String placeholder;

    private BitmapRegionDecoder bitmapRegionDecoder;

    private int bitmapWidth;
    private int bitmapHeight;

    /**
     * Only used by loadPreview() when the view has no size yet.
     */
    private float maxZoom = 1f;

    /** The whole image, downsampled. */
    private Bitmap preview;

    /** The region detailRect of the image, at a higher resolution than the preview. */
    private Bitmap detail;
    /**
     * In full-image pixels. It only describes detail while detail is non-null.
     */
    private final Rect detailRect = new Rect();

    private List<Element> elements;
    /**
     * Never null, so drawElement can call equalsIgnoreCase on it directly.
     */
    private String style = "";

    private boolean showUserLocation = false;
    /**
     * -1 means no location yet; onDraw skips negative coordinates.
     */
    private int userLocationX = -1;
    private int userLocationY = -1;
    /**
     * In image pixels, so the dot scales with the zoom; onDraw keeps it at least 4 dp on screen.
     */
    private int userLocationRadius;
    private int userLocationColor = Color.BLUE;

    private final Paint bitmapPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
    private final Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    private final RectF destination = new RectF();

    private final float density;

    private final Runnable decodeDetailRunnable = new Runnable() {
        @Override
        public void run() {
            decodeDetail();
        }
    };

    public ImageZoomView(Context context, AttributeSet attrs) {
        super(context, attrs);

        // Converts dp to screen pixels: 1.5 dp stroke and 10 dp text.
        density = getResources().getDisplayMetrics().density;

        fillPaint.setStyle(Paint.Style.FILL);
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setColor(Color.WHITE);
        strokePaint.setStrokeWidth(1.5f * density);
        textPaint.setColor(Color.WHITE);
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setFakeBoldText(true);
        textPaint.setTextSize(10 * density);
    }

    /**
     * The asset name of the map (e.g. "skimap"). The full image is "<placeholder>_2.jpg"; a smaller
     * "<placeholder>_1.jpg", if the assets have one, serves as the preview.
     */
    public void setPlaceholder(String placeholder) {
        this.placeholder = placeholder;
    }

    public void setZoomState(ZoomState zoomState) {
        if (this.zoomState != null) {
            this.zoomState.deleteObserver(this);
        }
        this.zoomState = zoomState;
        this.zoomState.addObserver(this);
        invalidate();
    }

    public AspectQuotient getAspectQuotient() {
        return aspectQuotient;
    }

    /** maxZoom is the zoom at which one image pixel covers one screen pixel. */
    public void setBitmapRegionDecoder(BitmapRegionDecoder bitmapRegionDecoder, float maxZoom) {
        this.bitmapRegionDecoder = bitmapRegionDecoder;
        this.maxZoom = maxZoom;
        // The image size must be set before loadPreview(), whose fallback decodes with it.
        bitmapWidth = bitmapRegionDecoder.getWidth();
        bitmapHeight = bitmapRegionDecoder.getHeight();

        // Any detail belongs to the previous image.
        detail = null;
        preview = loadPreview();

        // onLayout may already have run while the image sizes were 0, which left the quotient
        // unchanged. Observers then clamp zoom and pan to the new image.
        aspectQuotient.updateAspectQuotient(getWidth(), getHeight(), bitmapWidth, bitmapHeight);
        aspectQuotient.notifyObservers();
        invalidate();
    }

    public void setMaxZoom(float maxZoom) {
        this.maxZoom = maxZoom;
    }

    /** radius in image pixels; color as accepted by Color.parseColor, e.g. "#FF0000". */
    public void setUserLocationAttributes(int radius, String color) {
        userLocationRadius = radius;
        try {
            // parseColor throws on an unknown string; the previous colour (initially blue) is then
            // kept.
            userLocationColor = Color.parseColor(color);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void showUserLocation(boolean show) {
        showUserLocation = show;
        invalidate();
    }

    /** Moves the location dot to image pixel (x, y) and pans the map so it is centered if possible. */
    public void updateUserLocation(int x, int y) {
        userLocationX = x;
        userLocationY = y;
        if (zoomState != null && bitmapWidth > 0 && bitmapHeight > 0) {
            // The pan is the image point at the view center, so this centers the dot. limitPan
            // then pulls it back near the image edges, where the dot ends up off-center.
            zoomState.setPanX((float) x / bitmapWidth);
            zoomState.setPanY((float) y / bitmapHeight);
            zoomState.limitPan(aspectQuotient.get());
            zoomState.notifyObservers();
        }
        invalidate();
    }

    /** Moves the location dot to image pixel (x, y) and leaves the map where it is. */
    public void updateUserLocationWithoutMoving(int x, int y) {
        userLocationX = x;
        userLocationY = y;
        invalidate();
    }

    /**
     * Shows these elements in the given style instead of the previous ones; null shows none.
     * "icon" draws each element's icon, "number" a circle with its number, anything else a circle
     * in its status colour (or its default colour when it has no status). Elements lacking an
     * icon or number are drawn as circles.
     */
    public void setElements(List<Element> elements, String style) {
        this.elements = elements;
        this.style = (style != null) ? style : "";
        invalidate();
    }

    @Override
    public void update(Observable observable, Object data) {
        // The preview redraws at once. Every change postpones the detail decode, so it only runs
        // after the map has been still for DETAIL_DELAY_MILLIS. Until then the old detail is drawn
        // at its image position.
        invalidate();
        removeCallbacks(decodeDetailRunnable);
        postDelayed(decodeDetailRunnable, DETAIL_DELAY_MILLIS);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // Before an image is set, the bitmap sizes are 0 and the quotient stays as it is.
        aspectQuotient.updateAspectQuotient(right - left, bottom - top, bitmapWidth, bitmapHeight);
        aspectQuotient.notifyObservers();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (preview == null || zoomState == null || getWidth() == 0 || getHeight() == 0) {
            return;
        }

        float scale = getScale();
        // The image pixel at the pan point lands on the view center. Example: a 1000 px wide view,
        // a 4000 px image, scale 0.25 and pan 0.5 give left = 500 - 0.5 * 4000 * 0.25 = 0.
        float left = getWidth() / 2f - zoomState.getPanX() * bitmapWidth * scale;
        float top = getHeight() / 2f - zoomState.getPanY() * bitmapHeight * scale;

        destination.set(left, top, left + bitmapWidth * scale, top + bitmapHeight * scale);
        // The preview is stretched over the full-image rectangle, so any preview size lines up.
        canvas.drawBitmap(preview, null, destination, bitmapPaint);

        if (detail != null) {
            // Positioned in the same image coordinates as the preview, so the detail covers
            // exactly its region.
            destination.set(left + detailRect.left * scale, top + detailRect.top * scale,
                    left + detailRect.right * scale, top + detailRect.bottom * scale);
            canvas.drawBitmap(detail, null, destination, bitmapPaint);
        }

        if (elements != null) {
            for (Element element : elements) {
                if (element.getX() >= 0 && element.getY() >= 0) {
                    drawElement(canvas, element, left + element.getX() * scale, top + element.getY() * scale);
                }
            }
        }

        if (showUserLocation && userLocationX >= 0 && userLocationY >= 0) {
            fillPaint.setColor(userLocationColor);
            // The 4 dp minimum keeps the dot visible when zoomed far out.
            float radius = Math.max(userLocationRadius * scale, 4 * density);
            canvas.drawCircle(left + userLocationX * scale, top + userLocationY * scale, radius, fillPaint);
        }
    }

    private void drawElement(Canvas canvas, Element element, float x, float y) {
        Bitmap icon = element.getIcon();
        if (style.equalsIgnoreCase("icon") && icon != null) {
            // Icons are drawn at their own pixel size, centered on the point, and do not scale
            // with the zoom.
            canvas.drawBitmap(icon, x - icon.getWidth() / 2f, y - icon.getHeight() / 2f, bitmapPaint);
            return;
        }

        int color = (element.getStatusColor() != -1) ? element.getStatusColor()
                : (element.getDefaultColor() != -1) ? element.getDefaultColor() : Color.DKGRAY;
        fillPaint.setColor(color);
        float radius = 8 * density;
        canvas.drawCircle(x, y, radius, fillPaint);
        canvas.drawCircle(x, y, radius, strokePaint);

        String number = element.getNumber();
        if (style.equalsIgnoreCase("number") && number != null && number.length() != 0) {
            // ascent is negative, so this lowers the baseline by half the text height and centers
            // the number in the circle.
            canvas.drawText(number, x, y - (textPaint.ascent() + textPaint.descent()) / 2, textPaint);
        }
    }

    /** Screen pixels per image pixel: at zoom 1 the image fits the view. */
    private float getScale() {
        // Example: a 1000x1000 view and a 4000x2000 image give min(0.25, 0.5) = 0.25, so at zoom 1
        // the width fits.
        return zoomState.getZoom() * Math.min((float) getWidth() / bitmapWidth, (float) getHeight() / bitmapHeight);
    }

    /**
     * Decodes the visible part of the image when the preview is too coarse for the current zoom,
     * with the largest power-of-two sample size that still gives one decoded pixel per screen
     * pixel or more.
     */
    private void decodeDetail() {
        if (bitmapRegionDecoder == null || preview == null || zoomState == null || getWidth() == 0 || getHeight() == 0) {
            return;
        }

        float scale = getScale();
        // Preview pixels per image pixel. Example: a 1000 px preview of a 4000 px image gives
        // 0.25. At or below that screen scale the preview already has enough detail.
        float previewScale = (float) preview.getWidth() / bitmapWidth;
        if (scale <= previewScale) {
            detail = null;
            invalidate();
            return;
        }

        float centerX = zoomState.getPanX() * bitmapWidth;
        float centerY = zoomState.getPanY() * bitmapHeight;
        // The visible part in image pixels: half the view size divided by the scale on each side
        // of the pan point. floor and ceil include partly visible pixels.
        Rect visible = new Rect(
                (int) Math.floor(centerX - getWidth() / 2f / scale),
                (int) Math.floor(centerY - getHeight() / 2f / scale),
                (int) Math.ceil(centerX + getWidth() / 2f / scale),
                (int) Math.ceil(centerY + getHeight() / 2f / scale));
        // This clips to the image. When nothing of the image is visible, the current detail is
        // kept.
        if (!visible.intersect(0, 0, bitmapWidth, bitmapHeight)) {
            return;
        }

        int sampleSize = 1;
        // Example: at scale 0.3, sample size 2 gives 1 / (2 * 0.3) ≈ 1.67 decoded pixels per
        // screen pixel. Sample size 4 would give 0.83, below 1, so the loop stops at 2.
        while (sampleSize * 2 * scale <= 1f) {
            sampleSize *= 2;
        }

        // The old detail is dropped, not recycled: a frame being drawn may still use it.
        detail = null;
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = sampleSize;
        // RGB_565 uses half the memory of ARGB_8888 and has no alpha channel.
        options.inPreferredConfig = Bitmap.Config.RGB_565;
        try {
            detail = bitmapRegionDecoder.decodeRegion(visible, options);
            // Set only after a successful decode, so detailRect always matches detail.
            detailRect.set(visible);
        } catch (Throwable t) {
            // Out of memory or a recycled decoder: the preview stays alone.
            t.printStackTrace();
            detail = null;
        }
        invalidate();
    }

    /**
     * Loads the "<placeholder>_1.jpg" asset, or else decodes the whole image with a sample size
     * that makes it about as large as the view.
     */
    private Bitmap loadPreview() {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inPreferredConfig = Bitmap.Config.RGB_565;

        if (placeholder != null) {
            InputStream inputStream = null;
            try {
                // The optional smaller copy of the map.
                inputStream = getContext().getAssets().open(placeholder + "_1.jpg");
                Bitmap bitmap = BitmapFactory.decodeStream(inputStream, null, options);
                if (bitmap != null) {
                    return bitmap;
                }
            } catch (IOException e) {
                // No preview asset: it is decoded from the full image below.
            } finally {
                if (inputStream != null) {
                    try {
                        inputStream.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }

        // The map may be set up before this view has a size; maxZoom is then infinite, so the view's
        // own size is used when it is known, and the sample size never exceeds the image size.
        float fit = (getWidth() > 0 && getHeight() > 0)
                ? Math.max((float) bitmapWidth / getWidth(), (float) bitmapHeight / getHeight()) : maxZoom;
        int sampleSize = 1;
        // Example: an 8000x4000 image in a 1000x800 view gives fit = max(8, 5) = 8 and sample size
        // 8, a 1000x500 preview.
        while (sampleSize * 2 <= fit && sampleSize * 2 <= Math.max(bitmapWidth, bitmapHeight)) {
            sampleSize *= 2;
        }
        options.inSampleSize = sampleSize;
        return bitmapRegionDecoder.decodeRegion(new Rect(0, 0, bitmapWidth, bitmapHeight), options);
    }
}
