/*
 * Stores and reads orders, tag readings and tag descriptions in one SQLite database, which db()
 * opens lazily. Every order query adds company_id = company() to its selection, and orderValues
 * stamps the current user's account and company on each write, so the rows a call sees depend on
 * the last initForUser. orderValues and readOrder map ModuleOrder fields to columns and back, with
 * dates as milliseconds and number arrays as comma-joined text. Readings are keyed only by tag and
 * courier number, so a sent record and a received record of the same tag share them.
 */
package com.galnenor.iot.lilly.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.galnenor.iot.lilly.IoTApplication;
import com.galnenor.iot.lilly.data_module.ModuleDevice;
import com.galnenor.iot.lilly.data_module.ModuleOrder;
import com.galnenor.iot.lilly.data_module.ModuleTemperature;
import com.galnenor.iot.lilly.data_module.ModuleUser;

import java.util.ArrayList;
import java.util.Date;

/**
 * Singleton over LillyDatabaseHelper's record, temperature and device tables: the orders this
 * phone sent (operate 1) and received (operate 2), the readings downloaded from their tags, and
 * the tags the server described. Records belong to the logged-in user's company: every order read
 * and write is limited to its company_id, and writes stamp its account_name. Times are stored in
 * milliseconds.
 */
public class OrderDatabase {
    /**
     * Guarded by the class lock that getInstance holds.
     */
    private static OrderDatabase instance;

    /**
     * The application context, used to open the helper and to tell whether this instance belongs
     * to the current application.
     */
    private final Context context;
    /**
     * helper and database are null until the first db() call and again after close(); db() reopens
     * both on demand.
     */
    private LillyDatabaseHelper helper;
    private SQLiteDatabase database;

    /**
     * Set by initForUser and written into account_name by orderValues; no read filters on it.
     */
    private String accountName;
    /**
     * Limits every order read and write; it is 0 when no user is saved.
     */
    private int companyId;

    private OrderDatabase(Context context) {
        this.context = context;
        // Loads the user at construction, so the first queries already use that user's company.
        initForUser(context);
    }

    /**
     * Keeps the application context. A new application (as each test run starts one) gets a new
     * instance over its own database.
     */
    public static synchronized OrderDatabase getInstance(Context context) {
        // Reducing to the application context keeps the singleton from holding an activity, and it
        // makes the identity check below compare like with like.
        context = context.getApplicationContext();
        if (instance == null || instance.context != context) {
            instance = new OrderDatabase(context);
        }
        return instance;
    }

    /**
     * Takes the saved user's account and company for the records read and written from now on.
     * Called after login; with no saved user the company is 0.
     */
    public synchronized void initForUser(Context context) {
        // Re-reading the saved user moves every later query to the new user's company, for example
        // after a logout and another login; the open database itself is left as it is.
        ModuleUser user = IoTApplication.getUserInfo(context);
        if (user != null) {
            accountName = user.getUsername();
            companyId = user.getCompany_id();
        } else {
            accountName = null;
            companyId = 0;
        }
    }

    /**
     * Closes the database. A later call opens it again.
     */
    public synchronized void close() {
        // Covers a close() that comes before any db() call, when no helper exists yet.
        if (helper != null) {
            helper.close();
        }
        helper = null;
        database = null;
    }

    private synchronized SQLiteDatabase db() {
        // Reopens when close() has cleared database or when the connection was closed elsewhere; a
        // new helper is made each time.
        if (database == null || !database.isOpen()) {
            helper = new LillyDatabaseHelper(context);
            database = helper.getWritableDatabase();
        }
        return database;
    }

    private String company() {
        // Selection arguments are strings. With no saved user this is "0", so only rows stored
        // with company 0 match.
        return String.valueOf(companyId);
    }

    // ---------------------------------------------------------------- orders

