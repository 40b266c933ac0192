/*
 * Runs the receive screen for a tag's order. It binds BleService and drives a numbered message
 * exchange with it through ReceiverHandler, then collects temperature points, checks and pads
 * them, saves them and hands them to a TemperatureProcessor before writing the order and starting
 * CommitService. Replies arrive on the main thread through replyMessenger, and each reply usually
 * sends the next request through sendToService: 21 first, then 25, 24, -23 and 27 once the
 * connection reports ready, with -27 and 28 carrying the data. The order, the temperatures list
 * and one shared ConfirmDialog are reused by every step, and the dialog's tag decides what onClick
 * does. In reset mode no service is bound, and a stored order is loaded and shown instead.
 */
package com.galnenor.iot.lilly.activity;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.alibaba.fastjson.JSON;
import com.galnenor.iot.lilly.IoTApplication;
import com.galnenor.iot.lilly.R;
import com.galnenor.iot.lilly.database.OrderDatabase;
import com.galnenor.iot.lilly.fragment.ReceiveOrderFragment;
import com.galnenor.iot.lilly.fragment.ReceiveOrderFragment2;
import com.galnenor.iot.lilly.fragment.ReportFragment;
import com.galnenor.iot.lilly.fragment.SelectGoodsTypeFragment;
import com.galnenor.iot.lilly.fragment.TempChartFragment;
import com.galnenor.iot.lilly.data_module.ModuleOrder;
import com.galnenor.iot.lilly.data_module.ModuleProfile;
import com.galnenor.iot.lilly.data_module.ModuleProfileTrigger;
import com.galnenor.iot.lilly.data_module.ModuleTemperature;
import com.galnenor.iot.lilly.data_module.ModuleUser;
import com.galnenor.iot.lilly.data_module.TemperatureProcessor;
import com.galnenor.iot.lilly.network.ErrorCallback;
import com.galnenor.iot.lilly.permission.Prefs;
import com.galnenor.iot.lilly.permission.DelayedThreadPool;
import com.galnenor.iot.lilly.permission.StringUtils;
import com.galnenor.iot.lilly.permission.LogUtils;
import com.galnenor.iot.lilly.service.BleService;
import com.galnenor.iot.lilly.service.CommitService;
import com.galnenor.iot.lilly.widget.ConfirmDialog;

