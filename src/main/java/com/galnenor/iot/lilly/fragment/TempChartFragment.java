/*
 * Draws a temperature spline chart for one order, from the TemperatureProcessor and ModuleOrder
 * passed in the arguments. onCreate reads them and onCreateView uses them at once, first to fill
 * the chart and then to show the order's start and end times. The axis labels are gathered from
 * the order's low and high limits and from the processor's triggers. The axis range is then
 * widened to the recorded extremes. The right header button hands the same arguments to the
 * activity through onProgress(14).
 */
package com.galnenor.iot.lilly.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.galnenor.iot.lilly.R;
import com.galnenor.iot.lilly.ResultCallback;
import com.galnenor.iot.lilly.data_module.ModuleOrder;
import com.galnenor.iot.lilly.data_module.ModuleProfileTrigger;
import com.galnenor.iot.lilly.data_module.TemperatureProcessor;
import com.galnenor.iot.lilly.permission.StringUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;

import org.xclcharts.view.TempSplineChartView;

/**
 * Description: show a temp spline chart
 */

public class TempChartFragment extends BaseFragment implements ResultCallback, View.OnClickListener {
    private final String logTag = "TempChartFragment";

    /**
     * Kept whole so the same bundle can be passed on by the right button.
     */
    private Bundle args;
    private TemperatureProcessor processor;
    private ModuleOrder order;
    private int unitType;

    private TempSplineChartView chartView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        args = getArguments();
        if (args == null) {
            return;
        }

        processor = args.getParcelable("processor");
        order = args.getParcelable("order");
        unitType = args.getInt("unit_type", 0);
    }

    /**
     * The axis takes the order limits rounded to one decimal, then each trigger temperature not
     * already present. Float equality skips exact duplicates. The second temperature of a type-3
     * trigger can only raise the top. With limits 2 and 8, a trigger at 10 and a type-3 second
     * value of 12, the labels are [2, 8, 10, 12] and the range is 2 to 12. Recorded extremes of
     * 1.5 and 9 then widen it to 1.5 to 12.
     */
    private void populateChart() {

        ArrayList<Float> axisDataList = new ArrayList<>();

        float chartLowest = Float.parseFloat(StringUtils.formatOneDecimal(order.getLow_temp()));
        float chartHighest = Float.parseFloat(StringUtils.formatOneDecimal(order.getHigh_temp()));

        axisDataList.add(chartLowest);
        axisDataList.add(chartHighest);

        ModuleProfileTrigger[] triggerList = processor.getOrganizedTriggers();

        for (ModuleProfileTrigger trigger : triggerList) {
            float triggerTemp = trigger.getTemp();
            if (triggerTemp < chartLowest) {
                chartLowest = triggerTemp;
            } else if (triggerTemp > chartHighest) {
                chartHighest = triggerTemp;
            }

            if (!axisDataList.contains(triggerTemp)) {
                axisDataList.add(triggerTemp);
            }

            if (trigger.getType() == 3) {
                float critical = trigger.getTemp_second();
                if (critical > chartHighest) {
                    chartHighest = critical;
                }

                if (!axisDataList.contains(critical)) {
                    axisDataList.add(critical);
                }
            }
        }


        // Labels and data are set and the chart updated before the range is applied.
        chartView.setAxisValues(unitType, axisDataList);
        chartView.setData(processor.getAll_data());
        chartView.updateChart();

        // -10000 means the processor holds no recorded temperature
        if (processor.getTemp_lowest() == -10000 && processor.getTemp_highest() == -10000) {
            chartView.setAxisRange(chartLowest, chartHighest);
        } else {
            chartLowest = Math.min(processor.getTemp_lowest(), chartLowest);
            chartHighest = Math.max(processor.getTemp_highest(), chartHighest);
            chartView.setAxisRange(chartLowest, chartHighest);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_temp_chart, container, false);

        chartView = root.findViewById(R.id.chart_view);

        // Runs before the header is set up and needs chartView, order and processor to be set.
        populateChart();

        TextView back = root.findViewById(R.id.text_left);
        TextView title = root.findViewById(R.id.text_center);
        TextView other = root.findViewById(R.id.text_right);

        back.setText(R.string.back_title_string);
        title.setText(R.string.report_title);
        other.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.data_about, 0);

        back.setOnClickListener(this);
        other.setOnClickListener(this);

        TextView timeText = root.findViewById(R.id.text_time_range);
        // The range shows start and end in local form, as "(start - end)".
        SimpleDateFormat format = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
        String rangeTime = format.format(order.getStart_time()) + " - " + format.format(order.getEnd_time());
        rangeTime = "(" + rangeTime + ")";

        timeText.setText(rangeTime);

        return root;
    }

    @Override
    public void onProgress(int progress, Bundle args) {
        super.onProgress(progress, args);
    }

    /**
     * The left text goes back through the activity, and the right one sends the arguments with
     * code 14.
     */
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.text_left:
                if (getActivity() != null) {
                    getActivity().onBackPressed();
                }
                break;

            case R.id.text_right:
                getCallback().onProgress(14, this.args);
                break;
        }
    }

    @Override
    public void onStatus(int what, Bundle args) {
        super.onStatus(what, args);
    }
}
