/*
 * Shows one finished order's temperature report on screen and can print it through
 * SunmiPrinterManager. onCreate reads the processor, the order and the unit type from the
 * arguments and connects the printer. onCreateView then draws the chart and fills the text views,
 * with bindOrderInfo before bindTriggerViews because the latter uses the recordInterval the former
 * sets. Printing does not recompute anything: fillPrintData and fillReportRows read back the text
 * already shown in the views. The chart is snapshotted on the UI thread, scaled and rotated on the
 * DelayedThreadPool, and returned as a Bitmap through uiHandler, which prints it.
 */
package com.galnenor.iot.lilly.fragment;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.galnenor.iot.lilly.R;
import com.galnenor.iot.lilly.ResultCallback;
import com.galnenor.iot.lilly.activity.SendEmailActivity;
import com.galnenor.iot.lilly.data_module.ModuleOrder;
import com.galnenor.iot.lilly.data_module.ModuleProfileTrigger;
import com.galnenor.iot.lilly.data_module.TemperatureProcessor;
import com.galnenor.iot.lilly.permission.DelayedThreadPool;
import com.galnenor.iot.lilly.permission.StringUtils;
import com.galnenor.iot.lilly.permission.TimeUtils;
import com.galnenor.iot.lilly.sunmi.PrintLine;
import com.galnenor.iot.lilly.sunmi.SunmiPrinterManager;
import com.galnenor.iot.lilly.widget.HVScrollView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.LinkedList;

import org.xclcharts.view.TempSplineChartView;

public class ReportFragment extends BaseFragment implements ResultCallback, View.OnClickListener {

    private final String tag = "ReportFragment";

    /**
     * Parcelable from the arguments. It supplies the limits, the device fields, the times and the
     * commit state read across the fragment.
     */
    private ModuleOrder order;
    /**
     * Holds the computed statistics, the organized triggers and all data points used by the chart
     * and the labels.
     */
    private TemperatureProcessor processor;

    /**
     * A value of 1 selects Fahrenheit labels and formatting; any other value, including the
     * default 0, selects Celsius.
     */
    private int unitType;
    private Context context;
    /**
     * Milliseconds between records. bindOrderInfo sets it, and bindTriggerViews multiplies record
     * counts by it.
     */
    private long recordInterval;

    private SunmiPrinterManager printer;
    /**
     * Created on the first print click together with uiHandler and reused by later prints.
     */
    private DelayedThreadPool executor;
    private SimpleDateFormat dateFormat;
    /**
     * Indexed by a trigger's symbol or symbol_second value: index 0 gives the strict sign and
     * index 1 the inclusive one.
     */
    private String[] lessSymbols; // {"<", "≤"}
    private String[] greaterSymbols;     // {">", "≥"}

    private ImageView statusImage;

    private TextView printTimeText;
    private TextView macText;

    private TextView intervalText, tempUnitText;
    private TextView modelText, extraText;
    private TextView versionText, delayText;

    private TextView numberText;
    private TextView trayText;
    private TextView modelNameText;

    private TextView alarmTimeView,
            minTempText,
            maxTempText;

    private TempSplineChartView chartView;
    private TextView startTimeView,
            finishTimeView,
            unusedView;
    private TextView durationView, dataSizeView;
    private TextView averageTempView,
            mktView;

    /**
     * Built on the UI thread in onClick, so captureChartBitmap's worker hands the finished Bitmap
     * back to that thread through it.
     */
    private Handler uiHandler;

    private TextView titleView,
            summaryView,
            countView,
            statusView;
    /**
     * Six rows each, for organized triggers 1 to 6. They are fields, unlike the other row arrays,
     * because fillReportRows reads their text back for printing.
     */
    private TextView[] triggerTypeViews,
            triggerCountViews,
            triggerStatusViews;

    /**
     * Fills the single format argument of the string resource id with value.
     */
    private String formatResString(int id, String value) {
        return getResources().getString(id, value);
    }

