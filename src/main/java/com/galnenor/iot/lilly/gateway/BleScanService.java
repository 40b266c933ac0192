/*
 * Runs BLE scan rounds that record temperature readings for the devices registered in the gateway
 * database and count the devices that go unseen. On "event_start_scan" it loads every registered
 * MAC into scanDevices, starts a scan and registers a receiver so each "com.mmc.ble_loop"
 * broadcast starts a new round. Each first advertisement from a pending address is parsed, stored
 * and removed from the set, and the scan stops once the set is empty. When the scan stops, it
 * posts "event_refresh_list" and "event_scan_finish", then adds a miss to each device still left
 * in the set. A device's third miss in a row raises an offline alarm. scanDevices and scanActive
 * are shared between the scan callback and the round logic, and the callback built in onCreate
 * must exist before any round starts.
 */
package com.galnenor.iot.lilly.gateway;

import android.app.Notification;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.IBinder;

import cn.com.heaton.blelibrary.ble.model.BleDevice;

import com.galnenor.iot.lilly.R;
import com.galnenor.iot.lilly.database.GatewayDBManager;
import com.galnenor.iot.lilly.data_module.EventInfo;
import com.galnenor.iot.lilly.data_module.GatewayModuleDevice;
import com.galnenor.iot.lilly.data_module.TemperatureInfo;
import com.galnenor.iot.lilly.permission.DataParser;
import com.galnenor.iot.lilly.permission.LogUtils;
import com.galnenor.iot.lilly.permission.StringUtils;
import com.galnenor.iot.lilly.permission.model.ScanRecord;

