/*
 * Holds one device_id with an upper and a lower temperature limit as floats. The setters accept
 * any values, so nothing here keeps high_temp above low_temp, and both read 0 until set.
 */
package com.galnenor.iot.lilly.data_module;

public class MouduleSimple {
    private String device_id;
    /**
     * 上限温度
     */
    private float high_temp;

    /**
     * 下限温度
     */
    private float low_temp;

    public String getDevice_id() {
        return device_id;
    }

    public float getHigh_temp() {
        return high_temp;
    }

    public float getLow_temp() {
        return low_temp;
    }

    public void setDevice_id(String device_id) {
        this.device_id = device_id;
    }

    public void setHigh_temp(float high_temp) {
        this.high_temp = high_temp;
    }

    public void setLow_temp(float low_temp) {
        this.low_temp = low_temp;
    }
}