    /**
     * Needs processor and order from onCreate. The axis always gets the order's low and high limits,
     * rounded to one decimal, plus each distinct trigger temperature.
     */
    private void populateChart() {
        ArrayList<Float> axisValues = new ArrayList<>();
        float temp_low = Float.valueOf(StringUtils.formatOneDecimal(order.getLow_temp()));
        float temp_high = Float.valueOf(StringUtils.formatOneDecimal(order.getHigh_temp()));
        axisValues.add(temp_low);
        axisValues.add(temp_high);

        // Widens temp_low and temp_high to cover every trigger temperature and adds each value to
        // the axis list once, since contains compares Float values. For example, limits 2.0 and
        // 8.0 with a type 3 trigger at 0.0 and 10.0 give axis values [2.0, 8.0, 0.0, 10.0] and a
        // range of 0.0 to 10.0.
        for (int i = 0; i < processor.getOrganizedTriggers().length; i++) {
            float temp = processor.getOrganizedTriggers()[i].getTemp();
            if (temp < temp_low) temp_low = temp;
            else if (temp > temp_high) temp_high = temp;

            if (!axisValues.contains(temp)) axisValues.add(temp);

            // Only type 3 carries a second bound, and that bound is checked only against the upper
            // end.
            if (processor.getOrganizedTriggers()[i].getType() == 3) {
                temp = processor.getOrganizedTriggers()[i].getTemp_second();
                if (temp > temp_high) temp_high = temp;
                if (!axisValues.contains(temp)) axisValues.add(temp);
            }
        }

        chartView.setAxisValues(unitType, axisValues);
        chartView.setData(processor.getAll_data());
        chartView.updateChart();

        // When both extremes equal -10000f, the range covers just the limits and triggers.
        // Otherwise it also takes in the recorded extremes: a lowest reading of -1.5 with a low of
        // 0.0 starts the axis at -1.5.
        if (processor.getTemp_lowest() == -10000f
                && processor.getTemp_highest() == -10000f) {
            chartView.setAxisRange(temp_low, temp_high);
        } else {
            temp_low = Math.min(processor.getTemp_lowest(), temp_low);
            temp_high = Math.max(processor.getTemp_highest(), temp_high);
            chartView.setAxisRange(temp_low, temp_high);
        }
    }