    /**
     * The order of this company with that operate, tag and courier number, or null.
     */
    public ModuleOrder getOrder(int operate, String mac, String number) {
        // All four keys must match. If several rows match, only the first one read is returned.
        Cursor cursor = db().query("record", null,
                "operate = ? AND mmc_id = ? AND express_id = ? AND company_id = ?",
                new String[]{String.valueOf(operate), mac, number, company()}, null, null, null);
        try {
            // moveToFirst is false on an empty result, which gives null; finally closes the cursor
            // on both paths and also when readOrder throws.
            return cursor.moveToFirst() ? readOrder(cursor) : null;
        } finally {
            cursor.close();
        }
    }

    public boolean orderExists(int operate, String mac, String number) {
        // Counts rows with the same selection as getOrder; any count above 0 gives true.
        return DatabaseUtils.queryNumEntries(db(), "record",
                "operate = ? AND mmc_id = ? AND express_id = ? AND company_id = ?",
                new String[]{String.valueOf(operate), mac, number, company()}) > 0;
    }

    /**
     * The new row id, or -1 when a record with the same operate, tag and number exists (or the
     * order has no start time).
     */
    public long insertOrder(ModuleOrder order) {
        // insert reports a failure as -1 instead of throwing, so callers must test the return
        // value.
        return db().insert("record", null, orderValues(order));
    }

    /**
     * Rewrites the record with the order's tag and courier number, whatever its operate, and gives
     * it the order's operate: receiving an order on the phone that sent it turns the sent record
     * into the received one. Fields the order does not hold (null) keep their stored value, and
     * an order without an operate holds only its texts: page two's reply updates each container's
     * record from the courier-level order, which carries the number, the contacts, the tag and the
     * server id, so the container's own goods, range, interval and delay stay. Returns the rows
     * changed, or -1 when that would clash with another record.
     */
    public long updateOrder(ModuleOrder order) {
        // Starts from the full column map and drops entries below, so a column is written only
        // when the order holds it.
        ContentValues values = orderValues(order);
        // Iterates a copy of the keys, because values.remove would otherwise change the set being
        // iterated.
        for (String column : new ArrayList<>(values.keySet())) {
            Object value = values.get(column);
            // Example: an order with operate 0, number "N1" and no goods keeps its non-null
            // strings, such as express_id and mmc_id. It loses operate, out_of_temp, company_id
            // and the other numbers, and loses goods_name because it is null. The stored operate
            // and range therefore stay. With any other operate, out_of_temp is always written,
            // since it is never null.
            if (value == null || (order.getOperate() == 0 && !(value instanceof String))) {
                values.remove(column);
            }
        }
        try {
            // The selection leaves out operate, so one call reaches the record whatever its
            // current operate; company_id keeps the update inside the current company.
            return db().update("record", values,
                    "mmc_id = ? AND express_id = ? AND company_id = ?",
                    new String[]{order.getMac(), order.getNumber(), company()});
        } catch (SQLException e) {
            e.printStackTrace();
            return -1;
        }
    }

    /**
     * Updates the order's record when one with its operate exists, else inserts it. Returns what
     * updateOrder or insertOrder returns, so above 0 means saved.
     */
    public long saveOrder(ModuleOrder order) {
        // This check includes operate, while updateOrder matches on tag and number alone; an order
        // whose tag and number are stored under another operate goes to insertOrder instead.
        if (orderExists(order.getOperate(), order.getMac(), order.getNumber())) {
            return updateOrder(order);
        }
        return insertOrder(order);
    }

    /**
     * Marks the order's record as committed to the server, with the order's server id and the
     * current time. Returns the rows changed.
     */
    public int markCommitted(ModuleOrder order) {
        ContentValues values = new ContentValues();
        // 1 is the value getUncommittedOrders excludes, so a marked record leaves that list.
        values.put("commit_state_", 1);
        values.put("server_id", order.getOrder_id());
        // The phone's clock at the time of marking, in milliseconds like the other times.
        values.put("commit_time", System.currentTimeMillis());
        // The selection includes operate, so a sent record with the same tag and number is not
        // marked.
        return db().update("record", values,
                "operate = ? AND mmc_id = ? AND express_id = ? AND company_id = ?",
                new String[]{String.valueOf(order.getOperate()), order.getMac(), order.getNumber(), company()});
    }

