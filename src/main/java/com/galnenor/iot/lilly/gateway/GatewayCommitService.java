/*
 * Uploads data that was collected locally but not yet sent, and updates the local database from
 * the server's replies. Each "event_scan_finish" on the EventBus runs commitPendingData, which
 * posts up to two JSON requests: pending temperatures with tag 3002 and pending offline events
 * with tag 3003, with this service as both listener and error callback. onResponse picks a branch
 * from the reply's "tag" field. It then deletes, marks or drops local rows according to the
 * reply's "result" and its code-keyed arrays. The start and stop scan events only register and
 * unregister a loop receiver, which just logs.
 */
package com.galnenor.iot.lilly.gateway;

import android.app.Notification;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.IBinder;

import com.galnenor.iot.lilly.IoTApplication;
import com.galnenor.iot.lilly.R;
import com.galnenor.iot.lilly.database.GatewayDBManager;
import com.galnenor.iot.lilly.network.ErrorCallback;
import com.galnenor.iot.lilly.network.VolleyRequestUtil;
import com.galnenor.iot.lilly.permission.LogUtils;

import com.android.volley.Response;
import com.android.volley.VolleyError;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Uploads pending temperatures and offline events after each scan round. onResponse below
 * handles the JSON replies to both uploads.
 */
public class GatewayCommitService extends Service implements ErrorCallback, Response.Listener<JSONObject> {
    /**
     * Set while alarmReceiver is registered, so stop events and onDestroy unregister it only when
     * it is registered.
     */
    private Boolean receiverRegistered = false;
    private BleBroadcastReceiver alarmReceiver;
    private IntentFilter alarmFilter;
    private int uploadTag = 10086;

    private int commitAttempts = 0;

