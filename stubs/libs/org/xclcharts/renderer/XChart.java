package org.xclcharts.renderer;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;

import org.xclcharts.renderer.info.ToolTip;
import org.xclcharts.renderer.plot.PlotArea;

/**
 * Part of the stand-in for the XCL-Charts library, written from this app's calls: the base of a
 * chart. It holds the chart's size and padding, from which it computes the plot area, and draws
 * the border, the chart's plot (renderPlot), the focus point and the tool tip. The focus point and
 * the tool tip are drawn once per showFocusPointF.
 */
public abstract class XChart {

    private float width;
    private float height;
    private float paddingLeft;
    private float paddingTop;
    private float paddingRight;
    private float paddingBottom;
    private final PlotArea plotArea = new PlotArea();
    private boolean showBorder = true;
    private final Paint borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private boolean listenItemClick;
    private boolean showClickedFocus;
    private final Paint focusPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private PointF focusPoint;
    private float focusRadius;
    private final ToolTip toolTip = new ToolTip();

    protected XChart() {
        borderPaint.setStyle(Paint.Style.STROKE);
        borderPaint.setColor(Color.LTGRAY);
        focusPaint.setColor(Color.BLUE);
    }

    /** The chart's size in pixels, normally the view's. */
    public void setChartRange(float width, float height) {
        this.width = width;
        this.height = height;
        updatePlotArea();
    }

    /** Space between the chart's edges and the plot area, where the axis labels go. */
    public void setPadding(float left, float top, float right, float bottom) {
        paddingLeft = left;
        paddingTop = top;
        paddingRight = right;
        paddingBottom = bottom;
        updatePlotArea();
    }

    public PlotArea getPlotArea() {
        return plotArea;
    }

    /** Where a title would go; the app sets no title text, so none is drawn. */
    public void setTitleAlign(XEnum.HorizontalAlign align) {
    }

    /** Leaves out the frame around the chart. */
    public void hideBorder() {
        showBorder = false;
    }

    /** Turns off panning by touch (this stand-in has none). */
    public void disablePanMode() {
    }

    /** Marks the chart as listening for clicks on its points. */
    public void ActiveListenItemClick() {
        listenItemClick = true;
    }

    public boolean getListenItemClickStatus() {
        return listenItemClick;
    }

    /** Lets render draw the point given to showFocusPointF. */
    public void showClikedFocus() {
        showClickedFocus = true;
    }

    public Paint getFocusPaint() {
        return focusPaint;
    }

    /** Marks a point, drawn as a dot of this radius at the next render when shown. */
    public synchronized void showFocusPointF(PointF point, float radius) {
        focusPoint = point;
        focusRadius = radius;
    }

    public ToolTip getToolTip() {
        return toolTip;
    }

    /** Draws the chart on the canvas. */
    public void render(Canvas canvas) {
        if (showBorder) {
            canvas.drawRect(0, 0, width - 1, height - 1, borderPaint);
        }
        renderPlot(canvas);
        PointF focus;
        float radius;
        synchronized (this) {
            focus = focusPoint;
            radius = focusRadius;
            focusPoint = null;
        }
        if (showClickedFocus && focus != null) {
            canvas.drawCircle(focus.x, focus.y, radius, focusPaint);
        }
        toolTip.draw(canvas);
    }

    /** Draws the axes and the data inside the plot area. */
    protected abstract void renderPlot(Canvas canvas);

    private void updatePlotArea() {
        plotArea.set(paddingLeft, paddingTop, width - paddingRight, height - paddingBottom);
    }
}