    /**
     * Sets the operate of the record with that tag and number. Returns the rows changed, or -1
     * when that would clash with another record.
     */
    public int updateOperate(int operate, String mac, String number) {
        ContentValues values = new ContentValues();
        values.put("operate", operate);
        try {
            // Without operate in the selection, every record of that tag and number in the company
            // gets the new operate; a clash throws and is caught below.
            return db().update("record", values, "mmc_id = ? AND express_id = ? AND company_id = ?",
                    new String[]{mac, number, company()});
        } catch (SQLException e) {
            e.printStackTrace();
            return -1;
        }
    }

    /**
     * Deletes the record, and the readings of that tag and number once no record uses them.
     * Returns the records deleted.
     */
    public int deleteOrder(String number, String mac, int operate) {
        SQLiteDatabase db = db();
        // Both deletes commit together or not at all.
        db.beginTransaction();
        try {
            int rows = db.delete("record", "operate = ? AND mmc_id = ? AND express_id = ? AND company_id = ?",
                    new String[]{String.valueOf(operate), mac, number, company()});
            // Readings carry no operate or company, so they are removed only when no record of any
            // operate or company still has this tag and number. Deleting the sent record therefore
            // keeps them for the received one.
            db.delete("temperature", "mmc_id = ? AND express_id = ? AND NOT EXISTS (SELECT 1 FROM record"
                            + " WHERE record.mmc_id = temperature.mmc_id AND record.express_id = temperature.express_id)",
                    new String[]{mac, number});
            db.setTransactionSuccessful();
            // Counts records only; removed readings are not included.
            return rows;
        } finally {
            // If setTransactionSuccessful was not reached, for example because a delete threw,
            // endTransaction rolls both deletes back.
            db.endTransaction();
        }
    }

    /**
     * All of the company's records, newest start first.
     */
    public ArrayList<ModuleOrder> getOrders() {
        return queryOrders("company_id = ?", new String[]{company()});
    }

    /**
     * The received records, whose readings can be exported.
     */
    public ArrayList<ModuleOrder> getLogOrders() {
        // operate 2 marks a received record.
        return queryOrders("operate = 2 AND company_id = ?", new String[]{company()});
    }

    /**
     * The received records not yet committed to the server.
     */
    public ArrayList<ModuleOrder> getUncommittedOrders() {
        return queryOrders("operate = 2 AND commit_state_ != 1 AND company_id = ?", new String[]{company()});
    }

    /**
     * Records whose courier number, order numbers, tag, container or goods name contain text.
     */
    public ArrayList<ModuleOrder> searchOrders(String text) {
        // A % or _ inside text also acts as a LIKE wildcard. With empty text the pattern is "%%",
        // which matches any non-null value.
        String like = "%" + text + "%";
        return queryOrders("(express_id LIKE ? OR multiple_order_number LIKE ? OR mmc_id LIKE ?"
                        + " OR container_id LIKE ? OR goods_name LIKE ?) AND company_id = ?",
                new String[]{like, like, like, like, like, company()});
    }

    private ArrayList<ModuleOrder> queryOrders(String selection, String[] args) {
        ArrayList<ModuleOrder> orders = new ArrayList<>();
        // Newest start first; records with a null start_time come last, because SQLite sorts NULL
        // as the lowest value.
        Cursor cursor = db().query("record", null, selection, args, null, null, "start_time DESC");
        try {
            // moveToNext starts before the first row, so the loop reads every row, and reads none
            // on an empty result.
            while (cursor.moveToNext()) {
                orders.add(readOrder(cursor));
            }
        } finally {
            cursor.close();
        }
        return orders;
    }

