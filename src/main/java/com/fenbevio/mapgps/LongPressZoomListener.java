/*
 * Turns touch events on the map view into zoom, pan and fling calls on a DynamicZoomControl, with
 * one Mode per gesture that is chosen after the first finger goes down. Screen positions and
 * movements are divided by the view's width and height, since the control works in view fractions.
 * The long press is a Runnable posted to the view and removed on a second finger, a move past the
 * touch slop, lift or cancel. setZoomControl must be called first; until then every touch is
 * declined.
 */
package com.fenbevio.mapgps;

import android.content.Context;
import android.os.Vibrator;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;

/**
 * Touch handling of the map: one finger pans (and flings when let go while moving), two fingers
 * pinch-zoom around their midpoint, and a long press without moving switches to one-finger zoom,
 * where dragging up zooms in and dragging down zooms out. A drag over the full view height covers
 * the zoom range from 1 to maxZoom.
 */
public class LongPressZoomListener implements View.OnTouchListener {

    /**
     * UNDEFINED lasts from the first finger until it moves past the touch slop (PAN), the long
     * press fires (ZOOM) or a second finger lands (PINCH).
     */
    private enum Mode {
        UNDEFINED, PAN, ZOOM, PINCH
    }

    private final Context context;

    private float maxZoom;

    private final ImageZoomView view;

    private DynamicZoomControl zoomControl;

    private Mode mode = Mode.UNDEFINED;

    private VelocityTracker velocityTracker;

    /**
     * downX/downY anchor ZOOM mode; lastX/lastY are the previous position, used for step-by-step
     * movement.
     */
    private float downX;
    private float downY;
    private float lastX;
    private float lastY;

    private float lastDistance;
    private float lastMidX;
    private float lastMidY;

    private final int touchSlop;

    /**
     * Runs on the UI thread through the view's handler. It is only reached if the finger stays
     * within the slop for the long-press timeout.
     */
    private final Runnable longPressRunnable = new Runnable() {
        @Override
        public void run() {
            mode = Mode.ZOOM;
            Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
            if (vibrator != null) {
                vibrator.vibrate(50);
            }
        }
    };

    public LongPressZoomListener(Context context, float maxZoom, ImageZoomView view) {
        this.context = context;
        this.maxZoom = maxZoom;
        this.view = view;
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public void setZoomControl(DynamicZoomControl zoomControl) {
        this.zoomControl = zoomControl;
    }

    public void setMaxZoom(float maxZoom) {
        this.maxZoom = maxZoom;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Declining here avoids dividing by a zero width or height below.
        if (zoomControl == null || v.getWidth() == 0 || v.getHeight() == 0) {
            return false;
        }

        // One tracker per gesture: reset() recycles it on up or cancel, so the next down obtains a
        // new one.
        if (velocityTracker == null) {
            velocityTracker = VelocityTracker.obtain();
        }
        velocityTracker.addMovement(event);

        float x = event.getX();
        float y = event.getY();

        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                zoomControl.stopFling();
                view.postDelayed(longPressRunnable, ViewConfiguration.getLongPressTimeout());
                downX = x;
                downY = y;
                lastX = x;
                lastY = y;
                mode = Mode.UNDEFINED;
                break;

            case MotionEvent.ACTION_POINTER_DOWN:
                view.removeCallbacks(longPressRunnable);
                if (event.getPointerCount() >= 2) {
                    lastDistance = distance(event);
                    lastMidX = (event.getX(0) + event.getX(1)) / 2;
                    lastMidY = (event.getY(0) + event.getY(1)) / 2;
                    mode = Mode.PINCH;
                }
                break;

            case MotionEvent.ACTION_MOVE:
                float width = v.getWidth();
                float height = v.getHeight();
                if (mode == Mode.PINCH && event.getPointerCount() >= 2) {
                    float distance = distance(event);
                    float midX = (event.getX(0) + event.getX(1)) / 2;
                    float midY = (event.getY(0) + event.getY(1)) / 2;
                    // A zero distance would give a zero or infinite factor, so that step only
                    // pans.
                    if (lastDistance > 0 && distance > 0) {
                        zoomControl.zoom(distance / lastDistance, midX / width, midY / height);
                    }
                    // Negated because moving the fingers right shows the image further left, which
                    // lowers panX.
                    zoomControl.pan(-(midX - lastMidX) / width, -(midY - lastMidY) / height);
                    lastDistance = distance;
                    lastMidX = midX;
                    lastMidY = midY;
                } else if (mode == Mode.ZOOM) {
                    // Per step, factor = base^(-dy/height), so the steps multiply to base^(total
                    // up drag / height). With maxZoom 8, dragging up a quarter of the height gives
                    // 8^0.25 ≈ 1.68. The base is at least 2 so the gesture still reacts when
                    // maxZoom is below 2.
                    float factor = (float) Math.pow(Math.max(maxZoom, 2f), -(y - lastY) / height);
                    zoomControl.zoom(factor, downX / width, downY / height);
                } else if (mode == Mode.PAN) {
                    zoomControl.pan(-(x - lastX) / width, -(y - lastY) / height);
                } else if (mode == Mode.UNDEFINED
                        && (Math.abs(x - downX) > touchSlop || Math.abs(y - downY) > touchSlop)) {
                    view.removeCallbacks(longPressRunnable);
                    mode = Mode.PAN;
                    zoomControl.pan(-(x - lastX) / width, -(y - lastY) / height);
                }
                // While UNDEFINED, lastX/lastY stay at the down point, so the first PAN step
                // covers the whole slop distance.
                if (mode != Mode.UNDEFINED) {
                    lastX = x;
                    lastY = y;
                }
                break;

            case MotionEvent.ACTION_POINTER_UP:
                // The finger that stays down continues as a pan, from where it is now.
                int remaining = (event.getActionIndex() == 0) ? 1 : 0;
                lastX = event.getX(remaining);
                lastY = event.getY(remaining);
                mode = Mode.PAN;
                break;

            case MotionEvent.ACTION_UP:
                view.removeCallbacks(longPressRunnable);
                if (mode == Mode.PAN) {
                    // Velocity in pixels per second, divided by the view size to get the view
                    // widths/heights per second that startFling expects.
                    velocityTracker.computeCurrentVelocity(1000);
                    zoomControl.startFling(-velocityTracker.getXVelocity() / v.getWidth(),
                            -velocityTracker.getYVelocity() / v.getHeight());
                }
                reset();
                break;

            case MotionEvent.ACTION_CANCEL:
                view.removeCallbacks(longPressRunnable);
                reset();
                break;
        }
        return true;
    }

    private void reset() {
        mode = Mode.UNDEFINED;
        if (velocityTracker != null) {
            velocityTracker.recycle();
            velocityTracker = null;
        }
    }

    /**
     * Only the first two pointers count, even when more are down.
     */
    private static float distance(MotionEvent event) {
        float dx = event.getX(0) - event.getX(1);
        float dy = event.getY(0) - event.getY(1);
        return (float) Math.sqrt(dx * dx + dy * dy);
    }
}
