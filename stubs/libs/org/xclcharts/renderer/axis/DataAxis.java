package org.xclcharts.renderer.axis;

import android.graphics.Canvas;
import android.graphics.Paint;

import org.xclcharts.renderer.plot.PlotArea;

/**
 * Part of the stand-in for the XCL-Charts library, written from this app's calls: the value axis
 * left of the plot area, from its minimum at the bottom to its maximum at the top, labelled every
 * step.
 */
public class DataAxis extends Axis {

    private double axisMax = 100;
    private double axisMin = 0;
    private double axisSteps = 10;
    /** Parts each step is cut into by a tick; 1 puts ticks at the labels only. */
    private double detailModeSteps = 1;

    public void setAxisMax(double max) {
        axisMax = max;
    }

    public void setAxisMin(double min) {
        axisMin = min;
    }

    /** The value between two labels. */
    public void setAxisSteps(double steps) {
        axisSteps = steps;
    }

    public void setDetailModeSteps(double steps) {
        detailModeSteps = steps;
    }

    /** The y in pixels of a value; the bottom of the plot area when the axis has no span. */
    public float valueToY(double value, PlotArea area) {
        double span = axisMax - axisMin;
        if (span <= 0) {
            return area.getBottom();
        }
        return (float) (area.getBottom() - (value - axisMin) / span * area.getHeight());
    }

    /** Draws the axis line with its ticks, and the labels, left of the plot area. */
    public void draw(Canvas canvas, PlotArea area) {
        if (axisSteps <= 0 || axisMax < axisMin) {
            return;
        }
        if (showAxisLine) {
            canvas.drawLine(area.getLeft(), area.getTop(), area.getLeft(), area.getBottom(), axisPaint);
            double tickStep = axisSteps / Math.max(detailModeSteps, 1);
            int ticks = (int) Math.floor((axisMax - axisMin) / tickStep + 1e-9);
            for (int i = 0; i <= ticks; i++) {
                float y = valueToY(axisMin + i * tickStep, area);
                canvas.drawLine(area.getLeft() - 5, y, area.getLeft(), y, axisPaint);
            }
        }
        Paint paint = new Paint(tickLabelPaint);
        paint.setTextAlign(Paint.Align.RIGHT);
        float labelX = area.getLeft() - tickLabelMargin;
        int labels = (int) Math.floor((axisMax - axisMin) / axisSteps + 1e-9);
        for (int i = 0; i <= labels; i++) {
            double value = axisMin + i * axisSteps;
            float y = valueToY(value, area);
            canvas.drawText(formatLabel(Double.toString(value)), labelX,
                    y + paint.getTextSize() / 3, paint);
        }
    }
}
