package org.xclcharts.renderer;

/**
 * Part of the stand-in for the XCL-Charts library, written from this app's calls: the chart
 * settings' enums.
 */
public class XEnum {

    private XEnum() {
    }

    public enum HorizontalAlign {
        LEFT, CENTER, RIGHT
    }

    /** How a line is stroked. */
    public enum LineStyle {
        SOLID, DOT, DASH
    }

    /** What marks each data point of a line. */
    public enum DotStyle {
        DOT, HIDE
    }
}