    @Override
    public IBinder onBind(Intent intent) {
        // TODO: Return the communication channel to the service.
        throw new UnsupportedOperationException("Not yet implemented");
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // On API 26 and later the service runs in the foreground, using notification id 1.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Notification notification = GatewayNotificationHelper.buildNotification(
                    this,
                    getString(R.string.service_notification_title),
                    getString(R.string.service_notification_message),
                    1);
            startForeground(1, notification);
        }

        EventBus.getDefault().register(this);

        createAlarmReceiver();

        LogUtils.logDebug("网关- 数据.onCreate");

    }

    @Override
    public void onDestroy() {
        // The EventBus subscription is dropped first, so no upload starts while the service is
        // being torn down.
        EventBus.getDefault().unregister(this);
        if (receiverRegistered) {
            unregisterReceiver(alarmReceiver);
            receiverRegistered = false;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            stopForeground(true);
        }
        LogUtils.logDebug("网关- 数据.onDestroy");
        super.onDestroy();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onHandleEvent(String event) {

        // On start the service only registers the loop receiver; uploads happen only on
        // "event_scan_finish".
        if (event.equals("event_start_scan")) {
            LogUtils.logDebug("网关- 数据EventBus 收到 EVENT_START_SCAN");
            registerAlarmReceiver();
        }
        else if (event.equals("event_stop_scan")) {
            LogUtils.logDebug("网关- 数据EventBus 收到 EVENT_STOP_SCAN");
            // The guard is needed because unregisterReceiver throws IllegalArgumentException for a
            // receiver that is not registered.
            if (receiverRegistered) {
                unregisterReceiver(alarmReceiver);
                receiverRegistered = false;
            }
        }
        else if (event.equals("event_scan_finish"))
        {
            LogUtils.logDebug("网关- 数据EventBus 收到 EVENT_SCAN_FINISH");
            LogUtils.logDebug("网关- 数据EventBus 数据提交");
            commitPendingData();
        }


    }



    /**
     * The temperature and event uploads are independent: either one is sent when it has rows, even
     * if the other has none.
     */
    private void commitPendingData() {
        try {
            commitAttempts = 0;
            //读取未上传的温度数据
            JSONArray needCommitTemps = GatewayDBManager.getInstance(this).getUnuploadedTemperatures(IoTApplication.getMonitorInfo(this).getGeteWay_mac(), 20);
            // At most 20 temperature rows go per call. A backlog of 45 rows is sent as 20, 20 and
            // then 5 over later rounds, as the rows confirmed in success_data are deleted.
            if (needCommitTemps != null && needCommitTemps.length() !=0)
            {
                // Temperatures go as an object holding a single "data" array, while events use
                // "gw_mac" and "devices"; the two endpoints take different body shapes.
                JSONObject obj = new JSONObject();
                obj.put("data", needCommitTemps);

                LogUtils.logDebug("网关 温度数据上报"+needCommitTemps.length()+"条");
                
                LogUtils.saveResponseToSdCard(this, LogUtils.getTimeString() + " " + obj.toString(), "CommitLog");

                // 发送upload数据.
                VolleyRequestUtil.getInstance().postWithTag(
                        this,
                        "current/upload/current/temp/",
                        3002,
                        IoTApplication.getUserInfo(this).getUser_cookie(),
                        obj,
                        GatewayCommitService.this,
                        GatewayCommitService.this
                );
            }
            else
            {
                LogUtils.logDebug("网关 温度数据上报 -- needCommitTemps.length() ==0 没有未上传的数据. 为null");
            }

            // No limit is passed here, so whatever getUnuploadedEvents returns is sent in one
            // request.
            JSONArray needCommitEvents = GatewayDBManager.getInstance(this).getUnuploadedEvents();


            if (needCommitEvents != null && needCommitEvents.length() > 0) {
                JSONObject obj = new JSONObject();
                obj.put("gw_mac", IoTApplication.getMonitorInfo(this).getGeteWay_mac());
                obj.put("devices", needCommitEvents);
                // 发送upload数据.
                VolleyRequestUtil.getInstance().postWithTag(
                        this,
                        "current/upload/offline/message/",
                        3003,
                        IoTApplication.getUserInfo(this).getUser_cookie(),
                        obj,
                        GatewayCommitService.this,
                        GatewayCommitService.this
                );
            }
            else
            {
                LogUtils.logDebug("网关 -- 离线needCommitEvents.length() ==0 没有未上传的数据. ");
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onResponse(JSONObject response) {
        if (response != null) {
            // optInt gives 0 when "tag" is missing, so such a reply falls through to default and
            // changes nothing. 3002 and 3003 are the tags commitPendingData passes with the two
            // requests.
            int commitTag = response.optInt("tag");

            switch (commitTag) {
                case 3002: {
                    // On result 200, each success_data row is deleted locally by its rd and
                    // tag_id. A non-empty removed_tag also asks the list to refresh; either array
                    // may be absent.
                    if (response.optInt("result") == 200) {
                        //更新上传数据
                        JSONArray successTempArray = response.optJSONArray("success_data");
                        JSONArray removedTagJsonArray = response.optJSONArray("removed_tag");

                        if (removedTagJsonArray != null && removedTagJsonArray.length() != 0)
                        {
                            // This refresh event is different from the "event_refresh_list" string
                            // that BleScanService posts.
                            EventBus.getDefault().post("event_refresh_list_refresh");
                        }

                        //删除已经上传的数据
                        for (int i =0 ; successTempArray != null && i < successTempArray.length();i++)
                        {
                            JSONObject obj = successTempArray.optJSONObject(i);

                            // "rd" and "tag_id" from each reply row together select the local
                            // temperature row to delete.
                            int temp_index = obj.optInt("rd");

                            String tag_id = obj.optString("tag_id");

                            //delete temperature data
                            GatewayDBManager.getInstance(this).deleteTemperature(temp_index, tag_id);
                        }
                    }
                    else {
                        //上传失败
                        JSONObject remoteDB = response.optJSONObject("data");
                        // A failed reply with no "data" object leaves every local temperature row
                        // as it is.
                        if (remoteDB != null)
                        {
                            if (remoteDB.has("4000"))
                            {
                                // Each entry of the "4000" array is passed to
                                // markTemperatureUploaded on its own.
                                JSONArray tempArr = remoteDB.optJSONArray("4000");
                                if (tempArr != null)
                                {
                                    for (int j = 0; j < tempArr.length(); j++) {
                                        GatewayDBManager.getInstance(this).markTemperatureUploaded(tempArr.optJSONObject(j));
                                    }
                                }
                            }
                            if (remoteDB.has("4006")) {
                                JSONArray devicesArr = remoteDB.optJSONArray("4006");
                                if (devicesArr != null && devicesArr.length()>0)
                                {
                                    // Only the first entry of "4006" is used here, while the event
                                    // branch handles every entry.
                                    GatewayDBManager.getInstance(this).dropDeviceTable(devicesArr.optJSONObject(0));
                                }
                            }
                        }
                    }
                    break;
                }
                case 3003: {

                    if (response.optInt("result") == 200) {
                        //标记所有告警数据为已经上传.
                        GatewayDBManager.getInstance(this).markEventsUploaded();
                    }
                    else {
                        // 上传失败
                        JSONObject remoteDB = response.optJSONObject("data");
                        if (remoteDB != null)
                        {
                            if (remoteDB.has("4000"))
                            {
                                //更新已经上传的数据。
                                JSONArray indatabaseArr = remoteDB.optJSONArray("4000");
                                if (indatabaseArr != null)
                                {
                                    for (int j = 0; j < indatabaseArr.length(); j++) {
                                        GatewayDBManager.getInstance(this).markEventUploaded(indatabaseArr.optJSONObject(j));
                                    }
                                }

                            }
                            // Each "4006" entry is passed to deleteEventsForDevice, one call per
                            // entry.
                            if (remoteDB.has("4006")) {
                                JSONArray devicesArr = remoteDB.optJSONArray("4006");
                                if (devicesArr != null)
                                {
                                    for (int j = 0; j < devicesArr.length(); j++) {
                                        GatewayDBManager.getInstance(this).deleteEventsForDevice(devicesArr.optJSONObject(j));
                                    }
                                }

                            }
                        }

                    }
                    break;
                }
                default:
                    break;
            }
        }
    }

    /**
     * Volley errors and ErrorCallback errors are both ignored and change no local rows.
     */
    @Override
    public void onErrorResponse(VolleyError error) {

    }

    @Override
    public void onError(String tag, String errorMsg) {

    }

    /**
     * The loop broadcast is only logged here; BleScanService is the one that acts on it.
     */
    private void createAlarmReceiver() {

        alarmReceiver = new BleBroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                if ("com.mmc.ble_loop".equals(action)) {
                    LogUtils.logDebug("网关- 数据Sev 收到Alarm MMC_BLE_LOOP_ACTION 定时广播");
                }
            }
        };
    }

    /**
     * The filter is created once, and the receiver is registered only if it is not already
     * registered, so repeated start events do not register it twice.
     */
    private void registerAlarmReceiver() {
        if (alarmFilter == null) {
            alarmFilter = new IntentFilter("com.mmc.ble_loop");
        }

        if (!receiverRegistered) {
            registerReceiver(alarmReceiver, alarmFilter);
            receiverRegistered = true;
        }

    }

}