import java.util.ArrayList;
import java.util.HashSet;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class BleScanService extends Service {

    /**
     * Addresses still expected in the current round, in the form DataParser.formatMacAddress
     * gives; they must match bleDevice.getBleAddress() exactly, or remove() never matches and the
     * device is counted as missed.
     */
    private HashSet<String> scanDevices = new HashSet<>();
    private cn.com.heaton.blelibrary.ble.callback.BleScanCallback<BleDevice> scanCallback;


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
        LogUtils.logDebug("网关- 蓝牙.onCreate");
        EventBus.getDefault().register(this);

        // The receiver is only built here; it is registered when a scan starts, so loop broadcasts
        // are ignored until then.
        createAlarmReceiver();

        scanCallback = new cn.com.heaton.blelibrary.ble.callback.BleScanCallback<BleDevice>() {
            @Override
            public void onScanFailed(int error) {
                super.onScanFailed(error);
                LogUtils.logDebug("网关- 蓝牙扫描.failed:"+error);
            }

            @Override
            public void onStart() {
                super.onStart();

                LogUtils.logDebug("网关- 蓝牙扫描.onStart --- ");

            }

            @Override
            public void onStop() {
                super.onStop();
                LogUtils.logDebug("网关- 蓝牙扫描.onStop ");
                EventBus.getDefault().post("event_refresh_list");

                // GatewayCommitService listens for "event_scan_finish" and uploads pending data,
                // so every stop of a scan also triggers an upload.
                EventBus.getDefault().post("event_scan_finish");

                // Cleared before the missed devices are counted, so handleScanResult stops posting
                // list refreshes while no scan is running.
                scanActive = false;

                // If every expected device was seen, the set is already empty and no device gets a
                // miss.
                if (scanDevices.size()>0)
                {
                    //处理离线数据
                    //未扫描到的设备丢失次数加一
                    flushMissedDevices();
                }
            }

            @Override
            public void onLeScan(BleDevice bleDevice, int rssi, byte[] scanRecord) {
                // remove() returns true only on the first sighting of an address in a round, so
                // repeated advertisements and unregistered devices are skipped.
                if(scanDevices.remove(bleDevice.getBleAddress()))
                {
                    //将数据存入数据库
                    ScanRecord sd = DataParser.parseSensorData(bleDevice.getBleAddress(), scanRecord, rssi);
                    handleScanResult(sd, scanRecord);
                    if (scanDevices.size()==0)//如果最后一个设备也获取完毕 则结束scan
                    {
                        // Ends the round early once every expected device has reported, rather
                        // than waiting for the scan to run out.
                        cn.com.heaton.blelibrary.ble.Ble.getInstance().stopScan();
                    }
                }
            }
        };

    }

    @Override
    public void onDestroy() {
        // Stops the scan, unregisters the receiver, leaves the foreground and drops the EventBus
        // subscription, in that order, before the service goes away.
        stopScanning();
        if (receiverRegistered) {
            unregisterReceiver(alarmReceiver);
            receiverRegistered = false;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            stopForeground(true);
        }
        EventBus.getDefault().unregister(this);
        LogUtils.logDebug("网关- 蓝牙.onDestroy");
        super.onDestroy();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onHandleEvent(String event) {

        if (event.equals("event_start_scan")) {
            // 设置扫描标志
            scanActive = true;
            // 启动扫描轮
            startScanRound();
            // 注册闹钟广播
            registerAlarmReceiver();
            LogUtils.logDebug("网关- 蓝牙Sev 收到 EventBus EVENT_START_SCAN");
        } else if (event.equals("event_stop_scan")) {
            stopScanning();
            // The guard is needed because unregisterReceiver throws IllegalArgumentException for a
            // receiver that is not registered.
            if (receiverRegistered)
            {
                unregisterReceiver(alarmReceiver);
                receiverRegistered = false;
            }
            LogUtils.logDebug("网关- 蓝牙Event停止");
        }

    }


    /**
     * Tracks whether alarmReceiver is registered, so it is registered at most once and only
     * unregistered while registered.
     */
    private Boolean receiverRegistered = false;


    /**
     * Starts as true, is set true on "event_start_scan" and false when a scan stops; it decides
     * whether new readings post a list refresh.
     */
    boolean scanActive = true;


    /**
     * Builds an event of type 0 for the device stamped with the current time in milliseconds,
     * bumps the device's alarm count and last alarm time on the object, and returns the result of
     * inserting the event.
     */
    private boolean raiseAlarm(GatewayModuleDevice device) {
        //插入一个告警数据
        EventInfo event = new EventInfo(
                device.getDevice_mac(),
                System.currentTimeMillis()
        );

        // 掉线告警
        event.setEventType(0);
        event.setUploaded(false);
        device.setAlarm_times(device.getAlarm_times()+1);
        device.setLast_alarm_time(System.currentTimeMillis());

        return GatewayDBManager.getInstance(this).insertEvent(device, event);
    }


    /**
     * A null ScanRecord stores nothing and leaves the device's miss count unchanged.
     */
    private void handleScanResult(ScanRecord r, byte[] scanRecord) {
        if (r == null) {
            return;
        }

        //插入温度数据
        long timestamp = System.currentTimeMillis() / 1000;
        // The reading is keyed by the MAC without separators and stamped in whole seconds, so two
        // readings taken in the same second get the same timestamp.
        TemperatureInfo info = new TemperatureInfo(StringUtils.removeMacSeparators(r.getMac()),timestamp);
        info.setCurrRssi(r.getRssi());
        info.setBattery(r.getBattery());
        info.setCurrTemp(r.getTemperature());

        boolean rt = GatewayDBManager.getInstance(this).insertTemperature(info);
        LogUtils.logDeviceError("网关- 蓝牙Sev 扫描到: " + DataParser.removeColons(r.getMac()) + "时间: " + timestamp + " 存储:" + rt);


        //发出数据更新的事件
        if (scanActive) {
            EventBus.getDefault().post("event_refresh_list");
        }

        GatewayModuleDevice module = GatewayDBManager.getInstance(this).getDevice(StringUtils.removeMacSeparators(r.getMac()));
        // A device that has a reading but is not registered in the database is stored without any
        // miss-count update.
        if (module != null)
        {
            //扫描到此时将丢失次数归零
            module.setScan_missed_times(0);
            //更新扫描次数
            GatewayDBManager.getInstance(this).updateMissScanTimes(module);
        }

    }


    public void stopScanning() {

        // 结束scan
        cn.com.heaton.blelibrary.ble.Ble.getInstance().stopScan();
    }


    /**
     * Runs after a scan stops, so whatever is left in scanDevices is the set of devices not seen
     * this round.
     */
    private void flushMissedDevices() {
        //未扫描到的设备丢失次数加一，丢失3次时告警

        for (String hashKey : scanDevices) {
            GatewayModuleDevice gatewayModuleDevice = GatewayDBManager.getInstance(this).getDevice(StringUtils.removeMacSeparators(hashKey));
            if (gatewayModuleDevice != null)
            {
                // Miss counts build up across rounds and are set back to 0 only when
                // handleScanResult sees the device.
                gatewayModuleDevice.setScan_missed_times(gatewayModuleDevice.getScan_missed_times()+1);
                //丢失3次发出告警
                if (gatewayModuleDevice.getScan_missed_times() == 3)
                {
                    // The check is for exactly 3. A device going from 2 to 3 misses raises one
                    // alarm, and at 4, 5 and so on no new alarm is raised until a sighting resets
                    // the count to 0.
                    raiseAlarm(gatewayModuleDevice);
                }
                //更新扫描次数
                GatewayDBManager.getInstance(this).updateMissScanTimes(gatewayModuleDevice);
            }
        }

        // Emptied so the next stop of a scan does not count these devices again; startScanRound
        // also clears it before refilling.
        scanDevices.clear();
    }
    private BleBroadcastReceiver alarmReceiver;

    private void createAlarmReceiver() {

        alarmReceiver = new BleBroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                // Each loop broadcast stops the current scan and starts a fresh round with the
                // full device list.
                if ("com.mmc.ble_loop".equals(action)) {
                    LogUtils.logDebug("网关- 蓝牙Sev 收到Alarm MMC_BLE_LOOP_ACTION 定时广播");
                    //重新开始loop
                    stopScanning();
                    startScanRound();

                }
            }
        };
    }


    private IntentFilter alarmReceiverFilter;
    private void registerAlarmReceiver() {
        // The filter is created once and reused on every later registration.
        if (alarmReceiverFilter == null) {
            //注册广播
            alarmReceiverFilter = new IntentFilter("com.mmc.ble_loop");
        }

        if (!receiverRegistered) {
            registerReceiver(alarmReceiver, alarmReceiverFilter);
            receiverRegistered = true;
        }

    }


    /**
     * Stops any scan still running, then refills scanDevices from the database before scanning
     * again. If no devices are registered, the scan still runs, but onLeScan ignores every result
     * and no misses are counted.
     */
    private void startScanRound() {
        LogUtils.saveResponseToSdCard(this, LogUtils.getTimeString() + " 开启一轮扫描", "BleLog");
        cn.com.heaton.blelibrary.ble.Ble.getInstance().stopScan();
        //清空扫描数组
        scanDevices.clear();
        ArrayList<GatewayModuleDevice> deviceList = GatewayDBManager.getInstance(this).getDevices();
        for (int i = 0; i < deviceList.size(); i++) {
            scanDevices.add(DataParser.formatMacAddress(deviceList.get(i).getDevice_mac()));
        }
        cn.com.heaton.blelibrary.ble.Ble.getInstance().startScan(scanCallback);
    }

}
