/*
 * Displays a list of temperature records as a smoothed line chart with dashed threshold lines,
 * date labels and a tap-to-show tooltip. Callers first call setAxisValues, which sets the unit
 * mode, the threshold lines and the two values that setData later uses for inserted points. They
 * then call setAxisRange and setData, which thins, sorts and pads the records and fills the labels
 * and the single series, and finally updateChart, which hands labels, series and lines to the
 * chart. A touch-up is queued on a DelayedThreadPool, and its task posts back to the UI thread.
 * There showTouchValue maps the x position to a record, places the focus point and tooltip, and
 * repaints. The drawing flag, shared by onDraw, onTouchEvent and showTouchValue, skips touches and
 * repaints while a draw is in progress.
 */
package org.xclcharts.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.util.AttributeSet;
import android.view.MotionEvent;

import com.galnenor.iot.lilly.R;
import com.galnenor.iot.lilly.permission.DataParser;
import com.galnenor.iot.lilly.permission.DebugLog;
import com.galnenor.iot.lilly.permission.DelayedThreadPool;
import com.galnenor.iot.lilly.permission.Level;
import com.galnenor.iot.lilly.permission.StringUtils;

import org.xclcharts.chart.CustomLineData;
import org.xclcharts.chart.SplineChart;
import org.xclcharts.chart.SplineData;
import org.xclcharts.common.DensityUtil;
import org.xclcharts.common.IFormatterTextCallBack;
import org.xclcharts.renderer.XEnum;
import org.xclcharts.renderer.info.ToolTip;

import record.data.model.TemperatureRecord;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

public class TempSplineChartView extends ChartView {
	private final String tag = "TempLinearChartView";
	private SplineChart chart;
	private List<PointF> splinePoints;
	/**
	 * Set by setAxisValues. The value 1 makes setAxisRange and setAxisValues convert with
	 * formatFahrenheit and makes the tooltip use the Fahrenheit string resource.
	 */
	private int unitType; // 1 : FAHRENHEIT_MODE other: CELSIUS_MODE 0
	/**
	 * True only while onDraw is inside super.onDraw.
	 */
	private boolean drawing;
	/**
	 * First entry given to setAxisValues, converted in mode 1. setData uses it as the temperature
	 * of inserted boundary points.
	 */
	private float higher;
	/**
	 * Second entry given to setAxisValues, used the same way as higher but on the opposite side of
	 * a level change.
	 */
	private float half;
	private LinkedList<String> labels;
	private LinkedList<SplineData> series;
	/**
	 * setAxisValues appends to this list and nothing here clears it.
	 */
	private List<CustomLineData> dLines;
	private DelayedThreadPool touchExecutor;
	private TouchTask touchTask;
	private final int maxPointCount = 10000;
	/**
	 * fillLabels takes this many evenly spaced dates plus the last date, so a chart gets at most
	 * five labels.
	 */
	private int labelCount = 4;
	
	/**
	 * A single reused instance that holds the position of the latest touch. onTouchEvent updates
	 * it and queues it again.
	 */
	private class TouchTask implements Runnable {
		private float x;
		private float y;
		public void setTouch(float x, float y) {
			this.x = x;
			this.y = y;
		}
		@Override
		public void run() {
			// The position is copied before posting, so a later setTouch cannot change the values
			// this post uses.
			final float touchX = x, touchY = y;
			// The chart, its paints and the series are the UI thread's, so the touch is shown there.
			post(new Runnable() {
				@Override
				public void run() {
					showTouchValue(touchX, touchY);
				}
			});
		}
	}