    /**
     * The number of the company's records whose readings left the safe range, that is the orders
     * whose goods are not usable.
     */
    public int getOutOfRangeCount() {
        return (int) DatabaseUtils.queryNumEntries(db(), "record", "out_of_temp = 1 AND company_id = ?",
                new String[]{company()});
    }

    public long getRecordCount() {
        // Counts all of the company's records, both sent and received.
        return DatabaseUtils.queryNumEntries(db(), "record", "company_id = ?", new String[]{company()});
    }

    /**
     * The number of the company's sent records, the orders whose start time can be reset.
     */
    public long getCacheSize() {
        return DatabaseUtils.queryNumEntries(db(), "record", "operate = 1 AND company_id = ?",
                new String[]{company()});
    }

    private ContentValues orderValues(ModuleOrder order) {
        ContentValues values = new ContentValues();
        values.put("operate", order.getOperate());
        // Dates become milliseconds since the epoch. A null date stays null, which updateOrder
        // then leaves unwritten.
        values.put("start_time", order.getStart_time() == null ? null : order.getStart_time().getTime());
        values.put("end_time", order.getEnd_time() == null ? null : order.getEnd_time().getTime());
        values.put("express_id", order.getNumber());
        values.put("container_id", order.getTraynumber());
        values.put("multiple_order_number", join(order.getOrderNumbers()));
        values.put("multiple_order_id", join(order.getOrderIDs()));
        values.put("mmc_id", order.getMac());
        // Stored as 1 or 0; readOrder turns 1 back into true and any other value into false.
        values.put("out_of_temp", order.is_abnormal() ? 1 : 0);
        values.put("safe_temp_high", order.getHigh_temp());
        values.put("safe_temp_low", order.getLow_temp());
        values.put("profile_version", order.getVersion());
        values.put("reset_start_times", order.getReset_start_times());
        values.put("profile_content", order.getContent());
        values.put("record_size", order.getDataSize());
        values.put("server_id", order.getOrder_id());
        values.put("commit_state_", order.getCommit_state());
        values.put("temp_on_connect", order.getConn_temp());
        values.put("send_battery_level", order.getBattery_level());
        values.put("send_location", order.getSend_coordinate());
        values.put("receive_location", order.getReceive_coordinate());
        // account_name and company_id come from the current user, not from the order. insertOrder
        // always stores them, while updateOrder drops company_id when operate is 0 and drops
        // either one when it is null.
        values.put("account_name", accountName);
        values.put("goods_name", order.getGood_type());
        values.put("company_id", companyId);
        values.put("receiver_name", order.getClient_id());
        values.put("receiver_address", order.getCompany_address());
        values.put("receiver_contacts", order.getContact_id());
        values.put("receiver_phone", order.getContact_number());
        values.put("device_type", order.getModel_num());
        values.put("software_ware", order.getSoftware_ver());
        values.put("record_interval", order.getRecord_interval());
        values.put("record_delayed", order.getDelayed());
        return values;
    }

