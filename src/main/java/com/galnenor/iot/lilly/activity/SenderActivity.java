/*
 * Walks a courier through creating a shipment order for a Bluetooth logger, then connects to the
 * logger, configures it, saves the order locally and registers it with the server. Fragments ask
 * for work through onReceiveResult, onProgress and onStatus, and each fragment is stacked in
 * contentFrame over the hidden order form. The normal path runs in this order: server check (tag
 * 33), device check (service 21), connect (service 22), model (25), version (24), optional timing
 * write (23), then submitOrder and the register reply (tag 31). In reset mode no service is bound,
 * so messages to the service are dropped, and submitOrder posts an update (tag 34) instead.
 * Progress and state live in fields shared across callbacks: order, mac, device, confirmDialog,
 * timeoutTask and paused.
 */
package com.galnenor.iot.lilly.activity;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.text.TextUtils;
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
import com.galnenor.iot.lilly.fragment.MmcConfirmFragment;
import com.galnenor.iot.lilly.fragment.OrderDetailFragment;
import com.galnenor.iot.lilly.fragment.SelectGoodsTypeFragment;
import com.galnenor.iot.lilly.fragment.SenderFragment2;
import com.galnenor.iot.lilly.data_module.ModuleDevice;
import com.galnenor.iot.lilly.data_module.ModuleOrder;
import com.galnenor.iot.lilly.data_module.ModuleProfile;
import com.galnenor.iot.lilly.data_module.ModuleProfileTrigger;
import com.galnenor.iot.lilly.data_module.ModuleUser;
import com.galnenor.iot.lilly.network.ErrorCallback;
import com.galnenor.iot.lilly.permission.DataParser;
import com.galnenor.iot.lilly.permission.StringUtils;
import com.galnenor.iot.lilly.service.BleService;
import com.galnenor.iot.lilly.widget.ConfirmDialog;

import com.android.volley.Response;
import com.android.volley.VolleyError;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Runs the send-order flow. It swaps fragments in contentFrame, talks to BleService through
 * Messengers and talks to the server through tagged JSON requests. Responses arrive in
 * onResponse() keyed by "tag", and errors reach onError with the same tag.
 */
public class SenderActivity extends BaseActivity implements Response.Listener<JSONObject>, ErrorCallback {

    /**
     * Receives service replies, plus failed server requests, which onError posts with their tag as
     * what. It holds the activity weakly, so a queued message does not keep a destroyed activity
     * alive, and it drops messages once the activity is gone.
     */
    private static class SenderHandler extends Handler {

        private WeakReference<SenderActivity> activityRef;

        SenderHandler(SenderActivity activity) {
            activityRef = new WeakReference<>(activity);
        }

