/*
 * Carries one goods profile between the server, the screens and Android's Parcel. The fields are
 * plain values set one by one, and the temperature range is whatever the caller stores. The Parcel
 * methods move all eight fields in one fixed order, so CREATOR can rebuild an equal profile.
 */
package com.galnenor.iot.lilly.data_module;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A goods profile from {@code account/get/device/profiles/}: the goods name, its safe temperature
 * range, the tag's start delay and log interval, and the trigger JSON in content. Version 1
 * profiles take their range from the type 0 trigger of content (the callers set it).
 */
public class ModuleProfile implements Parcelable {
    private int profile_id;
    private String delivery_of_goods;
    /**
     * Kept as a float, so a range such as 2.5 to 8.0 °C survives the Parcel unchanged.
     */
    private float low_temperature;
    private float high_temperature;
    private int version;
    private String content;
    private int delayed;
    private float record_interval;

    /**
     * Empty constructor for callers that fill the fields through the setters.
     */
    public ModuleProfile() {
    }

    public int getProfile_id() {
        return profile_id;
    }

    public void setProfile_id(int profile_id) {
        this.profile_id = profile_id;
    }

    public String getDelivery_of_goods() {
        return delivery_of_goods;
    }

    public void setDelivery_of_goods(String delivery_of_goods) {
        this.delivery_of_goods = delivery_of_goods;
    }

    public float getLow_temperature() {
        return low_temperature;
    }

    public void setLow_temperature(float low_temperature) {
        this.low_temperature = low_temperature;
    }

    public float getHigh_temperature() {
        return high_temperature;
    }

    public void setHigh_temperature(float high_temperature) {
        this.high_temperature = high_temperature;
    }

    public int getVersion() {
        return version;
    }

    public void setVersion(int version) {
        this.version = version;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public int getDelayed() {
        return delayed;
    }

    public void setDelayed(int delayed) {
        this.delayed = delayed;
    }

    public float getRecord_interval() {
        return record_interval;
    }

    public void setRecord_interval(float record_interval) {
        this.record_interval = record_interval;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order is profile_id, goods, low, high, version, content, delayed, interval.
        // The Parcel constructor reads in exactly this order, so a new field must go in the same
        // place in both.
        dest.writeInt(this.profile_id);
        dest.writeString(this.delivery_of_goods);
        dest.writeFloat(this.low_temperature);
        dest.writeFloat(this.high_temperature);
        dest.writeInt(this.version);
        dest.writeString(this.content);
        dest.writeInt(this.delayed);
        dest.writeFloat(this.record_interval);
    }

    /**
     * Reads back what writeToParcel wrote, in the same order. A null string written comes back as
     * null, so a profile without content stays without one.
     */
    protected ModuleProfile(Parcel in) {
        this.profile_id = in.readInt();
        this.delivery_of_goods = in.readString();
        this.low_temperature = in.readFloat();
        this.high_temperature = in.readFloat();
        this.version = in.readInt();
        this.content = in.readString();
        this.delayed = in.readInt();
        this.record_interval = in.readFloat();
    }

    /**
     * Lets Android rebuild profiles, and arrays of them, from a Parcel.
     */
    public static final Creator<ModuleProfile> CREATOR = new Creator<ModuleProfile>() {
        @Override
        public ModuleProfile createFromParcel(Parcel source) {
            return new ModuleProfile(source);
        }

        @Override
        public ModuleProfile[] newArray(int size) {
            return new ModuleProfile[size];
        }
    };
}
