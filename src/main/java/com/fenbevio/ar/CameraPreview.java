package com.fenbevio.ar;

import android.app.Activity;
import android.content.Context;
import android.hardware.Camera;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.util.List;

/**
 * Shows the live picture of the given camera. The view takes the width it is offered and a height
 * of width / aspectRatio, so the preview keeps the proportions of the display it was created for.
 * A null camera gives an empty view. The owner may release the camera before removing the view,
 * so every camera call here tolerates a released camera.
 */
public class CameraPreview extends SurfaceView implements SurfaceHolder.Callback {
    private Camera camera;
    private float aspectRatio;

    public CameraPreview(Context context, Camera camera, float aspectRatio) {
        super(context);

        this.camera = camera;
        this.aspectRatio = aspectRatio;

        getHolder().addCallback(this);
        // Needed on Android versions before 3.0, ignored later.
        getHolder().setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);

        // Example: a width of 1080 with aspectRatio 0.5625 gives a height of 1920. Without a ratio
        // or a width, the offered height is kept.
        if (aspectRatio > 0 && width > 0) {
            height = (int) (width / aspectRatio);
        }

        setMeasuredDimension(width, height);
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        // Without a camera the view stays empty.
        if (camera == null) {
            return;
        }

        try {
            // The display must be set before the preview starts.
            camera.setPreviewDisplay(holder);
            camera.startPreview();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        if (camera == null || holder.getSurface() == null) {
            return;
        }

        // The preview must be stopped before its size or orientation can change.
        try {
            // Each of the three steps has its own try, so a failure in one still lets the preview
            // start again.
            camera.stopPreview();
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            setOrientationAndSize(width, height);
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            camera.setPreviewDisplay(holder);
            camera.startPreview();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        if (camera == null) {
            return;
        }

        try {
            camera.stopPreview();
        } catch (Exception e) {
            // The camera was already released by the owner.
        }
    }

    /**
     * Turns the preview with the display and picks the supported preview size whose proportions
     * are closest to the surface's.
     */
    private void setOrientationAndSize(int width, int height) {
        // A context that is not an Activity counts as rotation 0.
        int degrees = 0;
        if (getContext() instanceof Activity) {
            switch (((Activity) getContext()).getWindowManager().getDefaultDisplay().getRotation()) {
                case Surface.ROTATION_90: degrees = 90; break;
                case Surface.ROTATION_180: degrees = 180; break;
                case Surface.ROTATION_270: degrees = 270; break;
            }
        }

        Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
        Camera.getCameraInfo(0, cameraInfo);
        // The + 360 keeps the result non-negative, since % keeps the sign. Example: sensor 90 on a
        // display turned 90 gives 0; unturned gives 90.
        int displayOrientation = (cameraInfo.orientation - degrees + 360) % 360;
        camera.setDisplayOrientation(displayOrientation);

        // Preview sizes are given in the sensor's orientation, so the surface is turned with it.
        float targetRatio = (displayOrientation % 180 == 0) ? (float) width / height : (float) height / width;

        // Example: a 1080x1920 surface with orientation 90 gives 1920/1080 ≈ 1.78, which is
        // compared with sizes such as 1920x1080.
        Camera.Parameters parameters = camera.getParameters();
        List<Camera.Size> sizes = parameters.getSupportedPreviewSizes();
        if (sizes == null || sizes.isEmpty()) {
            return;
        }

        // Differences within 0.01 count as equal: a later size wins only if it is at least 0.01
        // closer, or equally close and wider.
        Camera.Size best = null;
        float bestDifference = Float.MAX_VALUE;
        for (Camera.Size size : sizes) {
            float difference = Math.abs((float) size.width / size.height - targetRatio);
            // Of equally fitting sizes the larger one wins.
            if (best == null || difference < bestDifference - 0.01f
                    || (Math.abs(difference - bestDifference) <= 0.01f && size.width > best.width)) {
                best = size;
                bestDifference = difference;
            }
        }

        // best is never null here, because the list is not empty and the first size always wins.
        parameters.setPreviewSize(best.width, best.height);
        camera.setParameters(parameters);
    }
}