    /**
     * Organized trigger 0 fills the summary row, and trigger i (from 1) fills slot i-1 of the six
     * row arrays. The method therefore expects between one and seven organized triggers. It also
     * reads recordInterval, so bindOrderInfo must run first.
     */
    private void bindTriggerViews(View view) {
        int size = 6;
        triggerTypeViews = new TextView[size];
        // Duration, event and abnormal-time views are only written here and never printed, so they
        // stay local.
        TextView[] durationViews = new TextView[size];
        triggerCountViews = new TextView[size];
        TextView[] eventViews = new TextView[size];
        TextView[] abnormalTimeViews = new TextView[size];
        triggerStatusViews = new TextView[size];

        // first item
        summaryView = (TextView) view.findViewById(R.id.score);
        TextView durationView = (TextView) view.findViewById(R.id.tv_sum_duration);
        countView = (TextView) view.findViewById(R.id.tv_sum_count);
        TextView eventsView = (TextView) view.findViewById(R.id.tv_sum_events);

        titleView = (TextView) view.findViewById(R.id.tv_t_title);
        statusView = (TextView) view.findViewById(R.id.tv_t_status);

        triggerTypeViews[0] = (TextView) view.findViewById(R.id.score1);
        triggerTypeViews[1] = (TextView) view.findViewById(R.id.score2);
        triggerTypeViews[2] = (TextView) view.findViewById(R.id.score3);
        triggerTypeViews[3] = (TextView) view.findViewById(R.id.score4);
        triggerTypeViews[4] = (TextView) view.findViewById(R.id.score5);
        triggerTypeViews[5] = (TextView) view.findViewById(R.id.score6);

        durationViews[0] = (TextView) view.findViewById(R.id.tv_duration_t1);
        durationViews[1] = (TextView) view.findViewById(R.id.tv_duration_t2);
        durationViews[2] = (TextView) view.findViewById(R.id.tv_duration_t3);
        durationViews[3] = (TextView) view.findViewById(R.id.tv_duration_t4);
        durationViews[4] = (TextView) view.findViewById(R.id.tv_duration_t5);
        durationViews[5] = (TextView) view.findViewById(R.id.tv_duration_t6);

        triggerCountViews[0] = (TextView) view.findViewById(R.id.tv_count_t1);
        triggerCountViews[1] = (TextView) view.findViewById(R.id.tv_count_t2);
        triggerCountViews[2] = (TextView) view.findViewById(R.id.tv_count_t3);
        triggerCountViews[3] = (TextView) view.findViewById(R.id.tv_count_t4);
        triggerCountViews[4] = (TextView) view.findViewById(R.id.tv_count_t5);
        triggerCountViews[5] = (TextView) view.findViewById(R.id.tv_count_t6);

        eventViews[0] = (TextView) view.findViewById(R.id.tv_events_t1);
        eventViews[1] = (TextView) view.findViewById(R.id.tv_events_t2);
        eventViews[2] = (TextView) view.findViewById(R.id.tv_events_t3);
        eventViews[3] = (TextView) view.findViewById(R.id.tv_events_t4);
        eventViews[4] = (TextView) view.findViewById(R.id.tv_events_t5);
        eventViews[5] = (TextView) view.findViewById(R.id.tv_events_t6);

        abnormalTimeViews[0] = (TextView) view.findViewById(R.id.tv_abnormal_t1);
        abnormalTimeViews[1] = (TextView) view.findViewById(R.id.tv_abnormal_t2);
        abnormalTimeViews[2] = (TextView) view.findViewById(R.id.tv_abnormal_t3);
        abnormalTimeViews[3] = (TextView) view.findViewById(R.id.tv_abnormal_t4);
        abnormalTimeViews[4] = (TextView) view.findViewById(R.id.tv_abnormal_t5);
        abnormalTimeViews[5] = (TextView) view.findViewById(R.id.tv_abnormal_t6);

        triggerStatusViews[0] = (TextView) view.findViewById(R.id.tv_status_t1);
        triggerStatusViews[1] = (TextView) view.findViewById(R.id.tv_status_t2);
        triggerStatusViews[2] = (TextView) view.findViewById(R.id.tv_status_t3);
        triggerStatusViews[3] = (TextView) view.findViewById(R.id.tv_status_t4);
        triggerStatusViews[4] = (TextView) view.findViewById(R.id.tv_status_t5);
        triggerStatusViews[5] = (TextView) view.findViewById(R.id.tv_status_t6);

        int str_id;
        String str;
        ModuleProfileTrigger trigger;

        // Trigger 0 is always labelled as a range with both a greater and a less sign, whatever
        // its type.
        trigger = processor.getOrganizedTriggers()[0];
        String temp_from = StringUtils.formatOneDecimal(trigger.getTemp());
        String temp_to = StringUtils.formatOneDecimal(trigger.getTemp_second());

        // not include text symbols
        if (unitType == 1) {
            // str_id is picked here only and reused for every row in the loop below. The unit of
            // all trigger labels follows this choice.
            str_id = R.string.temperature_range_f;
            temp_from = StringUtils.formatFahrenheit(trigger.getTemp());
            temp_to = StringUtils.formatFahrenheit(trigger.getTemp_second());
        } else str_id = R.string.temperature_range_c;
        // include text symbols
        str = greaterSymbols[trigger.getSymbol()] + temp_from + " "
                + lessSymbols[trigger.getSymbol_second()] + temp_to;
        str = getResources().getString(str_id, str);
        summaryView.setText(str);

        // Converts the trigger duration from minutes to milliseconds in float before the cast: 30
        // minutes becomes 1800000.
        str = StringUtils.formatDuration((long) (trigger.getDuration() * 60 * 1000f), true);
        durationView.setText(str);
        // Converts a record count to time: 12 records at the 300000 ms default interval gives
        // 3600000 ms, one hour.
        str = StringUtils.formatDuration(trigger.getCount() * recordInterval, true);
        countView.setText(str);
        str = String.valueOf(trigger.getSectionEvents());
        eventsView.setText(str);
        // The summary status is set to abnormal_no_conn unconditionally, whatever trigger 0's
        // state.
        statusView.setText(R.string.abnormal_no_conn);

        Log.d("ttx", "OrganizedTriggers size: " + processor.getOrganizedTriggers().length);

        for (int i = 1; i < processor.getOrganizedTriggers().length; i++) {
            trigger = processor.getOrganizedTriggers()[i];
            temp_from = StringUtils.formatOneDecimal(trigger.getTemp());
            temp_to = StringUtils.formatOneDecimal(trigger.getTemp_second());
            // not include text symbols
            if (unitType == 1) {
                temp_from = StringUtils.formatFahrenheit(trigger.getTemp());
                temp_to = StringUtils.formatFahrenheit(trigger.getTemp_second());
            }

            str = StringUtils.formatDuration((long) (trigger.getDuration() * 60 * 1000f), true);
            durationViews[i - 1].setText(str);
            str = StringUtils.formatDuration(trigger.getCount() * recordInterval, true);
            triggerCountViews[i - 1].setText(str);
            str = String.valueOf(trigger.getSectionEvents());
            eventViews[i - 1].setText(str);

            // Abnormal rows get the trigger point time and the warning colour. Other rows only get
            // the status text, so their abnormal-time view keeps its layout text.
            if (trigger.isTriggerAbnormal()) {
                str = dateFormat.format(trigger.getTriggerPoint().getTime());
                abnormalTimeViews[i - 1].setText(str);
                triggerStatusViews[i - 1].setText(R.string.abnormal_warning);
                triggerStatusViews[i - 1].setTextColor(getResources().getColor(R.color.colorGoodsExceptionText));
            } else {
                triggerStatusViews[i - 1].setText(R.string.abnormal_no_conn);
            }

            // include text symbols
            switch (trigger.getType()) {
                case 1:
                    // >x
                    str = greaterSymbols[trigger.getSymbol()] + temp_from;
                    break;
                case 2:
                    // <x
                    str = lessSymbols[trigger.getSymbol()] + temp_from;
                    break;
                case 3:
                    // >x <y
                    str = greaterSymbols[trigger.getSymbol()] + temp_from + " "
                            + lessSymbols[trigger.getSymbol_second()] + temp_to;
                    break;
                default:
                    // Any other type skips only the label. Duration, count, events and status for
                    // that row are already set.
                    continue;
            }
            // Uses the str_id chosen before the loop for trigger 0.
            str = getResources().getString(str_id, str);
            triggerTypeViews[i - 1].setText(str);
        }
    }

