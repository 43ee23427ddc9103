/*
 * An immutable value set once in the constructor; getMaxZoom only reads it back.
 */
package io.pristine.eyesight.api.model;

/**
 * A camera's zoom range, as zoom ratios where 100 = 1x.
 */
public class ZoomRange {
    private final int maxZoom;

    public ZoomRange(int minZoom, int maxZoom) {
        this.maxZoom = maxZoom;
    }

    public int getMaxZoom() {
        return maxZoom;
    }
}
