/*
 * Runs the gateway's home screen. On create it asks for a battery-optimization exemption,
 * configures the BLE library, builds the views, creates the alarm receiver and starts four
 * background services. It then registers the gateway with the server. Every request reports back
 * to onResponse, which routes by tag: a successful registration leads to fetchGatewayInfo, and
 * that response stores the intervals, rewrites the device table and redraws the two-column grid.
 * Scanning is driven by a one-shot exact alarm that the receiver re-arms on each firing. String
 * events on EventBus trigger re-sorting, refetching or arming of the alarm. onDestroy cancels
 * tracked requests, unregisters both listeners and stops the services.
 */
package com.galnenor.iot.lilly.gateway;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.os.SystemClock;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.alibaba.fastjson.JSON;
import com.galnenor.iot.lilly.IoTApplication;
import com.galnenor.iot.lilly.R;
import com.galnenor.iot.lilly.activity.BaseActivity;
import com.galnenor.iot.lilly.data_module.GatewayModuleDevice;
import com.galnenor.iot.lilly.data_module.ModuleMonitor;
import com.galnenor.iot.lilly.data_module.ModuleUser;
import com.galnenor.iot.lilly.data_module.MouduleSimple;
import com.galnenor.iot.lilly.data_module.TempContent;
import com.galnenor.iot.lilly.database.GatewayDBManager;
import com.galnenor.iot.lilly.network.ErrorCallback;
import com.galnenor.iot.lilly.network.VolleyRequestUtil;
import com.galnenor.iot.lilly.permission.LocationUtils;
import com.galnenor.iot.lilly.permission.LogUtils;
import com.galnenor.iot.lilly.permission.ToastUtils;
import com.galnenor.iot.lilly.widget.ConfirmDialog;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.UUID;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The activity is its own click listener, error callback and Volley response listener, so every
 * request it sends comes back to the same onResponse and onError methods, told apart by tag.
 */
public class GatewayMainActivity extends BaseActivity implements View.OnClickListener, ErrorCallback, Response.Listener<JSONObject> {
    //默认是5分钟扫一次
    public static final Integer SCAN_INTERVAL = 300 * 1000;

