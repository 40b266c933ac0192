package org.xclcharts.chart;

import android.graphics.Paint;

import org.xclcharts.renderer.XEnum;

/**
 * Part of the stand-in for the XCL-Charts library, written from this app's calls: a horizontal
 * line across the plot area at a value of the data axis, with a label just above it.
 */
public class CustomLineData {

    private final Double value;
    private final Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint lineLabelPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private XEnum.LineStyle lineStyle = XEnum.LineStyle.SOLID;
    private String label;
    private Paint.Align labelHorizontalPosition = Paint.Align.LEFT;

    public CustomLineData(Double value, int color) {
        this.value = value;
        linePaint.setColor(color);
        linePaint.setStyle(Paint.Style.STROKE);
        lineLabelPaint.setColor(color);
    }

    public void setLineStyle(XEnum.LineStyle style) {
        lineStyle = style;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    /** Puts the label at the plot area's left edge, middle or right edge. */
    public void setLabelHorizontalPostion(Paint.Align align) {
        labelHorizontalPosition = align;
    }

    public Paint getLineLabelPaint() {
        return lineLabelPaint;
    }

    /** The line's width in pixels. */
    public void setLineStroke(int stroke) {
        linePaint.setStrokeWidth(stroke);
    }

    Double getValue() {
        return value;
    }

    Paint getLinePaint() {
        return linePaint;
    }

    XEnum.LineStyle getLineStyle() {
        return lineStyle;
    }

    String getLabel() {
        return label;
    }

    Paint.Align getLabelHorizontalPosition() {
        return labelHorizontalPosition;
    }
}
