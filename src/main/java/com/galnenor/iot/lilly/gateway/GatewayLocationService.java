/*
 * Gets a GPS fix for each scan cycle and stores it in GatewayDBManager, where GatewayHeartService
 * reads it for heartbeats. A start-scan event restarts locating and registers the loop receiver,
 * each loop broadcast restarts locating, and a stop-scan event stops it and removes the receiver.
 * Each attempt pairs LocationClient.startLocation with a 30-second CountDownTimer that stops the
 * client if no fix arrives; the timer is cancelled only through stopLocating.
 */
package com.galnenor.iot.lilly.gateway;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;
import android.os.CountDownTimer;
import android.os.IBinder;

import com.king.location.LocationClient;
import com.king.location.LocationOption;
import com.king.location.OnExceptionListener;
import com.king.location.OnLocationListener;
import com.galnenor.iot.lilly.database.GatewayDBManager;
import com.galnenor.iot.lilly.permission.LogUtils;

import java.util.concurrent.atomic.AtomicReference;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.jetbrains.annotations.NotNull;

public class GatewayLocationService extends Service {

  private Boolean receiverRegistered = false;
  private IntentFilter scanFilter;
  private BleBroadcastReceiver receiver;

  private GatewayDBManager locationStore;
  private LocationClient locationClient;
  /**
   * Latest fix as "longitude,latitude"; empty until the first fix.
   */
  private String location;
  /**
   * The same holder instance is set and passed to setScanLocation on every valid fix.
   */
  private AtomicReference<String> locationHolder;

  private CountDownTimer timeoutTimer;
  /**
   * Length of one attempt in milliseconds, also used in onTick to compute elapsed seconds.
   */
  private final long locationTimeoutMillis = 30000;

  @Override
  public IBinder onBind(Intent intent) {
    throw new UnsupportedOperationException("Not yet implemented");
  }

  @Override
  public void onCreate() {
    super.onCreate();
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      startForeground(1, GatewayNotificationHelper.buildNotification(this, getString(2131755132), getString(2131755131),1));
    }
    LogUtils.logDeviceDebug("网关- 定位.onCreate");
    EventBus.getDefault().register(this);
    initLocationClient();
    createReceiver();
    createTimeoutTimer();
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
    // Stops the client and cancels the timer before the receiver and EventBus are released.
    stopLocationTracking();
    if (receiverRegistered) {
      unregisterReceiver(receiver);
      receiverRegistered = false;
    }

    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      stopForeground(true);
    }
    EventBus.getDefault().unregister(this);
    LogUtils.logDeviceDebug("网关- 定位.onDestroy");
  }

  private void stopLocationTracking() {
    stopLocating();
  }

  private void initLocationClient() {
    locationHolder = new AtomicReference<>();
    locationStore = GatewayDBManager.getInstance(this.getApplicationContext());
    // The client is created once and reused.
    if (locationClient == null) {
      locationClient = new LocationClient(this);
    }
    // Asks for one fresh GPS reading per start: setOnceLocation(true) and
    // setLastKnownLocation(false) rule out a cached position.
    LocationOption locationOption =  locationClient.getLocationOption()
            .setProvider(LocationManager.GPS_PROVIDER)
            .setAccuracy(Criteria.ACCURACY_FINE)   // 高精度定位
            .setPowerRequirement(Criteria.POWER_LOW) // 低功耗
            .setMinTime(10 * 1000)  // 最小间隔10秒
            .setMinDistance(0)  // 最小距离0米
            .setOnceLocation(true)  // 仅请求一次
            .setLastKnownLocation(false);    // 不从缓存获取位置

    locationClient.setLocationOption(locationOption);
    this.location = "";
    locationClient.setOnLocationListener(new OnLocationListener() {
      @Override
      public void onLocationChanged(Location location) {
        double latitude = location.getLatitude();
        double longitude = location.getLongitude();
        // Longitude comes first, e.g. longitude 121.47 and latitude 31.23 give "121.47,31.23"; the
        // field is updated even when the fix is rejected below.
        GatewayLocationService.this.location = longitude + "," + latitude;
        LogUtils.logDeviceDebug("网关当前定位-- " + GatewayLocationService.this.location);

        // A fix is kept only when latitude plus longitude is non-zero, so 0,0 is skipped and the
        // client keeps running until the timer stops it.
        if (latitude+longitude != 0D) {
          // 拿到有效定位后停止定位
          locationClient.stopLocation();
          locationHolder.set(GatewayLocationService.this.location);
          // 存入缓存，供心跳上传
          locationStore.setScanLocation(locationHolder);
        }
      }

    });
    locationClient.setOnExceptionListener(new OnExceptionListener() {
      @Override
      public void onException(int code,  @NotNull Exception e) {
        // Errors are only logged; the timer still runs and stops the client when it ends.
        LogUtils.logDeviceDebug("网关定位失败"+code+" -- "+e.toString());

      }
    });
  }

  private void createTimeoutTimer() {
    // Ticks every second. Example: with 25000 ms left, onTick logs (30000 - 25000) / 1000 = 5
    // seconds elapsed.
    timeoutTimer = new CountDownTimer(locationTimeoutMillis, 1000) {
      public void onTick(long millisUntilFinished) {
        LogUtils.logDeviceDebug("已经定位" + (locationTimeoutMillis - millisUntilFinished) / 1000 +"秒,没取到位置");
      }
      public void onFinish() {
        LogUtils.logDeviceDebug("结束定位30秒,没取到位置");
        // Ends an attempt that got no usable fix within 30 seconds.
        locationClient.stopLocation();
      }
    };
  }

  private void createReceiver() {
    receiver = new BleBroadcastReceiver() {
      @Override
      public void onReceive(Context context, Intent intent) {
        if ("com.mmc.ble_loop".equals(intent.getAction())) {
          // Stopping first cancels the running countdown, so the restarted attempt gets a full 30
          // seconds.
          LogUtils.logDeviceDebug("网关- 定位Sev 收到Alarm MMC_BLE_LOOP_ACTION 定时广播");
          //时间间隔到了，重启定位
          stopLocating();
          startLocating();
        }
      }
    };
  }

  private void registerBleLoopReceiver() {
    if (scanFilter == null) {
      scanFilter = new IntentFilter("com.mmc.ble_loop");
    }
    if (!receiverRegistered) {
      registerReceiver(receiver, scanFilter);
      receiverRegistered = true;
    }
  }

  private void stopLocating() {
    locationClient.stopLocation();
    cancelTimeoutTimer();
  }

  private void cancelTimeoutTimer() {
    timeoutTimer.cancel();
  }

  private void startLocating() {
    locationClient.startLocation();
    startTimeoutTimer();
  }

  private void startTimeoutTimer() {
    timeoutTimer.start();
  }

  @Subscribe(threadMode = ThreadMode.MAIN)
  public void onHandleEvent(String event) {
    if (event.equals("event_start_scan")) {
      LogUtils.logDeviceDebug("网关- 定位 收到 EventBus EVENT_START_SCAN");
      // Locating starts at once on start-scan, before the first loop broadcast, and the receiver
      // is registered at most once however many start events arrive.
      stopLocating();
      startLocating();
      registerBleLoopReceiver();
    } else if (event.equals("event_stop_scan")) {
      LogUtils.logDeviceDebug("网关- 定位 收到 EventBus EVENT_STOP_SCAN");
      // Stop-scan ends any attempt in progress and removes the receiver if it is registered.
      stopLocating();
      if (receiverRegistered) {
        unregisterReceiver(receiver);
        receiverRegistered = false;
      }
    }
  }

}