    // 设备注册
    private void registerGateway() {
        // Sends this gateway's serial and model to the registration endpoint under tag 3001, using
        // the cookie from the stored user info. getDeviceSerial may create and persist the monitor
        // record as a side effect, so the monitor exists afterwards for fetchGatewayInfo.
        LogUtils.logDeviceDebug("开始注册网关");
        try {
            JSONObject object = new JSONObject();
            object.put("mac", getDeviceSerial());
            object.put("dev_model", getPhoneModel());

            String cookie = IoTApplication.getUserInfo(GatewayMainActivity.this).getUser_cookie();
            LogUtils.logDeviceDebug("当前设备SN:" + getDeviceSerial());
            LogUtils.logDeviceDebug("当前设备MO:" + getPhoneModel());
            // Only whether the cookie is empty is logged; its value is masked.
            LogUtils.logDeviceDebug("当前设备Cookie:" + (TextUtils.isEmpty(cookie) ? "empty" : "***"));

            // The answer is handled by case 3001 in onResponse; transport failures go to
            // onErrorResponse or onError.
            VolleyRequestUtil.getInstance().postWithTag(GatewayMainActivity.this, "current/add/gateway/", 3001, cookie, object, this, this);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // The dialog is shown even if building the JSON failed; only the response and error
        // callbacks call hideLoadingDialog.
        showLoadingDialog(getString(R.string.please_wait));
    }

    /**
     * The runtime permissions that requestMissingPermissions checks. If any one is missing, the
     * whole array is requested again.
     */
    String[] permissions = {
            Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.BLUETOOTH,
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.CAMERA
    };
    /**
     * Rebuilt on every call to requestMissingPermissions; it is only used to decide whether a
     * request is needed.
     */
    List<String> denyPermissionList = new ArrayList<>();
    /**
     * The background-location request in toggleScan and the bulk request in
     * requestMissingPermissions share this code, so onRequestPermissionsResult treats both results
     * the same way.
     */
    private final int REQUEST_CODE = 100;
    private FrameLayout flContent;
    private RelativeLayout rlContent;
    private TextView headerText;
    private TextView backButton;
    private ImageView settingsButton;
    private ImageView refreshButton;

    private Button toggleScanButton;
    private RelativeLayout errorLayout;
    private RelativeLayout loadingLayout;
    private Button scanButton;

    //首次用户拒绝之后，跳转手动设置位置权限的会话框。
    AlertDialog dialog;
    /**
     * One loading dialog fragment, created on first use and reused by every showLoadingDialog
     * call.
     */
    private ConfirmDialog confirmDialog;

    String PackageName = "com.galnenor.iot.lilly";

    private RecyclerView rvDevices;
    private GatewayDevicesAdapter adapter;

    /**
     * The four service intents are kept as fields so onDestroy can stop the same services that
     * startServices started.
     */
    private Intent scanIntent;
    private Intent heartServiceIntent;
    private Intent commitIntent;
    private Intent locationIntent;

    /**
     * Assigned in startServices; startScanAlarm and cancelScanAlarm dereference it, so neither may
     * run before onCreate has reached startServices.
     */
    private AlarmManager alarmManager;
    /**
     * Created in startServices; fetchGatewayInfo adds to it, and onDestroy cancels every request
     * it holds.
     */
    private ArrayList<Request<?>> requests;
    private final String TAG = "GatewayMainActivity";
    private IntentFilter intentFilter;
    /**
     * Tracks receiver registration so a second register or unregister is skipped;
     * unregisterReceiver throws IllegalArgumentException for a receiver that is not registered.
     */
    private boolean isRegister = false;
    private BleBroadcastReceiver receiver;
    private PendingIntent pendScanIntent;


    /**
     * Needs the receiver that createBleReceiver builds, which is why onCreate calls
     * createBleReceiver before startServices.
     */
    private void registerBleReceiver() {

        if (intentFilter == null) {
            intentFilter = new IntentFilter("com.mmc.ble_loop");
        }
        if(!isRegister){
            registerReceiver(receiver, intentFilter);
            isRegister =true;
        }
    }

    //开启闹钟
    private void startScanAlarm() {
        // The action, request code 0 and FLAG_UPDATE_CURRENT match the PendingIntent built in
        // cancelScanAlarm. PendingIntents match on these and ignore extras, so the cancel finds
        // this alarm.
        Intent intent = new Intent();
        intent.setAction("com.mmc.ble_loop");
        pendScanIntent = PendingIntent.getBroadcast(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        LogUtils.logDeviceError("网关首页开启一个闹钟");
        // The exact alarm fires once, even in Doze. The receiver arms the next one, so rounds
        // repeat every SCAN_INTERVAL. Example: elapsedRealtime 1,000,000 ms gives a trigger at
        // 1,300,000 ms.
        alarmManager.setExactAndAllowWhileIdle(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + SCAN_INTERVAL, pendScanIntent);
    }


    /**
     * Every visibility change runs synchronously on the calling thread around refreshDeviceList.
     * The end state is content shown, with the error and loading layouts hidden.
     */
    private void showLoadingLayout() {
        errorLayout.setVisibility(View.GONE);
        rlContent.setVisibility(View.GONE);
        loadingLayout.setVisibility(View.VISIBLE);

        refreshDeviceList();
        loadingLayout.setVisibility(View.GONE);
        rlContent.setVisibility(View.VISIBLE);
    }

    /**
     * The dialog is built once and reused. Both buttons close it through dismissPermissionDialog;
     * the positive one then opens this app's system settings page.
     */
    private void showPermissionDialog() {
        if (dialog == null) {
            dialog = new AlertDialog.Builder(this)
                    .setMessage(R.string.permission_hint)
                    .setPositiveButton(R.string.setting, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dismissPermissionDialog();
                            /* 跳转到应用详情设置界面 */
                            Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                            // The "package" URI points the settings screen at this app's own
                            // details page.
                            Uri uri = Uri.fromParts("package", getPackageName(), null);
                            intent.setData(uri);
                            // startActivity throws ActivityNotFoundException when no activity
                            // resolves the intent, so the failure is caught and logged.
                            try {
                                startActivity(intent);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    })
                    .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dismissPermissionDialog();
                        }
                    })
                    .create();
        }
        dialog.show();
    }


    /**
     * When location services are off, the method only deals with permissions and returns without
     * changing the scan state. Below Android Q it returns with no action at all.
     */
    private void toggleScan() {
        if (!LocationUtils.isLocationEnabled(this)) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_BACKGROUND_LOCATION) !=
                        PackageManager.PERMISSION_GRANTED) {// 没有获得授权，申请授权
                    // The user's answer arrives in onRequestPermissionsResult under REQUEST_CODE.
                    ActivityCompat.requestPermissions(this,
                            new String[]{Manifest.permission.ACCESS_BACKGROUND_LOCATION},
                            REQUEST_CODE);// 第二个参数是一个字符串数组，里面是在清单文件中配置过的权限，第三个参数是请求码便于在onRequestPermissionsResult 方法根据code进行判断
                } else {
                    // 已有后台定位权限，再检查其余权限
                    requestMissingPermissions();
                }
            }
            return;
        }

        // The tag holds the scanning flag: initViews sets it to false, and true means scanning is
        // running, so this click stops it.
        if ((Boolean) toggleScanButton.getTag()) {//点击"暂停扫描"
            // In this class the stop event's handler only logs, so the alarm is cancelled directly
            // on the next line.
            org.greenrobot.eventbus.EventBus.getDefault().post("event_stop_scan");
            //cancel-扫描闹钟
            cancelScanAlarm();
            toggleScanButton.setText(getResources().getString(R.string.scan_start));
            toggleScanButton.setTag(false);
        } else { //点击"开始扫描"
            // onHandleEvent in this class reacts to the start event by arming the first alarm
            // through startScanAlarm.
            org.greenrobot.eventbus.EventBus.getDefault().post("event_start_scan");
            toggleScanButton.setText(getResources().getString(R.string.scan_stop));
            toggleScanButton.setTag(true);
        }
    }

    private void unregisterBleReceiver() {
        if (isRegister) {
            unregisterReceiver(receiver);
            isRegister = false;
        }
    }

    /**
     * Called from both dialog buttons. cancel also dismisses the dialog, and the instance stays
     * reusable.
     */
    private void dismissPermissionDialog() {
        dialog.cancel();
        LogUtils.logDebug("用户已关闭所有权限打开.");
    }

    /**
     * Posted to the UI thread because network callbacks can call it. The isAdded check skips a
     * fragment that is not attached, for example when the dialog was never shown.
     */
    private void hideLoadingDialog() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (confirmDialog != null && confirmDialog.isAdded()) {
                    confirmDialog.dismiss();
                }
            }
        });
    }

    /**
     * A new message replaces the old one on the shared instance, and the dialog is shown under the
     * tag "doing". It can be dismissed with back but not by touching outside.
     */
    private void showLoadingDialog(String hint) {
        if (confirmDialog == null) {
            confirmDialog = new ConfirmDialog();
        }
        confirmDialog.setCancelable(true);
        confirmDialog.setCanceledOnTouchOutside(false);
        confirmDialog.setMessage(hint);
        confirmDialog.show(getSupportFragmentManager(), "doing");
    }

    //获取手机型号
    private String getPhoneModel() {
        // SystemProperties is not in the public SDK, so its get method is reached by reflection.
        // Any failure returns "noModel", so the registration payload always has a model string.
        try {
            Class<?> c = Class.forName("android.os.SystemProperties");
            Method get = c.getMethod("get", String.class);
            return (String) (get.invoke(c, "ro.product.model"));
        } catch (Exception e) {
            e.printStackTrace();
            return "noModel";
        }
    }

    /**
     * The request is sent only when monitor info exists. registerGateway normally creates it
     * through getDeviceSerial. The loading dialog is shown in either case, and the tag 3004
     * response is handled in onResponse.
     */
    private void fetchGatewayInfo() {
        LogUtils.logDeviceDebug("开始获取节点列表");
        ModuleMonitor monitor;
        monitor = IoTApplication.getMonitorInfo(GatewayMainActivity.this);
        if (monitor != null) {
            JSONObject object = new JSONObject();
            try {
                object.put("gw_mac", getDeviceSerial());
                String cookie = IoTApplication.getUserInfo(GatewayMainActivity.this).getUser_cookie();
                // Only requests added to this list get cancel() called in onDestroy. The
                // registration request in registerGateway is never added.
                JsonObjectRequest request = IoTApplication.getDataManager().postWithTag(this, "order/get/app/current_order/info/", 3004, cookie, object, this, this);
                requests.add(request);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        showLoadingDialog(getString(R.string.please_wait));
    }

    @SuppressLint("BatteryLife")
    private void requestIgnoreBatteryOptimization() {
        if (Settings.System.canWrite(this)) {
            Intent intent = new Intent();
            String packageName = this.getPackageName();
            PowerManager pm = (PowerManager) this.getSystemService(Context.POWER_SERVICE);
            if (pm != null) {
                boolean isIgnoring = pm.isIgnoringBatteryOptimizations(packageName);
                if (!isIgnoring) {
                    intent.setAction(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
                    intent.setData(Uri.parse("package:" + packageName));
                    startActivity(intent);
                }
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The order matters: createBleReceiver must come before startServices, which registers the
        // receiver. startServices must come before startRegistration, because the response chain
        // ends in fetchGatewayInfo, which adds to the requests list that startServices creates.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_gateway_main);

        // Settings.System.canWrite and the battery-optimization API exist only from Android M.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            requestIgnoreBatteryOptimization();
        }

        initBleSdk();
        initViews();
        createBleReceiver();
        startServices();
        startRegistration();

    }


    /**
     * Configures the BLE library: 10000 ms connect timeout, at most 7 connections, a 2 * 60 * 1000
     * = 120000 ms scan period, no auto-connect, repeats not ignored, and a filter on a fixed
     * service UUID. An initialization failure is only logged with its code.
     */
    private void initBleSdk() {
        cn.com.heaton.blelibrary.ble.Ble.options().setLogBleEnable(true).setThrowBleException(true).setAutoConnect(false).setIgnoreRepeat(false).setConnectTimeout(10000L).setMaxConnectNum(7).setScanPeriod(2 * 60 * 1000L).setUuidService(UUID.fromString("0000fff0-0000-1000-8000-00805f9b34fb")).create(this, new cn.com.heaton.blelibrary.ble.Ble.InitCallback() {
            @Override
            public void failed(int code) {
                cn.com.heaton.blelibrary.ble.BleLog.e("App", "初始化失败：" + code);
            }

            @Override
            public void success() {
                cn.com.heaton.blelibrary.ble.BleLog.e("App", "初始化成功");
            }
        });
    }

    /**
     * Permissions are requested first; the services start without waiting for the answer.
     * Registering with EventBus here lets onHandleEvent receive the scan and refresh events.
     */
    private void startServices() {
        requestPermissionsIfNeeded();
        requests = new ArrayList<>();
        //注册EventBus
        org.greenrobot.eventbus.EventBus.getDefault().register(this);

        alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);

        registerBleReceiver();
        scanIntent = new Intent(this, BleScanService.class);
        heartServiceIntent = new Intent(this, GatewayHeartService.class);
        commitIntent = new Intent(this, GatewayCommitService.class);
        //获取位置信息的
        locationIntent = new Intent(this, GatewayLocationService.class);
        // From Android O, services started from the background must go through
        // startForegroundService.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            ContextCompat.startForegroundService(this, scanIntent);
            ContextCompat.startForegroundService(this, heartServiceIntent);
            ContextCompat.startForegroundService(this, commitIntent);
            ContextCompat.startForegroundService(this, locationIntent);
        } else {
            startService(scanIntent);
            startService(heartServiceIntent);
            startService(commitIntent);
            startService(locationIntent);
        }
    }

    private void startRegistration() {
        registerGateway();
    }

    /**
     * Example: if only CAMERA is missing, the list holds one entry but all six permissions go to
     * requestPermissions. The system prompts only for those not yet granted.
     */
    private void requestMissingPermissions() {
        denyPermissionList.clear();
        for (int i = 0; i < permissions.length; i++) {
            if (ContextCompat.checkSelfPermission(this, permissions[i]) !=
                    PackageManager.PERMISSION_GRANTED) {// 判断是否拥有权限
                denyPermissionList.add(permissions[i]);// 添加还未授予的权限
            }
        }
        if (denyPermissionList.size() > 0) {// 有权限没有通过，需要申请
            ActivityCompat.requestPermissions(this, permissions, REQUEST_CODE);
        } else {
            // 说明权限都已经通过
            LogUtils.logDeviceDebug("所要申请的所有权限均已通过.");
        }
    }

    /**
     * Binds the header, buttons, empty-state texts and layouts. It also prepares the device grid;
     * the adapter is attached later by refreshDeviceList.
     */
    private void initViews() {
        backButton = findViewById(R.id.back_button);
        headerText = findViewById(R.id.text_header_title);
        backButton.setText(getResources().getString(R.string.back));
        headerText.setText(getResources().getString(R.string.home));
        backButton.setOnClickListener(this);

        refreshButton = findViewById(R.id.button_refresh);
        settingsButton = findViewById(R.id.button_settings);
        refreshButton.setOnClickListener(this);
        settingsButton.setOnClickListener(this);

        scanButton = findViewById(R.id.button_scan);
        scanButton.setText(R.string.scan_tag);
        scanButton.setOnClickListener(this);

        toggleScanButton = findViewById(R.id.button_toggle_scan);
        // false means scanning is off; toggleScan flips this tag and the button text together.
        toggleScanButton.setTag(false);
        toggleScanButton.setText(R.string.scan_start);
        toggleScanButton.setOnClickListener(this);

        TextView txtNoDevice = findViewById(R.id.text_no_device);
        TextView txtGoToScan = findViewById(R.id.text_go_to_scan);
        txtNoDevice.setText(R.string.no_devices);
        txtGoToScan.setText(R.string.scan_tip);

        flContent = findViewById(R.id.fl_content);
        rlContent = findViewById(R.id.rl_content);
        errorLayout = findViewById(R.id.error_layout);
        loadingLayout = findViewById(R.id.loading_layout);

        rvDevices = findViewById(R.id.rv_devices);
        // Two decorations, one horizontal and one vertical, draw the grid lines between cells in
        // the same colour and width.
        rvDevices.addItemDecoration(new GatewayDividerDecoration(GatewayMainActivity.this, RecyclerView.HORIZONTAL, (int) getResources().getDimension(R.dimen.default_line), getResources().getColor(R.color.color_ECECEC)));
        rvDevices.addItemDecoration(new GatewayDividerDecoration(GatewayMainActivity.this, RecyclerView.VERTICAL, (int) getResources().getDimension(R.dimen.default_line), getResources().getColor(R.color.color_ECECEC)));
        rvDevices.setLayoutManager(new GridLayoutManager(this, 2));
    }

    /**
     * The toast runs on the calling thread; only the layout switch is posted to the UI thread.
     */
    private void showErrorLayout() {
        ToastUtils.showShortToastText(getResources().getString(R.string.net_error));
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                errorLayout.setVisibility(View.VISIBLE);
                rlContent.setVisibility(View.GONE);
                loadingLayout.setVisibility(View.GONE);
            }
        });
    }


    /**
     * On each alarm broadcast the receiver arms the next alarm. This self-repeating chain runs
     * every SCAN_INTERVAL until cancelScanAlarm removes the pending alarm.
     */
    private void createBleReceiver() {
        receiver = new BleBroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if ("com.mmc.ble_loop".equals(intent.getAction())) {
                    LogUtils.logDeviceDebug("网关- 首页Act 收到Alarm MMC_BLE_LOOP_ACTION 定时广播");
                    startScanAlarm();
                }
            }
        };
    }

    /**
     * Reloads devices from the database and orders them. Out-of-range temperature comes first,
     * then three or more missed scans; all else compares equal. Collections.sort is stable, so
     * tied devices keep their database order.
     */
    private void sortDevices() {
        ArrayList<GatewayModuleDevice> devices = GatewayDBManager.getInstance(GatewayMainActivity.this).getDevices();
        Collections.sort(devices, new Comparator<GatewayModuleDevice>() {
            @Override
            public int compare(GatewayModuleDevice o1, GatewayModuleDevice o2) {
                // 根据两个关键字排序
                String[] splitO1 = o1.getTemp_content().split("=");
                // The temperature content is expected as "low=high". A value without "=" or with
                // non-numeric parts throws from the comparator.
                float o1Temp1 = Float.parseFloat(splitO1[0]);
                float o1Temp2 = Float.parseFloat(splitO1[1]);

                boolean isO1HighTemp = false;
                // Example: content "2=8" with a current reading of 9.5 is out of range. A reading
                // of 5 is not, but 4 missed scans would still put that device ahead of the normal
                // ones.
                if (o1.getCurr_temperature() > o1Temp2 || o1.getCurr_temperature() < o1Temp1)
                    isO1HighTemp = true;

                boolean isO1Missed = false;
                if (o1.getScan_missed_times() >= 3)
                    isO1Missed = true;

                String[] splitO2 = o2.getTemp_content().split("=");
                float o2Temp1 = Float.parseFloat(splitO2[0]);
                float o2Temp2 = Float.parseFloat(splitO2[1]);

                boolean isO2HighTemp = false;
                if (o2.getCurr_temperature() > o2Temp2 || o2.getCurr_temperature() < o2Temp1)
                    isO2HighTemp = true;

                boolean isO2Missed = false;
                if (o2.getScan_missed_times() >= 3)
                    isO2Missed = true;

                //左边超温? 右边没超温
                if (isO1HighTemp ^ isO2HighTemp) {
                    //如果左边超温,返回 -1
                    return isO1HighTemp ? -1 : 1;
                }
                // Reached when both or neither device is out of range, so the missed-scan flag
                // decides the order.
                if (isO1Missed ^ isO2Missed) {
                    return isO1Missed ? -1 : 1;
                } else
                    return 0;
            }
        });
        // A round can finish before the first tag list has loaded; refreshDeviceList then builds
        // the adapter.
        if (adapter == null) {
            // refreshDeviceList creates the adapter; the sorted list then replaces the unsorted
            // one it set.
            refreshDeviceList();
        }
        adapter.setDevices(devices);
    }


    /**
     * Resolves the serial once and stores it in the monitor record, so later calls return the
     * stored value. Fallback order: a vendor system property on Android R+, Build.getSerial on
     * O–Q, Build.SERIAL before O, then the telephony device id, then a generated id.
     */
    protected String getDeviceSerial() {
        String sn = null;
        try {
            ModuleMonitor module = IoTApplication.getMonitorInfo(GatewayMainActivity.this);
            if (module == null) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    try {
                        Class<?> c = Class.forName("android.os.SystemProperties");
                        Method get = c.getMethod("get", String.class);
                        sn = (String) (get.invoke(c, "ro.sunmi.serial"));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    // Build.getSerial throws SecurityException without phone-state permission; the
                    // outer catch then generates the "BQ" id.
                    sn = Build.getSerial();
                } else {
                    sn = Build.SERIAL;
                }

                if (TextUtils.isEmpty(sn)) {
                    sn = ((TelephonyManager) getSystemService(TELEPHONY_SERVICE)).getDeviceId();
                }

                if (TextUtils.isEmpty(sn)) {
                    // Generated id: "VS", epoch seconds, and a suffix that shows which branch made
                    // it. Example: currentTimeMillis 123456789 gives 123456 and "VS123456BH".
                    sn = "VS" + System.currentTimeMillis() / 1000 + "BH";
                }
                module = new ModuleMonitor();
                module.setGeteWay_mac(sn);
                IoTApplication.saveMonitorInfo(GatewayMainActivity.this, module);
            } else {
                // A stored non-empty serial is returned unchanged; the lookup below runs only when
                // it is empty.
                sn = module.getGeteWay_mac();
                if (TextUtils.isEmpty(sn)) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                        try {
                            Class<?> c = Class.forName("android.os.SystemProperties");
                            Method get = c.getMethod("get", String.class);
                            sn = (String) (get.invoke(c, "ro.sunmi.serial"));
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        sn = Build.getSerial();
                    } else {
                        sn = Build.SERIAL;
                    }
                    if (TextUtils.isEmpty(sn)) {
                        sn = ((TelephonyManager) getSystemService(TELEPHONY_SERVICE)).getDeviceId();
                    }
                    if (TextUtils.isEmpty(sn)) {
                        // "BY" marks a monitor record that existed but had no serial.
                        sn = "VS" + System.currentTimeMillis() / 1000 + "BY";
                    }
                    module.setGeteWay_mac(sn);
                    IoTApplication.saveMonitorInfo(GatewayMainActivity.this, module);
                }
            }
        } catch (Exception e) {
            LogUtils.logDeviceError("网关- 首页获取SN异常");
            e.printStackTrace();
            // Any exception in the lookup, including from the telephony service, ends here. A
            // fresh record holding the "BQ" id is saved.
            sn = "VS" + System.currentTimeMillis() / 1000 + "BQ";
            ModuleMonitor module = new ModuleMonitor();
            module.setGeteWay_mac(sn);
            IoTApplication.saveMonitorInfo(GatewayMainActivity.this, module);
        }
        return sn;
    }

    @Override
    public void onClick(View view) {
        // The settings and scan buttons both open the settings screen; refresh fetches the order
        // info again.
        switch (view.getId()) {
            case R.id.back_button:
                finish();
                break;
            case R.id.button_settings:
            case R.id.button_scan:
                startActivity(new Intent(GatewayMainActivity.this, GatewaySettingActivity.class));
                break;
            case R.id.button_toggle_scan:
                toggleScan();
                break;
            case R.id.button_refresh:
                fetchGatewayInfo();
                break;
        }
    }

    /**
     * Runtime permissions exist only from Android M; older versions grant them at install time.
     */
    public void requestPermissionsIfNeeded() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            requestMissingPermissions();
        } else {
            LogUtils.logDebug("不需要动态申请权限.");
        }
    }

    //从数据库拉取设备列表
    public void refreshDeviceList() {
        // Reads the devices from the database on every call. The adapter and its click listener
        // are built once and reused.
        ArrayList<GatewayModuleDevice> modules = GatewayDBManager.getInstance(GatewayMainActivity.this).getDevices();
        if (adapter == null) {
            adapter = new GatewayDevicesAdapter(GatewayMainActivity.this, modules);
            adapter.setOnItemClickListener(new GatewayDevicesAdapter.OnItemClickListener() {
                @Override
                public void onItemClick(int position, GatewayModuleDevice module) {
                    LogUtils.logDeviceDebug("点击标签item");
                    Intent intent = new Intent(GatewayMainActivity.this, GatewayOrderInfoActivity.class);
                    // The tapped device goes to the order-info screen as an intent extra under the
                    // key "GatewayModuleDevice".
                    intent.putExtra("GatewayModuleDevice", module);
                    startActivity(intent);
                }
            });
            rvDevices.setAdapter(adapter);
        }
        // Also runs right after creation, setting the same list the constructor received.
        adapter.setDevices(modules);
    }

    /**
     * Builds a PendingIntent equal to the one in startScanAlarm, so AlarmManager cancels the
     * pending scan alarm. The receiver then gets no broadcast, and the chain stops.
     */
    public void cancelScanAlarm() {
        Intent intent = new Intent();
        intent.setAction("com.mmc.ble_loop");
        PendingIntent pendingIntent = PendingIntent.getBroadcast(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        alarmManager.cancel(pendingIntent);
        LogUtils.logDeviceError("首页-停止闹钟");
    }

    /**
     * A transport failure hides the dialog, toasts and shows the error layout. The server's
     * message is only logged.
     */
    @Override
    public void onErrorResponse(VolleyError error) {
        hideLoadingDialog();
        showErrorLayout();
        LogUtils.logDeviceError(" 网络请求失败 : " + error.getMessage());
    }

    @Override
    protected void onDestroy() {
        // Only requests from fetchGatewayInfo are in this list; cancelling them stops their
        // callbacks from reaching the destroyed activity.
        if (requests != null && !requests.isEmpty()) {
            for (int i = 0; i < requests.size(); i++) {
                Request<?> request = requests.get(i);
                if (request != null) {
                    request.cancel();
                }
            }
        }

        // The dialog references are cleared so they do not outlive the activity.
        if (confirmDialog != null) {
            confirmDialog = null;
        }

        if (dialog != null) {
            dialog = null;
        }

        //解注册EventBus
        org.greenrobot.eventbus.EventBus.getDefault().unregister(this);
        // Skipped when the receiver is not registered, thanks to the isRegister flag.
        unregisterBleReceiver();

        // The intents are non-null because onCreate always runs startServices.
        stopService(scanIntent);
        stopService(commitIntent);
        stopService(locationIntent);
        stopService(heartServiceIntent);
        LogUtils.logDeviceDebug("网关- 首页onDestroy");
        super.onDestroy();
    }


    /**
     * Delivered on the main thread, so each branch may touch views directly. Unknown strings are
     * ignored.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onHandleEvent(String event) {
        if (TextUtils.equals(event, "event_refresh_list")) {
            LogUtils.logDeviceDebug("网关首页 EventBus 收到 EVENT_REFRESH_LIST");
            //按照温度排序
            sortDevices();
        } else if (TextUtils.equals(event, "event_refresh_list_refresh")) {
            LogUtils.logDeviceDebug("网关首页 EventBus 收到 EVENT_REFRESH_LIST_REFRESH.");
            // Fetches the order info again from the server; its response rewrites the device
            // table.
            fetchGatewayInfo();
        } else if (TextUtils.equals(event, "event_start_scan")) {
            LogUtils.logDeviceDebug("网关首页 EventBus 收到 EVENT_START_SCAN.");
            // Arms the first alarm of the repeating chain; the receiver arms each one after it.
            startScanAlarm();
        } else if (TextUtils.equals(event, "event_stop_scan")) {
            LogUtils.logDeviceDebug("网关首页 EventBus 收到 EVENT_STOP_SCAN.");
        }
    }


    //请求权限回调函数
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // If any result is denied, the dialog offers the app settings page. An empty result array,
        // as when a request is interrupted, shows nothing.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (REQUEST_CODE == requestCode) {
            boolean anyDenied = false;
            for (int i = 0; i < grantResults.length; i++) {
                if (grantResults[i] == PackageManager.PERMISSION_DENIED) {
                    anyDenied = true;
                }
            }
            if (anyDenied) {
                showPermissionDialog();
            }
        }
    }

    @Override
    public void onError(String requestTag, String message) {
        hideLoadingDialog();
        showErrorLayout();
        LogUtils.logDeviceError(" 网络请求失败 onErrorResponse : " + requestTag + " message : " + message);
    }

    @Override
    public void onResponse(JSONObject response) {
        // Responses are routed by the "tag" field, which matches the tag passed to postWithTag:
        // 3001 is registration and 3004 is order info. A missing or non-numeric "result" reads
        // as 0, which no case takes as success.
        if (response != null) {
            // optString gives "" when the tag is missing, and that case is logged and dropped. A
            // non-numeric tag makes parseInt throw NumberFormatException, which is not caught
            // here.
            String tag = response.optString("tag");
            if (TextUtils.isEmpty(tag)) {
                LogUtils.logDeviceError("网络请求响应Tag为空");
                return;
            }
            int tagInt = Integer.parseInt(tag);
            int resultCode = response.optInt("result");
            LogUtils.logDeviceDebug("Home页网络回调resultCode: " + resultCode);
            LogUtils.logDeviceDebug("Home页网络回调tag: " + tagInt);
            switch (tagInt) {
                // Tag 38 is a login response: the user built from "data" gets the "Set-Cookie"
                // field as its cookie and is saved. Registration then runs again with the new
                // cookie.
                case 38:
                    hideLoadingDialog();
                    if (resultCode == 200) {
                        LogUtils.logDeviceDebug("Home页网络登录成功");
                        JSONObject data = response.optJSONObject("data");
                        ModuleUser user = JSON.toJavaObject((JSON) JSON.parse(data.toString()), ModuleUser.class);
                        user.setUser_cookie(response.optString("Set-Cookie"));
                        IoTApplication.saveUserInfo(getApplicationContext(), user);
                        LogUtils.logDeviceDebug("login success " + user.toString());
                        registerGateway();
                    } else {
                        ToastUtils.showShortToastResId(R.string.login_in_failure);
                        LogUtils.logDeviceError("自动登录失败");
                    }
                    break;

                case 3001:
                    hideLoadingDialog();
                    // On success the monitor is marked registered and saved before the node list
                    // is requested.
                    if (resultCode == 200) {
                        LogUtils.logDeviceDebug("网关注册成功");
                        ToastUtils.showShortToastText(getResources().getString(R.string.gateway_register_success));
                        ModuleMonitor monitor = IoTApplication.getMonitorInfo(GatewayMainActivity.this);
                        monitor.setIsRegister(1);
                        IoTApplication.saveMonitorInfo(GatewayMainActivity.this, monitor);
                        //注册成功 获取节点列表
                        fetchGatewayInfo();
                    } else if (resultCode == 4001) {
                        // 4001 only shows a toast; no fetch follows, so the list keeps what is
                        // already in the database.
                        LogUtils.logDeviceDebug("绑定了别的公司,不可用");
                        ToastUtils.showShortToastText(getResources().getString(R.string.gateway_not_available));
                    } else if (resultCode == 4002) {
                        // 4002 is handled like success: the monitor is marked registered and the
                        // node list is fetched.
                        LogUtils.logDebug("失败 这个表示已经绑定过了 啥都不用做.");
                        ToastUtils.showShortToastResId(R.string.gateway_register_success);
                        ModuleMonitor monitor = IoTApplication.getMonitorInfo(GatewayMainActivity.this);
                        monitor.setIsRegister(1);
                        IoTApplication.saveMonitorInfo(GatewayMainActivity.this, monitor);
                        fetchGatewayInfo();
                    }
                    break;

                case 3004:
                    hideLoadingDialog();
                    // On success the intervals arrive as strings. parseInt throws on an empty or
                    // non-numeric value, so both fields must be present and numeric.
                    if (resultCode == 200) {
                        JSONObject data = response.optJSONObject("data");
                        String measure_interval = data.optString("measure_interval");
                        String upload_interval = data.optString("upload_interval");

                        ModuleMonitor monitor = IoTApplication.getMonitorInfo(GatewayMainActivity.this);
                        if (monitor != null) {
                            monitor.setInterval(Integer.parseInt(measure_interval));
                            monitor.setUpload_interval(Integer.parseInt(upload_interval));
                            IoTApplication.saveMonitorInfo(GatewayMainActivity.this, monitor);

                            JSONArray jsonArray = data.optJSONArray("tag_list");
                            // A missing or empty tag list leaves the database and the displayed
                            // grid unchanged.
                            if (jsonArray != null && jsonArray.length() > 0) {
                                ArrayList<MouduleSimple> result = new ArrayList<>();
                                for (int i = 0; i < jsonArray.length(); i++) {
                                    JSONObject object = (JSONObject) jsonArray.opt(i);
                                    String tag_id = object.optString("tag_id");
                                    String mContent = object.optString("content");
                                    // Each tag's "content" is itself a JSON string. Only its first
                                    // trigger is used: temp1 is the lower bound and temp2 the
                                    // upper. Example: triggers [{temp1:2, temp2:8}] give low 2 and
                                    // high 8.
                                    TempContent content = JSON.toJavaObject((JSON) JSON.parse(mContent), TempContent.class);
                                    //拿到下边界温度   上边界温度
                                    int temp1 = content.getTriggers().get(0).getTemp1();
                                    int temp2 = content.getTriggers().get(0).getTemp2();
                                    MouduleSimple moudle = new MouduleSimple();
                                    moudle.setDevice_id(tag_id);
                                    moudle.setLow_temp(temp1);
                                    moudle.setHigh_temp(temp2);
                                    result.add(moudle);
                                }
                                //update database
                                GatewayDBManager.getInstance(this).refreshDevices(result, getDeviceSerial());
                                ToastUtils.showShortToastResId(R.string.gateway_update_success);

                                //刷新节点列表
                                showLoadingLayout();
                            }
                        }
                    }
                    break;
            }
        } else {
            // A null response is treated as a network error: dialog hidden and the error layout
            // shown.
            LogUtils.logDeviceError("response is null");
            hideLoadingDialog();
            showErrorLayout();
        }
    }
}
