/*
 * Holds the values of one tag advertisement, all set once by the constructor. Only mac,
 * temperature, battery and rssi have getters; the other fields appear only in toString.
 */
package com.galnenor.iot.lilly.permission.model;

/**
 * The values a gateway reads from one tag advertisement (DataParser.parseSensorData): temperature
 * and humidity, the tag's running seconds, the raw battery voltage, motion and sound counts, the
 * battery in percent and the signal strength.
 */
public class ScanRecord {
    private String mac;
    private float temperature;
    private float humidity;
    private int seconds;
    /**
     * The raw voltage as read, kept beside battery, which holds the same battery as a percent.
     */
    private float battery_voltage;
    private int motion;
    private int sound;
    private int battery;
    /**
     * Signal strength of the advertisement, as the reading gateway saw it.
     */
    private int rssi;

    public ScanRecord(String mac, float temperature, float humidity, int seconds, float battery_voltage,
                      int motion, int sound, int battery, int rssi) {
        this.mac = mac;
        this.temperature = temperature;
        this.humidity = humidity;
        this.seconds = seconds;
        this.battery_voltage = battery_voltage;
        this.motion = motion;
        this.sound = sound;
        this.battery = battery;
        this.rssi = rssi;
    }

    public String getMac() {
        return mac;
    }

    public float getTemperature() {
        return temperature;
    }

    /**
     * The battery in percent.
     */
    public int getBattery() {
        return battery;
    }

    public int getRssi() {
        return rssi;
    }

    @Override
    public String toString() {
        // Lists every field, including humidity, seconds, voltage, motion and sound, which have no
        // getter and can be seen only here.
        return "ScanRecord{" +
                "mac='" + mac + '\'' +
                ", temperature=" + temperature +
                ", humidity=" + humidity +
                ", seconds=" + seconds +
                ", battery_voltage=" + battery_voltage +
                ", motion=" + motion +
                ", sound=" + sound +
                ", battery=" + battery +
                ", rssi=" + rssi +
                '}';
    }
}
