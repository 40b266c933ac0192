/*
 * Carries one tag's server record between the database, the screens and Android's Parcel. Getters
 * and setters hold the fields. writeToParcel and the Parcel constructor move the fields in one
 * fixed order, and CREATOR uses that order to rebuild the object from a Parcel.
 */
package com.galnenor.iot.lilly.data_module;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A tag as the server knows it ({@code order/check/device/}), cached in the {@code device} table.
 * SN is the tag's MAC, the key the app looks it up by. create_time is the tag's factory time in
 * the form "2020-01-01T00:00:00.000Z", which gives its days in use.
 */
public class ModuleDevice implements Parcelable {
    private String SN;
    private int device_id;
    private String create_time;
    private String update_time;
    private int users_id;
    private String user;

    /**
     * Empty constructor for callers that fill the fields through the setters, as
     * OrderDatabase.getDevice does.
     */
    public ModuleDevice() {
    }

    public String getSN() {
        return SN;
    }

    public void setSN(String SN) {
        this.SN = SN;
    }

    public int getDevice_id() {
        return device_id;
    }

    public void setDevice_id(int device_id) {
        this.device_id = device_id;
    }

    public String getCreate_time() {
        return create_time;
    }

    public void setCreate_time(String create_time) {
        this.create_time = create_time;
    }

    public String getUpdate_time() {
        return update_time;
    }

    public void setUpdate_time(String update_time) {
        this.update_time = update_time;
    }

    public int getUsers_id() {
        return users_id;
    }

    public void setUsers_id(int users_id) {
        this.users_id = users_id;
    }

    public String getUser() {
        return user;
    }

    public void setUser(String user) {
        this.user = user;
    }

    @Override
    public int describeContents() {
        // 0 means no file descriptors are written.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order here must match the reads in the Parcel constructor field for field.
        // Swapping two writes of the same kind would silently swap their values, and swapping
        // writes of different kinds would misread every field after them.
        dest.writeString(this.SN);
        dest.writeInt(this.device_id);
        dest.writeString(this.create_time);
        dest.writeString(this.update_time);
        dest.writeInt(this.users_id);
        dest.writeString(this.user);
    }

    protected ModuleDevice(Parcel in) {
        this.SN = in.readString();
        this.device_id = in.readInt();
        this.create_time = in.readString();
        this.update_time = in.readString();
        this.users_id = in.readInt();
        this.user = in.readString();
    }

    public static final Creator<ModuleDevice> CREATOR = new Creator<ModuleDevice>() {
        @Override
        public ModuleDevice createFromParcel(Parcel source) {
            return new ModuleDevice(source);
        }

        @Override
        public ModuleDevice[] newArray(int size) {
            return new ModuleDevice[size];
        }
    };
}
