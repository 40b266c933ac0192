/*
 * Checks a list of ModuleTemperature readings against alarm triggers parsed from a profile JSON
 * string. It builds one TemperatureRecord per reading, computes highest, lowest, average and mean
 * kinetic temperature, and records whether any alarm fired and when the first one did. Callers set
 * temperatures, profile_content, the safe limits, log_interval and optionally updateContent, then
 * call run. run sorts the triggers, processes the readings, optionally writes per-trigger results
 * back into profile_content, and sends empty message 41 to the handler.
 */
package com.galnenor.iot.lilly.data_module;

import android.os.Handler;
import android.os.Parcel;
import android.os.Parcelable;

import com.galnenor.iot.lilly.permission.Level;
import com.galnenor.iot.lilly.permission.StringUtils;

import record.data.model.TemperatureRecord;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TemperatureProcessor implements Runnable, Parcelable {

    private final String TAG = "TemperatureProcessor";
    private float temp_highest;
    private float temp_lowest;
    private float mkt;
    private float average;
    private ArrayList<ModuleTemperature> temperatures;
    private ArrayList<TemperatureRecord> all_data;

    /**
     * Written by run and read through getOrganizedTriggers. volatile makes the new array reference
     * visible to a thread other than the one that ran run.
     */
    private volatile ModuleProfileTrigger[] organizedTriggers;

    private boolean isAbnormal;
    // 出现事件的时间
    private long alarm_time;

    /**
     * When this is 1, each record's stored temperature is converted with
     * StringUtils.formatFahrenheit. Limits, triggers and statistics still use the raw reading.
     */
    private int unit_type;

    private Handler handler;
    // 是否更新 Profile 中的事件类型
    private boolean updateContent;
    private String profile_content;

    private float safe_temp_high;
    private float safe_temp_low;

    // log 间隔时长
    private float log_interval;

    /**
     * all_data must exist before resetData clears it. resetData also turns updateContent off, so
     * setUpdateContent has to be called after construction.
     */
    public TemperatureProcessor(int unit_type, Handler handler) {
        this.unit_type = unit_type;
        this.handler = handler;
        all_data = new ArrayList<>();
        resetData();
    }


    /**
     * 组织触发器，按温度从低到高排序
     */
    private ModuleProfileTrigger[] organizeTriggers() {

        // An empty trigger list yields an empty array, and run then skips all processing.
        ArrayList<ModuleProfileTrigger> triggers = StringUtils.parseTriggers(profile_content);

        int length = triggers.size();
        // Bubble sort of indexes 1 to length-1 by getTemp. Index 0 stays first because
        // process_data reads its symbols for the safe-limit flags. For example, temps [x, 30, 10,
        // 20] become [x, 10, 20, 30] after the first pass. When temps are equal, a type 3 trigger
        // is moved after its neighbour.
        ModuleProfileTrigger[] ts = new ModuleProfileTrigger[length];
        triggers.toArray(ts);

        // 排序（第一个触发器保持不动）
        for (int i = 1; i < length; i++) {
            for (int j = 1; j < (length - i); j++) {
                if (ts[j].getTemp() > ts[j + 1].getTemp() || (ts[j].getTemp() == ts[j + 1].getTemp() && ts[j].getType() == 3)) {
                    ModuleProfileTrigger t = ts[j];
                    ts[j] = ts[j + 1];
                    ts[j + 1] = t;
                }
            }
        }

        return ts;
    }

    /**
     * 根据Temperature对象数据计算出温度测量结果
     */
    private void process_data(ModuleProfileTrigger[] triggers) {

        double expSum = 0;

        float sum_temp = 0;

        for (int i = 0; i < temperatures.size(); i++) {

            ModuleTemperature temp = temperatures.get(i);
            float temperature = temp.getTemperature();

            int seq_no = temp.getSeq_no();

            long time = temp.getTime();

            Level flag = Level.M;

            // The high safe limit is checked first, so H wins when both checks hold. The second
            // argument is the opposite of trigger 0's symbol field: 1 when that field is 0, and 0
            // otherwise.
            if (StringUtils.isTriggerActive(1
                    , triggers[0].getSymbol_second() == 0 ? 1 : 0, temperature, safe_temp_high))
                flag = Level.H;
            else if (StringUtils.isTriggerActive(0
                    , triggers[0].getSymbol() == 0 ? 1 : 0, temperature, safe_temp_low))
                flag = Level.L;


            // With unit 1 the value is formatted and parsed back, so its precision follows
            // formatFahrenheit's output.
            TemperatureRecord aRecord = new TemperatureRecord(flag, seq_no, time,
                    (unit_type == 1 ? Float.parseFloat(StringUtils.formatFahrenheit(temperature)) : temperature));

            // Every trigger sees every reading, so one reading can count toward several triggers,
            // and counts keep growing on the trigger objects across the whole list.
            for (ModuleProfileTrigger t : triggers) {

                switch (t.getType()) {
                    case 1:

                        // 报警上限 高温 温度事件 次数+1
                        if (StringUtils.isTriggerActive(1, t.getSymbol(), temperature, t.getTemp())) {
                            t.setCount(t.getCount() + 1);

                            isAbnormal = true;
                            t.setTriggerAbnormal(true);

                            // Keeps the first matching record and replaces it only with one whose
                            // record temperature is lower.
                            if (t.getTriggerPoint() == null || aRecord.getTemperature() < t.getTriggerPoint().getTemperature())
                                t.setTriggerPoint(aRecord);

                            // alarm_time starts at -1, so the first match sets it and later
                            // matches only move it earlier. Readings at times 500 then 300 leave
                            // it at 300.
                            if (alarm_time <= 0 || alarm_time > time)
                                alarm_time = time;

                            setSectionEvents(i, aRecord, t);
                        }
                        break;

                    case 2:
                        // 报警下限 低温 温度事件 次数+1
                        if (StringUtils.isTriggerActive(0, t.getSymbol(), temperature, t.getTemp())) {
                            t.setCount(t.getCount() + 1);

                            isAbnormal = true;
                            t.setTriggerAbnormal(true);

                            if (t.getTriggerPoint() == null || aRecord.getTemperature() < t.getTriggerPoint().getTemperature())
                                t.setTriggerPoint(aRecord);

                            if (alarm_time <= 0 || alarm_time > time)
                                alarm_time = time;

                            setSectionEvents(i, aRecord, t);

                        }
                        break;

                    case 3:
                        // 报警区间 在指定温度区间内超过指定时间
                        if (StringUtils.isTriggerActive(0, t.getSymbol_second(), temperature, t.getTemp_second())
                                && StringUtils.isTriggerActive(1, t.getSymbol(), temperature, t.getTemp())) {

                            t.setCount(t.getCount() + 1);

                            // count includes all matching readings so far, not only consecutive
                            // ones. With log_interval 5 and duration 12, the third match (15 > 12)
                            // raises the alarm, while the first two only count.
                            if (t.getCount() * log_interval > t.getDuration()) {
                                isAbnormal = true;
                                t.setTriggerAbnormal(true);

                                if (t.getTriggerPoint() == null || aRecord.getTemperature() < t.getTriggerPoint().getTemperature())
                                    t.setTriggerPoint(aRecord);

                                if (alarm_time <= 0 || alarm_time > time)
                                    alarm_time = time;
                            }

                            setSectionEvents(i, aRecord, t);

                        }
                        break;

                    case 0:
                        // 区间内只计数，不报警
                        if (StringUtils.isTriggerActive(0, t.getSymbol_second(), temperature, t.getTemp_second())
                                && StringUtils.isTriggerActive(1, t.getSymbol(), temperature, t.getTemp())) {
                            t.setCount(t.getCount() + 1);

                            setSectionEvents(i, aRecord, t);

                        }
                        break;

                    default:
                        break;

                }

            }


            // 平均值
            sum_temp += temperature;

            // mkt 计算
            expSum = expSum + Math.pow(Math.E, -(10000.000000000002 / (273.15f + temperature)));

            // 第一次循环初始化数据参数
            if (i == 0) {
                temp_highest = temperature;
                temp_lowest = temperature;
            } else {
                if (temp_highest < temperature)
                    temp_highest = temperature;

                if (temp_lowest > temperature)
                    temp_lowest = temperature;
            }


            // The record is appended only after the trigger loop, so setSectionEvents finds the
            // previous reading at index i - 1. This relies on all_data being empty when
            // process_data starts.
            all_data.add(aRecord);
        }

        // An empty list leaves average and mkt at -10000.
        if (temperatures.size() != 0) {
            average = sum_temp / temperatures.size();
            // 10000 is ΔH/R in kelvin. With every reading at 25 °C, expSum / n is e^(-10000 /
            // 298.15), so calculateMKT returns 298.15 − 273.15 = 25.
            mkt = calculateMKT(temperatures.size(), 10000.000000000002, expSum);
        }

    }

    /**
     * Tags the record with the trigger's section. It adds one section event when there is no
     * previous reading or the previous record has a different section index, so each run of
     * consecutive matches in one section counts once. When several triggers match one reading, the
     * record keeps the last trigger's section index.
     */
    private void setSectionEvents(int i, TemperatureRecord aRecord, ModuleProfileTrigger t) {
        aRecord.setSectionIndex(t.getSectionIndex());

        // 与前一条记录不在同一分区时，分区事件个数+1
        if (i == 0 || (i != 0 && all_data.get(i - 1).getSectionIndex() != aRecord.getSectionIndex())) {
            t.setSectionEvents(t.getSectionEvents() + 1);
        }
    }

    /**
     * Mean kinetic temperature: ΔH/R divided by minus the log of the mean exponential, converted
     * from kelvin to Celsius.
     */
    private float calculateMKT(int count, double deltaHOverR, double expSum) {
        return (float) (deltaHOverR / (-Math.log(expSum / count)) - 273.15f);
    }

    /**
     * -10000 marks statistics not yet computed and -1 marks no alarm. all_data is cleared only
     * here, so running the same instance again appends a second set of records.
     */
    private void resetData() {

        temp_highest = -10000;
        temp_lowest = -10000;
        mkt = -10000;
        average = -10000;
        alarm_time = -1;
        updateContent = false;
        all_data.clear();
        isAbnormal = false;
    }

    /**
     * profile content 更新 触发的类型参数
     */
    private void updateContent(ModuleProfileTrigger[] triggers) {
        // Replaces only the triggers array and keeps the other top-level keys. On a JSONException,
        // profile_content stays as it was, because it is reassigned only at the end.
        try {

            JSONObject object = new JSONObject(profile_content);

            JSONArray json_triggers = new JSONArray();

            for (int i = 0; i < triggers.length; i++) {

                JSONObject obj_trigger = new JSONObject();

                ModuleProfileTrigger t = triggers[i];
                switch (t.getType()) {
                    case 1:
                    case 2:
                        obj_trigger.put("duration", t.getDuration());
                        obj_trigger.put("symbol", t.getSymbol());
                        obj_trigger.put("temp", t.getTemp());

                        break;

                    case 3:
                        obj_trigger.put("duration", t.getDuration());
                        // falls through
                    case 0:
                        obj_trigger.put("symbol1", t.getSymbol());
                        obj_trigger.put("symbol2", t.getSymbol_second());
                        obj_trigger.put("temp1", t.getTemp());
                        obj_trigger.put("temp2", t.getTemp_second());

                        break;


                }

                TemperatureRecord trigger_point = triggers[i].getTriggerPoint();
                // triggered is written only when a trigger point was set. That happens for matched
                // type 1 and 2 triggers and for type 3 triggers past their duration, never for
                // type 0.
                if (trigger_point != null)
                    obj_trigger.put("triggered", trigger_point.getTemperature());

                obj_trigger.put("type", t.getType());
                obj_trigger.put("triggerAbnormal", t.isTriggerAbnormal() ? 1 : 0);
                obj_trigger.put("count", t.getCount());
                obj_trigger.put("section_events", t.getSectionEvents());

                json_triggers.put(i, obj_trigger);
            }

            object.put("triggers", json_triggers);

            profile_content = object.toString();

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public long getAlarm_time() {
        return alarm_time;
    }

    public ArrayList<TemperatureRecord> getAll_data() {
        return all_data;
    }

    public float getAverage() {
        return average;
    }

    public float getMkt() {
        return mkt;
    }

    public ModuleProfileTrigger[] getOrganizedTriggers() {
        return organizedTriggers;
    }

    public String getProfile_content() {
        return profile_content;
    }

    public float getTemp_highest() {
        return temp_highest;
    }

    public float getTemp_lowest() {
        return temp_lowest;
    }

    public ArrayList<ModuleTemperature> getTemperatures() {
        return temperatures;
    }

    public boolean isAbnormal() {
        return isAbnormal;
    }

    @Override
    public void run() {

        organizedTriggers = organizeTriggers();

        if (organizedTriggers.length > 0) {
            process_data(organizedTriggers);

            if (updateContent)
                updateContent(organizedTriggers);

            // Message 41 is sent in both branches, so a listener gets it even when no triggers
            // exist and the statistics remain at their sentinels.
            handler.sendEmptyMessage(41);
        } else
            handler.sendEmptyMessage(41);

    }

    /**
     * A type 3 trigger's count is multiplied by this value and compared with its duration. If it
     * is left at 0, the product is 0, so the alarm needs a duration below 0.
     */
    public void setLog_interval(float log_interval) {
        this.log_interval = log_interval;
    }

    public void setProfile_content(String profile_content) {
        this.profile_content = profile_content;
    }

    public void setSafe_temp_high(float safe_temp_high) {
        this.safe_temp_high = safe_temp_high;
    }

    public void setSafe_temp_low(float safe_temp_low) {
        this.safe_temp_low = safe_temp_low;
    }

    public void setTemperatures(ArrayList<ModuleTemperature> temperatures) {
        this.temperatures = temperatures;
    }

    public void setUpdateContent(boolean updateContent) {
        this.updateContent = updateContent;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Only summary values are written, and the Parcel constructor must read them in this same
        // order.
        dest.writeFloat(this.mkt);
        dest.writeFloat(this.temp_lowest);
        dest.writeFloat(this.temp_highest);
        dest.writeFloat(this.average);
        dest.writeByte(this.isAbnormal ? (byte) 1 : (byte) 0);
        dest.writeLong(this.alarm_time);
        dest.writeFloat(this.log_interval);
    }

    /**
     * Fields outside the parcel keep Java defaults, so temperatures, all_data, handler,
     * profile_content and organizedTriggers come back null.
     */
    protected TemperatureProcessor(Parcel in) {
        this.mkt = in.readFloat();
        this.temp_lowest = in.readFloat();
        this.temp_highest = in.readFloat();
        this.average = in.readFloat();
        this.isAbnormal = in.readByte() != 0;
        this.alarm_time = in.readLong();
        this.log_interval = in.readFloat();
    }

    public static final Creator<TemperatureProcessor> CREATOR = new Creator<TemperatureProcessor>() {
        @Override
        public TemperatureProcessor createFromParcel(Parcel source) {
            return new TemperatureProcessor(source);
        }

        @Override
        public TemperatureProcessor[] newArray(int size) {
            return new TemperatureProcessor[size];
        }
    };
}
