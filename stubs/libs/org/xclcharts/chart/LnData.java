package org.xclcharts.chart;

import android.graphics.Paint;

import org.xclcharts.renderer.XEnum;

/**
 * Part of the stand-in for the XCL-Charts library, written from this app's calls: how one line of
 * a chart is drawn.
 */
public abstract class LnData {

    private final Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private XEnum.LineStyle lineStyle = XEnum.LineStyle.SOLID;
    private XEnum.DotStyle dotStyle = XEnum.DotStyle.DOT;
    private boolean labelVisible;

    /** key: the line's name, for a legend; this stand-in draws none. */
    protected LnData(String key, int color) {
        linePaint.setColor(color);
        linePaint.setStyle(Paint.Style.STROKE);
        linePaint.setStrokeWidth(2f);
    }

    public Paint getLinePaint() {
        return linePaint;
    }

    public void setLineStyle(XEnum.LineStyle style) {
        lineStyle = style;
    }

    /** With true each point's value is written above it. */
    public void setLabelVisible(boolean visible) {
        labelVisible = visible;
    }

    public void setDotStyle(XEnum.DotStyle style) {
        dotStyle = style;
    }

    XEnum.LineStyle getLineStyle() {
        return lineStyle;
    }

    XEnum.DotStyle getDotStyle() {
        return dotStyle;
    }

    boolean isLabelVisible() {
        return labelVisible;
    }
}
