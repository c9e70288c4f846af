package com.fenbevio.mapgps;

import java.util.Observable;

/**
 * The aspect ratio of the image divided by the aspect ratio of the view showing it. Above 1 the
 * image is relatively wider than the view, so at zoom 1 it fills the view's width; below 1 it
 * fills the height. Observers are told when it changes, e.g. after a rotation.
 */
public class AspectQuotient extends Observable {

    private float aspectQuotient = 1f;

    public float get() {
        return aspectQuotient;
    }

    /** Sizes of 0 (view not laid out yet, or no image) leave the value unchanged. */
    public void updateAspectQuotient(float viewWidth, float viewHeight, float contentWidth, float contentHeight) {
        if (viewWidth <= 0 || viewHeight <= 0 || contentWidth <= 0 || contentHeight <= 0) {
            return;
        }
        // The quotient of the two aspect ratios. For example, a 2000x1000 image (ratio 2) in a
        // 1000x1000 view (ratio 1) gives 2.
        float quotient = (contentWidth / contentHeight) / (viewWidth / viewHeight);
        // This only marks the change. Callers publish it with notifyObservers(), so an equal value
        // notifies nobody.
        if (quotient != aspectQuotient) {
            aspectQuotient = quotient;
            setChanged();
        }
    }
}
