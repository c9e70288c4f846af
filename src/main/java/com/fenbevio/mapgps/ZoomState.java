package com.fenbevio.mapgps;

import java.util.Observable;

/**
 * What part of the image is shown. panX/panY are the image point at the center of the view, as
 * fractions of the image width/height (0.5/0.5 is the image center). A zoom of 1 shows the whole
 * image fitted into the view. The setters only mark the state as changed; callers publish a batch
 * of changes with notifyObservers().
 */
public class ZoomState extends Observable {

    private float panX = 0.5f;
    private float panY = 0.5f;
    private float zoom = 1f;

    public float getPanX() {
        return panX;
    }

    public float getPanY() {
        return panY;
    }

    public float getZoom() {
        return zoom;
    }

    /** The zoom along x relative to the view width: the view shows 1 / getZoomX of the image width. */
    public float getZoomX(float aspectQuotient) {
        // Example: quotient 2 (image relatively wider) at zoom 1 gives zoomX 1 and zoomY 0.5, so
        // the view shows the full width and the image fills half the view height.
        return Math.min(zoom, zoom * aspectQuotient);
    }

    /** The zoom along y relative to the view height: the view shows 1 / getZoomY of the image height. */
    public float getZoomY(float aspectQuotient) {
        return Math.min(zoom, zoom / aspectQuotient);
    }

    public void setPanX(float panX) {
        // Only a real change marks the state, so notifyObservers() after equal values reaches
        // nobody.
        if (panX != this.panX) {
            this.panX = panX;
            setChanged();
        }
    }

    public void setPanY(float panY) {
        if (panY != this.panY) {
            this.panY = panY;
            setChanged();
        }
    }

    public void setZoom(float zoom) {
        if (zoom != this.zoom) {
            this.zoom = zoom;
            setChanged();
        }
    }

    /**
     * Keeps the view inside the image: an axis on which the whole image is visible is centered,
     * otherwise the pan stops where the image edge meets the view edge.
     */
    public void limitPan(float aspectQuotient) {
        setPanX(limit(panX, getZoomX(aspectQuotient)));
        setPanY(limit(panY, getZoomY(aspectQuotient)));
    }

    private static float limit(float pan, float zoom) {
        if (zoom <= 1f) {
            return 0.5f;
        }
        // Half the visible fraction. Example: zoom 4 gives half = 0.125, so the pan stays between
        // 0.125 and 0.875.
        float half = 0.5f / zoom;
        return Math.max(half, Math.min(1f - half, pan));
    }
}
