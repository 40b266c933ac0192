/*
 * Runs a two-page order-sending screen: a form page (index 0) and a tag page (index 1), with the
 * server and a bound BleService. Fragments report to onReceiveResult and onProgress by result
 * code. Requests go out through the data manager with a tag string, and onResponse routes each
 * reply by that tag. For a device send (code 22), the activity binds BleService and exchanges
 * Messenger messages that SendHandler steps through in the order 20, 25, 24, then 23 or -22,
 * ending in an orders upload (318). A restored state (319) uploads a device registration instead.
 * Both uploads end in finishSending, which opens the result screen and clears baseOrder and
 * orderItems.
 */
package com.galnenor.iot.lilly.activity;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.ComponentName;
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
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.fragment.app.FragmentManager;

import com.alibaba.fastjson.JSON;
import com.galnenor.iot.lilly.IoTApplication;
import com.galnenor.iot.lilly.R;
import com.galnenor.iot.lilly.adapter.ReceiptPagerAdapter;
import com.galnenor.iot.lilly.data_module.ModuleOrder;
import com.galnenor.iot.lilly.data_module.ModuleProfile;
import com.galnenor.iot.lilly.data_module.ModuleProfileTrigger;
import com.galnenor.iot.lilly.data_module.ModuleUser;
import com.galnenor.iot.lilly.database.OrderDatabase;
import com.galnenor.iot.lilly.fragment.BaseFragment;
import com.galnenor.iot.lilly.fragment.SenderFragment;
import com.galnenor.iot.lilly.fragment.SendMultipleTagFragment;
import com.galnenor.iot.lilly.network.ErrorCallback;
import com.galnenor.iot.lilly.permission.DataParser;
import com.galnenor.iot.lilly.permission.DelayedThreadPool;
import com.galnenor.iot.lilly.permission.StringUtils;
import com.galnenor.iot.lilly.service.BleService;
import com.galnenor.iot.lilly.widget.ConfirmDialog;
import com.galnenor.iot.lilly.widget.ViewPagerNotSlide;

import com.android.volley.Response;
import com.android.volley.VolleyError;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as the Volley JSON listener and the ErrorCallback for every postJson/get call it makes, and
 * as the click listener for the header and tab views.
 */
public class SendMultipleActivity extends BaseActivity implements Response.Listener<JSONObject>, ErrorCallback, View.OnClickListener{
    private final String tag = "SendMultipleActivity";

    /**
     * One dialog instance is reused as the loading spinner and for confirm or choice messages.
     * showLoadingDialog creates it, so code paths that may run before the first show check it for
     * null.
     */
    private ConfirmDialog confirmDialog;
    private FragmentManager fm;

    private Messenger serviceMessenger, replyMessenger;
    private SendHandler sendHandler;
    private ServiceConnection serviceConnection;

    private ImageView logo;
    private TextView companyView, tabBuildInfo, tabBle;
    private ViewPagerNotSlide pager;

    private SenderFragment buildFragment;
    private SendMultipleTagFragment bleFragment;

    /**
     * Set by result code 22 or by restoreOrderState, and set to null again in finishSending; the
     * SendHandler steps read and change it in place.
     */
    private ModuleOrder baseOrder;
    private ArrayList<ModuleOrder> orderItems;
    /**
     * Only assigned in restoreOrderState, and only read when finishSending runs with type 1.
     */
    private ArrayList<String> containerIds;

    private ModuleUser user;
    /**
     * True from onSaveInstanceState or onStop until onResume; while true, dialog show and dismiss
     * calls are recorded in pendingDialogAction instead of being run.
     */
    private boolean isStop;
    private int pendingDialogAction;

    /**
     * Holds the id sent in the device-status request (317) so the reply in onResponse can pass it
     * on to MmcConfirmActivity.
     */
    private String mmcId;

    /**
     * Sends the error into SendHandler with the code as Message.what; only 318 and 319 are handled
     * there, showing errMsg and finishing as failed. errCode must be a decimal integer string,
     * because parseInt throws NumberFormatException otherwise.
     */
    @Override
    public void onError(String errCode, String errMsg) {
        Message errMessage = new Message();
        errMessage.what = Integer.parseInt(errCode);
        errMessage.obj = errMsg;
        sendHandler.sendMessage(errMessage);
    }

    @Override
    public void onErrorResponse(VolleyError error) {

    }