    /**
     * Fills the device, order and statistics views and sets recordInterval. It must run before
     * bindTriggerViews, and before any print, since printing copies this text.
     */
    private void bindOrderInfo() {
        int res;
        String str;

        res = order.is_abnormal() ? R.drawable.printer_ic_issues : R.drawable.printer_ic_normal;
        statusImage.setImageResource(res);

        // The print time is the moment of binding, not the moment the user prints.
        str = formatResString(R.string.report_print_time, formatTime(true, 0));
        printTimeText.setText(str);

        str = formatResString(R.string.print_mac_label, order.getMac());
        macText.setText(str);

        str = formatResString(R.string.print_version_label, order.getSoftware_ver());
        versionText.setText(str);

        String software_ver = order.getSoftware_ver();
        // Record interval minutes become milliseconds: 5 becomes 300000.
        recordInterval = (long) (order.getRecord_interval() * 60 * 1000f);

        // Compared part by part as numbers: "2.0.0" and "10.0" qualify, while "1.9.9" and "1.10"
        // do not.
        if (!TextUtils.isEmpty(software_ver) && StringUtils.compareVersions(software_ver, "2.0.0") >= 0) {
            // From version 2.0.0, a stored interval of 0 falls back to five minutes. The delay
            // counts five-minute units, so delayed 3 shows 900000 ms, fifteen minutes.
            if (recordInterval == 0)
                recordInterval = 5 * 60 * 1000;
            str = StringUtils.formatDuration(order.getDelayed() * 5 * 60 * 1000, true);
        } else {
            // Older or missing versions ignore the stored interval, always use five minutes, and
            // show a zero delay.
            recordInterval = 5 * 60 * 1000;
            str = StringUtils.formatDuration(0, true);
        }
        str = formatResString(R.string.print_delay_label, str);
        delayText.setText(str);

        str = StringUtils.formatDuration(recordInterval, true);
        str = formatResString(R.string.print_interval_label, str);
        intervalText.setText(str);

        str = formatResString(R.string.model_valid_label, order.getModel_num());
        modelText.setText(str);

        // modelText and modelNameText both show model_num, under different labels.
        str = formatResString(R.string.modelnum_label, order.getModel_num());
        modelNameText.setText(str);

        str = formatResString(R.string.clientno_label, order.getNumber());
        numberText.setText(str);

        // An empty tray number hides the view, and fillPrintData checks the same condition to skip
        // the tray line.
        if (TextUtils.isEmpty(order.getTraynumber())) {
            trayText.setVisibility(View.GONE);
        } else {
            str = formatResString(R.string.trayno_label, order.getTraynumber());
            trayText.setText(str);
        }

        str = formatResString(R.string.mkt_label, StringUtils.formatTemperature(context, unitType, processor.getMkt()));
        mktView.setText(str);

        str = formatResString(R.string.print_start_time_label, formatTime(false, order.getStart_time().getTime()));
        startTimeView.setText(str);

        str = formatResString(R.string.print_finish_label, formatTime(false, order.getEnd_time().getTime()));
        finishTimeView.setText(str);

        // Elapsed milliseconds between the order's start and end times.
        long duration = order.getEnd_time().getTime() - order.getStart_time().getTime();
        str = formatResString(R.string.print_duration_label, StringUtils.formatDuration(duration, true));
        durationView.setText(str);

        str = formatResString(R.string.print_max_temp_label, StringUtils.formatTemperature(context, unitType, processor.getTemp_highest()));
        maxTempText.setText(str);
        str = formatResString(R.string.print_min_temp_label, StringUtils.formatTemperature(context, unitType, processor.getTemp_lowest()));
        minTempText.setText(str);
        str = formatResString(R.string.print_average_temp_label, StringUtils.formatTemperature(context, unitType, processor.getAverage()));
        averageTempView.setText(str);
        str = formatResString(R.string.print_dataSize_label, order.getDataSize() + "");
        dataSizeView.setText(str);

        // An alarm time of -1 leaves the label's argument empty.
        str = formatResString(R.string.report_abnormal_time, processor.getAlarm_time() != -1 ? formatTime(false, processor.getAlarm_time()) : "");
        alarmTimeView.setText(str);
    }

