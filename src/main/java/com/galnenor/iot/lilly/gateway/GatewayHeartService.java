/*
 * Reports the gateway's state to the server as JSON heartbeats posted under tag 3009. Each
 * heartbeat carries the gateway MAC, the time in seconds, a fixed version string, the stored scan
 * location, the last cellular signal value kept in rssi, the battery percentage and an online
 * flag. rssi is measured in onCreate and again before each loop-broadcast heartbeat, while the
 * start-scan and stop-scan heartbeats reuse the last value. The loop receiver is registered only
 * between a start-scan and a stop-scan event, and receiverRegistered keeps register and unregister
 * paired.
 */
package com.galnenor.iot.lilly.gateway;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;
import android.telephony.CellInfo;
import android.telephony.CellInfoLte;
import android.telephony.CellSignalStrength;
import android.telephony.CellSignalStrengthCdma;
import android.telephony.CellSignalStrengthGsm;
import android.telephony.CellSignalStrengthLte;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;

import com.galnenor.iot.lilly.IoTApplication;
import com.galnenor.iot.lilly.database.GatewayDBManager;
import com.galnenor.iot.lilly.network.ErrorCallback;
import com.galnenor.iot.lilly.network.VolleyRequestUtil;
import com.galnenor.iot.lilly.permission.LogUtils;

import com.android.volley.Response;
import com.android.volley.VolleyError;

import java.lang.reflect.Method;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Foreground service that sends gateway heartbeats. One goes out on a start-scan event, one on
 * every "com.mmc.ble_loop" broadcast while scanning, and an offline one on a stop-scan event.
 * Responses arrive in onResponse, which can shut the device down.
 */