        // Packs the delay and the measure gap as a hex byte packet for the device
        private byte[] buildPacket(int delayedSeconds, int measureGap) {
            // Each field is one byte written as two hex digits, e.g. buildPacket(12, 10) gives
            // "0c" + "00" + "0a" + "00" = "0c000a00", which is four bytes; a field only fits in
            // two digits for values 0 to 255.
            String hexDelay = String.format("%02x", delayedSeconds);
            String hexGap = String.format("%02x", measureGap);
            String hexTime = String.format("%02x", 0X00);
            String hexPacket = hexDelay + String.format("%02x", 0X00) + hexGap + hexTime ;
            return StringUtils.hexStringToBytes(hexPacket);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            SenderActivity activity = activityRef.get();
            if (activity == null) return;
            // Each what matches the code of the request the reply answers, so the chain 20 → 25 →
            // 24 → 23 below is driven by the messages each case sends on to the service.
            switch (msg.what)
            {
                case 20:
                    // Only arg1 2 for request 22 continues the connect step; it asks the service
                    // for the model (25), whose reply lands in case 25, and updates the text of
                    // the connect dialog.
                    if (msg.arg1 == 2 && msg.arg2 == 22) {
                        Message message = new Message();
                        message.what = 25;
                        activity.sendToService(message);
                        activity.confirmDialog.setMessage(activity.getResources().getString(2131755052));
                    }
                    break;
                case 21:
                    // A reply is dropped when there is no deviceFragment or its isAdded() is not
                    // true. This happens before cancelTimeout, so the pending timeout still fires.
                    if (activity.deviceFragment == null || !activity.deviceFragment.isAdded()) return;
                    // A null bundle is treated as an invalid mac. Both paths then cancel the
                    // confirm timeout and dismiss the dialog.
                    Bundle param = msg.getData();
                    if(param != null) {
                        // device is the cached or server-fetched record from checkDevice, and it
                        // may still be null if the server reply for tag 313 has not arrived yet.
                        param.putParcelable("device", activity.device);
                        activity.deviceFragment.onReceiveResult(msg.what, param);
                    }
                    else{
                        Toast.makeText(activity.getApplicationContext(),R.string.invalid_mac,Toast.LENGTH_SHORT).show();
                    }
                    activity.cancelTimeout();
                    return;
                case 23:
                    // arg1 0 is treated as a successful timing write, so the order is inserted
                    // locally and submitted, and the service gets -22. Any other value only shows
                    // a toast and leaves the connect timeout running.
                    if(msg.arg1 == 0){
                        activity.submitOrder(activity.orderRepository.insertOrder(activity.order));
                        Message message = new Message();
                        message.what = -22;
                        activity.sendToService(message);
                    }
                    else{
                        Toast.makeText(activity,R.string.rt_write_failed,Toast.LENGTH_SHORT).show();
                    }
                    return;
                case 24:
                    // The version string is kept on the order before parsing, so it is stored even
                    // if parsing throws.
                    String version = msg.obj.toString();
                    activity.order.setSoftware_ver(version);
                    Message message = new Message();
                    String ver = StringUtils.removeMacSeparators (version);
                    // Separators are stripped and the rest must be all digits; otherwise parseInt
                    // throws here and the chain stops.
                    int num = Integer.parseInt(ver);
                    // A number above 200 gets the timing packet: delayed 60 and record interval 5
                    // give buildPacket(60 / 5, 10) = buildPacket(12, 10). Smaller numbers skip the
                    // write and submit at once.
                    if (num > 200) {
                        byte[] bTime = buildPacket(activity.order.getDelayed() / 5, (int)(activity.order.getRecord_interval() * 2.0F));
                        Bundle params = new Bundle();
                        params.putByteArray("value", bTime);
                        message.what = 23;
                        message.setData(params);
                    }
                    else{
                        message.what = -22;
                        activity.submitOrder(activity.orderRepository.insertOrder(activity.order));
                    }
                    // The next message goes out 500 ms later from a Timer thread rather than
                    // through this handler.
                    new Timer().schedule(new TimerTask(){ public void run() { activity.sendToService(message); }},500);
                    return;
                case 25:
                    String model = msg.obj.toString();
                    // Any model string containing "DA" is stored under one fixed model number;
                    // other strings are stored unchanged. The version is requested next.
                    if (model.contains("DA"))
                    {
                        activity.order.setModel_num("MOT-U201");
                    }
                    else
                    {
                        activity.order.setModel_num(model);
                    }
                    Message message24 = new Message();
                    message24.what = 24;
                    activity.sendToService(message24);
                    return;
                case 31:
                // These codes end the send flow: the timeout is cancelled, the failure result
                // screen is shown and the error text is shown as a toast.
                case 34:
                    activity.cancelTimeout();
                    activity.showOrderResult(false);
                    Toast.makeText(activity.getApplicationContext(), msg.obj.toString(), Toast.LENGTH_SHORT).show();
                    return;
                case 312:
                // These codes only show the error text; the current screen stays as it is.
                case 33:
                    Toast.makeText(activity.getApplicationContext(), msg.obj.toString(), Toast.LENGTH_SHORT).show();
                    return;
            }
        }
    }

    private final String TAG = "SenderActivity";

    private SenderFragment2 orderFragment;
    private MmcConfirmFragment deviceFragment;
    private FragmentManager fragmentManager;
    private ConfirmDialog confirmDialog;