    /**
     * Snapshots the chart on the calling UI thread. The scaling and rotation then run on executor,
     * and the result reaches uiHandler as message.obj, so uiHandler and executor must already
     * exist.
     */
    private void captureChartBitmap() {
        chartView.setBackgroundColor(Color.WHITE);
        chartView.setDrawingCacheEnabled(true);
        chartView.buildDrawingCache();
        final Bitmap chartBitmap = Bitmap.createBitmap(chartView.getDrawingCache());
        executor.execute(new Runnable() {
            @Override
            public void run() {
                // bitmap rotate
                float scaleWidth = (float) (384.0 / chartBitmap.getHeight());
                float scaleHeight = (float) (384.0 / chartBitmap.getHeight());
                Matrix matrix = new Matrix();
                matrix.postScale(scaleWidth, scaleHeight);
                matrix.postRotate(90);

                // resize the Bitmap
                Message message = new Message();
                message.obj = Bitmap.createBitmap(chartBitmap, 0, 0, chartBitmap.getWidth(), chartBitmap.getHeight(), matrix, true);
                uiHandler.sendMessage(message);
            }
        });
    }

    /**
     * Prints a table of a header row, the summary row and always six trigger rows, taken from the
     * bound views. Unused slots print whatever text their views hold, and whitespace is removed
     * from the count column.
     */
    private void fillReportRows(Resources resources) {
        // Info rows
        printer.printTextWithGap(getString(R.string.print_trigger_info));

        LinkedList<PrintLine> rows = new LinkedList<>();
        PrintLine title = new PrintLine();
        PrintLine subtitle = new PrintLine();

        String[] strings = {
                resources.getString(R.string.print_trigger_type),
                resources.getString(R.string.print_trigger_minutes),
                resources.getString(R.string.print_trigger_status)
        };
        title.setLines(strings);

        strings = new String[]{
                summaryView.getText().toString(),
                StringUtils.removeWhitespace(countView.getText().toString()),
                statusView.getText().toString()
        };
        subtitle.setLines(strings);

        rows.add(title);
        rows.add(subtitle);

        // 0, 1, 2, 3, 4, 5
        for (int i = 0; i < 6; i++) {
            PrintLine t = new PrintLine();

            strings = new String[]{
                    triggerTypeViews[i].getText().toString(),
                    StringUtils.removeWhitespace(triggerCountViews[i].getText().toString()),
                    triggerStatusViews[i].getText().toString()
            };
            t.setLines(strings);
            rows.add(t);
        }

        printer.printTable(rows);
    }

