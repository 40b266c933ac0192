package com.galnenor.iot.lilly.ble.scan;

/**
 * Values are set only in the constructors and no setters exist; enabled is stored but has no
 * getter. CommitService posts one on the EventBus as the upload progress of a tag's readings
 * (type "upload_status", the tag's mac, the last zero-based index and the count uploaded).
 */
public class SensorReading {
    private String temperature;
    private String battery;
    private int rssi;
    private int address;
    private boolean enabled;
    private String type;
    private String mac;
    private int lastIndex;
    private int progress;

    public SensorReading(String temp, String batt, int signal, int address, boolean isEnabled) {
        this.temperature = temp;
        this.battery = batt;
        this.rssi = signal;
        this.address = address;
        this.enabled = isEnabled;
    }

    public SensorReading(String type, String mac, int lastIndex, int progress) {
        this.type = type;
        this.mac = mac;
        this.lastIndex = lastIndex;
        this.progress = progress;
    }

    public String getType() {
        return type;
    }

    public String getMac() {
        return mac;
    }

    public int getLastIndex() {
        return lastIndex;
    }

    public int getProgress() {
        return progress;
    }

    public int getAddress() {
        return address;
    }

    public String getBattery() {
        return battery;
    }

    public String getTemperature() {
        return temperature;
    }

    public int getRssi() {
        return rssi;
    }
}
