/*
 * Checks the tag whose MAC arrives as "mmc_id" over Bluetooth and, once the user confirms, returns
 * a filled ModuleOrder to the caller. Each request goes to BleService through serviceMessenger
 * with replyMessenger attached, and ConfirmHandler answers each reply code by sending the next
 * request, so reading temperature, battery and used days, and later reading model and version and
 * writing the configuration, run as request-reply chains. Delayed messages -1 and -2 act as
 * 30-second timeouts for the two chains. checkBattery decides whether the tag may be used, and
 * sending -22 ends the screen with RESULT_OK and the order.
 */
package com.galnenor.iot.lilly.activity;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothProfile;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.galnenor.iot.lilly.IoTApplication;
import com.galnenor.iot.lilly.R;
import com.galnenor.iot.lilly.data_module.ModuleDevice;
import com.galnenor.iot.lilly.data_module.ModuleOrder;
import com.galnenor.iot.lilly.data_module.ModuleProfile;
import com.galnenor.iot.lilly.data_module.ModuleUser;
import com.galnenor.iot.lilly.database.OrderDatabase;
import com.galnenor.iot.lilly.network.ErrorCallback;
import com.galnenor.iot.lilly.permission.LogUtils;
import com.galnenor.iot.lilly.permission.StringUtils;
import com.galnenor.iot.lilly.service.BleService;
import com.galnenor.iot.lilly.widget.ConfirmDialog;

import com.android.volley.Response;
import com.android.volley.VolleyError;

import java.lang.ref.WeakReference;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

