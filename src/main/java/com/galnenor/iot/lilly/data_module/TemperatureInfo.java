/*
 * Carries one scan reading of a device, keyed by mmcID and scanTime, with battery, current
 * temperature, signal value, location and an uploaded flag. It implements Android's Parcelable so
 * it can be put in a Bundle or Intent. writeToParcel and the Parcel constructor must keep the same
 * field order and types, because a Parcel is read back strictly in sequence.
 */
package com.galnenor.iot.lilly.data_module;

import android.os.Parcel;
import android.os.Parcelable;

public class TemperatureInfo implements Parcelable {

    private String mmcID;

    /**
     * 电池
     */
    private int battery;

    /**
     * 当前温度
     */
    private float currTemp;


    /**
     * 扫描的时间
     */
    private long scanTime;

    /**
     * 扫描的位置
     */
    private String scanLocation;

    /**
     * 是否上传
     */
    private boolean uploaded;

    /**
     * 当前信号
     */
    private int currRssi;

    public int getBattery() {
        return battery;
    }

    public void setBattery(int battery) {
        this.battery = battery;
    }

    public int getCurrRssi() {
        return currRssi;
    }

    public void setCurrRssi(int currRssi) {
        this.currRssi = currRssi;
    }

    public float getCurrTemp() {
        return currTemp;
    }

    public void setCurrTemp(float currTemp) {
        this.currTemp = currTemp;
    }

    public String getMmcID() {
        return mmcID;
    }

    public void setMmcID(String mmcID) {
        this.mmcID = mmcID;
    }


    public long getScanTime() {
        return scanTime;
    }

    public void setScanTime(long scanTime) {
        this.scanTime = scanTime;
    }

    public String getScanLocation() {
        return scanLocation;
    }

    public void setScanLocation(String scanLocation) {
        this.scanLocation = scanLocation;
    }

    public boolean isUploaded() {
        return uploaded;
    }

    public void setUploaded(boolean uploaded) {
        this.uploaded = uploaded;
    }

    /**
     * Sets only the id and the time. battery, currTemp and currRssi start at 0, scanLocation at
     * null and uploaded at false until their setters run.
     */
    public TemperatureInfo(String mmcID, long scanTime) {
        this.scanTime = scanTime;

        this.mmcID = mmcID;
    }

    @Override
    public String toString() {
        return "TemperatureInfo{" +
                ", mmcID=" + mmcID +
                ", battery=" + battery +
                ", currTemp=" + currTemp +
                ", scanTime=" + scanTime +
                ", scanLocation=" + scanLocation +
                ", uploaded=" + uploaded +
                ", currRssi=" + currRssi +
                '}';
    }

    @Override
    public int describeContents() {
        // Returning 0 declares that the written data holds no file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.mmcID);
        dest.writeInt(this.battery);
        dest.writeFloat(this.currTemp);
        dest.writeLong(this.scanTime);
        dest.writeString(this.scanLocation);
        // The flag is written as byte 1 or 0, and the Parcel constructor treats any nonzero byte
        // as true.
        dest.writeByte(this.uploaded ? (byte) 1 : (byte) 0);
        dest.writeInt(this.currRssi);
    }

    /**
     * Reads the fields back in exactly the order writeToParcel wrote them, so a new field must be
     * added at the same position in both methods.
     */
    protected TemperatureInfo(Parcel in) {
        this.mmcID = in.readString();
        this.battery = in.readInt();
        this.currTemp = in.readFloat();
        this.scanTime = in.readLong();
        this.scanLocation = in.readString();
        this.uploaded = in.readByte() != 0;
        this.currRssi = in.readInt();
    }

    /**
     * Android looks up this static CREATOR by name to rebuild instances. newArray returns an array
     * of nulls of the requested size.
     */
    public static final Creator<TemperatureInfo> CREATOR = new Creator<TemperatureInfo>() {
        @Override
        public TemperatureInfo createFromParcel(Parcel source) {
            return new TemperatureInfo(source);
        }

        @Override
        public TemperatureInfo[] newArray(int size) {
            return new TemperatureInfo[size];
        }
    };
}
