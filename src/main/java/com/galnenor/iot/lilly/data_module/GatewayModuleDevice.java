/*
 * Keeps the state of one device by its device_mac: when it was added, alarm_times and
 * last_alarm_time, last_scan_time, the current temperature, battery and rssi readings,
 * scan_missed_times and a temp_content string. Values go in through plain setters with no range
 * checks, and the object travels between Android components as a Parcelable built by CREATOR.
 * writeToParcel and the protected Parcel constructor must keep the same ten fields in the same
 * order and types; adding a field means adding it at the same position in both.
 */
package com.galnenor.iot.lilly.data_module;

import android.os.Parcel;
import android.os.Parcelable;

public class GatewayModuleDevice implements Parcelable {
    private String device_mac;
    private long addedTime;
    private int alarm_times;
    private long last_alarm_time;
    private long last_scan_time;
    private float curr_temperature;
    private int curr_battery;
    private int scan_missed_times;
    private int curr_rssi;
    private String temp_content;
    /**
     * Leaves every number at 0 and both strings null, so each value has to come from a setter or
     * from a parcel.
     */
    public GatewayModuleDevice() {
    }

    public long getAddedTime() {
        return addedTime;
    }

    public int getAlarm_times() {
        return alarm_times;
    }

    public int getCurr_battery() {
        return curr_battery;
    }

    public int getCurr_rssi() {
        return curr_rssi;
    }

    public float getCurr_temperature() {
        return curr_temperature;
    }

    public String getDevice_mac() {
        return device_mac;
    }

    public long getLast_alarm_time() {
        return last_alarm_time;
    }

    public long getLast_scan_time() {
        return last_scan_time;
    }

    public int getScan_missed_times() {
        return scan_missed_times;
    }

    public String getTemp_content() {
        return temp_content;
    }

    public void setAddedTime(long addedTime) {
        this.addedTime = addedTime;
    }

    public void setAlarm_times(int alarm_times) {
        this.alarm_times = alarm_times;
    }

    public void setCurr_battery(int curr_battery) {
        this.curr_battery = curr_battery;
    }

    public void setCurr_rssi(int curr_rssi) {
        this.curr_rssi = curr_rssi;
    }

    public void setCurr_temperature(float curr_temperature) {
        this.curr_temperature = curr_temperature;
    }

    public void setDevice_mac(String device_mac) {
        this.device_mac = device_mac;
    }

    public void setLast_alarm_time(long last_alarm_time) {
        this.last_alarm_time = last_alarm_time;
    }

    public void setLast_scan_time(long last_scan_time) {
        this.last_scan_time = last_scan_time;
    }

    public void setScan_missed_times(int scan_missed_times) {
        this.scan_missed_times = scan_missed_times;
    }

    public void setTemp_content(String temp_content) {
        this.temp_content = temp_content;
    }

    @Override
    public String toString() {
        // temp_content is left out of this text, although it is written to and read from the
        // parcel.
        return "ModuleDevice{" +
                "device_mac='" + device_mac + '\'' +
                ", addedTime=" + addedTime +
                ", alarm_times=" + alarm_times +
                ", last_alarm_time=" + last_alarm_time +
                ", last_scan_time=" + last_scan_time +
                ", curr_temperature=" + curr_temperature +
                ", curr_battery=" + curr_battery +
                ", scan_missed_times=" + scan_missed_times +
                ", curr_rssi=" + curr_rssi +
                '}';
    }

    public static final Creator<GatewayModuleDevice> CREATOR = new Creator<GatewayModuleDevice>() {
        @Override
        public GatewayModuleDevice createFromParcel(Parcel in) {
            return new GatewayModuleDevice(in);
        }

        @Override
        public GatewayModuleDevice[] newArray(int size) {
            return new GatewayModuleDevice[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * The order here, string, long, int, long, long, float, int, int, int, string, is the exact
     * order the Parcel constructor reads back. Parcel values carry no names, so swapping two
     * same-typed fields on one side only, such as last_alarm_time and last_scan_time, raises no
     * error but silently exchanges their values.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.device_mac);
        dest.writeLong(this.addedTime);
        dest.writeInt(this.alarm_times);
        dest.writeLong(this.last_alarm_time);
        dest.writeLong(this.last_scan_time);
        dest.writeFloat(this.curr_temperature);
        dest.writeInt(this.curr_battery);
        dest.writeInt(this.scan_missed_times);
        dest.writeInt(this.curr_rssi);
        dest.writeString(this.temp_content);
    }

    protected GatewayModuleDevice(Parcel in) {
        this.device_mac = in.readString();
        this.addedTime = in.readLong();
        this.alarm_times = in.readInt();
        this.last_alarm_time = in.readLong();
        this.last_scan_time = in.readLong();
        this.curr_temperature = in.readFloat();
        this.curr_battery = in.readInt();
        this.scan_missed_times = in.readInt();
        this.curr_rssi = in.readInt();
        this.temp_content = in.readString();
    }

    /**
     * Sets only device_mac and addedTime; alarm counts, readings and temp_content keep their
     * defaults until their setters are called.
     */
    public GatewayModuleDevice(String device_mac, long addedTime) {
        this.device_mac = device_mac;
        this.addedTime = addedTime;
    }
}
