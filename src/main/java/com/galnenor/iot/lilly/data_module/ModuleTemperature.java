/*
 * Holds one reading together with the tag and the order it came from. Readings are ordered by time
 * alone, so sorting a list puts them in time order. The Parcel methods move the five fields in one
 * fixed order, which CREATOR uses to rebuild a reading.
 */
package com.galnenor.iot.lilly.data_module;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One temperature reading of a tag's log: the tag's MAC, the order's courier number, the reading's
 * index in the tag's log, its time in milliseconds and its value in °C. Stored in the
 * {@code temperature} table and sorted by time.
 */
public class ModuleTemperature implements Parcelable, Comparable<ModuleTemperature> {
    private String mac;
    private String courier_id;
    /**
     * Position in the tag's own log; OrderDatabase stores it in the reading's index_ column.
     */
    private int seq_no;
    private float temperature;
    private long time;

    public ModuleTemperature() {
    }

    public String getMac() {
        return mac;
    }

    public void setMac(String mac) {
        this.mac = mac;
    }

    public String getCourier_id() {
        return courier_id;
    }

    public void setCourier_id(String courier_id) {
        this.courier_id = courier_id;
    }

    public int getSeq_no() {
        return seq_no;
    }

    public void setSeq_no(int seq_no) {
        this.seq_no = seq_no;
    }

    public float getTemperature() {
        return temperature;
    }

    public void setTemperature(float temperature) {
        this.temperature = temperature;
    }

    public long getTime() {
        return time;
    }

    public void setTime(long time) {
        this.time = time;
    }

    /**
     * Earlier readings first.
     */
    @Override
    public int compareTo(ModuleTemperature other) {
        // Long.compare avoids the overflow that casting a difference of two long times to int
        // could give. Two readings with the same time compare as 0 whatever their seq_no, so a
        // stable sort keeps them in the order it found them.
        return Long.compare(time, other.time);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The order is mac, courier_id, seq_no, temperature, time, and the Parcel constructor
        // reads in this same order.
        dest.writeString(this.mac);
        dest.writeString(this.courier_id);
        dest.writeInt(this.seq_no);
        dest.writeFloat(this.temperature);
        dest.writeLong(this.time);
    }

    protected ModuleTemperature(Parcel in) {
        this.mac = in.readString();
        this.courier_id = in.readString();
        this.seq_no = in.readInt();
        this.temperature = in.readFloat();
        this.time = in.readLong();
    }

    public static final Creator<ModuleTemperature> CREATOR = new Creator<ModuleTemperature>() {
        @Override
        public ModuleTemperature createFromParcel(Parcel source) {
            return new ModuleTemperature(source);
        }

        @Override
        public ModuleTemperature[] newArray(int size) {
            return new ModuleTemperature[size];
        }
    };
}