    /**
     * 30 seconds, used for both the device-confirm timeout and the connect timeout.
     */
    private long timeoutMillis = 1000 * 30;
    /**
     * Holds only the most recent timeout, because showDevice and onReceiveResult(22) each replace
     * it. cancelTimeout and submitOrder remove only this one.
     */
    private DelayedResultTask timeoutTask;
    /**
     * Set by checkDevice, by onProgress when Bluetooth is off and by the tag 33 request. It is
     * read back for the connect message (22), after Bluetooth is turned on and when tag 33 returns
     * result 4.
     */
    private String mac;
    private ModuleUser user;
    private ModuleDevice device;
    private ModuleOrder order;

    private SenderHandler handler;
    /**
     * Set as replyTo on every outgoing message so that service replies reach SenderHandler. It
     * stays null in reset mode.
     */
    private Messenger replyMessenger;
    private Messenger serviceMessenger;

    /**
     * serviceMessenger is null until the bind completes and after a disconnect, and sendToService
     * drops messages while it is null.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            serviceMessenger = new Messenger(service);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            serviceMessenger = null;
        }
    };

    /**
     * paused is true from onSaveInstanceState or onStop until onStart or onResume. While it is
     * set, fragment transactions are skipped and key presses are swallowed. orderSent marks that a
     * sub-screen was opened, so back resets the form instead of leaving.
     */
    private boolean resetMode;
    private boolean paused;
    private boolean orderSent;
    private OrderDatabase orderRepository;
    private SimpleDateFormat dateFormat;
    private ArrayList<ModuleProfile> profiles;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        handler = new SenderHandler(this);
        fragmentManager = getSupportFragmentManager();
        user = IoTApplication.getUserInfo(this);
        dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

        // Reset mode never binds BleService, which is why onDestroy only unbinds when the mode is
        // off.
        resetMode = getIntent().getBooleanExtra("resetMode", false);
        orderRepository = OrderDatabase.getInstance(getApplicationContext());

        if(resetMode)
            initResetMode();
        else {
            replyMessenger = new Messenger(handler);
            bindService(new Intent(this, BleService.class), serviceConnection, Context.BIND_AUTO_CREATE);

            // The container is empty at this point, so updateFragment adds a new order form.
            updateFragment(null);
        }

