/*
 * Stores gateway-side tag data in SQLite: a devices table of registered tags, one table per tag
 * holding its temperature readings, and a shared event table, each with an upload flag so rows can
 * be sent upstream and then marked done. One instance, built from the application context, holds a
 * writable database and an optional shared scan location that is stamped onto new readings and
 * events. refreshDevices syncs the device list. It removes tables and rows for ids no longer
 * present, inserts or updates the rest, and gives each new tag a reading table whose trigger
 * copies every inserted reading into that tag's devices row. Pending rows are read where
 * upload_status is 0 and set to 1 by the mark methods; only some methods lock on the instance.
 */
package com.galnenor.iot.lilly.database;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteConstraintException;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.galnenor.iot.lilly.IoTApplication;
import com.galnenor.iot.lilly.data_module.EventInfo;
import com.galnenor.iot.lilly.data_module.GatewayModuleDevice;
import com.galnenor.iot.lilly.data_module.ModuleUser;
import com.galnenor.iot.lilly.data_module.MouduleSimple;
import com.galnenor.iot.lilly.data_module.TemperatureInfo;
import com.galnenor.iot.lilly.permission.LogUtils;

import java.util.ArrayList;
import java.util.TimeZone;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GatewayDBManager {
    private final String tag = "GatewayDBManager";
    private static GatewayDBManager instance;
    private SQLiteDatabase database;

    private String username;
    private int companyId;

    /**
     * Shared holder of the current location; it stays null until setScanLocation is called, and
     * readings and events read its value at insert or query time.
     */
    private AtomicReference<String> scanLocation;

    private GatewayDBManager(Context context) {
        ModuleUser moduleUser = IoTApplication.getUserInfo(context);
        if (moduleUser != null) {
            this.username = moduleUser.getUsername();
            this.companyId = moduleUser.getCompany_id();
        }
        LillyDatabaseHelper lillyDatabaseHelper = new LillyDatabaseHelper(context);
        this.database = lillyDatabaseHelper.getWritableDatabase();
    }

    /**
     * Lazily creates the single instance on the application context, so the long-lived object
     * never keeps an Activity alive. Later calls ignore the passed context and return the existing
     * instance.
     */
    public static GatewayDBManager getInstance(Context context) {
        context = context.getApplicationContext();
        if (instance == null) {
            instance = new GatewayDBManager(context);
        }
        return instance;
    }

    /**
     * Removes one tag entirely: its reading table, its devices row and its events. The id comes
     * from the "device_mac" key, and a missing key gives "". The DROP has no IF EXISTS, so if the
     * table is absent execSQL throws and neither delete runs.
     */
    @SuppressLint("Range")
    public void dropDeviceTable(JSONObject jsonObject) {
        if (jsonObject != null) {
            String device_mac = jsonObject.optString("device_mac");
            String dropSql = "DROP TABLE " + quoteIdentifier("table_tmpt_" + device_mac);
            database.execSQL(dropSql);
            deleteDevice(device_mac);
            deleteDeviceEvents(device_mac);
        }
    }

    private void deleteDevice(String device_mac) {
        database.delete("devices", "zenm_id= ?", new String[]{device_mac});
    }

    private void deleteDeviceEvents(String device_mac) {
        database.delete("table_event", "zenm_id= ?", new String[]{device_mac});
    }

    /**
     * Writes only the alarm counters of the matching devices row; other columns, including those
     * the reading trigger maintains, are left as they are. It logs the number of rows changed,
     * which is 0 when the id is unknown.
     */
    public void updateDeviceInfo(GatewayModuleDevice device) {
        ContentValues updateContent = new ContentValues();
        updateContent.put("alarm_times", device.getAlarm_times());
        updateContent.put("last_alarm_time", device.getLast_alarm_time());
        int updatedRows = database.update("devices", updateContent, "zenm_id = ?", new String[]{device.getDevice_mac()});
        Log.i(tag, "updateDeviceInfo: " + updatedRows);
    }

    /**
     * Stores the missed-scan count the caller has computed. The reading table's trigger sets this
     * column back to 0 on every insert for the tag.
     */
    public void updateMissScanTimes(GatewayModuleDevice device) {
        ContentValues updateContent = new ContentValues();
        updateContent.put("scan_missed_times", device.getScan_missed_times());
        int updatedRows = database.update("devices", updateContent, "zenm_id = ?", new String[]{device.getDevice_mac()});
        Log.i(tag, "updateDeviceMissScanTimes: " + updatedRows);
    }

    /**
     * Clears every event of one tag, whatever its upload_status, but leaves the device row and its
     * readings in place.
     */
    @SuppressLint("Range")
    public void deleteEventsForDevice(JSONObject jsonObject) {
        if (jsonObject != null) {
            String device_mac = jsonObject.optString("device_mac");
            int delete = database.delete("table_event",
                    "zenm_id = ? ", new String[]{device_mac});
            Log.i(tag, "deleteEventInfo: TABLE_EVENT= " + delete);
        }
    }

    /**
     * For each old id not in keep_devices, deletes its devices row and events and then drops its
     * reading table. IF EXISTS makes the drop a no-op for ids that never got a table. Example: old
     * [A, B, C] with keep [B] removes A and C.
     */
    @SuppressLint("Range")
    public void dropStaleDevices(ArrayList<String> old_devices, ArrayList<String> keep_devices) {
        if (old_devices != null && old_devices.size() > 0) {
            for (String device : old_devices) {
                // A null keep_devices keeps none, so every id in old_devices is removed.
                if (keep_devices == null || !keep_devices.contains(device)) {
                    deleteDevice(device);
                    deleteDeviceEvents(device);
                    String dropSql = "DROP TABLE IF EXISTS " + quoteIdentifier("table_tmpt_" + device);
                    database.execSQL(dropSql);
                }
            }
        }
    }

    /**
     * Returns every zenm_id in devices, or null rather than an empty list when there are none.
     * Callers must treat null as "no devices".
     */
    @SuppressLint("Range")
    private ArrayList<String> getDeviceIds() {
        ArrayList<String> devices = null;
        Cursor cursor = database.query("devices",
                new String[]{"zenm_id"},
                null,
                null,
                null,
                null,
                null);
        if (cursor != null && cursor.getCount() > 0) {
            devices = new ArrayList<>();
            while (cursor.moveToNext()) {
                devices.add(cursor.getString(0));
            }
            cursor.close();
        } else if (cursor != null) {
            cursor.close();
        }
        return devices;
    }

    /**
     * Makes devices match the given list. All stored ids missing from the list are removed first,
     * so an empty list removes every device. Each listed tag is then inserted with
     * CONFLICT_IGNORE. A new row, with rowId greater than 0, gets its reading table created. An
     * existing id returns -1 and is updated instead, which also resets added_time to now. Returns
     * false only when a constraint exception escapes.
     */
    public boolean refreshDevices(ArrayList<MouduleSimple> devices, String bind_monitor_sn) {
        try {
            ArrayList<String> deviceIds = new ArrayList<>();
            for (int i = 0; i < devices.size(); i++) {
                deviceIds.add(devices.get(i).getDevice_id());
            }
            // getDeviceIds returns null on an empty table, and dropStaleDevices then does nothing.
            dropStaleDevices(getDeviceIds(), deviceIds);
            if (devices.size() > 0) {
                ContentValues contentValues;
                for (MouduleSimple device : devices) {
                    contentValues = new ContentValues();
                    contentValues.put("zenm_id", device.getDevice_id());
                    contentValues.put("temperature_low", device.getLow_temp());
                    contentValues.put("temperature_high", device.getHigh_temp());
                    contentValues.put("added_time", System.currentTimeMillis());
                    contentValues.put("bind_monitor_sn", bind_monitor_sn);
                    // The reading table is created only on first insert, so a tag whose row
                    // already exists is assumed to have its table from an earlier refresh.
                    long rowId = database.insertWithOnConflict("devices", null, contentValues, SQLiteDatabase.CONFLICT_IGNORE);
                    if (rowId > 0) {
                        Log.i(tag, "refreshDevices: ");
                        LogUtils.logDeviceDebug("网关首页 insert数据库");
                        createTempTable(device.getDevice_id());
                    } else {
                        String[] selectArgs = {String.valueOf(device.getDevice_id())};
                        database.update("devices",contentValues,"zenm_id=?" ,selectArgs);
                        LogUtils.logDeviceDebug("网关首页 update数据库");
                    }
                }
            }
            return true;
        } catch (SQLiteConstraintException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Keeps the caller's reference itself, so later changes made through it are seen by the next
     * insert or query.
     */
    public void setScanLocation(AtomicReference<String> curr_location) {
        this.scanLocation = curr_location;
    }


    /**
     * Loads all devices, oldest added_time first. Unlike getDeviceIds, it returns an empty list,
     * not null, when there are no rows.
     */
    @SuppressLint("Range")
    public ArrayList<GatewayModuleDevice> getDevices() {
        ArrayList<GatewayModuleDevice> devices = null;
        Cursor cursor = database.query("devices",
                null,
                null,
                null,
                null,
                null, "added_time ASC");
        if (cursor != null) {
            devices = new ArrayList<>();
            while (cursor.moveToNext()) {
                GatewayModuleDevice device = readDevice(cursor);
                devices.add(device);
            }
            cursor.close();
        }
        return devices;
    }

    /**
     * Returns the first row matching the id, or null when none matches.
     */
    @SuppressLint("Range")
    public GatewayModuleDevice getDevice(String zenm_id) {
        GatewayModuleDevice device = null;
        Cursor cursor = database.query("devices",
                null,
                "zenm_id = ? ",
                new String[]{zenm_id},
                null,
                null, null);
        if (cursor != null && cursor.moveToNext()) {
            device = readDevice(cursor);
            cursor.close();
        } else if (cursor != null) {
            cursor.close();
        }
        return device;
    }

    /**
     * Maps the cursor's current row to a device. The thresholds are joined as "low=high", so a low
     * of 2.0 and a high of 8.0 give "2.0=8.0". The cursor must already be positioned on a row.
     */
    @SuppressLint("Range")
    private GatewayModuleDevice readDevice(Cursor cursor) {
        GatewayModuleDevice device = new GatewayModuleDevice(
                cursor.getString(cursor.getColumnIndex("zenm_id")),
                cursor.getLong(cursor.getColumnIndex("added_time")));
        device.setAlarm_times(cursor.getInt(cursor.getColumnIndex("alarm_times")));
        device.setLast_alarm_time(cursor.getLong(cursor.getColumnIndex("last_alarm_time")));
        device.setLast_scan_time(cursor.getLong(cursor.getColumnIndex("last_scan_time")));
        device.setCurr_temperature(cursor.getFloat(cursor.getColumnIndex("curr_temperature")));
        device.setCurr_battery(cursor.getInt(cursor.getColumnIndex("curr_battery")));
        device.setCurr_rssi(cursor.getInt(cursor.getColumnIndex("curr_rssi")));
        device.setScan_missed_times(cursor.getInt(cursor.getColumnIndex("scan_missed_times")));
        StringBuilder builder = new StringBuilder();
        device.setTemp_content(builder.append(cursor.getFloat(cursor.getColumnIndex("temperature_low"))).append("=")
                .append(cursor.getFloat(cursor.getColumnIndex("temperature_high"))).toString());
        return device;
    }

    /**
     * Adds one reading to the tag's own table with upload_status 0, after stamping it with the
     * current shared location if one is set. The insert fires the trigger that copies battery,
     * temperature, rssi and scan_time into devices and resets scan_missed_times. A repeat of the
     * same zenm_id and scan_time breaks the unique index, and a missing table makes the insert
     * fail. Both raise an exception that is caught here, so the method returns false.
     */
    public boolean insertTemperature(TemperatureInfo temperatureInfo) {
        if (scanLocation != null) {
            temperatureInfo.setScanLocation(scanLocation.get());
        }
        boolean insertSuccessed = false;
        try {
            // Serializes inserts with the other methods that lock on the instance, such as
            // getUnuploadedTemperatures and deleteTemperature.
            synchronized (this) {
                ContentValues contentValues = new ContentValues();
                contentValues.put("zenm_id", temperatureInfo.getMmcID());
                contentValues.put("scan_time", temperatureInfo.getScanTime());
                contentValues.put("temperature", temperatureInfo.getCurrTemp());
                contentValues.put("battery", temperatureInfo.getBattery());
                contentValues.put("rssi", temperatureInfo.getCurrRssi());
                contentValues.put("scan_location", temperatureInfo.getScanLocation());
                contentValues.put("upload_status", 0);
                long rowId = database.insertWithOnConflict(quoteIdentifier("table_tmpt_" + temperatureInfo.getMmcID()), null, contentValues, SQLiteDatabase.CONFLICT_NONE);
                if (rowId > 0) {
                    insertSuccessed = true;
                }
            }
        } catch (Exception e) {
            Log.e(tag, "addTemperatureInfo--Exception: " + temperatureInfo.toString());
            e.printStackTrace();
        }
        return insertSuccessed;
    }

    /**
     * Records an event with upload_status 0 and, only if the insert succeeds, copies the device's
     * alarm counters into devices. A failed insert returns false and leaves the device row
     * unchanged.
     */
    public boolean insertEvent(GatewayModuleDevice device, EventInfo eventInfo) {
        if (scanLocation != null) {
            eventInfo.setScanLocation(scanLocation.get());
        }
        ContentValues contentValues = new ContentValues();
        contentValues.put("zenm_id", eventInfo.getMmcID());
        contentValues.put("scan_time", eventInfo.getScanTime());
        contentValues.put("event_type", eventInfo.getEventType());
        contentValues.put("scan_location", eventInfo.getScanLocation());
        contentValues.put("upload_status", 0);
        long eventId = database.insert("table_event", null, contentValues);
        if (eventId > 0) {
            //更新设备状态
            updateDeviceInfo(device);
            return true;
        }
        return false;
    }

    /**
     * Lists pending events, oldest first, each as device_mac plus time in whole seconds. It
     * returns null only if the query yields no cursor. If a JSONException occurs, the array is
     * returned with the entries added so far.
     */
    @SuppressLint("Range")
    public JSONArray getUnuploadedEvents() {
        JSONArray array = null;
        Cursor cursor = null;
        try {
            cursor = database.query("table_event",
                    null,
                    "upload_status = ? ",
                    new String[]{"0"},
                    null,
                    null,
                    "scan_time ASC");
            if (cursor != null) {
                array = new JSONArray();
                while (cursor.moveToNext()) {
                    JSONObject object = new JSONObject();
                    object.put("device_mac", cursor.getString(cursor.getColumnIndex("zenm_id")));
                    // Stored scan_time is divided by 1000 with truncation, so 1700000000999
                    // becomes 1700000000.
                    object.put("time", toSeconds(cursor.getLong(cursor.getColumnIndex("scan_time"))));
                    array.put(object);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return array;
    }

    /**
     * Flags one event as uploaded by exact match on id, stored scan_time and event type. These
     * come from "device_mac", "raw_scan_time" and "event", and missing keys fall back to "" and 0.
     * The time must be the raw stored value, not the seconds value that getUnuploadedEvents emits.
     */
    @SuppressLint("Range")
    public void markEventUploaded(JSONObject jsonObject) {
        if (jsonObject != null) {
            String zenmID = jsonObject.optString("device_mac");
            long scanTime = jsonObject.optLong("raw_scan_time");
            int event_type = jsonObject.optInt("event");

            ContentValues updateContent = new ContentValues();
            updateContent.put("upload_status", 1);
            int updatedRows = database.update("table_event",
                    updateContent,
                    "zenm_id = ? AND scan_time = ? AND event_type = ?",
                    new String[]{zenmID, String.valueOf(scanTime), String.valueOf(event_type)});
            Log.i(tag, "updateEventUploadInfo: " + updatedRows);
        }
    }

    /**
     * Flags every pending event as uploaded in one update, whichever device it belongs to. Any
     * error is printed and not passed on.
     */
    @SuppressLint("Range")
    public void markEventsUploaded() {
        synchronized (this) {
            try {
                ContentValues contentValues = new ContentValues();
                contentValues.put("upload_status", 1);
                database.update("table_event",
                        contentValues,
                        "upload_status = ? ",
                        new String[]{"0"});
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    // Creates the per-device temperature table, its unique index and the trigger that mirrors the latest reading into devices
    private void createTempTable(String device_id) {
        // The device id goes into a quoted identifier, so ids with characters that are not allowed
        // in bare SQL names still form valid table, index and trigger names.
        String tableName = quoteIdentifier("table_tmpt_" + device_id);
        String CREATE_TEMP_TABLE = "CREATE TABLE IF NOT EXISTS " + tableName + " (tmpt_index INTEGER PRIMARY KEY AUTOINCREMENT,zenm_id varchar(15) not null,battery int DEFAULT 0,temperature float DEFAULT 0.0,scan_time long DEFAULT 0,scan_location varchar,upload_status int DEFAULT 0,rssi int DEFAULT 0)";
        String CREATE_UNIQUE_INDEX = "CREATE UNIQUE INDEX IF NOT EXISTS " + quoteIdentifier("temp_index_" + device_id) + " ON " + tableName + "(zenm_id,scan_time)";
        String CREATE_STATUS_TRIGGER = "CREATE TRIGGER IF NOT EXISTS " + quoteIdentifier("device_status_trigger_" + device_id) + " AFTER INSERT ON " + tableName + " BEGIN UPDATE devices SET curr_battery = NEW.battery,curr_temperature= NEW.temperature,curr_rssi= NEW.rssi,last_scan_time= NEW.scan_time,scan_missed_times= 0 WHERE devices.zenm_id = NEW.zenm_id; END";
        // The table must exist before the index and trigger that refer to it. IF NOT EXISTS makes
        // repeated calls harmless.
        database.execSQL(CREATE_TEMP_TABLE);
        database.execSQL(CREATE_UNIQUE_INDEX);
        database.execSQL(CREATE_STATUS_TRIGGER);
    }

    /**
     * Wraps the name in double quotes and doubles any inner quote, so a"b becomes "a""b", as
     * SQLite expects for identifiers.
     */
    private static String quoteIdentifier(String name) {
        return "\"" + name.replace("\"", "\"\"") + "\"";
    }

    /**
     * Converts milliseconds to whole seconds by integer division.
     */
    private long toSeconds(long time) {
        return time / 1000;
    }

    private long toLocalSeconds(long time) {
        long offset = TimeZone.getDefault().getOffset(System.currentTimeMillis());
        return time - offset / 1000;
    }

    /**
     * When no location has been set, it returns a new empty reference that is not stored. Setting
     * a value on that reference does not affect this manager.
     */
    public AtomicReference<String> getScanLocation() {
        return scanLocation == null ? new AtomicReference<>() : scanLocation;
    }

    /**
     * Collects pending readings across all devices, up to count per device rather than in total.
     * So three devices with count 50 can yield 150 entries. It returns null when there are no
     * devices and an empty array when devices exist but nothing is pending. The location comes
     * from the shared reference at query time, not from the stored scan_location column. A failure
     * on one device's table is logged, and the loop moves on to the next device.
     */
    @SuppressLint("Range")
    public JSONArray getUnuploadedTemperatures(String gateway, int count) {
        synchronized (this) {
            JSONArray jArrayTemp = null;
            ArrayList<String> devices = getDeviceIds();
            if (devices == null) return null;
            for (String device_id : devices) {
                Cursor cursor = null;
                try {
                    cursor = database.query(quoteIdentifier("table_tmpt_" + device_id),
                            null,
                            "upload_status = ? ",
                            new String[]{"0"},
                            null,
                            null,
                            "scan_time ASC");
                    if (jArrayTemp == null)
                        jArrayTemp = new JSONArray();
                    int i = 0;
                    // moveToNext is checked before the limit, so the cursor may step one row past
                    // the last one used; that row is not read.
                    while (cursor != null && cursor.moveToNext() && i < count) {
                        i++;
                        JSONObject tempObj = new JSONObject();
                        // The row's tmpt_index is sent as "rd", and together with tag_id it is
                        // what deleteTemperature needs to remove the row later.
                        tempObj.put("rd", cursor.getInt(cursor.getColumnIndex("tmpt_index")));
                        tempObj.put("gw_mac", gateway);
                        tempObj.put("temperature", cursor.getFloat(cursor.getColumnIndex("temperature")));
                        tempObj.put("time", toLocalSeconds(cursor.getLong(cursor.getColumnIndex("scan_time"))));
                        tempObj.put("tag_id", cursor.getString(cursor.getColumnIndex("zenm_id")));
                        tempObj.put("rssi", cursor.getInt(cursor.getColumnIndex("rssi")));
                        tempObj.put("battery", cursor.getInt(cursor.getColumnIndex("battery")));
                        if (scanLocation != null) {
                            tempObj.put("location", scanLocation.get());
                        } else {
                            Log.e("HQQ","网关查询温度数据库没有GPS坐标");
                            tempObj.put("location", "");
                        }
                        jArrayTemp.put(tempObj);
                    }
                } catch (Exception e) {
                    Log.e("HQQ","网关查询温度数据库异常"+e.getLocalizedMessage());
                    e.printStackTrace();
                }

                if (cursor != null) {
                    cursor.close();
                }
            }

            if (jArrayTemp != null){
                Log.e("HQQ","网关查询温度数据库为: "+jArrayTemp.length()+"条");
            }else {
                Log.e("HQQ","网关查询温度数据库为空");
            }
            return jArrayTemp;
        }

    }

    /**
     * Flags one reading as uploaded. The device id, taken from the "d" key, chooses both the table
     * and the zenm_id match. Rows match by exact stored scan_time from "raw_scan_time". A missing
     * table makes update throw, because this method has no catch.
     */
    @SuppressLint("Range")
    public void markTemperatureUploaded(JSONObject jsonObject) {
        if (jsonObject != null) {
            String device_mac = jsonObject.optString("d");
            long scanTime = jsonObject.optLong("raw_scan_time");

            ContentValues updateContent = new ContentValues();
            updateContent.put("upload_status", 1);
            int updatedRows = database.update(quoteIdentifier("table_tmpt_" + device_mac),
                    updateContent,
                    "zenm_id = ? AND scan_time=?",
                    new String[]{device_mac, String.valueOf(scanTime)});
            Log.i(tag, "updateTempUploadInfo: " + updatedRows);
        }
    }

    /**
     * The device id selects both the table and the zenm_id match, and errors are only printed.
     */
    public void deleteTemperature(int temp_index, String device_id) {
        synchronized (this) {
            try {
                ContentValues updateList = new ContentValues();
                updateList.put("upload_status", 1);
                // The row is removed outright rather than flagged, and it is found by its
                // tmpt_index within that device's table.
                database.delete(quoteIdentifier("table_tmpt_" + device_id),
                        "zenm_id = ? AND tmpt_index=?",
                        new String[]{device_id, temp_index + ""});
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