	public TempSplineChartView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}
	
	public TempSplineChartView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle); 
		initChart();
	}

	/**
	 * With 10 records the step is 2, so labels come from indices 0, 2, 4 and 6 plus index 9. With
	 * fewer than 4 records there is one label per record, and an empty list gives no labels.
	 */
	private void fillLabels(ArrayList<TemperatureRecord> data) {
		labels.clear();
 
		if (data.size() >= labelCount) {
			int step = data.size() / labelCount;
			for (int i = 0; i < labelCount; i++) {
				TemperatureRecord temp = data.get(i * step);
				labels.add(formatDate(temp.getTime()));
			}
			labels.add(formatDate(data.get(data.size() - 1).getTime()));
		} else {
			for (int i = 0; i < data.size(); i++) {
				TemperatureRecord temp = data.get(i);
				labels.add(formatDate(temp.getTime()));
			}
		}
	}

	/**
	 * A new formatter is made per call.
	 */
	private String formatDate(long millis) {
		// Uses the default locale and time zone. The long is boxed and formatted as epoch
		// milliseconds through DateFormat.format(Object).
		SimpleDateFormat format = new SimpleDateFormat("MM/dd HH:mm");
		return format.format(millis);
	}

	private float roundTemp(float temp) {
		// The BigDecimal holds the float's exact binary value before rounding half-up to one
		// decimal, so 36.25f, which is exact in binary, becomes 36.3.
		BigDecimal bd = new BigDecimal(temp);
		bd = bd.setScale(1, BigDecimal.ROUND_HALF_UP);
		return bd.floatValue();
	}

	private void initChart() {
		labels = new LinkedList<String>();
		series = new LinkedList<SplineData>();
		dLines = new LinkedList<CustomLineData>(); 
		
		chart = new SplineChart();
		chart.setTitleAlign(XEnum.HorizontalAlign.CENTER);
		
		int[] bs = getBarLnDefaultSpadding();
		// Order is left, top, right, bottom, as built by getBarLnDefaultSpadding.
		chart.setPadding(bs[0],bs[1],bs[2],bs[3]);

		chart.getAxisTitle().getLowerTitlePaint().setColor(Color.BLACK);

		bindTouch(this, chart);
	}
	
	private void showTouchValue(float x, float y) {
		if (!chart.getListenItemClickStatus())
			return;
		if (series.size() == 0)
			return;

		float rectX0 = chart.getPlotArea().getLeft();
		float rectX1 = chart.getPlotArea().getRight();
		float rectY0 = chart.getPlotArea().getTop();
		float rectY1 = chart.getPlotArea().getBottom();

		// Touches outside the plot area are ignored.
		if (x < rectX0 || x > rectX1)
			return;
		if (y < rectY0 || y > rectY1)
			return;

		int size = series.get(0).getLineDataSet().size();
		float chartWidth = rectX1 - rectX0;
		// Maps the touch offset to a data index. With a width of 400 and 100 points, a touch 200
		// to the right of the plot area's left edge gives index 50. A touch on the right edge
		// itself gives size, which belongs to the last point.
		int index = Math.min((int) ((x - rectX0) / chartWidth * size), size - 1);
		List<TemperatureRecord> pointlist = series.get(0).getLineDataSet();
		int pointsSize = pointlist.size();
	 
		if (index> (pointsSize))
			return;
		int splineSize = 0;
		// The spline points are read from the chart on the first touch and kept after that.
		if(splinePoints == null) {
			splinePoints = chart.getSplinePoints();
		}
		splineSize = splinePoints.size();
		// When spline points exist, the index must fall within them.
		if (splineSize > 0 && index >= splineSize)
			return;
		float oriX;
		float oriY;
		// With no spline points, the marker sits at half the plot width and height, measured
		// without adding the left or top edge.
		if (splineSize== 0) {
			oriX = (rectX1 - rectX0) / 2;
			oriY = (rectY1 - rectY0) / 2;
		}
		else if (splineSize < 5) {
			// With a width of 400 and 4 records, index 1 gives x = 200. The y value comes from the
			// following spline point, or from the point itself for the last one.
			oriX = (rectX1 - rectX0) * (index + 1) / size;
			if (index< splineSize - 1) {
				oriY = splinePoints.get(index+ 1).y;
			} else {
				oriY = splinePoints.get(index).y;
			}

		} else {
			// the marker stays at the touched x, only y follows the spline
			oriX = x;
			if (index< splineSize - 1) {
				oriY = splinePoints.get(index+ 1).y;
			} else {
				oriY = splinePoints.get(index).y;
			}
		}
 
		TemperatureRecord temp = pointlist.get(index);
		long time = temp.getTime();
		float t = temp.getTemperature(); 
		
		Paint timeTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		Paint targetTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		// The focus paint and tooltip paints belong to the chart, so the colour chosen here stays
		// until the next touch: red for H, orange for L, blue otherwise.
		Paint mPointPaint = chart.getFocusPaint();
		ToolTip plotLabel = chart.getToolTip();
		chart.showFocusPointF(new PointF(oriX, oriY), 10); 
		mPointPaint.setStyle(Paint.Style.FILL_AND_STROKE);
		mPointPaint.setStrokeWidth(5f);
		timeTextPaint.setColor(Color.WHITE);
		targetTextPaint.setColor(Color.WHITE);
		if(temp.getLevel() == Level.H) {
			mPointPaint.setColor(getResources().getColor(R.color.holo_red_light));
			plotLabel.getBackgroundPaint().setColor(getResources().getColor(R.color.holo_red_light));
			plotLabel.getBorderPaint().setColor(getResources().getColor(R.color.holo_red_light));
		}
		else if(temp.getLevel() == Level.L) {
			mPointPaint.setColor(getResources().getColor(R.color.holo_orange_light));
			plotLabel.getBackgroundPaint().setColor(getResources().getColor(R.color.holo_orange_light));
			plotLabel.getBorderPaint().setColor(getResources().getColor(R.color.holo_orange_light));
		}
		else {
			mPointPaint.setColor(getResources().getColor(R.color.holo_blue_bright));
			plotLabel.getBackgroundPaint().setColor(getResources().getColor(R.color.holo_blue_bright));
			plotLabel.getBorderPaint().setColor(getResources().getColor(R.color.holo_blue_bright));
		}
		plotLabel.setCurrentXY(oriX, oriY, rectY0);
		plotLabel.setAlign(Paint.Align.CENTER);
		
		timeTextPaint.setTextSize(24);
		plotLabel.addToolTip(formatDate(time), timeTextPaint);
 
		targetTextPaint.setTextSize(36);
		t = roundTemp(t);
		// The rounded value is the format argument of the string resource chosen by unitType.
		plotLabel.addToolTip(
				getResources().getString(
						unitType == 1 ? R.string.fun_mode_f_value
								: R.string.fun_mode_c_value, t), targetTextPaint);

		// TouchTask posts this to the UI thread. The repaint is skipped while onDraw is running.
		if (!drawing) {
			// Repaints now and again 10 seconds later.
			this.postInvalidate(); 
			postInvalidateDelayed(10000);
		}
	}

	@Override
	public void render(Canvas canvas) {
		// Any exception from the chart is printed and swallowed, and the frame is left without the
		// chart.
		try {
			chart.render(canvas);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	protected int[] getBarLnDefaultSpadding() {
		int[] ltrb = new int[4];
		ltrb[0] = DensityUtil.dip2px(getContext(), 30);
		ltrb[1] = DensityUtil.dip2px(getContext(), 30);
		ltrb[2] = DensityUtil.dip2px(getContext(), 35);
		ltrb[3] = DensityUtil.dip2px(getContext(), 20);
		return ltrb;
	}
  
	/**
	 * Must run after setData and setAxisValues, because it passes the current labels, series and
	 * lines to the chart.
	 */
	public void updateChart() {
		try {
			chart.ActiveListenItemClick();
			chart.showClikedFocus();
			chart.setCategories(labels);
			chart.setDataSource(series);
			chart.setCustomLines(dLines);
			chart.getCategoryAxis().setTickLabelMargin(20);
			chart.getCategoryAxis().hideAxisLine();
			chart.getDataAxis().hideAxisLine();
			chart.getDataAxis().setLabelFormatter(new IFormatterTextCallBack() {
				@Override
				public String textFormatter(String arg0) {
					// Tick labels are parsed and reshown with one decimal, so "37" becomes "37.0".
					Double d = Double.parseDouble(arg0);
					DecimalFormat format = new DecimalFormat("#0.0");
					return format.format(d);
				}
			});

			chart.disablePanMode();
			chart.hideBorder();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void setAxisRange(float yBottom, float yTop) {
		if (unitType == 1) {
			yBottom = Float.parseFloat(StringUtils.formatFahrenheit(yBottom));
			yTop = Float.parseFloat(StringUtils.formatFahrenheit(yTop));
		}
		// Both bounds use ceil and then move to an even number beyond it. A yBottom of 35.5 and a
		// yTop of 37.2 give 34 to 40, with steps of 6 / 4 = 1.5.
		int yTopInt = (int) Math.ceil(yTop);
		int yBottomInt = (int) Math.ceil(yBottom);
		
		if(yTopInt % 2 == 0)
			yTopInt += 2;
		else
			yTopInt += 1;
		
		if(yBottomInt % 2 == 0)
			yBottomInt -= 2;
		else
			yBottomInt -= 1;
		chart.getDataAxis().setAxisMax(yTopInt);
		chart.getDataAxis().setAxisMin(yBottomInt);
		chart.getDataAxis().setAxisSteps((yTopInt - yBottomInt) / 4.0);
		 
	}

	/**
	 * Reads entries 0 and 1, so the list needs at least two values. Labels are formatted from the
	 * unconverted value, with the mode passed through.
	 */
	public void setAxisValues(int type, ArrayList<Float> lines) {
		unitType = type;
		if (type == 1) {
			higher = Float.parseFloat(StringUtils
					.formatFahrenheit(lines.get(0)));
			half = Float.parseFloat(StringUtils.formatFahrenheit(lines.get(1)));
			for (int i = 0; i < lines.size(); i++) {
				CustomLineData line = new CustomLineData(Double.valueOf(StringUtils
						.formatFahrenheit(lines.get(i))), Color.BLACK);
				line.setLineStyle(XEnum.LineStyle.DASH);
				line.setLabel(StringUtils.formatTemperature(getContext(),
						1, lines.get(i)));
				line.setLabelHorizontalPostion(Paint.Align.RIGHT);
				// Fahrenheit line labels use text size 10, while Celsius line labels use 22.
				line.getLineLabelPaint().setTextSize(10);
				line.setLineStroke(2);
				dLines.add(line);
			}
		} else {
			higher = lines.get(0);
			half = lines.get(1);
			for (int i = 0; i < lines.size(); i++) {
				CustomLineData line = new CustomLineData(Double.valueOf(lines.get(i)),
						Color.BLACK);
				line.setLineStyle(XEnum.LineStyle.DASH);
				line.setLabel(StringUtils.formatTemperature(getContext(),
						0, lines.get(i)));
				line.setLabelHorizontalPostion(Paint.Align.RIGHT);
				line.getLineLabelPaint().setTextSize(22);
				line.setLineStroke(2);
				dLines.add(line);
			}
		}
 
	}
	
	@Override
	protected void onDetachedFromWindow() {
		// Drops a touch task that is still queued.
		if (touchExecutor != null && touchTask != null)
			touchExecutor.remove(touchTask);
		 
		super.onDetachedFromWindow();
	}

	@Override
	public void onDraw(Canvas canvas) {
		// Sets the flag around super.onDraw, so showTouchValue skips its repaint and onTouchEvent
		// ignores touches during the draw.
		if (!drawing) {
			drawing = true;
			super.onDraw(canvas);
			drawing = false;
		}
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		// The chart size follows the view size.
		chart.setChartRange(w, h);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Only touch-up events start a lookup. Every event is consumed by returning true.
		if (event.getAction() == MotionEvent.ACTION_UP && !drawing) {
			if (touchExecutor == null)
				touchExecutor = new DelayedThreadPool();
			
			if(touchTask == null)
				touchTask = new TouchTask();
			
			touchTask.setTouch(event.getX(), event.getY());
			// The same task instance is removed before being queued again.
			touchExecutor.remove(touchTask);
			touchExecutor.execute(touchTask);
		}
		return true;
	}

	public void setData(ArrayList<TemperatureRecord> pointList) {
		int step = 1;
		// Keeps every step-th record. For example, 5000 records give a step of 10 and keep 500.
		// Sizes of exactly 1000, 10000 and so on fall to the else branch and use a step of 1.
		if(pointList.size() > 1000 && pointList.size() < 10000) {
			step = 10;
		}
		else if(pointList.size() > 10000 && pointList.size() < 100000) {
			step = 100;
		}
		else if(pointList.size() > 100000 && pointList.size() < 1000000) {
			step = 1000;
		}
		else if(pointList.size() > 1000000 && pointList.size() < 10000000) {
			step = 10000;
		}
		else {
			step = 1;
		}
		ArrayList<TemperatureRecord> tempData = new ArrayList<TemperatureRecord>();
		for(int i = 0; i < pointList.size(); i++) {
			if(i % step == 0) {
				tempData.add(pointList.get(i));
			}
		}
		// Uses TemperatureRecord's natural ordering.
		Collections.sort(tempData);
		for(int i = 0; i < tempData.size(); i++) {
			DebugLog.log(" --  positon  --  " + i + " temp_time--  " + tempData.get(i).getTime());
			DebugLog.log(" --  positon  --  " + i + " timeToStrNew--  " + DataParser.formatMillis(tempData.get(i).getTime()));
		}
		chart.getDataAxis().setDetailModeSteps(1);
		chart.getDataAxis().getTickLabelPaint().setTextSize(22);
		chart.getCategoryAxis().getTickLabelPaint().setTextSize(22);
 
		// An empty input returns after setting text sizes, so the previous series and labels stay.
		if (tempData.size() == 0)
			return;

		// Where neighbours differ in level, level-M points are inserted between them. One M
		// neighbour gives one point at the middle time, with half if the other side is H and
		// higher otherwise. From H to L over times 0 and 300, points go at 100 (half) and 200
		// (higher); from L to H the values are swapped. Each i++ steps past an inserted point, so
		// the next comparison starts at the original end record.
		for (int i = 0; i < tempData.size() - 1; i++) {
			Level startLevel = tempData.get(i).getLevel();
			Level endLevel = tempData.get(i + 1).getLevel();
			if(startLevel != endLevel) {
				if(startLevel == Level.M) {
					long time = (tempData.get(i).getTime() + tempData.get(i + 1)
							.getTime()) / 2;
					float temp = 0.0f;
					if(endLevel == Level.H)
						temp = half;
					else
						temp = higher;
					TemperatureRecord newTemp = new TemperatureRecord(Level.M, 0, time,
							temp);
					tempData.add(i + 1, newTemp);
					i++;
				}
				else if(endLevel == Level.M) {
					long time = (tempData.get(i).getTime() + tempData.get(i + 1).getTime()) / 2;
					float temp = 0.0f;
					if(startLevel == Level.H)
						temp = half;
					else
						temp = higher;
					TemperatureRecord newTemp = new TemperatureRecord(Level.M, 0, time, temp);
					tempData.add(i + 1, newTemp);
					i++;
				}
				else {
					long subTime = tempData.get(i + 1).getTime() - tempData.get(i).getTime();
					long newTime = tempData.get(i).getTime() + subTime / 3;
					float newTemp;
					if(startLevel == Level.H)
						newTemp = half;
					else
						newTemp = higher;
					TemperatureRecord newP = new TemperatureRecord(Level.M, 0, newTime, newTemp);
					tempData.add(i + 1, newP);
					i++;
					// After the increment, i - 1 is again the original start record, so this gives
					// start + 2/3 of the gap.
					newTime = tempData.get(i - 1).getTime() + subTime * 2 / 3;
					if(startLevel == Level.H) {
						newTemp = higher;
					}
					else {
						newTemp = half;
					}
					TemperatureRecord newP2 = new TemperatureRecord(Level.M, 0, newTime, newTemp);
					tempData.add(i + 1, newP2);
					i++;
				}
			}
		}
		
		int color = Color.rgb(128, 181, 213);
		// 建立线图
		SplineData line = new SplineData("", tempData, color);
		line.getLinePaint().setStrokeWidth(3.5f);
		line.getLinePaint().setAntiAlias(true);
		line.getLinePaint().setFlags(Paint.FILTER_BITMAP_FLAG);
		line.setLineStyle(XEnum.LineStyle.DOT);
		line.setLabelVisible(false);
		line.setDotStyle(XEnum.DotStyle.HIDE);

		// The category axis spans the first to the last record time.
		final long start = tempData.get(0).getTime();
		final long end = (tempData.get(tempData.size() - 1)).getTime(); 
		chart.setCategoryAxisMin(start);
		chart.setCategoryAxisMax(end);
		fillLabels(tempData);
		// The new line replaces the old one. Touch lookup reads only series.get(0).
		series.clear();
		series.add(line);
		invalidate();
	}
}
