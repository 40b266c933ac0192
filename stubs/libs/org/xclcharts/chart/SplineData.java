package org.xclcharts.chart;

import java.util.List;

import record.data.model.TemperatureRecord;

/**
 * Part of the stand-in for the XCL-Charts library, written from this app's calls: one line of a
 * SplineChart, through the app's temperature records (x: time, y: temperature).
 */
public class SplineData extends LnData {

    private final List<TemperatureRecord> lineDataSet;

    public SplineData(String key, List<TemperatureRecord> dataSet, int color) {
        super(key, color);
        lineDataSet = dataSet;
    }

    public List<TemperatureRecord> getLineDataSet() {
        return lineDataSet;
    }
}
