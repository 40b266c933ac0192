/*
 * Carries one event made of an mmcID, a scan time, a scan location, an uploaded flag and an event
 * type, and lets Android pass it between components as a Parcelable through CREATOR. writeToParcel
 * and the protected Parcel constructor form a pair: they must write and read the five fields in
 * the same order and with the same types, or every field after the first mismatch is read wrongly.
 */
package com.galnenor.iot.lilly.data_module;

import android.os.Parcel;
import android.os.Parcelable;

public class EventInfo implements Parcelable {
  private int eventType;
  private String mmcID;
  private long scanTime;
  private String scanLocation;
  private boolean uploaded;


  /**
   * Sets only the id and time; eventType stays 0, scanLocation null and uploaded false until their
   * setters run.
   */
  public EventInfo(String mmcID, long scanTime) {
    this.scanTime = scanTime;
    this.mmcID = mmcID;
  }

  public int getEventType() {
    return eventType;
  }

  public String getMmcID() {
    return mmcID;
  }

  public String getScanLocation() {
    return scanLocation;
  }

  public long getScanTime() {
    return scanTime;
  }

  public boolean isUploaded() {
    return uploaded;
  }

  public void setEventType(int eventType) {
    this.eventType = eventType;
  }

  public void setMmcID(String mmcID) {
    this.mmcID = mmcID;
  }

  public void setScanLocation(String scanLocation) {
    this.scanLocation = scanLocation;
  }

  public void setScanTime(long scanTime) {
    this.scanTime = scanTime;
  }

  public void setUploaded(boolean uploaded) {
    this.uploaded = uploaded;
  }

  @Override
  public String toString() {
    return
        "TemperatureInfo{" +
            ", mmcID=" + mmcID +
            ", scanTime=" + scanTime +
            ", scanLocation=" + scanLocation +
            ", uploaded=" + uploaded +
            ", eventType=" + eventType +
            '}';
  }

  public static final Creator<EventInfo> CREATOR = new Creator<EventInfo>() {
    @Override
    public EventInfo createFromParcel(Parcel in) {
      return new EventInfo(in);
    }

    @Override
    public EventInfo[] newArray(int size) {
      return new EventInfo[size];
    }
  };

  @Override
  public int describeContents() {
    return 0;
  }

  @Override
  public void writeToParcel(Parcel dest, int flags) {
    dest.writeString(this.mmcID);
    dest.writeLong(this.scanTime);
    dest.writeString(this.scanLocation);
    // The flag goes as one byte, 1 for true and 0 for false, which the Parcel constructor turns
    // back with a nonzero test.
    dest.writeByte(this.uploaded ? (byte) 1 : (byte) 0);
    dest.writeInt(this.eventType);
  }

  protected EventInfo(Parcel in) {
    this.mmcID = in.readString();
    this.scanTime = in.readLong();
    this.scanLocation = in.readString();
    this.uploaded = in.readByte() != 0;
    this.eventType = in.readInt();
  }
}