    /**
     * Reads by column name, so the column order in the table does not matter;
     * getColumnIndexOrThrow throws IllegalArgumentException for a missing column.
     */
    private ModuleOrder readOrder(Cursor cursor) {
        ModuleOrder order = new ModuleOrder();
        order.setOperate(cursor.getInt(cursor.getColumnIndexOrThrow("operate")));
        order.setStart_time(readDate(cursor, "start_time"));
        order.setEnd_time(readDate(cursor, "end_time"));
        order.setNumber(cursor.getString(cursor.getColumnIndexOrThrow("express_id")));
        order.setTraynumber(cursor.getString(cursor.getColumnIndexOrThrow("container_id")));
        order.setOrderNumbers(split(cursor.getString(cursor.getColumnIndexOrThrow("multiple_order_number"))));
        order.setOrderIDs(split(cursor.getString(cursor.getColumnIndexOrThrow("multiple_order_id"))));
        order.setMac(cursor.getString(cursor.getColumnIndexOrThrow("mmc_id")));
        order.setIs_abnormal(cursor.getInt(cursor.getColumnIndexOrThrow("out_of_temp")) == 1);
        order.setHigh_temp(cursor.getFloat(cursor.getColumnIndexOrThrow("safe_temp_high")));
        order.setLow_temp(cursor.getFloat(cursor.getColumnIndexOrThrow("safe_temp_low")));
        order.setVersion(cursor.getInt(cursor.getColumnIndexOrThrow("profile_version")));
        order.setReset_start_times(cursor.getInt(cursor.getColumnIndexOrThrow("reset_start_times")));
        order.setContent(cursor.getString(cursor.getColumnIndexOrThrow("profile_content")));
        order.setDataSize(cursor.getInt(cursor.getColumnIndexOrThrow("record_size")));
        order.setOrder_id(cursor.getString(cursor.getColumnIndexOrThrow("server_id")));
        order.setCommit_state(cursor.getInt(cursor.getColumnIndexOrThrow("commit_state_")));
        order.setConn_temp(cursor.getFloat(cursor.getColumnIndexOrThrow("temp_on_connect")));
        order.setBattery_level(cursor.getInt(cursor.getColumnIndexOrThrow("send_battery_level")));
        order.setSend_coordinate(cursor.getString(cursor.getColumnIndexOrThrow("send_location")));
        order.setReceive_coordinate(cursor.getString(cursor.getColumnIndexOrThrow("receive_location")));
        order.setGood_type(cursor.getString(cursor.getColumnIndexOrThrow("goods_name")));
        order.setClient_id(cursor.getString(cursor.getColumnIndexOrThrow("receiver_name")));
        order.setCompany_address(cursor.getString(cursor.getColumnIndexOrThrow("receiver_address")));
        order.setContact_id(cursor.getString(cursor.getColumnIndexOrThrow("receiver_contacts")));
        order.setContact_number(cursor.getString(cursor.getColumnIndexOrThrow("receiver_phone")));
        order.setModel_num(cursor.getString(cursor.getColumnIndexOrThrow("device_type")));
        order.setSoftware_ver(cursor.getString(cursor.getColumnIndexOrThrow("software_ware")));
        order.setRecord_interval(cursor.getFloat(cursor.getColumnIndexOrThrow("record_interval")));
        order.setDelayed(cursor.getInt(cursor.getColumnIndexOrThrow("record_delayed")));
        return order;
    }

    private static Date readDate(Cursor cursor, String column) {
        int index = cursor.getColumnIndexOrThrow(column);
        // A NULL column gives a null Date rather than the epoch.
        return cursor.isNull(index) ? null : new Date(cursor.getLong(index));
    }

    /**
     * Order numbers and ids are kept comma-separated; null or empty arrays as null.
     */
    private static String join(String[] values) {
        // Example: {"A12", "B7"} is stored as "A12,B7". An empty array is stored as null, so it
        // reads back as null rather than as an empty array.
        return values == null || values.length == 0 ? null : TextUtils.join(",", values);
    }

    private static String[] split(String value) {
        // Example: "A12,B7" reads back as {"A12", "B7"}, and null or "" reads back as null.
        return TextUtils.isEmpty(value) ? null : value.split(",");
    }

    // ---------------------------------------------------------------- temperatures

