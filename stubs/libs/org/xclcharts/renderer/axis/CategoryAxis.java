package org.xclcharts.renderer.axis;

import android.graphics.Canvas;
import android.graphics.Paint;

import org.xclcharts.renderer.plot.PlotArea;

import java.util.List;

/**
 * Part of the stand-in for the XCL-Charts library, written from this app's calls: the axis under
 * the plot area. Its labels are spread evenly from the plot area's left edge to its right edge.
 */
public class CategoryAxis extends Axis {

    /** Draws the axis line and the labels under the plot area. */
    public void draw(Canvas canvas, PlotArea area, List<String> labels) {
        if (showAxisLine) {
            canvas.drawLine(area.getLeft(), area.getBottom(), area.getRight(), area.getBottom(), axisPaint);
        }
        if (labels == null) {
            return;
        }
        Paint paint = new Paint(tickLabelPaint);
        paint.setTextAlign(Paint.Align.CENTER);
        float baseline = area.getBottom() + tickLabelMargin + paint.getTextSize();
        int count = labels.size();
        for (int i = 0; i < count; i++) {
            float x = count == 1 ? area.getLeft()
                    : area.getLeft() + area.getWidth() * i / (count - 1);
            canvas.drawText(formatLabel(labels.get(i)), x, baseline, paint);
        }
    }
}
