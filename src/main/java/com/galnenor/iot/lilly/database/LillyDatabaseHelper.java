/*
 * Builds and migrates the app's local SQLite schema through Android's SQLiteOpenHelper, which
 * calls onCreate for a new database and onUpgrade or onDowngrade when the stored version differs
 * from 4. onCreate makes each table in its current shape, with record's later-added columns
 * already included, so the steps in onUpgrade only matter for databases made at versions 1 to 3. A
 * downgrade keeps the schema as it is and only stamps the version.
 */
package com.galnenor.iot.lilly.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class LillyDatabaseHelper extends SQLiteOpenHelper {


    /**
     * Passing null as the cursor factory makes SQLite use its default cursors; version 4 here must
     * match the highest migration in onUpgrade.
     */
    protected LillyDatabaseHelper(Context context) {
        super(context, "com.galnenor.iot.lilly.db", null, 4);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("create table record "
                + "(operate integer(1) not null,"
                + "start_time bigint not null,"
                + "end_time bigint,"
                + "express_id varchar(24),"
                + "container_id varchar(24),"
                + "multiple_order_number varchar(300),"
                + "multiple_order_id varchar(300),"
                + "mmc_id varchar(18),"
                + "out_of_temp integer(1) DEFAULT 1,"
                + "safe_temp_high float,"
                + "safe_temp_low float,"
                + "profile_version int DEFAULT 0,"
                + "reset_start_times int DEFAULT 0,"
                + "profile_content varchar,"
                + "record_size int,"
                + "server_id varchar(18),"
                + "commit_state_ integer(1) not null,"
                + "temp_on_connect float,"
                + "send_battery_level int,"
                + "receive_battery_level int,"
                + "send_location varchar(150),"
                + "receive_location varchar(150),"
                + "account_name varchar(50),"
                + "commit_time bigint,"
                + "goods_name varchar(50),"
                + "company_id int,"
                + "receiver_name nvarchar,"
                + "receiver_address nvarchar,"
                + "receiver_contacts nvarchar(30),"
                + "receiver_phone varchar(30),"
                + "device_type varchar(30),"
                + "software_ware varchar(10),"
                + "record_interval float,"
                + "record_delayed int)");
        // SQLite treats NULLs as distinct in a unique index, so two records with a null express_id
        // or company_id never collide here.
        db.execSQL("create unique index u_record_index on record(operate,mmc_id,express_id,company_id)");
        // mmc_id as primary key keeps one device row per mmc_id; create_time and update_time are
        // stored as text, not numbers.
        db.execSQL("create table device (mmc_id varchar(18) PRIMARY KEY ,device_id int,create_time char(30),update_time char(30),users_id int,user varchar)");
        db.execSQL("create table temperature "
                + "(mmc_id varchar(18),"
                + "express_id varchar(50),"
                + "time bigint,"
                + "temperature float,"
                + "index_ int)");
        // Allows only one reading per index_ for each mmc_id and express_id pair.
        db.execSQL("create unique index u_temp_index on temperature(mmc_id,express_id,index_)");
        // Gateway tables used by GatewayDBManager; the per-tag table_tmpt_<id> tables are made
        // there. zenm_id is unique, as refreshDevices' CONFLICT_IGNORE insert relies on it.
        db.execSQL("create table devices (zenm_id varchar(15) PRIMARY KEY,temperature_low float,temperature_high float,added_time bigint,bind_monitor_sn varchar,alarm_times int DEFAULT 0,last_alarm_time bigint DEFAULT 0,last_scan_time bigint DEFAULT 0,curr_temperature float DEFAULT 0.0,curr_battery int DEFAULT 0,curr_rssi int DEFAULT 0,scan_missed_times int DEFAULT 0)");
        db.execSQL("create table table_event (zenm_id varchar(15) not null,scan_time bigint DEFAULT 0,event_type int,scan_location varchar,upload_status int DEFAULT 0)");
        // SQLiteOpenHelper sets the version only after onCreate returns, so a new database reads 0
        // here and the switch falls to default; this matters because the record table above
        // already has the columns those ALTERs would add.
        onUpgrade(db, db.getVersion(), 4);
        onDowngrade(db,db.getVersion(), 4);
    }

    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Keeps every table and row and only records the new version, instead of
        // SQLiteOpenHelper's default of throwing on a downgrade.
        db.setVersion(newVersion);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // cases fall through so each older version gets all later migrations
        switch (oldVersion){
            // From version 2, for example, cases 2 and 3 both run, adding container_id,
            // multiple_order_number and multiple_order_id; newVersion is never read.
            case 1:
                db.execSQL("alter table record add  reset_start_times int DEFAULT 0");
            case 2:
                db.execSQL("alter table record add  container_id  varchar(24)");
            case 3:
                db.execSQL("alter table record add  multiple_order_number  varchar(300)");
                db.execSQL("alter table record add  multiple_order_id  varchar(300)");
            default:
                //do nothing
        }
    }
}