    /**
     * Stores the readings under the tag and courier number, in one transaction. A reading with the
     * same index as a stored one replaces it, so downloading a tag again refreshes its readings.
     * Returns the readings written.
     */
    public long insertTemperatures(ArrayList<ModuleTemperature> temperatures, String mac, String number) {
        SQLiteDatabase db = db();
        // Counts only inserts that did not return -1, so a failed row is skipped while the rest
        // still commit.
        long count = 0;
        // One transaction turns a long log into a single commit, and an exception rolls every row
        // back.
        db.beginTransaction();
        try {
            for (ModuleTemperature temperature : temperatures) {
                ContentValues values = new ContentValues();
                // The keys come from the arguments, not from each reading's own mac and
                // courier_id.
                values.put("mmc_id", mac);
                values.put("express_id", number);
                values.put("time", temperature.getTime());
                values.put("temperature", temperature.getTemperature());
                values.put("index_", temperature.getSeq_no());
                // CONFLICT_REPLACE deletes the clashing row and inserts this one, which gives the
                // replacement described in the method comment.
                if (db.insertWithOnConflict("temperature", null, values, SQLiteDatabase.CONFLICT_REPLACE) != -1) {
                    count++;
                }
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        return count;
    }

    /**
     * The readings of the tag and courier number from startMs to endMs (both included), earliest
     * first.
     */
    public ArrayList<ModuleTemperature> getTemperatures(String mac, String number, long startMs, long endMs) {
        ArrayList<ModuleTemperature> temperatures = new ArrayList<>();
        // The projection fixes the column order that getLong(0), getFloat(1) and getInt(2) read
        // below.
        Cursor cursor = db().query("temperature", new String[]{"time", "temperature", "index_"},
                "mmc_id = ? AND express_id = ? AND time >= ? AND time <= ?",
                new String[]{mac, number, String.valueOf(startMs), String.valueOf(endMs)},
                null, null, "time ASC");
        try {
            while (cursor.moveToNext()) {
                ModuleTemperature temperature = new ModuleTemperature();
                // Tag and number are not read from the table; they are copied from the arguments.
                temperature.setMac(mac);
                temperature.setCourier_id(number);
                temperature.setTime(cursor.getLong(0));
                temperature.setTemperature(cursor.getFloat(1));
                temperature.setSeq_no(cursor.getInt(2));
                temperatures.add(temperature);
            }
        } finally {
            cursor.close();
        }
        return temperatures;
    }

    // ---------------------------------------------------------------- devices

    /**
     * The stored tag with that MAC, or null.
     */
    public ModuleDevice getDevice(String mac) {
        // mmc_id holds the SN, and only the first matching row is read.
        Cursor cursor = db().query("device", null, "mmc_id = ?", new String[]{mac}, null, null, null);
        try {
            if (!cursor.moveToFirst()) {
                return null;
            }
            ModuleDevice device = new ModuleDevice();
            device.setSN(cursor.getString(cursor.getColumnIndexOrThrow("mmc_id")));
            device.setDevice_id(cursor.getInt(cursor.getColumnIndexOrThrow("device_id")));
            device.setCreate_time(cursor.getString(cursor.getColumnIndexOrThrow("create_time")));
            device.setUpdate_time(cursor.getString(cursor.getColumnIndexOrThrow("update_time")));
            device.setUsers_id(cursor.getInt(cursor.getColumnIndexOrThrow("users_id")));
            device.setUser(cursor.getString(cursor.getColumnIndexOrThrow("user")));
            return device;
        } finally {
            cursor.close();
        }
    }

    /**
     * Stores the tag under its SN (its MAC), replacing a stored one. Returns the row id, or -1.
     */
    public long saveDevice(ModuleDevice device) {
        ContentValues values = new ContentValues();
        // The SN is stored as mmc_id, the column getDevice looks up.
        values.put("mmc_id", device.getSN());
        values.put("device_id", device.getDevice_id());
        values.put("create_time", device.getCreate_time());
        values.put("update_time", device.getUpdate_time());
        values.put("users_id", device.getUsers_id());
        values.put("user", device.getUser());
        // Replacing on conflict lets a later description of the same tag overwrite the stored one
        // instead of failing.
        return db().insertWithOnConflict("device", null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }
}
