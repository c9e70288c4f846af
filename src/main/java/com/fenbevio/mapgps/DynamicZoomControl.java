package com.fenbevio.mapgps;

import android.os.Handler;
import android.os.SystemClock;

import java.util.Observable;
import java.util.Observer;

/**
 * Changes the ZoomState for the touch listener: zooming around a point, panning and a decelerating
 * fling after a pan. Zoom stays between 1 (whole image) and maxZoom, and the pan stays inside the
 * image. Must be created on the UI thread, since the fling runs on its Handler.
 */
public class DynamicZoomControl implements Observer {

    /** Fling speed decays by e^-FRICTION per second. */
    private static final float FRICTION = 4f;

    /** A fling ends below this speed, in view widths/heights per second. */
    private static final float MIN_FLING_VELOCITY = 0.02f;

    private static final long FLING_FRAME_MILLIS = 16;

    private final ZoomState zoomState = new ZoomState();

    private AspectQuotient aspectQuotient;

    private float maxZoom = 1f;

    private final Handler handler = new Handler();

    private float velocityX;

    private float velocityY;

    private long lastFlingTime;

    private final Runnable flingRunnable = new Runnable() {
        @Override
        public void run() {
            long now = SystemClock.uptimeMillis();
            // The frame time is measured rather than assumed to be 16 ms, because postDelayed may
            // run late.
            float seconds = (now - lastFlingTime) / 1000f;
            lastFlingTime = now;

            pan(velocityX * seconds, velocityY * seconds);

            // With FRICTION 4, half a second of fling leaves e^-2 ≈ 0.135 of the starting speed.
            float decay = (float) Math.exp(-FRICTION * seconds);
            velocityX *= decay;
            velocityY *= decay;
            // The fling stops reposting once it is slow, so it never runs on at invisible speeds.
            if (Math.hypot(velocityX, velocityY) > MIN_FLING_VELOCITY) {
                handler.postDelayed(this, FLING_FRAME_MILLIS);
            }
        }
    };

    public ZoomState getZoomState() {
        return zoomState;
    }

    /** The quotient of the view showing the state; the pan limits follow its changes. */
    public void setAspectQuotient(AspectQuotient aspectQuotient) {
        // Stop observing the previous quotient so that its changes no longer move this state.
        if (this.aspectQuotient != null) {
            this.aspectQuotient.deleteObserver(this);
        }
        this.aspectQuotient = aspectQuotient;
        this.aspectQuotient.addObserver(this);
    }

    /** Values below 1 (image smaller than the view) keep the zoom at 1. */
    public void setMaxZoom(float maxZoom) {
        this.maxZoom = Math.max(1f, maxZoom);
    }

    /**
     * Multiplies the zoom by factor, keeping the image point under (x, y) in place. x and y are
     * relative to the view: 0..1 from its left/top edge. zoom(1f, 0, 0) only applies the limits.
     */
    public void zoom(float factor, float x, float y) {
        float quotient = getQuotient();
        float prevZoomX = zoomState.getZoomX(quotient);
        float prevZoomY = zoomState.getZoomY(quotient);

        zoomState.setZoom(Math.max(1f, Math.min(maxZoom, zoomState.getZoom() * factor)));

        float newZoomX = zoomState.getZoomX(quotient);
        float newZoomY = zoomState.getZoomY(quotient);

        // Shifts the pan so the anchor point stays put. Example: x = 1 and the zoom goes from 1 to
        // 2 gives pan 0.5 + 0.5 * (1 - 0.5) = 0.75. The right view edge then still shows image
        // point 0.75 + 0.5 / 2 = 1.
        zoomState.setPanX(zoomState.getPanX() + (x - 0.5f) * (1f / prevZoomX - 1f / newZoomX));
        zoomState.setPanY(zoomState.getPanY() + (y - 0.5f) * (1f / prevZoomY - 1f / newZoomY));

        zoomState.limitPan(quotient);
        zoomState.notifyObservers();
    }

    /** Moves the view over the image by dx/dy view widths/heights. */
    public void pan(float dx, float dy) {
        float quotient = getQuotient();
        // Dividing by the zoom turns view fractions into image fractions: at zoom 2, a drag across
        // the full width moves half the image.
        zoomState.setPanX(zoomState.getPanX() + dx / zoomState.getZoomX(quotient));
        zoomState.setPanY(zoomState.getPanY() + dy / zoomState.getZoomY(quotient));
        zoomState.limitPan(quotient);
        zoomState.notifyObservers();
    }

    /** Keeps panning with the given speed, in view widths/heights per second, slowing down. */
    public void startFling(float velocityX, float velocityY) {
        // A new fling replaces a running one, so only one flingRunnable is ever posted.
        stopFling();
        this.velocityX = velocityX;
        this.velocityY = velocityY;
        if (Math.hypot(velocityX, velocityY) > MIN_FLING_VELOCITY) {
            lastFlingTime = SystemClock.uptimeMillis();
            handler.postDelayed(flingRunnable, FLING_FRAME_MILLIS);
        }
    }

    public void stopFling() {
        handler.removeCallbacks(flingRunnable);
        velocityX = 0;
        velocityY = 0;
    }

    /** The view size or image changed: the limits are applied again. */
    @Override
    public void update(Observable observable, Object data) {
        // A factor of 1 leaves prevZoom equal to newZoom, so the pan shift is 0 and only the
        // clamping of zoom and pan to the new quotient takes effect.
        zoom(1f, 0, 0);
    }

    private float getQuotient() {
        // With no quotient, the image and the view are treated as having the same aspect ratio.
        return (aspectQuotient != null) ? aspectQuotient.get() : 1f;
    }
}
