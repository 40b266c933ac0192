package org.xclcharts.chart;

import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PathEffect;
import android.graphics.PointF;

import org.xclcharts.renderer.XChart;
import org.xclcharts.renderer.XEnum;
import org.xclcharts.renderer.axis.CategoryAxis;
import org.xclcharts.renderer.axis.DataAxis;
import org.xclcharts.renderer.plot.AxisTitle;
import org.xclcharts.renderer.plot.PlotArea;

import java.util.ArrayList;
import java.util.List;

import record.data.model.TemperatureRecord;

/**
 * Part of the stand-in for the XCL-Charts library, written from this app's calls: a line chart of
 * temperature records. x runs from the category axis minimum (left edge of the plot area) to its
 * maximum (right edge) by each record's time; y follows the data axis by its temperature. Each line
 * is drawn as plain segments through its points. The lists given to the setters are kept, not
 * copied, so later changes to them show at the next render.
 */
public class SplineChart extends XChart {

    private final CategoryAxis categoryAxis = new CategoryAxis();
    private final DataAxis dataAxis = new DataAxis();
    private final AxisTitle axisTitle = new AxisTitle();
    private List<String> categories;
    private List<SplineData> dataSource;
    private List<CustomLineData> customLines;
    private double categoryAxisMin;
    private double categoryAxisMax;
    /** The first line's points in pixels, one per record, refilled at each render. */
    private final List<PointF> splinePoints = new ArrayList<>();

    public CategoryAxis getCategoryAxis() {
        return categoryAxis;
    }

    public DataAxis getDataAxis() {
        return dataAxis;
    }

    public AxisTitle getAxisTitle() {
        return axisTitle;
    }

    /** The labels under the plot area. */
    public void setCategories(List<String> categories) {
        this.categories = categories;
    }

    public void setDataSource(List<SplineData> dataSource) {
        this.dataSource = dataSource;
    }

    public void setCustomLines(List<CustomLineData> customLines) {
        this.customLines = customLines;
    }

    /** The time at the plot area's left edge, in the records' time unit. */
    public void setCategoryAxisMin(double min) {
        categoryAxisMin = min;
    }

    /** The time at the plot area's right edge, in the records' time unit. */
    public void setCategoryAxisMax(double max) {
        categoryAxisMax = max;
    }

    /**
     * The first line's points in pixels, in the order of its records, as the last render placed
     * them. The same list is refilled at each render.
     */
    public List<PointF> getSplinePoints() {
        return splinePoints;
    }

    @Override
    protected void renderPlot(Canvas canvas) {
        PlotArea area = getPlotArea();
        dataAxis.draw(canvas, area);
        categoryAxis.draw(canvas, area, categories);
        if (customLines != null) {
            for (CustomLineData line : customLines) {
                drawCustomLine(canvas, area, line);
            }
        }
        splinePoints.clear();
        if (dataSource == null) {
            return;
        }
        for (int i = 0; i < dataSource.size(); i++) {
            List<PointF> points = toPoints(area, dataSource.get(i).getLineDataSet());
            if (i == 0) {
                splinePoints.addAll(points);
            }
            drawLine(canvas, dataSource.get(i), points);
        }
    }

    private List<PointF> toPoints(PlotArea area, List<TemperatureRecord> records) {
        List<PointF> points = new ArrayList<>(records.size());
        double span = categoryAxisMax - categoryAxisMin;
        for (TemperatureRecord record : records) {
            float x = span <= 0 ? area.getLeft()
                    : (float) (area.getLeft() + (record.getTime() - categoryAxisMin) / span * area.getWidth());
            points.add(new PointF(x, dataAxis.valueToY(record.getTemperature(), area)));
        }
        return points;
    }

    private void drawLine(Canvas canvas, SplineData data, List<PointF> points) {
        Paint paint = data.getLinePaint();
        paint.setStyle(Paint.Style.STROKE);
        paint.setPathEffect(pathEffect(data.getLineStyle()));
        if (points.size() > 1) {
            Path path = new Path();
            path.moveTo(points.get(0).x, points.get(0).y);
            for (int i = 1; i < points.size(); i++) {
                path.lineTo(points.get(i).x, points.get(i).y);
            }
            canvas.drawPath(path, paint);
        }
        Paint dotPaint = new Paint(paint);
        dotPaint.setStyle(Paint.Style.FILL);
        dotPaint.setPathEffect(null);
        Paint labelPaint = new Paint(dotPaint);
        labelPaint.setTextAlign(Paint.Align.CENTER);
        List<TemperatureRecord> records = data.getLineDataSet();
        for (int i = 0; i < points.size(); i++) {
            PointF point = points.get(i);
            if (data.getDotStyle() != XEnum.DotStyle.HIDE) {
                canvas.drawCircle(point.x, point.y, paint.getStrokeWidth() + 2, dotPaint);
            }
            if (data.isLabelVisible()) {
                canvas.drawText(Float.toString(records.get(i).getTemperature()), point.x,
                        point.y - paint.getStrokeWidth() - 6, labelPaint);
            }
        }
    }

    private void drawCustomLine(Canvas canvas, PlotArea area, CustomLineData line) {
        float y = dataAxis.valueToY(line.getValue(), area);
        Paint paint = line.getLinePaint();
        paint.setPathEffect(pathEffect(line.getLineStyle()));
        canvas.drawLine(area.getLeft(), y, area.getRight(), y, paint);
        if (line.getLabel() == null) {
            return;
        }
        Paint labelPaint = new Paint(line.getLineLabelPaint());
        Paint.Align align = line.getLabelHorizontalPosition();
        labelPaint.setTextAlign(align);
        float x = align == Paint.Align.RIGHT ? area.getRight()
                : align == Paint.Align.CENTER ? area.getLeft() + area.getWidth() / 2 : area.getLeft();
        canvas.drawText(line.getLabel(), x, y - paint.getStrokeWidth() - 2, labelPaint);
    }

    private static PathEffect pathEffect(XEnum.LineStyle style) {
        switch (style) {
            case DOT:
                return new DashPathEffect(new float[]{2, 6}, 0);
            case DASH:
                return new DashPathEffect(new float[]{10, 6}, 0);
            default:
                return null;
        }
    }
}