public class GatewayHeartService extends Service implements ErrorCallback, Response.Listener<JSONObject> {
    private final String TAG = "GatewayHeartService";
    /**
     * True only while receiver is registered; registerBleLoopReceiver, the stop-scan branch and
     * onDestroy all check it, so the receiver is never registered twice or unregistered when
     * absent.
     */
    private Boolean receiverRegistered = false;
    private IntentFilter scanFilter;
    private BleBroadcastReceiver receiver;
    /**
     * Last cellular signal value sent in heartbeats; it starts at 10086 and changes only when
     * updateSignalStrength finds a reading matching one of its branches, so a failed read resends
     * the previous value.
     */
    private int rssi = 10086;
    private int retryCount=0;

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported: the service works only when started, and a bind attempt
        // throws.
        throw new UnsupportedOperationException("Not yet implemented");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // From Android 8.0 the service moves itself to the foreground with notification id 1,
        // built by GatewayNotificationHelper from two string resources.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) { startForeground(1, GatewayNotificationHelper.buildNotification(this, getString(2131755132), getString(2131755131),1)); }
        LogUtils.logDeviceDebug("网关- 心跳.onCreate");
        EventBus.getDefault().register(this);
        // The receiver object is built here but not registered; registerBleLoopReceiver needs it
        // to exist before the first start-scan event.
        createReceiver();
        // Takes a first reading so the immediate start-scan heartbeat can carry a measured signal
        // rather than the initial rssi value.
        updateSignalStrength();
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        // Android throws when unregistering a receiver that is not registered, hence the flag
        // check.
        if (receiverRegistered) {
            unregisterReceiver(receiver);
            receiverRegistered = false;
        }
        EventBus.getDefault().unregister(this);
        LogUtils.logDeviceDebug("网关- 心跳.onDestroy");

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            stopForeground(true);
        }
        super.onDestroy();
    }

    /**
     * Runs on the main thread for every String posted on the default EventBus; strings other than
     * the two scan events are ignored. A repeated start-scan event sends another heartbeat, but
     * the receiver stays registered only once.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onHandleEvent(String event) {
        if (event.equals("event_start_scan")) {
            //开启立马发一次心跳
            uploadHeartbeat(true);
            registerBleLoopReceiver();
            LogUtils.logDeviceDebug("网关- 心跳 收到EventBus EVENT_START_SCAN");
        } else if (event.equals("event_stop_scan")) {
            // The offline heartbeat goes out before the receiver is removed and reuses the last
            // rssi without measuring again.
            uploadHeartbeat(false);
            if (receiverRegistered) {
                unregisterReceiver(receiver);
                receiverRegistered = false;
            }
            LogUtils.logDeviceDebug("网关- 心跳 收到EventBus EVENT_STOP_SCAN");
        }
    }

    private void createReceiver() {
        receiver = new BleBroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Only the loop action is handled, the single action in scanFilter.
                if ("com.mmc.ble_loop".equals(intent.getAction())) {
                    LogUtils.logDeviceDebug("网关- 心跳Sev 收到Alarm MMC_BLE_LOOP_ACTION 定时广播");
                    //时间间隔到了，刷新信号并发送心跳
                    updateSignalStrength();
                    // Sends is_online 1 after the refresh so the heartbeat carries the new
                    // reading.
                    uploadHeartbeat(true);

                }
            }
        };
    }

    private void registerBleLoopReceiver() {
        // The filter is built on the first start-scan event and reused for every later
        // registration.
        if (scanFilter == null) {
            scanFilter = new IntentFilter("com.mmc.ble_loop");
        }
        if (!receiverRegistered) {
            registerReceiver(receiver, scanFilter);
            receiverRegistered = true;
        }
    }

    /**
     * Android 10 and later read the first entry of the current SignalStrength for GSM, CDMA and
     * type-13 phones; older versions take the first LTE cell from getAllCellInfo. Each branch
     * subtracts its own constant from the dBm value before storing it in rssi.
     */
    private void updateSignalStrength() {
        //1. 移动信号
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            if (telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_GSM || telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_CDMA) {
                List<CellSignalStrength> signalStrengths = telephonyManager.getSignalStrength().getCellSignalStrengths();
                // Only the first reported strength is looked at. None (no SIM or no service) or a
                // type not listed here leaves rssi unchanged.
                CellSignalStrength cellSignalStrength = signalStrengths.isEmpty() ? null : signalStrengths.get(0);
                if (cellSignalStrength instanceof CellSignalStrengthGsm) {
                    // GSM信号强度
                    CellSignalStrengthGsm gsm = (CellSignalStrengthGsm) cellSignalStrength;
                    // Example: a GSM reading of -85 dBm is stored as -85 - 2000 = -2085.
                    rssi = gsm.getDbm() - 2000;
                    LogUtils.logDeviceError("当前GMS信号: " + rssi);
                } else if (cellSignalStrength instanceof CellSignalStrengthCdma) {
                    // CDMA信号强度
                    CellSignalStrengthCdma cdma = (CellSignalStrengthCdma) cellSignalStrength;
                    // Example: a CDMA reading of -90 dBm is stored as -3090.
                    rssi = cdma.getDbm() - 3000;
                    LogUtils.logDeviceError("当前CDMA信号: " + rssi);
                } else if (cellSignalStrength instanceof CellSignalStrengthLte) {
                    // LTE信号强度
                    CellSignalStrengthLte lte = (CellSignalStrengthLte) cellSignalStrength;
                    // Example: an LTE reading of -100 dBm is stored as -4100.
                    rssi = lte.getDbm() - 4000;

                    LogUtils.logDeviceError("当前4G信号: " + rssi);
                }
            } else if (telephonyManager.getPhoneType() == 13) {
                List<CellSignalStrength> signalStrengths = telephonyManager.getSignalStrength().getCellSignalStrengths();
                CellSignalStrengthLte lte = (CellSignalStrengthLte) signalStrengths.get(0);
                rssi = lte.getDbm() - 5000;
                LogUtils.logDeviceError("当前LET信号: " + rssi);
            }
        }else  {
            // Before Android 10 a null list or a list with no LTE cell leaves rssi unchanged;
            // otherwise the first LTE cell wins, e.g. -95 dBm becomes -3095.
            List<CellInfo> allCellInfo = telephonyManager.getAllCellInfo();
            if (allCellInfo != null) {
                // 取第一个 LTE 小区的信号
                for (CellInfo cellInfo : allCellInfo) {
                    if (cellInfo instanceof CellInfoLte) {
                        CellInfoLte cellInfoLte = (CellInfoLte) cellInfo;
                        rssi = cellInfoLte.getCellSignalStrength().getDbm() - 3000;
                        break;
                    }
                }
            }
        }
        // Logged whether or not any branch updated rssi.
        LogUtils.logDeviceError("最终移动信号: " + rssi);
    }


    /**
     * Called with true on start-scan and loop broadcasts and false on stop-scan; the post is
     * asynchronous, and its reply arrives in onResponse or an error callback.
     */
    private void uploadHeartbeat(boolean isOnline) {
        try {
            retryCount=0;
            //网关地址
            JSONObject jObject = new JSONObject();
            jObject.put("gw_mac", IoTApplication.getMonitorInfo(this).getGeteWay_mac());
            // Epoch time in whole seconds, from currentTimeSeconds.
            jObject.put("time", currentTimeSeconds(System.currentTimeMillis()));
            // The version string is fixed in code. The location put below comes from
            // GatewayDBManager, which GatewayLocationService updates through setScanLocation after
            // each valid fix.
            jObject.put("version", "1.3.8 25043002");
            //点位信息
            jObject.put("location", GatewayDBManager.getInstance(this).getScanLocation().get());
            //移动信号
            jObject.put("rssi", rssi);
            //电池
            jObject.put("battery",getBatteryLevel(this));
            //网关状态
            jObject.put("is_online",isOnline?1:0);
            //打印到本地log
            LogUtils.saveResponseToSdCard(this, LogUtils.getTimeString() + " " + jObject.toString(), "HeartLog");
            // The user cookie goes with the request, and this service is passed as listener for
            // both the response and errors.
            String userCookie = IoTApplication.getUserInfo(this).getUser_cookie();
            // Tag 3009 comes back in the response, and onResponse matches on it.
            VolleyRequestUtil.getInstance().postWithTag(this, "current/upload/gatewayinfo/", 3009, userCookie, jObject, this, this);
        } catch (JSONException e) {
            // If building the JSON fails, nothing is sent for this heartbeat.
            e.printStackTrace();
        }
    }

    private int getBatteryLevel(Context context) {
        // Passing a null receiver registers nothing and returns the current sticky battery
        // broadcast.
        Intent batteryIntent = context.getApplicationContext().registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        int level = batteryIntent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);
        // Level defaults to 0 and scale to 100 when the extras are missing. The percentage uses
        // integer division, e.g. level 37 of scale 50 gives 74 and level 1 of scale 3 gives 33.
        int scale = batteryIntent.getIntExtra(BatteryManager.EXTRA_SCALE, 100);
        // Calculate battery percentage
        int batteryPercentage = level * 100 / scale;
        LogUtils.logDeviceDebug("手机电量: " + batteryPercentage);
        return batteryPercentage;
    }

    private long currentTimeSeconds(long timestamp) {
        // Divides the current epoch milliseconds by 1000 with truncation: 1700000000999 ms gives
        // 1700000000 s.
        return System.currentTimeMillis() / 1000L;
    }

    @Override
    public void onResponse(JSONObject response) {
        // A null response is ignored.
        if (response != null) {
            String tag = response.optString("tag");
            if (TextUtils.isEmpty(tag)) {
                LogUtils.logDeviceError("网络请求响应Tag为空");
                return;
            }
            // The tag must parse as an integer; a missing or non-numeric result reads as 0. An
            // empty tag is logged and the response is dropped.
            int tagResponse = Integer.parseInt(tag);
            int resultCode = response.optInt("result");
            LogUtils.logDeviceDebug("Heart页网络回调resultCode: " + resultCode);
            LogUtils.logDeviceDebug("Heart页网络回调tag: " + tagResponse);
            // Only tag 3009 with result 200 is acted on; anything else is just logged.
            if (tagResponse == 3009) {
                if (resultCode == 200) {
                    // Boolean.parseBoolean gives true only for the text "true" in any letter case;
                    // a missing flag reads as an empty string and gives false.
                    Boolean isClosed = Boolean.parseBoolean(response.optString("is_closed_flag"));
                    if (isClosed) {
                        // 服务端要求关机
                        shutdownDevice();
                    }
                }
            }
        }
    }

    /**
     * 请求关机
     */
    private void shutdownDevice() {
        LogUtils.logDeviceError("确认关机: 进入关机方法");
        // Above Android 10 it runs the svc power shutdown command and blocks the calling thread
        // until that command exits; exceptions are logged.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.Q) {
            try {
                Process proc = Runtime.getRuntime().exec(new String[]{"/system/bin/svc", "power", "shutdown"});
                proc.waitFor();
            } catch (Exception e) {
                Log.e(TAG, e.toString(), e);
            }
        } else {
            try {
                PowerManager pManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
                // On Android 10 and below it calls shutdown(boolean, String, boolean) by
                // reflection on the PowerManager's runtime class with false, "shutdown", false.
                // getDeclaredMethod sees only methods declared on that exact class, and any
                // exception is printed and swallowed, leaving the device running.
                Class<?> powerManagerClass = Class.forName(pManager.getClass().getName());
                Method shutdown = powerManagerClass.getDeclaredMethod("shutdown", boolean.class, String.class, boolean.class);
                shutdown.setAccessible(true);
                shutdown.invoke(pManager, false, "shutdown", false);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Network errors are ignored; while scanning, the next heartbeat comes with the next loop
     * broadcast.
     */
    @Override
    public void onErrorResponse(VolleyError error) {}

    @Override
    public void onError(String tag, String message) {}
}