    /**
     * Runs on executor and prints, in order, the heading, the print time, the status icon, the
     * device table, the order lines, the report figures and then the trigger table. It uses
     * density 6, while the chart handler later switches to 1.
     */
    private void fillPrintData(Resources resources) {
        printer.setDensity(6);
        printer.printHeading(resources.getString(R.string.order_report_title), order.is_abnormal());
        printer.printText(printTimeText.getText().toString());

        printer.feedPaper(1);
        printer.printTextWithGap(resources.getString(R.string.print_info_trigger));
        // Abnormal orders print the same issues icon as the screen, while normal orders use a
        // print-specific variant.
        printer.printBitmap(BitmapFactory.decodeResource(resources,
                order.is_abnormal() ? R.drawable.printer_ic_issues
                        : R.drawable.printer_ic_normal_print));
        printer.feedPaper(1);

        printer.printTextWithGap(resources.getString(R.string.print_info_device));
        // The device section is the six view texts passed as table rows in this order.
        printer.printTableRows(new String[]{macText.getText().toString(),
                versionText.getText().toString(),
                modelText.getText().toString(),
                tempUnitText.getText().toString(),
                extraText.getText().toString(),
                intervalText.getText().toString()});

        printer.printTextWithGap(resources.getString(R.string.print_info_order));
        printer.printMixedText(numberText.getText().toString());

        if (!TextUtils.isEmpty(order.getTraynumber())) {
            printer.printMixedText(trayText.getText().toString());
        }

        printer.printMixedText(modelNameText.getText().toString());
        printer.feedPaper(1);

        printer.printTextWithGap(resources.getString(R.string.print_report_info));
        printer.printMixedText(StringUtils.removeWhitespace(dataSizeView.getText().toString()));
        printer.printMixedText(StringUtils.removeWhitespace(averageTempView.getText().toString()));
        printer.printMixedText(maxTempText.getText().toString());
        printer.printMixedText(minTempText.getText().toString());
        printer.printMixedText(startTimeView.getText().toString());
        printer.printMixedText(finishTimeView.getText().toString());
        printer.printMixedText(durationView.getText().toString());

        printer.feedPaper(1);
        fillReportRows(resources);
    }

