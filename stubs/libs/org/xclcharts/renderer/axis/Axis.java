package org.xclcharts.renderer.axis;

import android.graphics.Color;
import android.graphics.Paint;

import org.xclcharts.common.IFormatterTextCallBack;

/**
 * Part of the stand-in for the XCL-Charts library, written from this app's calls: what the two
 * axes share, the axis line, the tick labels and their formatter.
 */
public abstract class Axis {

    protected final Paint axisPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    protected final Paint tickLabelPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    protected boolean showAxisLine = true;
    /** Gap between the axis and its labels, in pixels. */
    protected float tickLabelMargin = 10f;
    private IFormatterTextCallBack labelFormatter;

    protected Axis() {
        axisPaint.setColor(Color.BLACK);
        axisPaint.setStrokeWidth(2f);
        tickLabelPaint.setColor(Color.DKGRAY);
    }

    public Paint getTickLabelPaint() {
        return tickLabelPaint;
    }

    /** Leaves out the axis line; the labels stay. */
    public void hideAxisLine() {
        showAxisLine = false;
    }

    public void setTickLabelMargin(int margin) {
        tickLabelMargin = margin;
    }

    /** Formats each label; without one the label is the value's text as it is. */
    public void setLabelFormatter(IFormatterTextCallBack formatter) {
        labelFormatter = formatter;
    }

    protected String formatLabel(String text) {
        return labelFormatter == null ? text : labelFormatter.textFormatter(text);
    }
}
