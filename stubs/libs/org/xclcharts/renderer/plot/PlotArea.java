package org.xclcharts.renderer.plot;

/**
 * Part of the stand-in for the XCL-Charts library, written from this app's calls: the rectangle
 * inside the chart's padding where the data is drawn, in view pixels.
 */
public class PlotArea {

    private float left;
    private float top;
    private float right;
    private float bottom;

    public float getLeft() {
        return left;
    }

    public float getTop() {
        return top;
    }

    public float getRight() {
        return right;
    }

    public float getBottom() {
        return bottom;
    }

    public float getWidth() {
        return right - left;
    }

    public float getHeight() {
        return bottom - top;
    }

    /** Set by the chart from its range and padding. */
    public void set(float left, float top, float right, float bottom) {
        this.left = left;
        this.top = top;
        this.right = right;
        this.bottom = bottom;
    }
}
