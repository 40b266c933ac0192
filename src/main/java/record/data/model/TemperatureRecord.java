/*
 * Holds one reading's level, log index, time and temperature, set once at construction; only
 * sectionIndex changes afterwards, and records sort by time.
 */
package record.data.model;

import com.galnenor.iot.lilly.permission.Level;

/**
 * One evaluated reading: its level against the safe range, its index in the tag's log, its time in
 * milliseconds and its temperature in the user's unit. TemperatureProcessor builds them, the chart
 * draws them, and a trigger keeps the one that set it off. sectionIndex is the index of the
 * trigger section the reading fell in.
 */
public class TemperatureRecord implements Comparable<TemperatureRecord> {
    private Level level;
    /**
     * Kept for the record but has no getter.
     */
    private int seq_no;
    private long time;
    private float temperature;
    /**
     * Zero until setSectionIndex is called.
     */
    private int sectionIndex;

    public TemperatureRecord(Level level, int seq_no, long time, float temperature) {
        this.level = level;
        this.seq_no = seq_no;
        this.time = time;
        this.temperature = temperature;
    }

    public Level getLevel() {
        return level;
    }

    public long getTime() {
        return time;
    }

    public float getTemperature() {
        return temperature;
    }

    public int getSectionIndex() {
        return sectionIndex;
    }

    public void setSectionIndex(int sectionIndex) {
        this.sectionIndex = sectionIndex;
    }

    /**
     * Earlier records first.
     */
    @Override
    public int compareTo(TemperatureRecord other) {
        // Long.compare avoids the overflow that subtracting two millisecond times could give; two
        // records with the same time compare equal even when their other fields differ.
        return Long.compare(time, other.time);
    }
}