import com.android.volley.Response;
import com.android.volley.VolleyError;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ReceiverActivity extends BaseActivity implements Response.Listener<JSONObject>,
        ErrorCallback, View.OnClickListener {

    /**
     * Created in onCreate, so its messages are handled on the main thread. It holds the activity
     * only weakly, so pending service replies do not keep a finished activity alive, and messages
     * that arrive after the activity is gone are dropped.
     */
    private static class ReceiverHandler extends Handler {
        private WeakReference<ReceiverActivity> activityRef;

        public ReceiverHandler(ReceiverActivity activity) {
            activityRef = new WeakReference<>(activity);
        }

        /**
         * Dispatches on what. Most cases store a reply value on the order and then send the next
         * request to the service. Besides service replies, onError, the failure message 42 from
         * saveTemperatures and the 41 message that starts the commit also land here.
         */
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            ReceiverActivity activity = activityRef.get();

            if (activity == null) {
                return;
            }
            int what = msg.what;
            switch (what) {
                case 20:
                    // A ready state that arrives after a cancel only sends -22 again and goes no
                    // further, so a cancelled receive is not restarted by a reconnect.
                    if (msg.arg1 == 2 && activity.cancelling) {
                        activity.sendToService(-22, null);
                        return;
                    }
                    Bundle bundle = new Bundle();
                    bundle.putInt("connection_state", msg.arg1);
                    // With arg1 2 and arg2 22, the pending connecting dialog and its timeout are
                    // cleared, the fragment gets the state, and request 25 starts the chain of
                    // reads.
                    if (msg.arg1 == 2 && msg.arg2 == 22) {
                        activity.clearPendingCallbacks();
                        activity.sendToService(25, null);
                        if (activity.dataFragment != null) {
                            activity.dataFragment.onReceiveResult(msg.what, bundle);
                        }
                    } else if (msg.arg1 == -27 && msg.arg2 == 0) {
                        // arg1 -27 with arg2 0 shows the disconnect dialog, whose confirm button
                        // cancels the receive through onClick.
                        activity.showDisconnectDialog();
                    } else if (msg.arg1 == 2) {
                        // 再次连接上，进行预连接
                        activity.sendToService(29, null);
                        Log.e("ConnState", "handleMessage: 收货 进行预连接,连接状态改变" + msg.arg1 + " x " + msg.arg2);
                    }
                    break;
                case 25:
                    String model = msg.obj.toString();
                    // A model string containing DA is stored as MOT-U201, and any other string is
                    // stored as given. The fragment is told, and request 24 follows.
                    if (model.contains("DA")) {
                        activity.order.setModel_num("MOT-U201");
                    } else {
                        activity.order.setModel_num(model);
                    }
                    activity.dataFragment.onReceiveResult(25, null);
                    activity.sendToService(24, null);
                    break;
                case 24:
                    // The software version is stored before -23 is sent, because the -23 reply
                    // builds request 27, and sendToService adds this version to that request.
                    activity.order.setSoftware_ver(msg.obj.toString());
                    activity.sendToService(-23, null);
                    break;
                case 26:
                    // A 26 reply only answers with -22.
                    activity.sendToService(-22, null);
                    break;
                case 28:
                    // A 28 message is the final data message. It runs the count check in
                    // handleTemperatureData and then sends -22. Once cancelling is set, it is
                    // ignored.
                    if (!activity.cancelling) {
                        activity.handleTemperatureData(msg);
                        activity.sendToService(-22, null);
                    }
                    break;
                case 27:
                    // The tag's point count and end time from the 27 reply feed the count check.
                    // setEndTime leaves an end time the order already has.
                    activity.tagCount = msg.getData().getInt("tag_count");
                    activity.setEndTime(msg.getData().getLong("end_time"));
                    break;
                case 410:
                    // A 410 message cancels the receive, which also leaves the screen, and then
                    // shows the disconnect toast.
                    activity.cancelReceive();
                    Toast.makeText(activity.getApplicationContext(), activity.getResources().getString(R.string.ble_disconnect), Toast.LENGTH_SHORT).show();
                    break;
                case 29:
                    msg.obj.toString();
                    // obj is a list of integers. When it has more than five entries, index 5
                    // (logged as days) goes to the low-power check. A shorter list makes the
                    // activity ask the server instead, and the server's 321 reply reaches the same
                    // dialog.
                    ArrayList<Integer> value = (ArrayList<Integer>) msg.obj;
                    Log.e("Huidiao", "收货 读取到当前温度电量- value: " + value);
                    if (value.size() > 5) {
                        int battery = value.get(5);
                        Log.e("Huidiao", "收货 标签使用:" + battery + "天");
                        activity.showLowPowerDialog(battery, activity.order.getBattery_level());
                    } else {
                        activity.requestDeviceDayCheck();
                    }
                    break;
                case -23:
                    // arg1 is halved into the record interval, so an arg1 of 10 gives 5.0. arg2 is
                    // stored as the delay.
                    activity.order.setRecord_interval(msg.arg1 / 2.0F);
                    activity.order.setDelayed(msg.arg2);
                    Bundle indexBundle = new Bundle();
                    // index_time holds the planned start and end in ms, with the end left at 0
                    // when the order has none. The first point and the real start time are added
                    // only when the order has a real start time.
                    long[] indexTime = {0L, 0L};
                    indexTime[0] = activity.order.getStart_time().getTime();
                    if (activity.order.getEnd_time() != null) {
                        indexTime[1] = activity.order.getEnd_time().getTime();
                    }
                    indexBundle.putLongArray("index_time", indexTime);
                    if (activity.order.getReal_start_time() != null) {
                        indexBundle.putFloat("first_point", activity.order.getFirst_point());
                        indexBundle.putLong("real_start_time", activity.order.getReal_start_time().getTime());
                    }
                    // Request 27 also creates the temperatures list and the executor that the
                    // following data messages rely on.
                    activity.sendToService(27, indexBundle);
                    break;
                case -27:
                    // A -27 message is an intermediate data point. It is added and its progress is
                    // reported without a count check, and no reply goes to the service.
                    if (!activity.cancelling) {
                        activity.handleTemperatureData(msg);
                    }
                    break;
                case 312:
                    // Errors passed through onError with type 312 show their text here.
                    Toast.makeText(activity.getApplicationContext(), msg.obj.toString(), Toast.LENGTH_SHORT).show();
                    break;
                case 41:
                    // The 41 message starts updateOrderAndCommit, which writes the order and
                    // passes the processor to the fragment together with this type.
                    activity.updateOrderAndCommit(what);
                    break;
                case 42:
                    // saveTemperatures could not store the points
                    Toast.makeText(activity.getApplicationContext(), R.string.upload_failed, Toast.LENGTH_SHORT).show();
                    break;
                case 21:
                    // The battery level and the temperature at connection time are stored on the
                    // order, and the temperature later fills padded points in createTemperatureAt.
                    // Both fragments get the bundle, and -20 is sent back.
                    if (activity.order != null) {
                        activity.order.setBattery_level(msg.getData().getInt("battery_level"));
                    }
                    activity.order.setConn_temp(msg.getData().getFloat("temp_now"));
                    if (activity.receiveFragment2 != null) {
                        activity.receiveFragment2.onReceiveResult(what, msg.getData());

                    }
                    if (activity.dataFragment != null) {
                        activity.dataFragment.onReceiveResult(what, msg.getData());

                    }
                    activity.sendToService(-20, null);
                    break;
                default:
                    break;
            }
        }
    }


    /**
     * Runs saves and processing off the main thread. It is created when request 27 is sent, and
     * saveTemperatures and processTemperatures both queue work on it.
     */
    private DelayedThreadPool executor;

    private ReceiverHandler handler;
    private FragmentManager fragmentManager;
    private TempChartFragment chartFragment;
    private ReceiveOrderFragment dataFragment;
    private ConfirmDialog dialog;

    private OrderDatabase database;

    /**
     * Points collected on the main thread from -27 and 28 messages. The list is created when
     * request 27 is sent and is copied before each background save.
     */
    private ArrayList<ModuleTemperature> temperatures;
    private TemperatureProcessor temperatureProcessor;
    private ModuleOrder order;
    private ArrayList<ModuleProfile> profiles;
    private ModuleUser user;
    private ReceiveOrderFragment2 receiveFragment2;

    private Messenger serviceMessenger;
    private Messenger replyMessenger;

    /**
     * Point count reported by the tag in the 27 reply. The count check compares the expected
     * counts against it with a tolerance of two points.
     */
    private int tagCount;
    /**
     * Set from the state save or onStop until the activity is visible again. Fragment transactions
     * are skipped while it is set, because committing after the state has been saved throws
     * IllegalStateException.
     */
    private boolean paused;
    /**
     * Read from the intent in onCreate. When set, no service is bound, and updateOrderAndCommit
     * skips the database write and the upload.
     */
    private boolean resetMode;
    /**
     * Set by cancelReceive and cleared when request 21 is sent. While it is set, data messages are
     * ignored and a ready state only gets -22.
     */
    private boolean cancelling;
    /**
     * Set by the first data message and cleared on cancel or commit. While it is set, the back key
     * asks for confirmation instead of leaving.
     */
    private boolean receiving;
    private boolean endTimeSet;
    private final String TAG = "ReceiverActivity";
    /**
     * Listens for upload results from the commit side for as long as the activity exists. It is
     * registered in onCreate and unregistered in onDestroy.
     */
    BroadcastReceiver uploadResultReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if ("mmc.iot.lilly.action.upload_result".equals(intent.getAction())) {
                int result = intent.getIntExtra("upload_result", -1);
                String mac = intent.getStringExtra("mac");
                int resultCode = intent.getIntExtra("resultCode", 0);
                // A resultCode of 1 shows the repeat-upload dialog whatever the mac is. Adding it
                // with state loss allowed lets it be shown even after the state is saved.
                if (resultCode == 1) {
                    ConfirmDialog repeatDialog = new ConfirmDialog();
                    repeatDialog.setCanceledOnTouchOutside(true);
                    repeatDialog.setTitle(getResources().getString(R.string.embarrassed));
                    repeatDialog.setMessage(getResources().getString(R.string.repeat_upload));
                    repeatDialog.setConfirmListener(v -> repeatDialog.dismiss());
                    // A result that arrives while the screen is stopped is still shown on return.
                    fragmentManager.beginTransaction().add(repeatDialog, "repeat_order").commitAllowingStateLoss();
                }
                // Only a result for this order's mac stores the returned order id and passes the
                // result type on to the fragment, if that fragment is attached.
                if (order != null && order.getMac().equals(mac)) {
                    order.setOrder_id(intent.getStringExtra("order_id"));
                    if (dataFragment != null && dataFragment.isAdded()) {
                        dataFragment.onReceiveResult(result, null);
                    }
                }
            }
        }
    };

    /**
     * Removes both connect runnables, so neither the connecting dialog nor the timeout appears
     * after the connection is ready, and closes the shared dialog.
     */
    private void clearPendingCallbacks() {
        handler.removeCallbacks(startConnectTask);
        handler.removeCallbacks(connectTimeoutTask);
        if (dialog != null) {
            dialog.dismiss();
        }
    }

    /**
     * Shows the low-power reminder when battery is above 375. It is called with the case 29 value
     * or with the server's 321 answer.
     */
    private void showLowPowerDialog(int battery, int connTemp) {
        ConfirmDialog dialog = new ConfirmDialog();
        dialog.setCanceledOnTouchOutside(true);
        if (battery > 375) {
            // 提示低电量
            String title = getResources().getString(R.string.label_low);
            String message = getResources().getString(R.string.label_low_reminder);
            dialog.setTitle(title);
            dialog.setMessage(message);
            dialog.setConfirmListener(v -> dialog.dismiss());
            if(getFragmentManager() != null){
                dialog.show(getSupportFragmentManager(), "low_power");
            }
        } else if (connTemp == 0) {
            String title = getResources().getString(R.string.label_low);
            String message = getResources().getString(R.string.label_low_reminder);
            dialog.setTitle(title);
            dialog.setMessage(message);
            dialog.setConfirmListener(v -> dialog.dismiss());
        }
    }

    /**
     * Records a failed check in Prefs before showing anything, so the result is stored even if the
     * dialog is never confirmed. The shared dialog is removed and re-added with the tag
     * countCheck, which onClick handles only by dismissing it.
     */
    private void showCountCheckDialog() {
        setCheckCountResult(false);
        if (dialog == null) {
            dialog = new ConfirmDialog();
        }
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(true);
        dialog.setDialogTag("countCheck");
        dialog.setTitle(getResources().getString(R.string.data_not_complete));
        dialog.setMessage(getResources().getString(R.string.start_transfer));
        dialog.setConfirmListener(this);
        FragmentTransaction fragTransaction = fragmentManager.beginTransaction();
        if (dialog.isAdded()) {
            fragTransaction.remove(dialog);
        }
        fragTransaction.add(dialog, "");
        fragTransaction.commit();
    }

    /**
     * Builds a padding point for the count check. time is in seconds and is stored as ms, so 3600
     * becomes 3600000. mac and courier id come from base, the temperature is the order's
     * connection temperature, and seq_no marks the padding: -1 and -2 at the end, -10 and -11 at
     * the start.
     */
    private ModuleTemperature createTemperatureAt(ModuleTemperature base, long time, int seq_no) {
        ModuleTemperature item = new ModuleTemperature();
        item.setMac(base.getMac());
        item.setCourier_id(base.getCourier_id());
        item.setSeq_no(seq_no);
        item.setTemperature(order.getConn_temp());
        item.setTime(time * 1000);
        return item;
    }

    private void handleTemperatureData(Message msg) {
        // An arg2 of -1 marks the last message. arg1 is the progress percent passed to the
        // fragment.
        boolean end = msg.arg2 == -1;
        Bundle data = new Bundle();
        data.putInt("percent", msg.arg1);
        // An end with no points collected sets the end time to now if the order has none and saves
        // the empty list. saveTemperatures treats that as a success and goes on to processing.
        if (end && temperatures.isEmpty()) {
            data.putBoolean("endFlag", end);
            setEndTime(System.currentTimeMillis());
            Toast.makeText(getApplicationContext(), R.string.end_receive, Toast.LENGTH_SHORT).show();
            saveTemperatures();
        } else {
            data.putBoolean("endFlag", end);
            receiving = true;
            // Otherwise the message may carry one point, which is stamped with the order's mac and
            // number before it is kept.
            ModuleTemperature temperature = msg.getData().getParcelable("temp");
            if (temperature != null) {
                temperature.setMac(order.getMac());
                temperature.setCourier_id(order.getNumber());
                temperatures.add(temperature);

            }
            // Only the 28 message runs the check. It starts with countCheck true, and each failure
            // below replaces that with false.
            if (msg.what == 28) {
                data.putBoolean("countCheck", true);
                // msg.obj carries the tag's log interval in milliseconds. In seconds it paces the
                // check and the padding below.
                int times = (int) msg.obj;
                times = times / 1000;
                // The earliest and the latest point by time: refetched gaps arrive after the rest.
                ModuleTemperature last = Collections.max(temperatures);
                ModuleTemperature first = Collections.min(temperatures);
                long start_time = order.getStart_time().getTime() / 1000;
                long end_time = order.getEnd_time().getTime() / 1000;
                long real_time = System.currentTimeMillis() / 1000;

                long firstTime = first.getTime() / 1000;
                long lastTime = last.getTime() / 1000;
                long timeReal;
                if (order.getReal_start_time() != null) {
                    timeReal = order.getReal_start_time().getTime() / 1000;
                } else {
                    timeReal = start_time;
                }

                // expected point counts at one point per interval
                long diff = (end_time - start_time) / times + 1;
                long diffReal = (real_time - timeReal) / times + 1;
                Log.d("CountCheck", "Acme算法 -- 缺点检查:  tagCount：" + tagCount + " realNeedCount： " + diffReal + " needCount：" + diff);

                // Either expected count more than two above tagCount fails. For example, a plan
                // from 0 to 3600 s at 60 s gives diff 61, which passes with a tagCount of 59 (61 >
                // 61 is false) but fails with 58.
                if (diffReal > tagCount + 2 || diff > tagCount + 2) {
                    // Each failure stores the false result, shows the dialog, saves the points as
                    // they are, reports countCheck false, and returns before any padding.
                    data.putBoolean("countCheck", false);
                    showCountCheckDialog();
                    saveTemperatures();
                    dataFragment.onReceiveResult(msg.what, data);
                    return;
                } else if (diffReal < tagCount - 2) {
                    data.putBoolean("countCheck", false);
                    showCountCheckDialog();
                    saveTemperatures();
                    dataFragment.onReceiveResult(msg.what, data);
                    return;
                }
                // If the last received point is more than two intervals before the planned end, the
                // data counts as incomplete, even when the point count passed.
                if (end_time - lastTime > 2 * times) {
                    data.putBoolean("countCheck", false);
                    showCountCheckDialog();
                    saveTemperatures();
                    dataFragment.onReceiveResult(msg.what, data);
                    return;
                }
                // All three checks passed, so true is stored for this order id before padding.
                setCheckCountResult(true);
                // A gap of up to one interval adds one point at end_time, unless it falls in the
                // same minute as the last point. Example: lastTime 3540 and end_time 3600 are
                // minutes 59 and 60, so a point with seq -1 is added at 3600.
                if (end_time - lastTime > 0 && end_time - lastTime <= times) {
                    if (end_time / 60 != lastTime / 60) {
                        ModuleTemperature item = createTemperatureAt(last, end_time, -1);
                        temperatures.add(item);
                    }
                } else if (end_time - lastTime > times && end_time - lastTime <= 2 * times) {
                    // A gap of more than one and at most two intervals adds two points. With times
                    // 60, lastTime 3480 and end_time 3600, one point goes at 3540 with seq -1, and
                    // because minute 59 differs from minute 60, another goes at 3600 with seq -2.
                    ModuleTemperature item = createTemperatureAt(last, lastTime + times, -1);
                    temperatures.add(item);
                    if (end_time / 60 != (lastTime + times) / 60) {
                        item = createTemperatureAt(last, end_time, -2);
                        temperatures.add(item);
                    }
                }

                // This branch only runs when the last point lies after end_time, so no end padding
                // was appended. Points an interval or more past the end are dropped. Closer ones
                // are clamped to end_time.
                if ((lastTime - end_time) >= times) {
                    temperatures.remove(last);
                } else if ((lastTime - end_time) > 0) {
                    last.setTime(end_time * 1000);
                    temperatures.remove(last);
                    temperatures.add(last);
                }

                // The start gets the same padding. With start 0, firstTime 120 and times 60, a
                // point goes at 60 with seq -10, and because minute 0 differs from minute 1,
                // another goes at 0 with seq -11. Gaps of more than two intervals get none.
                if ((firstTime - start_time) > 0 && (firstTime - start_time) <= times) {
                    if (start_time / 60 != firstTime / 60) {
                        ModuleTemperature item = createTemperatureAt(first, start_time, -10);
                        temperatures.add(item);
                    }
                } else if ((firstTime - start_time) > times && (firstTime - start_time) <= 2 * times) {
                    ModuleTemperature item = createTemperatureAt(first, firstTime - times, -10);
                    temperatures.add(item);
                    if (start_time / 60 != (firstTime - times) / 60) {
                        item = createTemperatureAt(first, start_time, -11);
                        temperatures.add(item);
                    }
                }

                // The padded list is saved in arrival order. processTemperatures sorts it after
                // reloading it from the database.
                saveTemperatures();
            }
        }
        // Each message reports percent and endFlag to the fragment. countCheck is present only for
        // the 28 message.
        dataFragment.onReceiveResult(msg.what, data);
    }

    /**
     * Reads the order from the intent's data bundle. If not_send is false, a ReceiveOrderFragment
     * is shown. Otherwise a ReceiveOrderFragment2 is shown with the user's temperature unit.
     */
    private void showNotSendFragment() {
        if (!paused) {
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            Bundle orderBundle = getIntent().getBundleExtra("data");
            order = orderBundle.getParcelable("order");
            if (!orderBundle.getBoolean("not_send", false)) {
                dataFragment = new ReceiveOrderFragment();
                dataFragment.setArguments(orderBundle);
                transaction.add(R.id.main_frame_layout, dataFragment);
            } else {
                orderBundle.putInt("unit_type", user.getTemperature_unit());
                receiveFragment2 = new ReceiveOrderFragment2();
                receiveFragment2.setArguments(orderBundle);
                transaction.add(R.id.main_frame_layout, receiveFragment2);

            }
            transaction.commit();
        }
    }

    /**
     * Needs both the mac and courier_id extras. Without them it returns with no order and no
     * fragment. With them it loads the stored order and shows it in a ReceiveOrderFragment flagged
     * resetMode.
     */
    private void initResetMode() {
        Intent intent = getIntent();
        String mac = intent.getStringExtra("mac");
        String number = intent.getStringExtra("courier_id");
        if (TextUtils.isEmpty(mac) || TextUtils.isEmpty(number)) {
            return;
        }
        order = database.getOrder(2, mac, number);
        if (!paused) {
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            dataFragment = new ReceiveOrderFragment();
            Bundle bundle = new Bundle();
            bundle.putBoolean("resetMode", true);
            bundle.putParcelable("order", order);
            dataFragment.setArguments(bundle);
            transaction.add(R.id.main_frame_layout, dataFragment);
            transaction.commit();
        }
    }

    /**
     * Posts the order's mac with tag 321. onResponse handles the reply, passing the returned
     * number to showLowPowerDialog.
     */
    private void requestDeviceDayCheck() {
        try {
            JSONObject deviceDayObject = new JSONObject();
            deviceDayObject.put("mac", order.getMac());
            IoTApplication.getDataManager().postJson(this, "order/check/device/day/", "321",
                    user.getUser_cookie(), deviceDayObject, this, this);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * 停止温度数据接收
     */
    private void cancelReceive() {
        // -22 is sent first. cancelling is then set so that later data messages are ignored, and
        // receiving is cleared so that the onBackPressed call leaves for ReceiverActivityDefault
        // instead of asking for confirmation again.
        sendToService(-22, null);
        cancelling = true;
        receiving = false;
        onBackPressed();
    }

    /**
     * 保存温度数据
     */
    private void saveTemperatures() {
        // Saving and processing run on the executor thread, so the database is never touched on
        // the main thread. It saves a copy, as readings may still arrive on the main thread.
        final ArrayList<ModuleTemperature> temperatures = new ArrayList<>(this.temperatures);
        executor.execute(new Runnable() {
            @Override
            public void run() {
                LogUtils.logDebug("temperatures size : --- " + temperatures.size());

                long result = database.insertTemperatures(temperatures, order.getMac(), order.getNumber());
                LogUtils.logDebug("result : --- " + result);
                // An empty list counts as saved even when nothing was inserted. Otherwise a result
                // of 0 or less posts 42 to the handler, which shows a toast, and processing does
                // not run.
                if (result > 0 || temperatures.isEmpty()) {
                    order.setDataSize(temperatures.size());
                    order.setOperate(2);
                    // Processing continues on the same executor thread, so the database reload
                    // below also stays off the main thread.
                    processTemperatures();
                } else {
                    handler.sendEmptyMessage(42);
                }
            }
        });
    }

    /**
     * Only the listed types produce a message. Any other type is ignored. Types 26
     * and 27 need a non-null data bundle. Messages are dropped while the service is unbound, and
     * exceptions are logged and swallowed.
     */
    private void sendToService(int type, Bundle data) {
        Message msg;
        try {
            msg = null;
            switch (type) {
                case 26:
                    msg = new Message();
                    // Type 26 writes a fixed value array into the caller's bundle, replacing any
                    // value entry it held.
                    data.putByteArray("value", new byte[]{0, 2, 0, 0});
                    msg.setData(data);
                    break;
                case -28:
                case -23:
                case -22:
                case -20:
                case 24:
                case 25:
                case 29:
                    msg = new Message();
                    break;
                case 27:
                    // Type 27 creates the list and executor that the data messages after it rely
                    // on, and adds the stored software version to the caller's bundle.
                    if (temperatures == null) {
                        temperatures = new ArrayList<>();
                    }
                    if (executor == null) {
                        executor = new DelayedThreadPool();
                    }
                    msg = new Message();
                    data.putString("software_version", order.getSoftware_ver());
                    msg.setData(data);
                    break;
                case 21:
                    // A new connection clears cancelling, so a receive that was cancelled earlier
                    // can run again. The mac is taken from the bundle's mmc_id entry.
                    cancelling = false;
                    String mac = data.getString("mmc_id");
                    msg = new Message();
                    msg.obj = mac;
                    break;
                case 22:
                    // Type 22 also schedules the connecting dialog 500 ms later.
                    // clearPendingCallbacks removes it if the ready state arrives first.
                    handler.postDelayed(startConnectTask, 500);
                    msg = new Message();
                    break;

            }
            if (msg != null) {
                // replyTo routes the service's answers to ReceiverHandler, and what is set to the
                // type for every message built.
                msg.replyTo = replyMessenger;
                msg.what = type;
                if (serviceMessenger != null) {
                    serviceMessenger.send(msg);
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * The check result is stored in Prefs under the order id, so a later screen can read whether
     * this order's data passed.
     */
    private void setCheckCountResult(boolean result) {
        Log.d("CountCheck", "setCheckCountResult --> result: " + result);
        Prefs.setDataChecked(this, order.getOrder_id(), result);
    }

    /**
     * Only the first end time is kept. If the 27 reply already set it, an end with no points does
     * not overwrite it with the current time.
     */
    private void setEndTime(long time) {
        if (order.getEnd_time() == null) {
            endTimeSet = true;
            order.setEnd_time(new Date(time));
        }
    }

    /**
     * Adds the goods-type selection fragment over the receive fragment in use and hides that
     * fragment. onBackPressed and onStatus type 14 undo this.
     */
    private void showProfileFragment() {
        user = IoTApplication.getUserInfo(this);
        if (!paused) {
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            Fragment fragment = new SelectGoodsTypeFragment();
            Bundle bundle = new Bundle();
            bundle.putParcelableArrayList("profiles", profiles);
            bundle.putInt("unit_type", user.getTemperature_unit());
            fragment.setArguments(bundle);
            transaction.add(R.id.main_frame_layout, fragment);
            if (receiveFragment2 != null) {
                transaction.hide(receiveFragment2);
            } else {
                transaction.hide(dataFragment);
            }
            transaction.show(fragment);
            transaction.commit();
        }
    }

    private void processTemperatures() {
        // Points are reloaded from the database for the order's planned start to end in ms, then
        // sorted. This puts the padded points appended out of order back into place. The list is
        // the processor's own, apart from the one the main thread collects into.
        ArrayList<ModuleTemperature> temperatures =
                database.getTemperatures(order.getMac(), order.getNumber(), order.getStart_time().getTime(), order.getEnd_time().getTime());
        LogUtils.logDebug("temperatures : sort before --- " + temperatures.size());
        Collections.sort(temperatures);
        LogUtils.logDebug("temperatures : sort after  --- " + temperatures.size());
        order.setDataSize(temperatures.size());
        order.setOperate(2);
        // The processor is created once with the handler, so its results come back as handler
        // messages. Later runs reuse it with fresh settings.
        if (temperatureProcessor == null) {
            temperatureProcessor =
                    new TemperatureProcessor(user.getTemperature_unit(), handler);
        }
        temperatureProcessor.setTemperatures(temperatures);
        temperatureProcessor.setSafe_temp_low(order.getLow_temp());
        temperatureProcessor.setSafe_temp_high(order.getHigh_temp());
        temperatureProcessor.setUpdateContent(true);
        temperatureProcessor.setProfile_content(order.getContent());
        temperatureProcessor.setLog_interval(order.getRecord_interval());
        // The processor runs on the executor after the current save task finishes.
        executor.execute(temperatureProcessor);
    }

    private void updateOrderAndCommit(int result) {
        // The abnormal flag is copied from the processor in both modes. Reset mode skips the
        // database write and the upload and only hands the processor to the fragment.
        order.setIs_abnormal(temperatureProcessor.isAbnormal());
        if (!resetMode) {
            order.setCommit_state(0);
            order.setContent(temperatureProcessor.getProfile_content());
            String[] orders = order.getOrderIDs();
            String[] numbers = order.getOrderNumbers();
            // An order with several ids is written once per number, and the same object is changed
            // on each pass. With numbers A and B, rows for A and then B are updated or inserted,
            // and the order's number is B afterwards.
            if(orders != null && orders.length != 0) {
                long rowId;
                for (int i = 0; i < orders.length; i++) {
                    order.setNumber(numbers[i]);
                    if (database.orderExists(1, order.getMac(), order.getNumber())) {
                        rowId = database.updateOrder(order);
                        Log.i(TAG, "updateOrderAndCommit: rowId= " + rowId);
                    } else {
                        database.insertOrder(order);
                    }
                }
            } else {
                if (database.orderExists(1, order.getMac(), order.getNumber())) {
                    long rowId = database.updateOrder(order);
                    Log.i(TAG, "updateOrderAndCommit: rowId= " + rowId);
                } else {
                    database.insertOrder(order);
                }
            }

            // 启动上传数据
            Intent serviceIntent = new Intent(ReceiverActivity.this, CommitService.class);
            startService(serviceIntent);
            receiving = false;
        }
        Bundle bundle = new Bundle();
        bundle.putParcelable("processor", temperatureProcessor);
        // The fragment gets this result type together with the processor, so it can show the
        // processed data.
        dataFragment.onReceiveResult(result, bundle);
    }

    /**
     * Reuses the shared dialog with the tag disconnect. onClick turns a confirm with that tag into
     * cancelReceive. Nothing is shown while paused.
     */
    private void showDisconnectDialog() {
        if (!paused) {
            if (dialog == null) {
                dialog = new ConfirmDialog();
            }
            dialog.setCancelable(false);
            dialog.setCanceledOnTouchOutside(true);
            dialog.setDialogTag("disconnect");
            dialog.setTitle(getResources().getString(R.string.data_connection_failed));
            dialog.setMessage(getResources().getString(R.string.data_connect_error));
            dialog.setConfirmListener(this);
            FragmentTransaction fragTransaction = fragmentManager.beginTransaction();
            if (dialog.isAdded()) {
                fragTransaction.remove(dialog);
            }
            fragTransaction.add(dialog, "");
            fragTransaction.commit();
        }
    }

    @Override
    public void onResponse(JSONObject response) {
        if (response == null) {
            return;
        }
        try {
            String tag = response.getString("tag");
            if (TextUtils.isEmpty(tag)) {
                return;
            }
            int tagInt = Integer.parseInt(tag);
            int resultInt = Integer.parseInt(response.getString("result"));
            String message = response.getString("message");
            switch (tagInt) {
                case 312:
                    if (resultInt == 200) {
                        JSONArray profileArray = response.getJSONArray("data");
                        profiles = (ArrayList<ModuleProfile>) JSON.parseArray(profileArray.toString(),
                                ModuleProfile.class);
                        // Exactly one profile is applied straight to the receive fragment in use.
                        // Zero profiles or several open the selection fragment.
                        if (profiles.size() == 1) {
                            // a single profile is applied directly, with its limit temperatures
                            Bundle data = new Bundle();
                            ModuleProfile profile = profiles.get(0);
                            // Version 1 content holds triggers. A type 0 trigger's two
                            // temperatures become the low and high limits, and with several such
                            // triggers the last one wins.
                            if (profile.getVersion() == 1) {
                                ArrayList<ModuleProfileTrigger> triggers = StringUtils.parseTriggers(profile.getContent());
                                for (ModuleProfileTrigger trigger : triggers) {
                                    if (trigger.getType() == 0) {
                                        profile.setLow_temperature(trigger.getTemp());
                                        profile.setHigh_temperature(trigger.getTemp_second());
                                    }
                                }
                            }
                            data.putParcelable("currProfile", profile);
                            if (receiveFragment2 != null) {

                                receiveFragment2.applyProfile(data);
                            } else {
                                dataFragment.applyProfile(data);
                            }
                        } else {
                            showProfileFragment();
                        }
                    } else {
                        // Any other result only shows a toast when it is 3.
                        if (resultInt == 3) {
                            Toast.makeText(getApplicationContext(), R.string.invalid_devices,
                                    Toast.LENGTH_SHORT).show();
                        }
                    }
                    break;
                case 321:
                    // A 200 answer to the tag 321 request carries a number as text, which is
                    // checked by showLowPowerDialog.
                    if (resultInt == 200) {
                        String data = response.getString("data");
                        int battery = Integer.parseInt(data);
                        showLowPowerDialog(battery, order.getBattery_level());
                    }
                    break;
                default:
                    break;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onReceiveResult(int type, Bundle data) {
        super.onReceiveResult(type, data);
        if (type == 45) {
            int result = database.markCommitted(order);
            if (result > 0) {
                // 启动上传数据
                Intent serviceIntent = new Intent(ReceiverActivity.this, CommitService.class);
                startService(serviceIntent);
            }

        } else if(type == 46){
            LogUtils.logDeviceDebug("订单: 修复扫描不到温度----");
        } else {

            sendToService(type, data);
        }
    }

    @Override
    public void onProgress(int type, Bundle data) {
        super.onProgress(type, data);
        FragmentManager manager = getSupportFragmentManager();
        // The transaction is begun for every type but committed only by the branches that show a
        // fragment.
        FragmentTransaction transaction = manager.beginTransaction();
        switch (type) {
            case 12:
                if (!paused) {
                    // Type 12 replaces ReceiveOrderFragment2 with a ReceiveOrderFragment built
                    // from data, and the order in data becomes the activity's order.
                    order = data.getParcelable("order");
                    dataFragment = new ReceiveOrderFragment();
                    transaction.remove(receiveFragment2);
                    receiveFragment2 = null;
                    dataFragment.setArguments(data);
                    transaction.add(R.id.main_frame_layout, dataFragment);
                    transaction.commit();
                }
                break;
            case 13:
                user = IoTApplication.getUserInfo(this);
                if (!paused) {
                    // Type 13 shows the chart over the data fragment, using the processor from the
                    // last processing run.
                    chartFragment = new TempChartFragment();
                    Bundle bundle = new Bundle();
                    bundle.putParcelable("processor", temperatureProcessor);
                    bundle.putInt("unit_type", user.getTemperature_unit());
                    bundle.putParcelable("order", order);
                    chartFragment.setArguments(bundle);
                    transaction.add(R.id.main_frame_layout, chartFragment);
                    transaction.hide(dataFragment);
                    transaction.commit();
                }
                break;
            case 312:
                // Type 312 requests the device profiles. onResponse handles the reply under the
                // same tag.
                IoTApplication.getDataManager().get(this, "account/get/device/profiles/", "312", user.getUser_cookie(), this, this);
                break;
            case 14:
                user = IoTApplication.getUserInfo(this);
                if (!paused) {
                    // Type 14 adds the report over the chart, using the caller's bundle with the
                    // unit type added.
                    data.putInt("unit_type", user.getTemperature_unit());
                    Fragment reportFragment = new ReportFragment();
                    reportFragment.setArguments(data);
                    transaction.add(R.id.main_frame_layout, reportFragment);
                    transaction.hide(chartFragment);
                    transaction.commit();
                }
                break;
            default:
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    private void onBackPressedHook() {
    }

    @Override
    public void onBackPressed() {
        onBackPressedHook();
        LogUtils.logDebug("  onBackPressed: + ");

        // The fragment found in the main frame decides the step back. Overlays return to the
        // fragment they hid, and the receive fragments leave for ReceiverActivityDefault.
        Fragment fragment = fragmentManager.findFragmentById(R.id.main_frame_layout);
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        if (fragment instanceof ReceiveOrderFragment2) {

            Intent intent = new Intent(this, ReceiverActivityDefault.class);
            startActivity(intent);
            finish();

        } else if (fragment instanceof ReceiveOrderFragment) {
            // While data is arriving, back asks for confirmation instead. A visible dialog blocks
            // a second request, and a confirm sends -28 and then cancels through onClick.
            if (receiving) {
                if (dialog != null && dialog.isVisible()) {
                    return;
                }
                if (dialog == null) {
                    dialog = new ConfirmDialog();
                }
                dialog.setCancelable(false);
                dialog.setCanceledOnTouchOutside(false);
                dialog.setTitle(getResources().getString(R.string.order_cancel));
                dialog.setMessage(getResources().getString(R.string.data_transfer_hint));
                dialog.setCancelListener(this);
                dialog.setConfirmListener(this);
                dialog.setDialogTag("cancel_receive_data");
                if (dialog.isAdded()) {
                    transaction.remove(dialog);
                }
                transaction.add(dialog, "cancel_receive_data");
                transaction.commit();
            } else {
                Intent intent = new Intent(this, ReceiverActivityDefault.class);
                startActivity(intent);
                finish();
            }
        } else if (fragment instanceof TempChartFragment) {
            transaction.remove(fragment);
            transaction.show(dataFragment);
            transaction.commit();
        } else if(fragment instanceof ReportFragment){
            transaction.remove(fragment);
            transaction.show(chartFragment);
            transaction.commit();
        } else if (fragment instanceof SelectGoodsTypeFragment) {
            transaction.remove(fragment);
            if (receiveFragment2 != null) {
                transaction.show(receiveFragment2);
            } else if (dataFragment != null) {
                transaction.show(dataFragment);
            }
            transaction.commit();
        }
    }

    @Override
    public void onClick(View v) {
        // The shared dialog's tag picks the action. Tags without a branch, such as countCheck and
        // start_connect, only dismiss the dialog, and every click dismisses it afterwards.
        if (v.getId() == R.id.correct_button) {
            if ("cancel_receive_data".equals(dialog.getDialogTag())) {
                sendToService(-28, null);
                cancelReceive();
            } else if ("connect_timeout".equals(dialog.getDialogTag())) {
                if (dataFragment != null && dataFragment.isResumed()) {
                    dataFragment.enableSubmit();
                }
            } else if ("disconnect".equals(dialog.getDialogTag())) {
                cancelReceive();
            }
        }
        if (dialog != null) {
            dialog.dismiss();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Handler and fragmentManager must exist before the helpers run. The receiver is
        // registered in both modes, and only normal mode binds BleService. onServiceConnected runs
        // later on the main thread, after showNotSendFragment has read the order it uses.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_receiver);
        handler = new ReceiverHandler(this);
        fragmentManager = getSupportFragmentManager();
        user = IoTApplication.getUserInfo(this);
        resetMode = getIntent().getBooleanExtra("resetMode", false);
        database = OrderDatabase.getInstance(getApplicationContext());
        registerReceiver(uploadResultReceiver, new IntentFilter("mmc.iot.lilly.action.upload_result"));
        if (resetMode) {
            initResetMode();
        } else {
            replyMessenger = new Messenger(handler);
            Intent intent = new Intent(this, BleService.class);
            bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
            showNotSendFragment();
        }
        paused = false;
    }

    @Override
    protected void onDestroy() {
        LogUtils.logDebug("onDestroy");
        // The service is unbound only in the mode that bound it.
        if (!resetMode) {
            LogUtils.logDebug("unbindService");
            unbindService(serviceConnection);
        }
        unregisterReceiver(uploadResultReceiver);
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Keys are consumed while paused, so onBackPressed and its fragment transactions are not
        // reached after the state is saved.
        if (paused) {
            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        paused = false;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        paused = true;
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
    public void onErrorResponse(VolleyError error) {
    }

    @Override
    public void onError(String type, String msg) {
        Message message = new Message();
        message.what = Integer.parseInt(type);
        message.obj = msg;
        handler.sendMessage(message);
    }


    @Override
    public void onStatus(int type, Bundle data) {
        super.onStatus(type, data);

        // Type 14 removes the fragment in the main frame, shows the receive fragment in use and
        // applies the profile in data to it. Nothing happens while paused.
        if (type == 14) {

            FragmentManager manager = getSupportFragmentManager();
            FragmentTransaction transaction = manager.beginTransaction();
            Fragment fr = manager.findFragmentById(R.id.main_frame_layout);
            if (!paused && fr != null) {
                transaction.remove(fr);
                if (receiveFragment2 != null) {
                    transaction.show(receiveFragment2);
                    receiveFragment2.applyProfile(data);
                } else {
                    transaction.show(dataFragment);
                    dataFragment.applyProfile(data);
                }
                transaction.commit();

            }

        }

    }
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The intent's data bundle is reused with the order's mac added as mmc_id, and request
            // 21 starts the exchange.
            serviceMessenger = new Messenger(service);
            Intent intent = getIntent();
            Bundle data = intent.getBundleExtra("data");
            data.putString("mmc_id", order.getMac());
            sendToService(21, data);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // With the messenger cleared, sendToService drops every message until the service
            // connects again.
            serviceMessenger = null;
        }
    };
    /**
     * Runs 30 s after the connecting dialog appears. If that dialog is still added, it becomes a
     * confirm with the error text. Otherwise a new error dialog is added. Either way the tag
     * connect_timeout makes onClick re-enable the fragment's submit.
     */
    private Runnable connectTimeoutTask = new Runnable() {
        @Override
        public void run() {
            if (dialog == null) {
                dialog = new ConfirmDialog();
            }
            if (dialog.isAdded()) {
                dialog.setDialogTag("connect_timeout");
                dialog.switchToConfirm(getResources().getString(R.string.data_connect_error), ReceiverActivity.this);
            } else {
                dialog.setCancelable(false);
                dialog.setCanceledOnTouchOutside(true);
                dialog.setMessage(getResources().getString(R.string.data_connect_error));
                dialog.setDialogTag("connect_timeout");
                FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                if (dialog.isAdded()) {
                    fragmentTransaction.remove(dialog);
                }
                fragmentTransaction.add(dialog, "");
                fragmentTransaction.commit();
            }
        }
    };
    /**
     * Shows the shared dialog as a cancelable connecting message and arms the 30 s timeout. Both
     * are removed by clearPendingCallbacks when the ready state arrives.
     */
    private Runnable startConnectTask = new Runnable() {
        @Override
        public void run() {
            if (dialog == null) {
                dialog = new ConfirmDialog();
            }
            dialog.setCancelable(true);
            dialog.setCanceledOnTouchOutside(false);
            dialog.setMessage(getResources().getString(R.string.ble_init_connecting));
            dialog.setDialogTag("start_connect");
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            if (dialog.isAdded()) {
                fragmentTransaction.remove(dialog);
            }
            fragmentTransaction.add(dialog, "");
            fragmentTransaction.commit();
            handler.postDelayed(connectTimeoutTask, 30000);
        }
    };
}