    /**
     * When is_now is true, time is ignored and the current clock is used. Both paths pass through
     * TimeUtils.formatUtcTime first. A new formatter per call means no formatter is shared between
     * threads.
     */
    private String formatTime(boolean is_now, long time) {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        if (is_now) {
            return sdf.format(TimeUtils.formatUtcTime(System.currentTimeMillis()));
        } else {
            return sdf.format(TimeUtils.formatUtcTime(time));
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup group, Bundle bundle) {
        // Chart first, then view lookup, then bindOrderInfo and bindTriggerViews. The last two
        // need the views found here.
        View view = inflater.inflate(R.layout.fragment_report, group, false);

        chartView = (TempSplineChartView) view.findViewById(R.id.line_chart);
        // processor and order must already be set by onCreate.
        populateChart();

        TextView back = (TextView) view.findViewById(R.id.back);
        TextView title = (TextView) view.findViewById(R.id.title);
        TextView send = (TextView) view.findViewById(R.id.send);

        back.setOnClickListener(this);
        send.setOnClickListener(this);

        HVScrollView scrollView = (HVScrollView) view.findViewById(R.id.scroll_view);
        scrollView.setFlexible(false);

        statusImage = (ImageView) view.findViewById(R.id.report_image);
        printTimeText = (TextView) view.findViewById(R.id.print_time);
        macText = (TextView) view.findViewById(R.id.print_mac);

        intervalText = (TextView) view.findViewById(R.id.print_interval);
        tempUnitText = (TextView) view.findViewById(R.id.print_temp_unit);
        modelText = (TextView) view.findViewById(R.id.print_model);
        extraText = (TextView) view.findViewById(R.id.print_extra);

        versionText = (TextView) view.findViewById(R.id.print_version);
        delayText = (TextView) view.findViewById(R.id.print_delay);

        numberText = (TextView) view.findViewById(R.id.print_client_no);
        trayText = (TextView) view.findViewById(R.id.print_trayno);
        modelNameText = (TextView) view.findViewById(R.id.model_name);

        maxTempText = (TextView) view.findViewById(R.id.print_max_temp);
        minTempText = (TextView) view.findViewById(R.id.print_min_temp);

        startTimeView = (TextView) view.findViewById(R.id.tv_device);
        finishTimeView = (TextView) view.findViewById(R.id.tv_finish);
        unusedView = (TextView) view.findViewById(R.id.tv_duration);
        averageTempView = (TextView) view.findViewById(R.id.tv_average);
        dataSizeView = (TextView) view.findViewById(R.id.tv_count);
        durationView = (TextView) view.findViewById(R.id.sub_count);
        mktView = (TextView) view.findViewById(R.id.tv_MKT);
        alarmTimeView = (TextView) view.findViewById(R.id.tv_alarm_time);

        // The unit label follows unitType: 1 gives the F string, anything else the C string.
        String str = getResources().getString(R.string.print_temp_unit, getResources().getString(unitType == 1 ? R.string.f : R.string.c));
        tempUnitText.setText(str);

        back.setText(R.string.back);
        title.setText(R.string.order_report_title);
        send.setText(R.string.send);

        // The send button only becomes visible for commit state 1, and onClick checks the same
        // state again.
        if (order.getCommit_state() == 1) send.setVisibility(View.VISIBLE);

        Button print = (Button) view.findViewById(R.id.print);
        print.setOnClickListener(this);

        bindOrderInfo();
        bindTriggerViews(view);
        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Pairs with connect() in onCreate.
        printer.disconnect(context);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onProgress(int type_code, Bundle bundle) {
        super.onProgress(type_code, bundle);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.back:
                if (getActivity() != null)
                    getActivity().onBackPressed();
                break;
            case R.id.send: {
                // Only committed orders (state 1) open SendEmailActivity with the order id under
                // "orderId"; otherwise a toast explains the delay.
                if (order.getCommit_state() == 1) {
                    Intent intent = new Intent(getContext(), SendEmailActivity.class);
                    intent.putExtra("orderId", order.getOrder_id());
                    startActivity(intent);
                } else {
                    Toast.makeText(getContext().getApplicationContext(),
                            R.string.order_commit_delay_send_err, Toast.LENGTH_SHORT).show();
                }
            }
            break;
            case R.id.print:
                // A print runs the printer self test first. Then the text job goes to executor and
                // the chart is captured, and the chart's Bitmap is printed later from uiHandler on
                // the UI thread.
                if (printer.isConnected()) {
                    printer.printSelfTest();
                    // Creates the executor and handler once; later clicks reuse them.
                    if (uiHandler == null) {
                        executor = new DelayedThreadPool();
                        uiHandler = new Handler(new Handler.Callback() {
                            @Override
                            public boolean handleMessage(Message msg) {
                                // 返回来Bitmap, 旋转 90 度
                                Bitmap bitmap = (Bitmap) msg.obj;
                                // The chart prints at density 1 and is followed by three lines of
                                // paper feed.
                                printer.setDensity(1);
                                printer.printBitmap(bitmap);
                                printer.feedPaper(3);
                                return true;
                            }
                        });
                    }
                    executor.execute(new Runnable() {
                        @Override
                        public void run() {
                            fillPrintData(getResources());
                        }
                    });

                    // Called from onClick, so the drawing cache is built on the UI thread.
                    captureChartBitmap();
                } else {
                    // Without a printer connection nothing is printed and a toast with the connect
                    // string is shown.
                    Toast.makeText(context.getApplicationContext(), R.string.connect, Toast.LENGTH_SHORT).show();
                }
                break;
        }
    }

    @Override
    public void onStatus(int status_code, Bundle data) {
        super.onStatus(status_code, data);
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        Bundle args = getArguments();
        // Without arguments, processor and order stay null and onCreateView depends on them.
        if (args == null) return;
        // Keys "processor", "order" and "unit_type"; the unit defaults to 0, Celsius.
        processor = args.getParcelable("processor");
        order = args.getParcelable("order");
        unitType = args.getInt("unit_type", 0);

        context = getActivity();
        printer = SunmiPrinterManager.getInstance();
        // Connected here for the whole fragment and released in onDestroy.
        printer.connect(getActivity());

        // Used only for abnormal trigger times, formatting them directly without the formatUtcTime
        // step that formatTime applies.
        dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        lessSymbols = new String[]{"<", "≤"};    // \u2264
        greaterSymbols = new String[]{">", "≥"};        // \u2265
    }
}