    /**
     * The "tag" value matches the tag string given with the request. Success codes differ by
     * request: 312 and 39 check for 200, while 317, 318 and 319 check for 0.
     */
    @Override
    public void onResponse(JSONObject response) {
        if (response != null){
            try {
                // A missing "tag" or "result" key throws JSONException, which is caught at the end
                // so the reply is only logged.
                String resultType = response.getString("tag");
                if (TextUtils.isEmpty(resultType))
                    return;
                int type = Integer.parseInt(resultType);
                int result = Integer.parseInt(response.getString("result"));

                switch (type) {
                    case 312:
                        dismissLoadingDialog();
                        if (result == 200){
                            // With exactly one profile it goes straight to the form page. With
                            // zero or several, SelectGoodsTypeActivity lets the user choose, and
                            // the choice comes back through onActivityResult under request code
                            // 312.
                            ArrayList<ModuleProfile> profiles = (ArrayList<ModuleProfile>) JSON.parseArray(response.getJSONArray("data").toString(), ModuleProfile.class);
                            if (profiles.size() == 1) {
                                Bundle bundle = new Bundle();

                                ModuleProfile currProfile = profiles.get(0);
                                // Version 1 profiles keep their limits in the content triggers: a
                                // type 0 trigger gives temp as the low and temp_second as the high
                                // temperature. If several type 0 triggers exist, the last one
                                // wins.
                                if (currProfile.getVersion() == 1){
                                    String content = currProfile.getContent();
                                    ArrayList<ModuleProfileTrigger> triggers = StringUtils.parseTriggers(content);
                                    for (ModuleProfileTrigger trigger: triggers) {
                                        if (trigger.getType() == 0){
                                            currProfile.setLow_temperature(trigger.getTemp());
                                            currProfile.setHigh_temperature(trigger.getTemp_second());
                                        }
                                    }
                                }
                                bundle.putParcelable("currProfile", currProfile);
                                buildFragment.onReceiveResult(type, bundle);
                            }else {
                                Intent goodTypeIntent = new Intent(this, SelectGoodsTypeActivity.class);
                                goodTypeIntent.putParcelableArrayListExtra("profiles", profiles);
                                goodTypeIntent.putExtra("unit_type", user.getTemperature_unit());
                                startActivityForResult(goodTypeIntent, type);
                            }
                        }else {
                            Toast.makeText(getApplicationContext(), getString(R.string.get_profiles_fail), Toast.LENGTH_SHORT).show();
                        }
                        break;
                    case 317:
                        // Result 0 opens the confirm screen for mmcId; its answer is handled in
                        // onActivityResult under 317.
                        if (result == 0) {
                            dismissLoadingDialog();

                            Intent intent = new Intent(this, MmcConfirmActivity.class);
                            intent.putExtra("mmc_id", mmcId);
                            startActivityForResult(intent, type);
                        }else {
                            // Any other result carries a time string in "data". It is parsed as
                            // local wall time, shifted by the application's time-zone offset, and
                            // then compared with now in milliseconds.
                            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                            Date conn_time = sdf.parse(response.getString("data"));
                            long long_conn = conn_time.getTime()+ IoTApplication.getTimeZoneOffset();
                            long long_current = System.currentTimeMillis();
                            // The gap is in milliseconds, so a time 5 s ago gives 5000 > 1 and
                            // takes the confirm branch. Only a time at most 1 ms before now, or a
                            // later one, takes the choice branch. Neither branch dismisses the
                            // loading dialog; the same dialog is switched to a message instead.
                            if (long_current - long_conn > 1){
                                if (confirmDialog != null){
                                    // Confirming dismisses the dialog and fully resets the form
                                    // (true), so the scanned device is discarded.
                                    confirmDialog.switchToConfirm(getResources().getString(R.string.connect_fail_order_place, sdf.format(long_conn)), new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            confirmDialog.dismiss();
                                            buildFragment.resetForm(true);
                                        }
                                    });
                                    confirmDialog.setDialogTag("in_transit");
                                }
                            }else {
                                if (confirmDialog != null){
                                    // switchToChoice takes no listener, so the confirm action is
                                    // attached separately on the next line.
                                    confirmDialog.switchToChoice(getResources().getString(R.string.mac_on_transit), getResources().getString(R.string.connect_fail_scan_order_place, sdf.format(long_conn)));
                                    confirmDialog.setConfirmListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            confirmDialog.dismiss();
                                            buildFragment.resetForm(true);
                                        }
                                    });
                                    confirmDialog.setDialogTag("in_transit");
                                }
                            }
                        }
                        break;
                    case 318: // order 上传
                        // Each entry in "data" overwrites number and order_id on baseOrder and is
                        // written to the database. With several entries the row is updated once
                        // per entry, and baseOrder keeps the last entry's values.
                        if (result == 0) {
                            baseOrder.setCommit_state(1);
                            JSONArray dataArray = response.getJSONArray("data");
                            for (int i = 0; i < dataArray.length(); i++) {
                                JSONObject object = dataArray.getJSONObject(i);
                                baseOrder.setNumber(object.getString("number"));
                                baseOrder.setOrder_id(object.getString("order_id"));
                                // 保存到数据库
                                OrderDatabase.getInstance(this).updateOrder(baseOrder);
                            }

                            finishSending(true, 0);
                        }else
                            finishSending(false, 0);
                        break;
                    case 319: // 设备上传
                        // Same pattern as 318, but with mac and order_id; finishing with type 1
                        // also needs containerIds, which restoreOrderState sets.
                        if (result == 0) {
                            JSONArray dataArray = response.getJSONArray("data");
                            for (int i = 0; i < dataArray.length(); i++) {
                                JSONObject object = dataArray.getJSONObject(i);
                                baseOrder.setMac(object.getString("mac"));
                                baseOrder.setOrder_id(object.getString("order_id"));
                                // 保存到数据库
                                OrderDatabase.getInstance(this).updateOrder(baseOrder);
                            }
                            finishSending(true, 1);
                        }else
                            finishSending(false, 1);
                        break;
                    case 39: // courier lookup: the tag page fills the contacts from "data"
                        Bundle courierInfo = new Bundle();
                        courierInfo.putInt("result", result);
                        // "data" is only added on 200, so the tag page must check "result" before
                        // reading it.
                        if (result == 200)
                            courierInfo.putString("data", response.getJSONObject("data").toString());
                        bleFragment.onReceiveResult(type, courierInfo);
                        break;
                }
            } catch (JSONException | ParseException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_send_multiple);

        logo = findViewById(R.id.iv_logo);
        companyView = findViewById(R.id.tv_company);
        TextView titleView = findViewById(R.id.tv_title);
        ImageView handView = findViewById(R.id.iv_hand);
        tabBuildInfo = findViewById(R.id.tv_build_information);
        tabBle = findViewById(R.id.tv_build_ble);
        pager = findViewById(R.id.view_pager);

        // The user record must be present, since its company, cookie, unit and tab position are
        // used throughout.
        user = IoTApplication.getUserInfo(this);
        companyView.setText(user.getCompany());
        titleView.setText(R.string.taking_order);
        // The handler must exist before any request or service bind, because onError and the reply
        // Messenger post into it.
        sendHandler = new SendHandler(this);
        fm = getSupportFragmentManager();

        handView.setOnClickListener(this);
        tabBuildInfo.setOnClickListener(this);
        tabBle.setOnClickListener(this);
        // When this returns true the logo is loaded now; otherwise it is loaded in
        // onRequestPermissionsResult once request 1 is granted.
        if (requestPermissionIfNeeded(1, Manifest.permission.WRITE_EXTERNAL_STORAGE))
            loadLogo();
        setupPager();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Set here as well as in onStop, because dialog fragment transactions are not allowed once
        // state has been saved.
        isStop = true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 317 with OK shows the confirmed order, 317 without OK resets the form, and 312 with OK
        // forwards the chosen profile. A cancelled 312 changes nothing.
        if (resultCode == RESULT_OK) {
            if (requestCode == 317) {
                buildFragment.showOrder(data);
            } else if (requestCode == 312){
                // data is non-null when SelectGoodsTypeActivity returns OK; a null data here would
                // throw.
                buildFragment.onReceiveResult(requestCode, data.getExtras());
            }
        }else if (requestCode == 317){
            buildFragment.resetForm(true);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
        isStop = true;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Cleared before the replay below so that showLoadingDialog and dismissLoadingDialog act
        // instead of recording again.
        isStop = false;
        // pendingDialogAction is 1 when a show is pending, -1 when a dismiss is pending, and 0
        // when nothing is pending.
        if (pendingDialogAction == 1)
            showLoadingDialog();
        else if (pendingDialogAction == -1)
            dismissLoadingDialog();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The connection is only created by bindBleService, so a null means the service was never
        // bound and there is nothing to unbind.
        if (serviceConnection != null)
            unbindService(serviceConnection);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == 1 && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
            loadLogo();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onReceiveResult(int resultCode, Bundle resultData) {
        super.onReceiveResult(resultCode, resultData);
        // Device-status check: shows the spinner, keeps the id for the reply, and posts it under
        // key "mac" with tag 317.
        if (resultCode == 317){
            if (resultData != null){
                try {
                    showLoadingDialog();
                    mmcId = resultData.getString("mmc_id");
                    JSONObject dataObject = new JSONObject();
                    dataObject.put("mac", mmcId);
                    IoTApplication.getDataManager().postJson(this, "order/get/devicestatus/", resultCode + "", user.getUser_cookie(), dataObject, this, this);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }else if (resultCode == 22){ // 发送到 service
            // Code 22 expects a non-null bundle holding the order and its items; the service flow
            // in SendHandler then fills baseOrder with model and firmware data.
            baseOrder = resultData.getParcelable("baseOrder");
            orderItems = resultData.getParcelableArrayList("orderItems");
            bindBleService();
        }else if (resultCode == 319) // 恢复原有状态
            restoreOrderState(resultData);
        else if (resultCode == 39) { // courier lookup, answered in onResponse
            try {
                JSONObject courierInfo = new JSONObject();
                courierInfo.put("number", resultData.getString("courier_id"));
                IoTApplication.getDataManager().postJson(this, "order/receiveuser/", "39", user.getUser_cookie(), courierInfo, this, this);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onProgress(int resultCode, Bundle resultData) {
        super.onProgress(resultCode, resultData);
        // The profiles response arrives in onResponse under tag 312.
        if (resultCode == 312){
            showLoadingDialog();
            IoTApplication.getDataManager().get(this, "account/get/device/profiles/", 312 + "", user.getUser_cookie(), this, this);
        }
    }

    /**
     * The list order matters: index 0 is the form page and index 1 the tag page, matching the
     * positions used by updateTabSelection and switchTab.
     */
    private void setupPager(){
        buildFragment = new SenderFragment();
        bleFragment = new SendMultipleTagFragment();
        ArrayList<BaseFragment> fragments = new ArrayList<>();
        fragments.add(buildFragment);
        fragments.add(bleFragment);
        ReceiptPagerAdapter adapter = new ReceiptPagerAdapter(fm, fragments);
        pager.setAdapter(adapter);
        pager.setSlide(false);
        updateTabSelection();
    }

    /**
     * The dialog is reconfigured on each show because the same instance may have been switched to
     * a confirm or choice message earlier. isAdded prevents showing it twice.
     */
    private void showLoadingDialog(){
        if (confirmDialog == null)
            confirmDialog = new ConfirmDialog();
        // Showing a DialogFragment after the state has been saved throws IllegalStateException.
        // While stopped, the request is recorded in pendingDialogAction and onResume replays it.
        if (isStop)
            pendingDialogAction = 1;
        else {
            if (!confirmDialog.isAdded()) {
                confirmDialog.setShowProgress(true);
                confirmDialog.setShowButtons(false);
                confirmDialog.setMessage(getResources().getString(R.string.information_uploading));
                confirmDialog.show(fm, "doing");
                pendingDialogAction = 0;
            }
        }
    }

    /**
     * If nothing was ever shown and the activity is running, this does nothing and leaves
     * pendingDialogAction unchanged.
     */
    private void dismissLoadingDialog(){
        if (isStop)
            pendingDialogAction = -1;
        else if (confirmDialog != null){
            confirmDialog.dismiss();
            pendingDialogAction = 0;
        }
    }

    /**
     * Hands the order to the result screen, then resets this screen for the next order. The extras
     * carry copies of the lists, which are cleared below. orderItems must be non-null, and for
     * type 1 containerIds must be too.
     */
    private void finishSending(boolean isOk, int type){
        // 上传完成
        Intent intent = new Intent(this, SenderResultActivity.class);
        intent.putExtra("baseOrder", baseOrder);
        intent.putParcelableArrayListExtra("orderItems", new ArrayList<>(orderItems));
        intent.putExtra("type", type);
        intent.putExtra("unit_type", user.getTemperature_unit());
        intent.putExtra("isSucceed", isOk);
        if (type ==1)
            intent.putStringArrayListExtra("containerIds", new ArrayList<>(containerIds));
        // The dialog is dismissed before the result screen starts; if the activity is stopped, the
        // dismiss is deferred to onResume.
        dismissLoadingDialog();
        startActivity(intent);

        // 清空状态
        baseOrder = null;
        orderItems.clear();
        // false and true are both passed to the form's resetForm in this class; the false reset
        // runs after a finished send, the true reset after a rejected or cancelled device.
        buildFragment.resetForm(false);
        bleFragment.resetForm();
        if (type ==1)
            containerIds.clear();
    }

    private void switchTab(int position){
        // The tab position is stored in the user record and saved, so the chosen page is reopened
        // on the next visit.
        user.setSend_tab_position(position);
        updateTabSelection();
        IoTApplication.saveUserInfo(getApplicationContext(), user);
    }

    private void loadLogo(){
        String logoUrl = user.getUrl();
        if (TextUtils.isEmpty(logoUrl))
            return;
        // The file name is the last URL path segment, and the extension is empty without a dot.
        // For example, ".../a/logo.png" gives "logo.png" and ".png".
        String fileName = logoUrl.substring(logoUrl.lastIndexOf("/") +1, logoUrl.length());
        final String extension = fileName.contains(".") ? fileName.substring(fileName.lastIndexOf(".")) : "";
        // The logo cache is a folder under external storage whose path ends in ".nomedia"; a file
        // with the URL's name there is reused instead of downloading again.
        File folder = new File(Environment.getExternalStorageDirectory().getPath() + "/mmc_iot_lilly/.logo/.nomedia");
        if (!folder.exists())
            folder.mkdirs();
        final File item = new File(folder, fileName);

        if (item.exists()){
            try (FileInputStream fis = new FileInputStream(item)) {
                showLogo(BitmapFactory.decodeStream(fis));
            } catch (IOException e) {
                e.printStackTrace();
            }
        }else {
            IoTApplication.getDataManager().loadLogo(user.getUrl(), user.getUser_cookie(), new Response.Listener<Bitmap>() {
                @Override
                public void onResponse(Bitmap bitmap) {
                    try {
                        showLogo(bitmap);
                        FileOutputStream fos = new FileOutputStream(item);
                        // The downloaded bitmap is shown first and then cached at quality 100, as
                        // PNG when the extension is ".png" in any case and as JPEG otherwise; for
                        // example, "logo.PNG" is saved as PNG.
                        bitmap.compress(".png".equalsIgnoreCase(extension)? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG, 100, fos);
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

    /**
     * The first call binds the service, and sendMacToService then runs from onServiceConnected.
     * Later calls reuse the connection and send at once, as long as serviceMessenger is still set.
     */
    private void bindBleService(){
        if (serviceConnection == null){
            serviceConnection = new ServiceConnection() {
                @Override
                public void onServiceConnected(ComponentName name, IBinder service) {
                    serviceMessenger = new Messenger(service);
                    sendMacToService();
                }
                @Override
                public void onServiceDisconnected(ComponentName name) {
                    serviceMessenger = null;
                }
            };
            // Replies from the service carry this Messenger, so they arrive in
            // SendHandler.handleMessage on the main thread.
            replyMessenger = new Messenger(sendHandler);
            Intent serviceIntent = new Intent(SendMultipleActivity.this, BleService.class);
            bindService(serviceIntent, serviceConnection, BIND_AUTO_CREATE);
        }else
            sendMacToService();
    }

    /**
     * Starts the device exchange by sending code 22 with the order's MAC. A 30 s TimeoutRunnable
     * is posted on sendHandler and is removed when a -22 message goes out through sendToService.
     */
    private void sendMacToService(){
        showLoadingDialog();
        Message macMsg = new Message();
        macMsg.what = 22;
        macMsg.obj = baseOrder.getMac();
        sendToService(macMsg);

        String content = getResources().getString(R.string.time_out_mac);
        sendHandler.postDelayed(new TimeoutRunnable(content), 30*1000);
    }

    /**
     * When serviceMessenger is null, for example before connection or after disconnection, the
     * message is dropped without notice.
     */
    private void sendToService(Message message){
        if (serviceMessenger != null){
            try {
                message.replyTo = replyMessenger;
                serviceMessenger.send(message);
                // Sending -22 ends the exchange, so removeCallbacksAndMessages(null) removes the
                // pending timeout and anything else queued on sendHandler.
                if (message.what == -22)
                    sendHandler.removeCallbacksAndMessages(null);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * A null bitmap, such as a failed decode, leaves the logo hidden and the company text where it
     * is.
     */
    private void showLogo(Bitmap bitmap){
        if (bitmap != null){
            logo.setImageBitmap(bitmap);
            logo.setVisibility(View.VISIBLE);
            // The company text moves from the parent's start edge to just after the logo so the
            // two do not overlap.
            RelativeLayout.LayoutParams logoParams = (RelativeLayout.LayoutParams) companyView.getLayoutParams();
            logoParams.removeRule(RelativeLayout.ALIGN_PARENT_START);
            logoParams.addRule(RelativeLayout.END_OF, R.id.iv_logo);
            companyView.setLayoutParams(logoParams);
        }
    }

    private void updateTabSelection(){
        // Position 1 selects the tag page; any other stored value selects the form page.
        if (user.getSend_tab_position() == 1){
            pager.setCurrentItem(1);
            tabBle.setTextColor(getResources().getColor(R.color.blue));
            tabBuildInfo.setTextColor(getResources().getColor(R.color.textColor));
            tabBle.setCompoundDrawablesRelativeWithIntrinsicBounds(0, 0, 0, R.mipmap.in_dark);
            tabBuildInfo.setCompoundDrawablesRelativeWithIntrinsicBounds(0, 0, 0, 0);
        }else {
            pager.setCurrentItem(0);
            tabBuildInfo.setTextColor(getResources().getColor(R.color.blue));
            tabBle.setTextColor(getResources().getColor(R.color.textColor));
            tabBuildInfo.setCompoundDrawablesRelativeWithIntrinsicBounds(0, 0, 0, R.mipmap.in_dark);
            tabBle.setCompoundDrawablesRelativeWithIntrinsicBounds(0, 0, 0, 0);
        }
    }

    private void restoreOrderState(Bundle resultData){
        if (resultData != null){
            ModuleOrder order = resultData.getParcelable("baseOrder");
            ArrayList<ModuleOrder> items = resultData.getParcelableArrayList("orderItems");
            // containerIds is taken even when the order or items are missing, in which case no
            // upload starts.
            containerIds = resultData.getStringArrayList("containerIds");
            if (order != null && items != null) {
                showLoadingDialog();
                baseOrder = order;
                orderItems = items;
                // 开启多线程上传数据
                DelayedThreadPool dtp = new DelayedThreadPool();
                dtp.execute(new Runnable() {
                    @Override
                    public void run() {
                        submitOrderRegistration(order, items);
                    }
                });
            }
        }
    }

    /**
     * Builds one request with the shared order fields and a "devices" array. The response comes
     * back to onResponse with tag 319.
     */
    private void submitOrderRegistration(ModuleOrder order, ArrayList<ModuleOrder> orderItems){
        try {
            JSONObject data = new JSONObject();
            data.put("number", order.getNumber());
            data.put("company_address", order.getCompany_address());
            data.put("client_id", order.getClient_id());
            data.put("contact_id", order.getContact_id());
            data.put("contact_number", order.getContact_number());
            data.put("contact_number", order.getContact_number());
            data.put("OS", 2);
            data.put("send_coordinate", IoTApplication.getLocation());
            data.put("map", 1);
            data.put("power", IoTApplication.getInstance().getBatteryLevel());
            JSONArray array = new JSONArray();
            for (ModuleOrder orderItem: orderItems) {
                // getTraynumber must be non-null here. Trays with the "auto_container_id_" prefix
                // are sent without a tray number.
                if (orderItem.getTraynumber().startsWith("auto_container_id_"))
                    orderItem.setTraynumber(null);
                // Each item is serialized with fastjson, then the server's key names and a UTC
                // start time are added; for example, goodType is copied from getGood_type.
                JSONObject object = new JSONObject(JSON.toJSONString(orderItem));
                object.put("goodType", orderItem.getGood_type());
                object.put("first_point", orderItem.getConn_temp());
                object.put("record_interval", orderItem.getRecord_interval());
                object.put("start_time", DataParser.formatUtcTime(orderItem.getStart_time().getTime()));
                Log.d("ttx", "start_time: " + object.get("start_time"));
                array.put(object);
            }
            data.put("devices", array);

            // This runs after the devices array is built, so only orderItems, later passed to
            // finishSending, loses items whose database insert fails.
            removeUnsavedItems(order, orderItems);
            IoTApplication.getDataManager().postJson(this, "order/register/devices/", "319", user.getUser_cookie(), data, this, this);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Each item is copied, stamped with the order's number, client, address and contact, and
     * inserted. An insert result below zero removes the item from the list that was passed in.
     */
    private void removeUnsavedItems(ModuleOrder order, ArrayList<ModuleOrder> orderItems){
        OrderDatabase database = OrderDatabase.getInstance(this);
        Iterator<ModuleOrder> iterator = orderItems.iterator();
        while (iterator.hasNext()){
            ModuleOrder orderItem = iterator.next();
            ModuleOrder itemDb = new ModuleOrder(orderItem);
            itemDb.setNumber(order.getNumber());
            itemDb.setClient_id(order.getClient_id());
            itemDb.setCompany_address(order.getCompany_address());
            itemDb.setContact_id(order.getContact_id());
            itemDb.setContact_number(order.getContact_number());
            if (database.insertOrder(itemDb) < 0)
                iterator.remove();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.iv_hand:
                startActivity(new Intent(this, SettingsActivity.class));
                break;
            case R.id.tv_build_ble: // 切换到蓝牙部分
                switchTab(1);
                break;
            case R.id.tv_build_information:
                switchTab(0);
                break;
            case R.id.tv_cancel_building:
                if (confirmDialog != null)
                    confirmDialog.dismiss();
                break;
        }
    }

    private static class SendHandler extends Handler{
        private WeakReference<SendMultipleActivity> activityRef;

        /**
         * A weak reference lets the activity be collected while messages or posted runnables are
         * still queued.
         */
        SendHandler(SendMultipleActivity activity) {
            activityRef = new WeakReference<>(activity);
        }

        @SuppressLint("DefaultLocale")
        private byte[] getCommandBytes(int delayTime, int interval){
            // Builds four bytes: delay, 0, interval, 0, each written as two hex digits. For
            // example, delay 6 and interval 20 give "06001400", which is 0x06 0x00 0x14 0x00.
            // Values above 255 give more than two digits.
            return StringUtils.hexStringToBytes(String.format("%02x", delayTime) + String.format("%02x", 0) + String.format("%02x", interval) + String.format("%02x", 0));
        }

        /**
         * The reverse of removeUnsavedItems: baseOrder is copied and stamped with each item's
         * order fields before insert. Items that fail to save are dropped, so the "orders" array
         * in submitOrders lists only saved ones.
         */
        private void removeUnsavedOrders(SendMultipleActivity activity){
            OrderDatabase database = OrderDatabase.getInstance(activity);
            Iterator<ModuleOrder> iterator = activity.orderItems.iterator();
            while (iterator.hasNext()){
                ModuleOrder orderItem = iterator.next();
                ModuleOrder itemDb = new ModuleOrder(activity.baseOrder);
                itemDb.setNumber(orderItem.getNumber());
                itemDb.setClient_id(orderItem.getClient_id());
                itemDb.setCompany_address(orderItem.getCompany_address());
                itemDb.setContact_id(orderItem.getContact_id());
                itemDb.setContact_number(orderItem.getContact_number());
                if (database.insertOrder(itemDb) < 0)
                    iterator.remove();
            }
        }

        /**
         * Uploads baseOrder as a single device with an "orders" array. The response comes back to
         * onResponse with tag 318.
         */
        private void submitOrders(SendMultipleActivity activity){
            try {
                JSONObject object = new JSONObject(JSON.toJSONString(activity.baseOrder));
                object.put("goodType", activity.baseOrder.getGood_type());
                object.put("first_point", activity.baseOrder.getConn_temp());
                object.put("record_interval", activity.baseOrder.getRecord_interval());
                object.put("start_time", DataParser.formatUtcTime(activity.baseOrder.getStart_time().getTime()));
                object.put("OS", 2);
                object.put("send_coordinate", IoTApplication.getLocation());
                object.put("map", 1);
                object.put("power", IoTApplication.getInstance().getBatteryLevel());
                JSONArray array = new JSONArray();
                for (ModuleOrder orderItem : activity.orderItems) {
                    JSONObject orderObject = new JSONObject();
                    orderObject.put("number", orderItem.getNumber());
                    orderObject.put("company_address", orderItem.getCompany_address());
                    orderObject.put("client_id", orderItem.getClient_id());
                    orderObject.put("contact_id", orderItem.getContact_id());
                    orderObject.put("contact_number", orderItem.getContact_number());
                    array.put(orderObject);
                }
                object.put("orders", array);
                IoTApplication.getDataManager().postJson(activity, "order/register/orders/", "318", activity.user.getUser_cookie(), object, activity, activity);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Messages that arrive after the activity has been collected are ignored.
            final SendMultipleActivity activity = activityRef.get();
            if (activity != null){
                switch (msg.what) {
                    case 20: // 监听 service 状态
                        // Only the state report with arg1 2 and arg2 22 moves on to the model
                        // query (25). confirmDialog is non-null here because sendMacToService
                        // called showLoadingDialog, which creates it before checking isStop.
                        if (msg.arg1 == 2 && msg.arg2 == 22){
                            Message message = new Message();
                            message.what = 25;
                            activity.sendToService(message);
                            activity.confirmDialog.setMessage(activity.getResources().getString(R.string.connecting_device));
                        }
                        break;
                    case 25: // 获取 MAC 型号
                        String modelNum = msg.obj.toString();
                        // A model string containing "DA" is stored as "MOT-U201"; any other string
                        // is stored as it is. The firmware query (24) follows.
                        if (modelNum.contains("DA")){
                            activity.baseOrder.setModel_num("MOT-U201");
                        } else
                            activity.baseOrder.setModel_num(modelNum);

                        Message message = new Message();
                        message.what = 24;
                        activity.sendToService(message);
                        break;
                    case 24: // 获取 MAC 固件版本
                        String softwareVer = msg.obj.toString();
                        activity.baseOrder.setSoftware_ver(softwareVer);

                        Message msgWrite = new Message();
                        // The version string, with separators removed, must parse as an integer.
                        // Above 200, the device gets a write (23) of delayed/5 and
                        // record_interval*2; for example, 30 and 10 become 6 and 20. Otherwise the
                        // orders are saved and uploaded right away, and -22 ends the exchange.
                        if (Integer.parseInt(StringUtils.removeMacSeparators(softwareVer)) > 200){
                            int delay = activity.baseOrder.getDelayed()/5;
                            int interval = (int) (activity.baseOrder.getRecord_interval() * 2);
                            byte[] command = getCommandBytes(delay, interval);
                            Bundle writeBundle = new Bundle();
                            writeBundle.putByteArray("value", command);
                            msgWrite.what = 23;
                            msgWrite.setData(writeBundle);
                        }else { // 不需要写，云端发送
                            msgWrite.what = -22;
                            removeUnsavedOrders(activity);
                            submitOrders(activity);
                        }

                        // The chosen message is sent after 500 ms from a Timer thread, not from
                        // this handler.
                        Timer timer = new Timer();
                        timer.schedule(new TimerTask() {
                            @Override
                            public void run() {
                                activity.sendToService(msgWrite);
                            }
                        }, 500);
                        break;
                    case 23:
                        // arg1 0 reports a successful write: the orders are saved and uploaded,
                        // and -22 then clears the pending timeout. On failure only a toast
                        // appears, and the timeout stays pending.
                        if (msg.arg1 == 0){
                            removeUnsavedOrders(activity);
                            submitOrders(activity);
                            Message msgService = new Message();
                            msgService.what = -22;
                            activity.sendToService(msgService);
                        }else
                            Toast.makeText(activity, R.string.write_mac_fail, Toast.LENGTH_SHORT).show();
                        break;
                    case 318:
                    case 319:
                        // These codes come from onError: msg.obj holds the error text, and 318
                        // finishes as an orders send (type 0) while 319 finishes as a registration
                        // (type 1).
                        Toast.makeText(activity.getApplicationContext(), msg.obj.toString(), Toast.LENGTH_SHORT).show();
                        activity.finishSending(false, msg.what == 318? 0 : 1);
                }
            }
        }
    }

    /**
     * Posted by sendMacToService. After 30 s it ends the service exchange with -22 and, if the
     * dialog is still showing, replaces the spinner with the timeout text. Its confirm button
     * dismisses the dialog through dismissLoadingDialog.
     */
    private class TimeoutRunnable implements Runnable{
        private String content;

        TimeoutRunnable(String content) {
            this.content = content;
        }

        @Override
        public void run() {
            Message message = new Message();
            message.what = -22;
            sendToService(message);
            if (confirmDialog != null && confirmDialog.isVisible()){
                confirmDialog.switchToConfirm(content, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dismissLoadingDialog();
                    }
                });
            }
        }
    }
}