public class MmcConfirmActivity extends BaseActivity implements View.OnClickListener, Response.Listener<JSONObject>,
        ErrorCallback {

    private TextView statusText;
    private TextView daysText;
    private TextView tempText;
    private TextView warningText;
    private FrameLayout containerLayout;
    private Button confirmButton;
    private View contentView;

    /**
     * Built in initOrder and filled as replies arrive: temperature, battery level, model, software
     * version, then start time and location.
     */
    private ModuleOrder order;
    private ModuleUser user;
    private int usedDays; // 标签使用天数
    private int batteryLife; // 标签电量。
    private String deviceType;
    private ConfirmHandler confirmHandler;
    private ConfirmDialog loadingDialog;
    private boolean paused;
    /**
     * True once checkBattery has accepted the tag; the exit paths restore the confirm button from
     * it.
     */
    private boolean connected;
    private Messenger replyMessenger;
    private Messenger serviceMessenger;
    private ServiceConnection bleConnection;
    /**
     * Tags whose device type is in this list get their used days from the server (tag 321) instead
     * of over Bluetooth.
     */
    static final ArrayList<String> legacyModels = new ArrayList<>(Arrays.asList("MOT-U202", "MOT-U401", "MOT-U403"));
    private long lastClickTime;
    private String mmcId;
    private final String logTag = "MmcConfirmActivity";


    /**
     * Holds the activity weakly, so a timeout or service reply still queued after the activity is
     * gone is dropped instead of keeping it alive.
     */
    private static class ConfirmHandler extends Handler {

        private WeakReference<MmcConfirmActivity> activityRef;

        ConfirmHandler(MmcConfirmActivity activity) {

            activityRef = new WeakReference<>(activity);
        }

        /**
         * Builds the hex string delayed, 00, interval, 00, two digits per field, and converts it
         * with hexStringToBytes; each field fits two digits only for values 0 to 255.
         */
        private byte[] buildWriteValue(int delayed, int interval) {

            return StringUtils.hexStringToBytes(String.format("%02x", delayed)
                    + String.format("%02x", 0) + String.format("%02x", interval) + String.format("%02x", 0));
        }

        @Override
        public void handleMessage(Message msg) {

            super.handleMessage(msg);

            MmcConfirmActivity activity = activityRef.get();
            if (activity == null)
                return;

            switch (msg.what) {
                // The read timeout armed when the service connects: it sends -21 to the service
                // and then continues into the -2 case, which picks the "unable" text for -1 and
                // the timeout text for -2.
                case -1:    //无法读取设备信息，蓝牙连接超时
                    Message message = new Message();
                    message.what = -21;
                    activity.sendToService(message);

                case -2:    //无法连接，蓝牙连接超时
                    // The failure is shown through the existing loading dialog, and only while not
                    // paused.
                    if (activity.loadingDialog != null) {
                        if (!activity.paused)
                            activity.loadingDialog.showFailure(activity.getResources().getString(msg.what == -1 ?
                                    R.string.exception_connect_device_unable : R.string.exception_connect_timeout), activity);
                    }
                    break;
                case 21:    //连接
                    // Reply to connect request 21: the bundle holds the temperature check, battery
                    // level, battery life and device type, and -20 is sent only when a bundle came
                    // back.
                    Bundle bundle = msg.getData();
                    if (bundle != null) {
                        activity.handleTempResult(bundle);
                        activity.order.setBattery_level(bundle.getInt("battery_level"));
                        activity.batteryLife = bundle.getInt("battery_life");
                        activity.deviceType = bundle.getString("device_type");

                        //设备连接成功读取设备信息
                        Message message1 = new Message();
                        message1.what = -20;
                        activity.sendToService(message1);
                    }
                    break;
                case 20:    // 连接状态改变

                    // When arg2 is 22, the code startConnect sends, the confirm chain goes on: 25
                    // for the model, then 24 for the version, then 23 or -22. loadingDialog must
                    // already exist here, which showLoading in startConnect ensures.
                    if (msg.arg1 == BluetoothProfile.STATE_CONNECTED && msg.arg2 == 22) {
                        Message message1 = new Message();
                        message1.what = 25;
                        activity.sendToService(message1);
                        activity.loadingDialog.setMessage(activity.getResources().getString(R.string.exception_connect_start_make_order));
                        return;
                    }

                    // Any other connected state belongs to the reading chain: listed models ask
                    // the server for used days, others request 29 to read them from the tag.
                    // deviceType comes from the 21 reply, so before it arrives no model matches.
                    if (msg.arg1 == BluetoothProfile.STATE_CONNECTED) {

                        // 老的设备跳转
                        if (legacyModels.contains(activity.deviceType)) {
                            activity.requestDeviceDays(activity.mmcId);
                            return;
                        }
                        Log.e("dbg", "handleMessage: 进行预连接,连接状态改变" + msg.arg1 + " x " + msg.arg2);
                        Message message1 = new Message();
                        message1.what = 29;
                        activity.sendToService(message1);
                        activity.loadingDialog.setMessage(activity.getResources().getString(R.string.exception_connect_read_device));
                    }
                    break;


                case 29: // 读取温度电量等。

                    msg.obj.toString();
                    // The reply is a list with used days at index 5 and battery life at index 3; a
                    // list with fewer than six entries is ignored and the -1 timeout keeps
                    // running.
                    ArrayList value = (ArrayList) msg.obj;
                    Log.e("Huidiao", "读取到当前温度电量- value: " + value);
                    if (value.size() > 5) {
                        // The tag's info is read, so the read timeout (-1) is over.
                        activity.confirmHandler.removeMessages(-1);
                        int usedDays = (int) value.get(5);
                        int batteryLife = (int) value.get(3);
                        Log.e("Huidiao", "标签使用:" + usedDays + "天电量:" + batteryLife);
                        activity.usedDays = usedDays;
                        activity.showUsedDays(usedDays);
                        activity.checkBattery(usedDays, batteryLife);
                    }
                    break;

                case 23: // 写入配置
                    // A successful write sends -22, which sendToService turns into returning the
                    // order; a failed write only toasts, leaving the -2 timeout to end the wait.
                    if (msg.arg1 == BluetoothGatt.GATT_SUCCESS) {
                        Message message1 = new Message();
                        message1.what = -22;
                        activity.sendToService(message1);
                    } else {
                        Toast.makeText(activity, R.string.exception_make_order_fail, Toast.LENGTH_SHORT).show();
                    }
                    break;

                case 24: // 读版本
                    // The version string, after StringUtils.removeMacSeparators, is read as an
                    // integer; above 200 the tag first gets configuration write 23, otherwise the
                    // chain goes straight to -22. Delayed 30 and interval 5 give 30/5 = 6 and 5*2
                    // = 10, so "06000a00".
                    String version = msg.obj.toString();
                    activity.order.setSoftware_ver(version);
                    Message message1 = new Message();
                    int ver = Integer.parseInt(StringUtils.removeMacSeparators(version));
                    if (ver > 200) {
                        byte[] values = buildWriteValue(activity.order.getDelayed() / 5, (int) (activity.order.getRecord_interval() * 2));
                        Bundle arg = new Bundle();
                        arg.putByteArray("value", values);
                        message1.what = 23;
                        message1.setData(arg);
                    } else {
                        message1.what = -22;
                    }
                    activity.sendToService(message1);
                    break;

                case 25:
                    // Model text containing "DA" is recorded as "MOT-U201", anything else as
                    // given, and 24 asks for the version next.
                    String modelStr = msg.obj.toString();
                    if (modelStr.contains("DA"))
                        activity.order.setModel_num("MOT-U201");
                    else
                        activity.order.setModel_num(modelStr);
                    Message msg1 = new Message();
                    msg1.what = 24;
                    activity.sendToService(msg1);
                    break;
            }
        }
    }

    /**
     * Used as a confirm listener by checkBattery; it cancels the screen so no order is returned.
     */
    private void onLowPowerExit(View v) {

        confirmButton.setEnabled(connected);
        setResult(RESULT_CANCELED);
        finish();
    }

    private void onOverHeatExit(View v) {

        confirmButton.setEnabled(connected);
        setResult(RESULT_CANCELED);
        finish();
    }

    /**
     * Attaches the current location and passes the order back under "baseOrder" with RESULT_OK.
     */
    private void finishWithOrder() {

        order.setSend_coordinate(IoTApplication.getLocation());
        Intent intent = new Intent();
        intent.putExtra("baseOrder", order);
        setResult(RESULT_OK, intent);
        finish();
    }

    /**
     * Nothing is sent while the service is unbound. -22 is the last step: the handler's queue is
     * cleared so neither timeout can fire afterwards, the start time is stamped and the order
     * returned.
     */
    private void sendToService(Message message) {
        if (serviceMessenger != null) {
            try {
                message.replyTo = replyMessenger;
                serviceMessenger.send(message);
                if (message.what == -22) {
                    hideLoading();
                    confirmHandler.removeCallbacksAndMessages(null);
                    order.setStart_time(new Date());
                    finishWithOrder();
                }
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * The temperature is used only when the service marked it correct: it replaces the -10000
     * placeholder, is formatted with the user's unit and enables confirm; otherwise only a toast
     * appears.
     */
    private void handleTempResult(Bundle bundle) {
        if (bundle.getBoolean("isTempCorrect")) {
            order.setConn_temp(bundle.getFloat("temp_now"));
            tempText.setText(StringUtils.formatTemperature(MmcConfirmActivity.this,
                    user.getTemperature_unit(), order.getConn_temp()));
            confirmButton.setEnabled(true);
        } else
            Toast.makeText(getApplicationContext(), R.string.exception_make_order_temp_error, Toast.LENGTH_SHORT).show();

    }

    /**
     * The dialog object is created even while paused, so later setMessage and dismiss calls find
     * it; it is shown only when not paused.
     */
    private void showLoading() {

        if (loadingDialog == null)
            loadingDialog = new ConfirmDialog();
        if (paused)
            return;
        loadingDialog.setShowProgress(true);
        loadingDialog.setShowButtons(false);
        loadingDialog.setMessage(getResources().getString(R.string.setting_table_connecting_device));
        loadingDialog.show(getSupportFragmentManager(), "doing");
    }

    /**
     * While paused the dismissal is skipped and not retried later.
     */
    private void hideLoading() {

        if (paused)
            return;
        if (loadingDialog != null)
            loadingDialog.dismiss();
    }

    /**
     * The handler is created before binding so replyMessenger has a target; on connection the
     * dialog shows, connect request 21 with the MAC is sent and -1 is armed for 30 seconds,
     * removed by the 29 reply or the 321 response.
     */
    private void bindBleService(String mac) {

        confirmHandler = new ConfirmHandler(this);
        bleConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {

                showLoading();
                serviceMessenger = new Messenger(service);
                replyMessenger = new Messenger(confirmHandler);
                Message message = new Message();
                message.what = 21;
                message.obj = mac;
                message.replyTo = replyMessenger;
                sendToService(message);
                confirmHandler.sendEmptyMessageDelayed(-1, 30000);
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {

            }
        };
        bindService(new Intent(MmcConfirmActivity.this, BleService.class), bleConnection,
                Context.BIND_AUTO_CREATE);
    }

    private void initViews(String mac) {

        setContentView(R.layout.activity_mmc_confirm);

        TextView back = findViewById(R.id.back);
        TextView title = findViewById(R.id.title);
        TextView macValue = findViewById(R.id.text_mac);
        statusText = findViewById(R.id.text_status);      //当前状态
        daysText = findViewById(R.id.text_days);
        tempText = findViewById(R.id.text_temp_value);
        contentView = findViewById(R.id.layout_content);
        containerLayout = findViewById(R.id.layout_main);
        warningText = findViewById(R.id.warning);
        confirmButton = findViewById(R.id.button_confirm);

        macValue.setText(StringUtils.groupWithSpaces(mac, 4));
        title.setText(R.string.mmc_table_confirm_title);
        back.setText(R.string.order_complete_finish);
        back.setOnClickListener(this);
        daysText.setOnClickListener(this);
        confirmButton.setOnClickListener(this);
    }

    private void showUsedDays(int days) {

        daysText.setText(getResources().getString(R.string.mmc_table_used_days, days));
    }

    private void requestDeviceDays(String mac) {    //旧设备查询使用天数

        try {
            JSONObject obj = new JSONObject();
            obj.put("mac", mac);
            IoTApplication.getDataManager().postJson(this, "order/check/device/day/",
                    "321", user.getUser_cookie(), obj, this, this);

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Counts whole days since create_time: the trailing "Z" becomes " UTC" to fit the pattern, and
     * the local zone offset is added before dividing by a day's milliseconds. A device created 50
     * hours ago with a +8 hour offset gives (50 + 8) / 24 = 2 days. Over 300 and under 365 days
     * the first warning shows, from 365 the second; an unparsable time shows "--".
     */
    private void checkDeviceAge(ModuleDevice dev) {    //查询设备状态（查询标签使用天数）

        if (dev != null) {
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS Z");
            try {
                Date date = simpleDateFormat.parse(dev.getCreate_time().replace("Z", " UTC"));
                long expiredDays = (System.currentTimeMillis() - date.getTime()
                        + TimeZone.getDefault().getOffset(System.currentTimeMillis())) / (24 * 60 * 60 * 1000);

                checkBattery((int) expiredDays, batteryLife);
                daysText.setText(getResources().getString(R.string.mmc_table_used_days, expiredDays));   //标签使用天数
                if (300 < expiredDays && expiredDays < 365) {
                    warningText.setText(R.string.mmc_table_used_tip_500);
                    warningText.setVisibility(View.VISIBLE);

                } else if (expiredDays >= 365) {
                    warningText.setText(R.string.mmc_table_used_tip);
                    warningText.setVisibility(View.VISIBLE);
                }


            } catch (ParseException e) {
                e.printStackTrace();
                daysText.setText(getResources().getString(R.string.mmc_table_used_days_unknown, "--"));
            }

        }
    }

    /**
     * Runs once used days are known, from the 29 reply, the 321 response or checkDeviceAge; it
     * closes loading, shows the days and marks the tag connected. At most one notice applies,
     * checked in order: battery 0 or more than 375 days refuse the tag and confirm exits; 355 to
     * 375 days, or battery 5 or below, only warn. For 360 days and battery 3 only the overtime
     * notice shows.
     */
    private void checkBattery(int usedDays, int battery) {

        hideLoading();
        ConfirmDialog dialog = new ConfirmDialog();
        dialog.setShowButtons(true);
        daysText.setText(getResources().getString(R.string.mmc_table_used_days, usedDays));   //显示使用时间(天)
        LogUtils.logDeviceError("当前天数:" + usedDays + "当前电量:" + battery);
        connected = true;
        if (battery == 0) {   // 电量为0时不能创建订单
            connected = false;
            String title = getResources().getString(R.string.setting_table_notice);
            String msg = getResources().getString(R.string.exception_device_low_power);
            dialog.setTitle(title);
            dialog.setMessage(msg);
            dialog.setConfirmListener(v -> onLowPowerExit(v));
            if (getFragmentManager() != null)
                dialog.show(getSupportFragmentManager(), "low_power");
        } else if (usedDays > 375) {   // 天数超过375天，则不能用了
            connected = false;
            String title = getResources().getString(R.string.setting_table_notice);
            String msg = getResources().getString(R.string.exception_device_low_power);
            dialog.setTitle(title);
            dialog.setMessage(msg);
            dialog.setConfirmListener(v -> onOverHeatExit(v));
            if (getFragmentManager() != null)
                dialog.show(getSupportFragmentManager(), "low_power");
        } else if (usedDays >= 355) {   // 天数不小于355（并且不超过375）可以用但是要提示
            String title = getResources().getString(R.string.setting_table_notice);
            String msg = getResources().getString(R.string.exception_device_overtime);
            dialog.setTitle(title);
            dialog.setMessage(msg);
            dialog.setConfirmListener(v -> {
                dialog.dismiss();
            });
            if (getFragmentManager() != null)
                dialog.show(getSupportFragmentManager(), "low_power");
        } else if (battery <= 5) {  // 电量不超过5时提示电量低
            hideLoading();
            String title = getResources().getString(R.string.setting_table_notice);
            String msg = getResources().getString(R.string.exception_device_low_battery);
            dialog.setTitle(title);
            dialog.setMessage(msg);
            dialog.setConfirmListener(v -> dialog.dismiss());
            if (getFragmentManager() != null)
                dialog.show(getSupportFragmentManager(), "low_power");
        }

    }

    /**
     * conn_temp starts at the -10000 placeholder that the confirm button tests; the profile fields
     * are copied only when a "profile" extra was passed.
     */
    private void initOrder(String mac) {

        order = new ModuleOrder();
        order.setConn_temp(-10000.0F);   // -10000 表示尚未读取到温度
        order.setMac(mac);
        order.setOperate(1);
        order.setStatus(0);
        ModuleProfile profile = getIntent().getParcelableExtra("profile");
        if (profile != null) {
            order.setProfile_id(profile.getProfile_id());
            order.setGood_type(profile.getDelivery_of_goods());
            order.setHigh_temp(profile.getHigh_temperature());
            order.setLow_temp(profile.getLow_temperature());
            order.setContent(profile.getContent());
            order.setDelayed(profile.getDelayed());
            order.setRecord_interval(profile.getRecord_interval());
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        user = IoTApplication.getUserInfo(this);
        mmcId = getIntent().getStringExtra("mmc_id");
        initViews(mmcId);

        // The connection callback runs later on the main thread, after onCreate returns, so the
        // order built by initOrder below exists before any reply arrives.
        bindBleService(mmcId);

        //初始化订单
        initOrder(mmcId);

    }

    @Override
    protected void onDestroy() {

        super.onDestroy();
        if (bleConnection != null)
            unbindService(bleConnection);
    }

    @Override
    protected void onResume() {

        super.onResume();
        paused = false;
    }

    @Override
    protected void onStart() {

        super.onStart();
        paused = false;
    }

    @Override
    protected void onStop() {

        super.onStop();
        paused = true;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {

        super.onSaveInstanceState(outState);
        paused = true;
    }

    @Override
    public void onClick(View v) {

        switch (v.getId()) {
            case R.id.button_confirm:
                // -10000 表示尚未读取到温度
                if (Math.abs(order.getConn_temp() - (-10000.0F)) > 1) {
                    if (order.getProfile_id() == 0 || TextUtils.isEmpty(order.getGood_type()))
                        finishWithOrder();
                    else startConnect();

                } else setResult(RESULT_CANCELED);

                break;
            case R.id.text_days:
                // A first tap only records the time; a second within 2000 ms changes the status
                // text and puts batteryLife into the days text, then resets so the next tap starts
                // over.
                long currentTime = System.currentTimeMillis();
                if (currentTime - lastClickTime > 2000) {
                    lastClickTime = currentTime;
                    return;
                }
                statusText.setText(R.string.text_status_test);
                daysText.setText(getResources().getString(R.string.mmc_table_used_days, batteryLife));
                lastClickTime = 0;// 归零
                break;
            // Hides loading and restores the confirm button, then continues into the back case to
            // cancel and finish.
            case R.id.dialog_cancel:
                hideLoading();
                confirmButton.setEnabled(connected);
            case R.id.back:
                setResult(RESULT_CANCELED); //返回上一页
                finish();
                break;
        }

    }

    /**
     * Starts the confirm chain with request 22 and the MAC; -2 is the overall timeout, cleared
     * only by the -22 step.
     */
    private void startConnect() {

        showLoading();
        Message message = new Message();
        message.what = 22;
        message.obj = order.getMac();
        sendToService(message);
        confirmHandler.sendEmptyMessageDelayed(-2, 30000); //连接总超时时间
    }

    /**
     * Tag 313 replies with result 200 or 2 carry a device record: its age is checked, its SN
     * copied from the raw JSON and the device saved. Tag 321 carries used days as the "data"
     * string, which ends the -1 timeout before checkBattery runs. Errors of any kind are caught
     * and printed.
     */
    @Override
    public void onResponse(JSONObject response) {

        if (response == null)
            return;

        try {
            int tag = Integer.parseInt(response.getString("tag"));
            int result = Integer.parseInt(response.getString("result"));

            if (tag == 313) {
                if (result == 200 || result == 2) {
                    JSONObject json = response.getJSONObject("data");
                    ModuleDevice device = JSON.toJavaObject(JSON.parseObject(json.toString()), ModuleDevice.class);
                    checkDeviceAge(device);
                    device.setSN(json.getString("SN"));
                    OrderDatabase.getInstance(this).saveDevice(device);
                }
            } else if (tag == 321 && result == 200) {
                int usedDays = Integer.parseInt(response.getString("data"));
                confirmHandler.removeMessages(-1);
                checkBattery(usedDays, batteryLife);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onErrorResponse(VolleyError error) {

    }

    @Override
    public void onError(String tag, String msg) {

    }
}
