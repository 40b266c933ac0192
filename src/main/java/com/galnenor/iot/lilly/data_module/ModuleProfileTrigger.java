/*
 * Holds a trigger's ten int, float and boolean settings plus a TemperatureRecord reference, and
 * passes the settings between Android components as a Parcelable. writeToParcel and the Parcel
 * constructor handle exactly those ten values in the same order. The TemperatureRecord takes no
 * part in parceling or in toString.
 */
package com.galnenor.iot.lilly.data_module;

import android.os.Parcel;
import android.os.Parcelable;

import record.data.model.TemperatureRecord;

public class ModuleProfileTrigger implements Parcelable {
    private int type;
    private float temp;
    private int symbol;
    private float duration;
    private float temp_second;
    private int symbol_second;
    private int count;
    private int sectionIndex;
    private int sectionEvents;
    private boolean triggerAbnormal;

    /**
     * Not parceled, so an instance rebuilt through CREATOR has triggerPoint null until
     * setTriggerPoint is called; within one process the reference set here is kept as is.
     */
    private TemperatureRecord triggerPoint;

    public int getCount() {
        return count;
    }

    public float getDuration() {
        return duration;
    }

    public int getSectionEvents() {
        return sectionEvents;
    }

    public int getSectionIndex() {
        return sectionIndex;
    }

    public int getSymbol() {
        return symbol;
    }

    public int getSymbol_second() {
        return symbol_second;
    }

    public float getTemp() {
        return temp;
    }

    public float getTemp_second() {
        return temp_second;
    }

    public TemperatureRecord getTriggerPoint() {
        return triggerPoint;
    }

    public int getType() {
        return type;
    }

    public boolean isTriggerAbnormal() {
        return triggerAbnormal;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public void setDuration(float duration) {
        this.duration = duration;
    }

    public void setSectionEvents(int sectionEvents) {
        this.sectionEvents = sectionEvents;
    }

    public void setSectionIndex(int sectionIndex) {
        this.sectionIndex = sectionIndex;
    }

    public void setSymbol(int symbol) {
        this.symbol = symbol;
    }

    public void setSymbol_second(int symbol_second) {
        this.symbol_second = symbol_second;
    }

    public void setTemp(float temp) {
        this.temp = temp;
    }

    public void setTemp_second(float temp_second) {
        this.temp_second = temp_second;
    }

    public void setTriggerAbnormal(boolean triggerAbnormal) {
        this.triggerAbnormal = triggerAbnormal;
    }

    /**
     * Stores the caller's record itself, so later changes to that record are seen through
     * getTriggerPoint.
     */
    public void setTriggerPoint(TemperatureRecord triggerPoint) {
        this.triggerPoint = triggerPoint;
    }

    public void setType(int type) {
        this.type = type;
    }

    @Override
    public String toString() {
        // Starts with a bare brace and no class name, and leaves triggerPoint out.
        return "{" +
                "type=" + type +
                ", temp=" + temp +
                ", symbol=" + symbol +
                ", duration=" + duration +
                ", temp_second=" + temp_second +
                ", symbol_second=" + symbol_second +
                ", count=" + count +
                ", sectionIndex=" + sectionIndex +
                ", sectionEvents=" + sectionEvents +
                ", triggerAbnormal=" + triggerAbnormal +
                '}';
    }

    /**
     * Leaves all ten settings at Java defaults (0, 0.0f and false), with triggerPoint null.
     */
    public ModuleProfileTrigger() {
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The sequence int, float, int, float, float, int, int, int, int, byte is the whole parcel
        // layout, and the Parcel constructor must read the same types in the same order.
        dest.writeInt(this.type);
        dest.writeFloat(this.temp);
        dest.writeInt(this.symbol);
        dest.writeFloat(this.duration);
        dest.writeFloat(this.temp_second);
        dest.writeInt(this.symbol_second);
        dest.writeInt(this.count);
        dest.writeInt(this.sectionIndex);
        dest.writeInt(this.sectionEvents);
        // true becomes byte 1 and false byte 0; the reader treats any nonzero byte as true.
        dest.writeByte(this.triggerAbnormal ? (byte) 1 : (byte) 0);
    }

    protected ModuleProfileTrigger(Parcel in) {
        this.type = in.readInt();
        this.temp = in.readFloat();
        this.symbol = in.readInt();
        this.duration = in.readFloat();
        this.temp_second = in.readFloat();
        this.symbol_second = in.readInt();
        this.count = in.readInt();
        this.sectionIndex = in.readInt();
        this.sectionEvents = in.readInt();
        this.triggerAbnormal = in.readByte() != 0;
    }

    /**
     * Required for Parcelable unmarshalling; createFromParcel delegates to the protected Parcel
     * constructor.
     */
    public static final Parcelable.Creator<ModuleProfileTrigger> CREATOR = new Parcelable.Creator<ModuleProfileTrigger>() {
        @Override
        public ModuleProfileTrigger createFromParcel(Parcel source) {
            return new ModuleProfileTrigger(source);
        }

        @Override
        public ModuleProfileTrigger[] newArray(int size) {
            return new ModuleProfileTrigger[size];
        }
    };
}
