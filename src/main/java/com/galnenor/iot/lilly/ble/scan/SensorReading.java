package com.galnenor.iot.lilly.ble.scan;

/**
 * Values are set only in the constructor and no setters exist; enabled is stored but has no
 * getter.
 */
public class SensorReading {
    private String temperature;
    private String battery;
    private int rssi;
    private int address;
    private boolean enabled;

    public SensorReading(String temp, String batt, int signal, int address, boolean isEnabled) {
        this.temperature = temp;
        this.battery = batt;
        this.rssi = signal;
        this.address = address;
        this.enabled = isEnabled;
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
