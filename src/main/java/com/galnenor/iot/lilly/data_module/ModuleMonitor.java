/*
 * Holds a gateway's settings and status: server_token, geteWay_mac, location, gateway_name and int
 * fields for battery, flag, gateway_status, interval, upload_interval and isRegister. It is an
 * Android Parcelable, so writeToParcel flattens it and the protected Parcel constructor rebuilds
 * it through CREATOR; the two must stay in step field for field. Apart from that the class only
 * stores values, with no validation.
 */
package com.galnenor.iot.lilly.data_module;

import android.os.Parcel;
import android.os.Parcelable;

public class ModuleMonitor implements Parcelable {
    private String server_token;
    private String geteWay_mac;
    private String location;
    private int battery;
    private int flag;
    private int gateway_status;
    private int interval;
    private int upload_interval;
    private int isRegister;
    private String gateway_name;

    /**
     * Leaves all ints at 0 and all strings null; no constructor takes values, so fields are filled
     * through the setters or from a parcel.
     */
    public ModuleMonitor() {
    }

    public int getBattery() {
        return battery;
    }

    public int getFlag() {
        return flag;
    }

    public String getGateway_name() {
        return gateway_name;
    }

    public int getGateway_status() {
        return gateway_status;
    }

    public String getGeteWay_mac() {
        return geteWay_mac;
    }

    public int getInterval() {
        return interval;
    }

    public int getIsRegister() {
        return isRegister;
    }

    public String getLocation() {
        return location;
    }

    public String getServer_token() {
        return server_token;
    }

    public int getUpload_interval() {
        return upload_interval;
    }

    public void setBattery(int battery) {
        this.battery = battery;
    }

    public void setFlag(int flag) {
        this.flag = flag;
    }

    public void setGateway_name(String gateway_name) {
        this.gateway_name = gateway_name;
    }

    public void setGateway_status(int gateway_status) {
        this.gateway_status = gateway_status;
    }

    public void setGeteWay_mac(String geteWay_mac) {
        this.geteWay_mac = geteWay_mac;
    }

    public void setInterval(int interval) {
        this.interval = interval;
    }

    public void setIsRegister(int isRegister) {
        this.isRegister = isRegister;
    }

    public void setLocation(String location) {
        this.location = location;
    }

    public void setServer_token(String server_token) {
        this.server_token = server_token;
    }

    public void setUpload_interval(int upload_interval) {
        this.upload_interval = upload_interval;
    }

    @Override
    public String toString() {
        // The field order in this text follows the declarations, not the parcel order used below.
        return "ModuleMonitor{" +
                "server_token='" + server_token + '\'' +
                ", geteWay_mac='" + geteWay_mac + '\'' +
                ", location='" + location + '\'' +
                ", battery=" + battery +
                ", flag=" + flag +
                ", gateway_status=" + gateway_status +
                ", interval=" + interval +
                ", upload_interval=" + upload_interval +
                ", isRegister=" + isRegister +
                ", gateway_name='" + gateway_name +
                '}';
    }

    public static final Creator<ModuleMonitor> CREATOR = new Creator<ModuleMonitor>() {
        @Override
        public ModuleMonitor createFromParcel(Parcel in) {
            return new ModuleMonitor(in);
        }

        @Override
        public ModuleMonitor[] newArray(int size) {
            return new ModuleMonitor[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // geteWay_mac is written before server_token, the reverse of the declaration order, and
        // the Parcel constructor reads them in this same order. Since both are strings, swapping
        // only one side would not fail but would put the token into the MAC field and the MAC into
        // the token.
        dest.writeString(this.geteWay_mac);
        dest.writeString(this.server_token);
        dest.writeString(this.location);
        dest.writeInt(this.battery);
        dest.writeInt(this.flag);
        dest.writeInt(this.gateway_status);
        dest.writeInt(this.interval);
        dest.writeInt(this.upload_interval);
        dest.writeInt(this.isRegister);
        dest.writeString(this.gateway_name);
    }

    /**
     * Reads the six ints in the order battery, flag, gateway_status, interval, upload_interval,
     * isRegister, matching writeToParcel exactly; this constructor is reached through
     * CREATOR.createFromParcel.
     */
    protected ModuleMonitor(Parcel in) {
        this.geteWay_mac = in.readString();
        this.server_token = in.readString();
        this.location = in.readString();
        this.battery = in.readInt();
        this.flag = in.readInt();
        this.gateway_status = in.readInt();
        this.interval = in.readInt();
        this.upload_interval = in.readInt();
        this.isRegister = in.readInt();
        this.gateway_name = in.readString();
    }
}