        paused = false;
    }

    /**
     * Shows the order form in reset mode, filled with the stored order for the mac and courier id
     * from the intent. If either extra is empty, nothing is shown and order stays null.
     */
    private void initResetMode(){
        String mac = getIntent().getStringExtra("mac");
        String id = getIntent().getStringExtra("courier_id");
        if(!TextUtils.isEmpty(mac) && !TextUtils.isEmpty(id)){
            order = orderRepository.getOrder(1, mac, id);
            if(!paused){
                FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                orderFragment = new SenderFragment2();
                Bundle bundle = new Bundle();
                bundle.putBoolean("resetMode", true);
                bundle.putParcelable("order", order);
                orderFragment.setArguments(bundle);
                fragmentTransaction.add(R.id.contentFrame, orderFragment);
                fragmentTransaction.commit();
            }
        }
    }

    @Override
    protected void onDestroy() {
        if(!resetMode)
            unbindService(serviceConnection);
        super.onDestroy();
    }

    /**
     * Runs when a sub-screen reports its result through onStatus. The bundle is applied to the
     * order form by the type of the top fragment (device confirm or goods type), then that
     * fragment is removed and the form shown again. An empty container means first launch, so a
     * new form is added instead.
     */
    private void updateFragment(Bundle bundle){
        if(paused) return;
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        Fragment currFragment = fragmentManager.findFragmentById(R.id.contentFrame);
        if(currFragment != null) {
            if(currFragment instanceof MmcConfirmFragment)
                orderFragment.applyMmcTemp(bundle);
            else if(currFragment instanceof SelectGoodsTypeFragment)
                orderFragment.applyProfile(bundle);
            fragmentTransaction.remove(currFragment);
            fragmentTransaction.show(orderFragment);
            orderSent = true;
        }
        else{
            orderFragment = new SenderFragment2();
            fragmentTransaction.add(R.id.contentFrame, orderFragment);
        }
        fragmentTransaction.commit();
    }

    /**
     * Creates the dialog once and reuses it. The title is only set when the dialog can be
     * dismissed or has no progress spinner, so a spinner-only dialog keeps its previous title. The
     * dialog is not shown here; callers add it in their own transaction, and a non-null task is
     * posted on the handler after delay milliseconds.
     */
    private void showLoading(boolean progressVisible, boolean dismissable, String title, String message, Runnable task, long delay){

        if(confirmDialog == null)
            confirmDialog = new ConfirmDialog();
        confirmDialog.setCancelable(dismissable);
        confirmDialog.setShowProgress(progressVisible);
        if(dismissable)
            confirmDialog.setTitle(title);
        else if(!progressVisible)
            confirmDialog.setTitle(title);

        confirmDialog.setMessage(message);

        if(task != null)
            handler.postDelayed(task, delay);
    }

    /**
     * RemoteException is only printed, so the caller is never told that a send failed.
     */
    private void sendToService(Message message){
        if(serviceMessenger != null) {
            try {
                message.replyTo = replyMessenger;
                serviceMessenger.send(message);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    private boolean isBluetoothEnabled(){
        BluetoothManager manager = (BluetoothManager)getSystemService(Context.BLUETOOTH_SERVICE);
        BluetoothAdapter adapter = manager.getAdapter();
        // A device without a Bluetooth adapter counts as disabled.
        return adapter != null && adapter.isEnabled();
    }

    /**
     * Remembers the mac, sends 21 to the service and shows the confirm fragment with its timeout.
     * It then uses the cached device. Only when none is stored does it ask the server (tag 313),
     * and onResponse() saves that reply.
     */
    private void checkDevice(String id){
        mac = id;
        Message message = new Message();
        message.what = 21;
        message.obj = id;
        sendToService(message);
        showDevice(id);
        // The local lookup runs after message 21 has gone out, so the service reply can arrive
        // before device is filled.
        device = this.orderRepository.getDevice(id);
        if(device == null){
            try {
                JSONObject param = new JSONObject();
                param.put("mac", id);
                IoTApplication.getDataManager().postJson(this, "order/check/device/", "313", user.getUser_cookie(), param, this, this);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Shows the user's logo on the order form, reading it from a file cache on external storage or
     * downloading and caching it on first use. It returns quietly when the user has no logo url.
     */
    private void loadLogo() {
        final String url = user.getUrl();
        if(TextUtils.isEmpty(url))
            return ;
        // The file name is the text after the last '/'. A name without '.' has no suffix.
        final String fileName = url.substring(url.lastIndexOf("/") + 1,url.length());
        // E.g. "img/a/logo.png" gives fileName "logo.png" and suffix ".png", so the logo is saved
        // as PNG; "img/a/logo" gives suffix "", so it is saved as JPEG.
        final String fileSuffix = fileName.contains(".") ? fileName.substring(fileName.lastIndexOf(".")) : "";

        File externalDir = Environment.getExternalStorageDirectory();
        // The cache folder itself is named ".nomedia" under the external storage root, and it is
        // created on first use.
        File localDir = new File(externalDir.getPath() + "/mmc_iot_lilly/.logo/.nomedia");
        if(!localDir.exists())
            localDir.mkdirs();
        final File localFile = new File(localDir, fileName);
        if(localFile.exists()) {
            try (FileInputStream logoStream = new FileInputStream(localFile)) {
                // The logo is applied only while the form is attached, but the file read happens
                // either way.
                if(orderFragment != null && orderFragment.isAdded())
                    orderFragment.setLogo(BitmapFactory.decodeStream(logoStream));
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        else{
            IoTApplication.getDataManager().loadLogo(user.getUrl(), user.getUser_cookie(), new Response.Listener<Bitmap>() {
                @Override
                public void onResponse(Bitmap bitmap) {
                    try {
                        if(orderFragment != null && orderFragment.isAdded())
                            orderFragment.setLogo(bitmap);
                        FileOutputStream fos = new FileOutputStream(localFile);
                        boolean isPng = ".png".equalsIgnoreCase(fileSuffix);
                        // The same file name is reused on the next launch, so the saved format has
                        // to match the suffix; quality 100 is the JPEG setting and has no effect
                        // on PNG.
                        bitmap.compress(isPng ? Bitmap.CompressFormat.PNG :
                                                Bitmap.CompressFormat.JPEG, 100, fos);
                        fos.flush();
                        fos.close();
                    } catch (FileNotFoundException e) {
                        e.printStackTrace();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            });
        }
    }

    @Override
    public void onReceiveResult(int what, Bundle param) {
        super.onReceiveResult(what, param);

        if(what == 315){
            // Loads at once when the permission call returns true; otherwise
            // onRequestPermissionsResult with request code 1 loads the logo after a grant.
            if(requestPermissionIfNeeded(1, Manifest.permission.WRITE_EXTERNAL_STORAGE))
                loadLogo();
        }
        else if(what == 39){
            JSONObject courierInfo = new JSONObject();
            try {
                courierInfo.put("number", param.getString("courier_id"));
                // Looks up the courier by number. The reply (tag 39) fills the contact fields
                // through fillContactInfo.
                IoTApplication.getDataManager().postJson(this, "order/receiveuser/", "39", user.getUser_cookie(), courierInfo, this, this);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        else if(what == 33) {
            mac = param.getString("mmc_id");
            JSONObject query = new JSONObject();
            try {
                query.put("mac", mac);
                // Asks for this mac's orders with status 1. In onResponse(), result 0 with an order
                // shows the in-transit dialog, and result 4 carries on to the device check.
                query.put("status", 1);
                IoTApplication.getDataManager().postJson(this, "order/get/", "33", user.getUser_cookie(), query, this, this);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        else if(what == 11){
            onBackPressed();
        }
        else if(what == -20){
            Message message = new Message();
            message.what = -20;
            sendToService(message);
        }
        else if(what == 22) {
            // Starts the connect step with the order built by the form and the mac saved earlier.
            // The 30-second timer of type 2 sends -22 and shows a failure if no reply ends it
            // first.
            order = param.getParcelable("order");
            Message message = new Message();
            message.what = 22;
            message.obj = mac;
            sendToService(message);
            timeoutTask = new DelayedResultTask(2, getResources().getString(2131755050));
            showLoading(true, false, null,
                    getResources().getString(2131755052), timeoutTask, timeoutMillis);
            if(!paused) {
                FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                // The dialog is removed before being added again, because a fragment can only be
                // added once.
                confirmDialog.setDialogTag("connect");
                if (confirmDialog.isAdded())
                    fragmentTransaction.remove(confirmDialog);
                fragmentTransaction.add(confirmDialog, "");
                fragmentTransaction.commit();
            }
        }
        else if(what == 45){
            // Saves the order locally and submits it with the saved row's result; in reset mode
            // submitOrder sends it as an update (tag 34).
            order = param.getParcelable("order");
            submitOrder(orderRepository.saveOrder(order));
        }
        else if(what == -22){
            Message message = new Message();
            message.what = -22;
            sendToService(message);
        }
    }

    @Override
    public void onProgress(int what, Bundle param) {
        super.onProgress(what, param);

        if(what == 21) {
            if(isBluetoothEnabled())
                checkDevice(param.getString("mmc_id"));
            else {
                mac = param.getString("mmc_id");
                // The mac is saved first because onActivityResult continues the check with it
                // after the user turns Bluetooth on.
                startActivityForResult(new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE), 21);
            }
        }
        else if(what == 312){
            IoTApplication.getDataManager().get(this, "account/get/device/profiles/", "312", user.getUser_cookie(), this, this);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only request 21 is handled, and a refusal just stays on the current screen.
        if(requestCode == 21)
            if(resultCode == Activity.RESULT_OK)
                checkDevice(mac);
    }

    /**
     * Stops the current timeout and closes the progress dialog; every successful or failed reply
     * path calls this.
     */
    private void cancelTimeout(){
        handler.removeCallbacks(timeoutTask);
        if(confirmDialog != null)
            confirmDialog.dismiss();
    }

    /**
     * Puts the device confirm screen over the hidden order form and starts the 30-second timer of
     * type 1, which sends -21 when it fires. The dialog is shown in the same transaction with tag
     * "confirm". orderSent is set even while paused.
     */
    private void showDevice(String mac){
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        user = IoTApplication.getUserInfo(this);

        if(!paused) {
            deviceFragment = new MmcConfirmFragment();
            Bundle param = new Bundle();
            param.putString("mmc_id", mac);
            param.putInt("unit_type", user.getTemperature_unit());
            deviceFragment.setArguments(param);
            transaction.add(R.id.contentFrame, deviceFragment);
            // orderFragment must already exist, because hide() needs a fragment.
            transaction.hide(orderFragment);
            transaction.show(deviceFragment);

            timeoutTask = new DelayedResultTask(1, getResources().getString(2131755056));
            showLoading(true, false, null,
                    getResources().getString(2131755057), timeoutTask, timeoutMillis);
            confirmDialog.setDialogTag("confirm");
            if(confirmDialog.isAdded())
                transaction.remove(confirmDialog);
            confirmDialog.show(transaction, "");

        }
        orderSent = true;
    }

    /**
     * Shows the profile list built from the last tag 312 reply. It is used when the account has no
     * profile or more than one.
     */
    private void showProfiles(){
        user = IoTApplication.getUserInfo(this);

        if(!paused) {
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            SelectGoodsTypeFragment selectGoodsTypeFragment = new SelectGoodsTypeFragment();
            Bundle param = new Bundle();
            param.putInt("unit_type", user.getTemperature_unit());
            param.putParcelableArrayList("profiles", profiles);
            selectGoodsTypeFragment.setArguments(param);
            transaction.add(R.id.contentFrame, selectGoodsTypeFragment);
            transaction.hide(orderFragment);
            transaction.show(selectGoodsTypeFragment);

            transaction.commit();
        }
    }

    /**
     * Shows the success or failure screen for the current order, passing resetMode so that screen
     * knows which flow it belongs to.
     */
    private void showOrderResult(boolean success){
        user = IoTApplication.getUserInfo(this);
        if(!paused) {
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            OrderDetailFragment detailFragment = new OrderDetailFragment();
            Bundle param = new Bundle();
            param.putBoolean("isSucceed", success);
            param.putInt("unit_type", this.user.getTemperature_unit());
            param.putBoolean("resetMode", resetMode);
            param.putParcelable("order", order);
            detailFragment.setArguments(param);
            transaction.add(R.id.contentFrame, detailFragment);
            transaction.hide(orderFragment);
            transaction.show(detailFragment);
            transaction.commit();
        }
    }

    @Override
    public void onBackPressed() {
        if(resetMode){
            if(!paused)
                super.onBackPressed();
            return;
        }

        FragmentTransaction transaction = fragmentManager.beginTransaction();
        Fragment currFragment = fragmentManager.findFragmentById(R.id.contentFrame);
        if(currFragment != null){
            if (currFragment instanceof SenderFragment2){
                if(orderSent){
                    resetOrder();
                }
                else {
                    if(!paused)
                        super.onBackPressed();
                }
            } else {
                transaction.remove(currFragment);
                transaction.show(orderFragment);
                // Leaving the device confirm or result screen drops the order and device state;
                // leaving the profile list keeps it, so a chosen profile is not lost.
                if(currFragment instanceof MmcConfirmFragment ||
                        currFragment instanceof OrderDetailFragment){
                    resetOrder();
                }
            }
            transaction.commit();
        }
    }

    /**
     * Clears the form and all per-order state, and sends -22 so the service also drops its state.
     */
    private void resetOrder(){
        orderFragment.resetFields();
        order = null;
        mac = null;
        device = null;
        orderSent = false;
        Message message = new Message();
        message.what = -22;
        sendToService(message);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Keys are swallowed while paused, so back cannot start fragment transactions after state
        // has been saved.
        if(paused)
            return true;
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onError(String tag, String msg) {
        Message message = new Message();
        message.what = Integer.parseInt(tag);
        message.obj = msg;
        handler.sendMessage(message);
    }

    @Override
    public void onStatus(int what, Bundle params) {
        updateFragment(params);
    }

    @Override
    public void onResponse(JSONObject jsonObject) {
        if(jsonObject == null) return;
        try {
            int tag = Integer.parseInt(jsonObject.getString("tag"));
            int result = Integer.parseInt(jsonObject.getString("result"));
            switch (tag){
                case 313:
                    if(result == 200 || result == 2){
                        JSONObject data = jsonObject.getJSONObject("data");
                        // The device is mapped by fastjson, but SN is copied by hand from the "SN"
                        // key; the record is then cached so the next checkDevice skips the server.
                        device = JSON.toJavaObject((JSON)JSON.parse(data.toString()), ModuleDevice.class);

                        device.setSN(data.getString("SN"));
                        orderRepository.saveDevice(device);
                    }
                    break;
                case 312:
                    if(result == 200){
                        JSONArray profileArray = jsonObject.getJSONArray("data");
                        profiles = (ArrayList<ModuleProfile>) JSON.parseArray(profileArray.toString(), ModuleProfile.class);
                            // A single profile is applied straight to the form; with zero or
                            // several the user chooses from a list.
                            if(profiles.size() == 1){
                                Bundle param = new Bundle();
                                ModuleProfile profile = profiles.get(0);
                                if(profile.getVersion() == 1){
                                    for(ModuleProfileTrigger trigger : StringUtils.parseTriggers(profile.getContent())){
                                        // Version 1 profiles take their limits from type 0
                                        // triggers. If there are several, the last one wins: (2,
                                        // 8) then (0, 10) gives low 0 and high 10.
                                        if(trigger.getType() == 0){
                                            profile.setLow_temperature(trigger.getTemp());
                                            profile.setHigh_temperature(trigger.getTemp_second());
                                        }
                                    }
                                }
                                param.putParcelable("currProfile", profile);
                                orderFragment.onReceiveResult(tag, param);
                            }
                            else
                                showProfiles();
                    }
                        else
                        Toast.makeText(getApplicationContext(), R.string.error_network_connect, Toast.LENGTH_SHORT).show();
                    break;
                case 33:
                    // Result 0 with at least one order means the device already carries an open
                    // order. The dialog shows the first order's start time, shifted by the app's
                    // time zone offset, and confirming it resets the form. Result 4 continues to
                    // the Bluetooth and device check, and other results do nothing.
                    if(result == 0){
                        JSONArray orderJSONArray = jsonObject.getJSONArray("orders");
                        if(orderJSONArray != null && orderJSONArray.length() > 0){
                            String orderString = orderJSONArray.getJSONObject(0).toString();
                            ModuleOrder remoteOrder = JSON.toJavaObject((JSON)JSON.parse(orderString), ModuleOrder.class);
                            String msg = getResources().getString(R.string.order_exists,
                                    dateFormat.format(remoteOrder.getStart_time().getTime() + IoTApplication.getTimeZoneOffset()));
                            showLoading(false, true, getResources().getString(R.string.iknow), msg, null, -1);
                            if(!paused) {
                                FragmentTransaction transaction = fragmentManager.beginTransaction();
                                confirmDialog.setConfirmListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        confirmDialog.dismiss();
                                        transaction.remove(confirmDialog);
                                        // The field is cleared so the next showLoading builds a
                                        // new dialog instead of reusing this one.
                                        confirmDialog = null;
                                        resetOrder();
                                    }
                                });
                                confirmDialog.setDialogTag("in_transit");
                                if(confirmDialog.isAdded())
                                    transaction.remove(confirmDialog);
                                transaction.add(confirmDialog, "");
                                transaction.commit();
                            }
                        }
                    }
                    else if(result == 4){
                        Bundle params = new Bundle();
                        params.putString("mmc_id", mac);
                        onProgress(21, params);
                    }
                    break;
                case 39:
                    if(result == 200){
                        JSONObject data = jsonObject.getJSONObject("data");
                        if(data != null)
                            orderFragment.fillContactInfo(result, data);
                    }
                    else{
                        orderFragment.fillContactInfo(result, null);
                    }
                    break;
                case 31:
                    // The timeout is cancelled before the result is checked, so all three branches
                    // close the progress dialog.
                    cancelTimeout();
                    if(result == 0) {
                        String oId = jsonObject.getString("order_id");
                        // commit_state 1 and the server order id are written back to the local row
                        // before the success screen shows.
                        order.setCommit_state(1);
                        order.setOrder_id(oId);
                        orderRepository.updateOrder(this.order);
                        showOrderResult(true);
                    }
                    else if(result == 1){
                        final ConfirmDialog dialog = new ConfirmDialog();
                        dialog.setCancelable(true);
                        dialog.setTitle(getResources().getString(R.string.sorry));
                        dialog.setMessage(getResources().getString(R.string.order_repeated));
                        dialog.setConfirmListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                dialog.dismiss();
                                // Acts like a fragment asking to go back (11), i.e. onBackPressed.
                                onReceiveResult(11, null);
                            }
                        });
                        dialog.show(fragmentManager, "repeat_order");
                    }
                    else{
                        showOrderResult(false);
                    }
                    break;
                case 34:
                    // Only result 0 is handled; any other update result leaves the screen
                    // unchanged.
                    if(result == 0){
                        order.setCommit_state(1);
                        orderRepository.updateOrder(order);
                        showOrderResult(true);
                    }
                    break;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onErrorResponse(VolleyError error) {}

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Request code 1 is the one used for the write permission requested before loading the
        // logo.
        if(requestCode == 1) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                loadLogo();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Set here, not only in onStop, because fragment commits are not allowed once state has
        // been saved.
        paused = true;
    }

    @Override
    protected void onStart() {
        super.onStart();
        paused = false;
    }

    @Override
    protected void onResume() {
        super.onResume();
        paused = false;
    }

    @Override
    protected void onStop() {
        super.onStop();
        paused = true;
    }

    /**
     * result comes from the local insert or save, and only a value above 0 is sent. resetMode
     * posts an update (tag 34) with the UTC start time and, once known, the end time. Otherwise it
     * cancels the connect timeout and registers the order (tag 31) with extra fields.
     */
    private void submitOrder(long result){
        if(result > 0){
            try {
                if(resetMode){
                    // The order is serialized by fastjson, then start_time is replaced by a UTC
                    // string from DataParser.
                    JSONObject jsonObj = new JSONObject(JSON.toJSONString(this.order));
                    jsonObj.put("start_time", DataParser.formatUtcTime(this.order.getStart_time().getTime()));
                    // a sent order that has not been received yet has no end time
                    if (this.order.getEnd_time() != null)
                        jsonObj.put("end_time", DataParser.formatUtcTime(this.order.getEnd_time().getTime()));
                    IoTApplication.getDataManager().postJson(this, "order/update/", "34", user.getUser_cookie(), jsonObj, this, this);
                }
                else {
                    // The device step has finished, so the connect timeout is removed, while the
                    // same dialog (created by the connect step) now shows submit progress.
                    handler.removeCallbacks(this.timeoutTask);
                    confirmDialog.setMessage(getResources().getString(R.string.submit_order));
                    JSONObject jsonObj = new JSONObject(JSON.toJSONString(this.order));
                    jsonObj.put("goodType", this.order.getGood_type());
                    jsonObj.put("record_interval", this.order.getRecord_interval());
                    jsonObj.put("start_time", DataParser.formatUtcTime(order.getStart_time().getTime()));
                    // OS 2 and first_point, the connection temperature, are extra fields that only
                    // the register request sends.
                    jsonObj.put("OS", 2);
                    jsonObj.put("first_point", order.getConn_temp());
                    IoTApplication.getDataManager().postJson(this, "order/register/", "31", user.getUser_cookie(), jsonObj, this, this);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        else{
            // A result of 0 or less sends nothing and the screen stays as it is.
            Toast.makeText(getApplicationContext(), R.string.invalid_input, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * On expiry it sends -22 for type 2, -21 for type 1, or what 0 for any other type. It then
     * shows text as a failure if confirmDialog exists and its isVisible() holds. Confirming that
     * failure cancels the timeout and goes back.
     */
    private class DelayedResultTask implements Runnable {

        private String text;
        private int taskType;
        public DelayedResultTask(int taskType, String text) {
            this.taskType = taskType;
            this.text = text;
        }

        @Override
        public void run() {
            // what stays 0 when taskType is neither 1 nor 2.
            Message message = new Message();
            if(taskType == 2)
                message.what = -22;
            else if(taskType == 1)
                message.what = -21;
            sendToService(message);

            // The failure is only shown while the progress dialog is still visible; a dismissed
            // dialog means the reply already arrived.
            if(confirmDialog != null && confirmDialog.isVisible()){
                confirmDialog.showFailure(text, new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        cancelTimeout();
                        onBackPressed();
                    }
                });
            }
        }
    }
}
