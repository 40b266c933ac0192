/*
 * Lets the user scan either an MMC id or a courier number on two fixed tabs, then looks up the
 * matching receiving orders and opens the receiver screen for the one to use. A scan result
 * arrives in onReceiveResult, which shows a loading dialog and calls queryOrder; the server's
 * reply comes back in onResponse with tag 33. One order opens ReceiverActivity directly, and
 * several go to ReceiverMultipleSelectorActivity, whose pick returns through onActivityResult. No
 * order on success leaves the user here, and a failed lookup turns the dialog into a prompt that
 * onClick acts on. The loadingDialog and scanType fields carry state between these callbacks, and
 * the company logo is loaded from a disk cache or downloaded once storage permission is held.
 */
package com.galnenor.iot.lilly.activity;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.text.TextUtils;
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
import com.galnenor.iot.lilly.data_module.ModuleUser;
import com.galnenor.iot.lilly.fragment.BaseFragment;
import com.galnenor.iot.lilly.fragment.ScanCourierFragment;
import com.galnenor.iot.lilly.fragment.ScanMmcFragment;
import com.galnenor.iot.lilly.network.ErrorCallback;
import com.galnenor.iot.lilly.permission.DataParser;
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
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ReceiverActivityDefault extends BaseActivity implements Response.Listener<JSONObject>, ErrorCallback,View.OnClickListener{


    private final String TAG = ReceiverActivityDefault.class.getSimpleName();
    /**
     * Request code for picking one of several orders in ReceiverMultipleSelectorActivity.
     */
    private final int REQUEST_SELECT_ORDER = 3001;



    private TextView firstTabView;
    private TextView secondTabView;
    private ViewPagerNotSlide viewPager;
    private FragmentManager fragmentManager;
    /**
     * Kept as a field so onClick can read the scanned MMC id when the user chooses to continue
     * without a matching order.
     */
    private ScanMmcFragment macFragment;
    /**
     * One dialog is reused through several states: progress while querying, then a confirm or
     * two-choice prompt. Its dialog tag ("not_send" or "not_send_courier") tells onClick which
     * prompt was answered.
     */
    private ConfirmDialog loadingDialog;
    /**
     * Receives error messages posted by onError and shows them on the main thread.
     */
    private ReceiverActivityHandler handler;
    /**
     * Loaded in onCreate and read by the tab, logo and query code. The scan tab position stored
     * here is saved back through IoTApplication.saveUserInfo.
     */
    private ModuleUser user;
    /**
     * Holds the activity only weakly, so queued messages do not keep a finished activity in
     * memory; once it is collected, messages are dropped.
     */
    private static class ReceiverActivityHandler extends Handler {

        private WeakReference<ReceiverActivityDefault> activityRef;

        ReceiverActivityHandler(ReceiverActivityDefault activity) {
            activityRef = new WeakReference<ReceiverActivityDefault>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            ReceiverActivityDefault activity = activityRef.get();
            if (activity != null) {
                switch (msg.what) {
                    // 33 is the tag queryOrder passes to postJson. onError forwards the parsed
                    // tag as msg.what, so a failure of that request shows its message as a toast.
                    case 33:
                        // msg.obj is the error text that onError stored.
                        Toast.makeText(activity.getApplicationContext(), msg.obj.toString(), Toast.LENGTH_SHORT).show();
                        break;
                }

            }
        }
    }

    private ImageView logoView;
    private TextView companyView;

    /**
     * Stores the tab in the user record, updates the pager and tab styling, and persists it so
     * initViewPager restores the same tab next time.
     */
    private void switchScanTab(int position) {
        user.setScan_tab_position(position);
        updateTabState();
        IoTApplication.saveUserInfo(getApplicationContext(),user);
    }
    /**
     * Caches the logo on external storage under its file name. A cached file is decoded from disk;
     * otherwise it is downloaded with the user's cookie, shown and written back to the cache. An
     * empty URL means no logo, so the company name keeps its default position.
     */
    private void loadLogo() {
        String logoUrl = user.getUrl();
        if (TextUtils.isEmpty(logoUrl)) return;
        // Takes the text after the last '/'. For example "img/logo.png" gives fileName "logo.png",
        // and then extension ".png".
        final String fileName = logoUrl.substring(logoUrl.lastIndexOf("/") + 1, logoUrl.length());
        // The extension keeps its dot. A name with no dot gives "", which later selects JPEG.
        final String extension = fileName.contains(".") ? fileName.substring(fileName.lastIndexOf(".")) : "";
        File dir = new File(Environment.getExternalStorageDirectory().getPath() + "/mmc_iot_lilly/.logo/.nomedia");
        if (!dir.exists()) {
            // The mkdirs result is not checked; if the directory is missing, the later file write
            // fails with FileNotFoundException, which is caught.
            dir.mkdirs();
        }
        final File logoFile = new File(dir, fileName);
        if (logoFile.exists()) {
            //load
            try (FileInputStream logoStream = new FileInputStream(logoFile)) {
                // decodeStream returns null for data it cannot decode, and showLogo ignores null.
                Bitmap logoBitmap = BitmapFactory.decodeStream(logoStream);
                showLogo(logoBitmap);
            } catch (IOException e) {
                e.printStackTrace();
            }
        } else {
            //request and save
            IoTApplication.getDataManager().loadLogo(user.getUrl(), user.getUser_cookie(), new Response.Listener<Bitmap>() {
                @Override
                public void onResponse(Bitmap data) {
                    try {
                        // The bitmap is shown before it is saved, so a failed write still leaves
                        // the logo on screen.
                        showLogo(data);
                        FileOutputStream fos = new FileOutputStream(logoFile);
                        Bitmap.CompressFormat format = Bitmap.CompressFormat.JPEG;
                        if (".png".equalsIgnoreCase(extension)) {
                            format = Bitmap.CompressFormat.PNG;
                        }
                        // PNG for a ".png" name, JPEG for anything else. The saved file is what
                        // the next loadLogo call reads instead of downloading.
                        data.compress(format, 100, fos);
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
     * Set from the scan result in onReceiveResult. 3 selects the courier-number query and the
     * single-button prompt, and 2 is the only value for which confirming the prompt opens the
     * receiver with a new order.
     */
    private int scanType;
    /**
     * Sends "number" and "mac" only when they are non-empty, plus a fixed status of 1. For
     * example, courierId "C1" and a null mmcId send {"number":"C1","status":1}. The reply goes to
     * onResponse, or onError with tag "33", since this activity is passed as both listener and
     * error callback.
     */
    private void queryOrder(String mmcId, String courierId) {
        try {
            JSONObject query = new JSONObject();
            if (!TextUtils.isEmpty(courierId)) {
                query.put("number", courierId);
            }
            if (!TextUtils.isEmpty(mmcId)) {
                query.put("mac", mmcId);
            }
            query.put("status", 1);
            IoTApplication.getDataManager().postJson(this, "order/get/", "33", user.getUser_cookie(), query, ReceiverActivityDefault.this, ReceiverActivityDefault.this);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Page 0 is the MMC scan and page 1 the courier scan; this order must match the positions that
     * updateTabState and switchScanTab use. Swiping is turned off, so only tab clicks change the
     * page, and the saved tab is applied at once.
     */
    private void initViewPager() {
        macFragment = new ScanMmcFragment();
        ScanCourierFragment courierFragment = new ScanCourierFragment();
        ArrayList<BaseFragment> fragments = new ArrayList<>();
        fragments.add(macFragment);
        fragments.add(courierFragment);
        ReceiptPagerAdapter adapter = new ReceiptPagerAdapter(fragmentManager, fragments);
        viewPager.setAdapter(adapter);
        viewPager.setSlide(false);
        updateTabState();
    }

    /**
     * When a logo is shown, the company name moves from the parent's start edge to just after the
     * logo image.
     */
    private void showLogo(final Bitmap data) {
        if (data != null) {
            logoView.setImageBitmap(data);
            logoView.setVisibility(View.VISIBLE);
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) companyView.getLayoutParams();
            params.removeRule(RelativeLayout.ALIGN_PARENT_START);
            params.addRule(RelativeLayout.END_OF, R.id.logoImage);
            companyView.setLayoutParams(params);
        }
    }

    /**
     * Position 1 selects the second page; any other stored value falls back to the first. The
     * active tab gets the primary colour and a bottom indicator drawable, and the other tab turns
     * grey with no drawable.
     */
    private void updateTabState() {
        if (user.getScan_tab_position() == 1) {
            viewPager.setCurrentItem(1);
            secondTabView.setTextColor(getResources().getColor(R.color.colorPrimary));
            firstTabView.setTextColor(getResources().getColor(R.color.mediumgray));
            secondTabView.setCompoundDrawablesRelativeWithIntrinsicBounds(0, 0, 0, R.drawable.tab_indicator);
            firstTabView.setCompoundDrawablesRelativeWithIntrinsicBounds(0, 0, 0, 0);
        }else {
            viewPager.setCurrentItem(0);
            firstTabView.setTextColor(getResources().getColor(R.color.colorPrimary));
            secondTabView.setTextColor(getResources().getColor(R.color.mediumgray));
            firstTabView.setCompoundDrawablesRelativeWithIntrinsicBounds(0, 0,0,R.drawable.tab_indicator);
            secondTabView.setCompoundDrawablesRelativeWithIntrinsicBounds(0, 0, 0, 0);
        }
    }

    /**
     * Passes the order and the not_send flag inside a bundle under "data", with resetMode false.
     * It then finishes this screen, so going back from the receiver does not return here.
     */
    private void openReceiver(boolean if_not_send, ModuleOrder order) {
        Intent intent = new Intent(this, ReceiverActivity.class);
        intent.putExtra("resetMode", false); //not reset mode

        Bundle bundle = new Bundle();
        bundle.putParcelable("order",order);
        bundle.putBoolean("not_send", if_not_send);
        intent.putExtra("data",bundle);
        startActivity(intent);
        finish();
    }

    /**
     * Shows the loading dialog for any task id, creating it only once and reusing it afterwards.
     * Only task 33 starts a query: scan_type 3 queries by courier_id, and any other type queries
     * by mmc_id.
     */
    @Override
    public void onReceiveResult(int taskId, Bundle result) {
        super.onReceiveResult(taskId, result);
        if(loadingDialog == null) {
            loadingDialog = new ConfirmDialog();
        }
        loadingDialog.setShowProgress(true);
        loadingDialog.setShowCancel(true);
        loadingDialog.setMessage(getResources().getString(R.string.loading_receiver_orders_info));
        loadingDialog.show(fragmentManager,"doing");
        if (taskId == 33) {
            scanType = result.getInt("scan_type");
            if (scanType == 3) {
                queryOrder(null, result.getString("courier_id"));
            } else {
                queryOrder(result.getString("mmc_id"), null);
            }
        }
    }

    /**
     * The tag must be numeric because it becomes msg.what. Only what 33 produces a toast in the
     * handler. The dialog is dismissed only if it is currently attached.
     */
    @Override
    public void onError(String tag, String message) {
        Message msg = new Message();
        msg.what = Integer.parseInt(tag);
        msg.obj = message;
        handler.sendMessage(msg);
        if (loadingDialog != null && loadingDialog.isAdded()) {
            loadingDialog.dismiss();
        }
    }

    @Override
    public void onErrorResponse(VolleyError error) {
    }

    /**
     * A reply counts as success only when result is 0 and message is "success". Exactly one order
     * opens the receiver, more than one opens the selector, and an empty list just dismisses the
     * dialog. A non-success reply turns the dialog into a prompt that depends on scanType.
     */
    @Override
    public void onResponse(JSONObject response) {
        if (response != null) {
            try {
                String tag = response.getString("tag");
                // Replies without a tag are ignored.
                if (TextUtils.isEmpty(tag)) return;
                int type = Integer.parseInt(tag);
                int result = Integer.parseInt(response.getString("result"));
                String msg = response.getString("message");
                if (type == 33) {
                    if (result == 0 && "success".equals(msg)) {
                        if (loadingDialog != null) {
                            loadingDialog.dismiss();
                        }
                        JSONArray data = response.getJSONArray("orders");
                        if (data.length() == 1) {
                            // The org.json object is turned into text and parsed again by fastjson
                            // to build the ModuleOrder.
                            ModuleOrder order = JSON.toJavaObject((JSON) JSON.parse(data.getJSONObject(0).toString()), ModuleOrder.class);
                            // Adds the app's time-zone offset in milliseconds to the start time.
                            // For example, an offset of 3,600,000 moves it one hour later.
                            order.setStart_time(new Date(order.getStart_time().getTime()+IoTApplication.getTimeZoneOffset()));
                            // The real start time is shifted only when it is present and the first
                            // point is not -200.
                            if (order.getFirst_point() != -200 && order.getReal_start_time() != null) {
                                order.setReal_start_time(new Date(order.getReal_start_time().getTime()+IoTApplication.getTimeZoneOffset()));
                            }
                            openReceiver(false,order);
                        } else if (data.length() > 1) {
                            //open a new activity for user to select a order
                            Intent intent = new Intent(this, ReceiverMultipleSelectorActivity.class);
                            Bundle bundle = new Bundle();
                            boolean isSameMac = false;
                            String preMac = "";
                            List<ModuleOrder> orders = new ArrayList<>();
                            for (int i = 0; i < data.length(); i++) {
                                ModuleOrder order = JSON.toJavaObject((JSON) JSON.parse(data.getJSONObject(i).toString()), ModuleOrder.class);
                                // isSameMac becomes true when any order has the same mac as the
                                // order just before it. For example, macs A, A, B give true, while
                                // A, B, A give false. The selector uses this flag to choose
                                // between showing the MMC and showing the courier number in its
                                // header.
                                if (!TextUtils.isEmpty(preMac) && preMac.equals(order.getMac())) {
                                    isSameMac = true;
                                }
                                preMac = order.getMac();
                                orders.add(order);
                            }
                            bundle.putBoolean("extra_if_scan_mmc", isSameMac);
                            // The cast works because orders was created as an ArrayList above.
                            bundle.putParcelableArrayList("extra_orders_data", (ArrayList<? extends Parcelable>) orders);
                            intent.putExtras(bundle);
                            // The chosen order comes back in onActivityResult.
                            startActivityForResult(intent, REQUEST_SELECT_ORDER);
                        }
                    } else {
                        // After a courier-number scan, the dialog becomes a single confirm button.
                        // The open dialog is reused if it is attached; otherwise a new one is
                        // built and shown. Confirming only dismisses it, because onClick acts on
                        // scanType 2 alone.
                        if (scanType == 3) {
                            if (loadingDialog != null && loadingDialog.isAdded()) {
                                loadingDialog.switchToConfirm(getResources().getString(R.string.confirm_to_send), this);
                                loadingDialog.setDialogTag("not_send_courier");
                            } else {
                                loadingDialog = new ConfirmDialog();
                                loadingDialog.setShowProgress(false);
                                loadingDialog.setShowCancel(false);
                                loadingDialog.setMessage(getResources().getString(R.string.confirm_to_send));
                                loadingDialog.setConfirmListener(this);
                                loadingDialog.setDialogTag("not_send_courier");
                                loadingDialog.show(fragmentManager, "not_send_courier");
                            }
                        } else {
                            // After an MMC scan, the dialog offers two choices tagged "not_send".
                            // Confirming opens the receiver with a new order only when scanType is
                            // 2, and cancelling dismisses it.
                            if (loadingDialog != null && loadingDialog.isAdded()) {
                                loadingDialog.switchToChoice(getResources().getString(R.string.confirm_to_send), getResources().getString(R.string.confirm_to_continue));
                                loadingDialog.setCancelListener(this);
                                loadingDialog.setConfirmListener(this);
                                loadingDialog.setDialogTag("not_send");
                            } else {
                                loadingDialog = new ConfirmDialog();
                                loadingDialog.setShowProgress(false);
                                loadingDialog.setShowCancel(true);
                                loadingDialog.setTitle(getResources().getString(R.string.confirm_to_send));
                                loadingDialog.setMessage(getResources().getString(R.string.confirm_to_continue));
                                loadingDialog.setCancelListener(this);
                                loadingDialog.setConfirmListener(this);
                                loadingDialog.setDialogTag("not_send");
                                loadingDialog.show(fragmentManager, "not_send");
                            }
                        }
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * RESULT_OK and result code 101 are handled the same way. The selected order receives the same
     * time-zone shift as the single-order path, because the selector returns the order without
     * that shift. A cancelled selection leaves the user on this screen.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_SELECT_ORDER && resultCode == RESULT_OK) {
            ModuleOrder order = data.getParcelableExtra("extra_select_value");
            order.setStart_time(new Date(order.getStart_time().getTime()+IoTApplication.getTimeZoneOffset()));
            if (order.getFirst_point() != -200 && order.getReal_start_time() != null) {
                order.setReal_start_time(new Date((order.getReal_start_time().getTime()+IoTApplication.getTimeZoneOffset())));
            }
            openReceiver(false,order);
        } else if (requestCode == REQUEST_SELECT_ORDER && resultCode == 101) {
            ModuleOrder order = data.getParcelableExtra("extra_select_value");
            order.setStart_time(new Date(order.getStart_time().getTime()+IoTApplication.getTimeZoneOffset()));
            if (order.getFirst_point() != -200 && order.getReal_start_time() != null) {
                order.setReal_start_time(new Date((order.getReal_start_time().getTime()+IoTApplication.getTimeZoneOffset())));
            }
            openReceiver(false,order);
        }
    }
    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * One listener serves the two tabs, the settings button and the dialog's cancel and confirm
     * buttons.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.firstTab:
                switchScanTab(0);
                break;
            case R.id.secondTab:
                switchScanTab(1);
                break;
            case R.id.dialog_cancel:
                if (loadingDialog != null) {
                    loadingDialog.dismiss();
                }
                break;
            // For an MMC scan answering the "not_send" prompt, this builds an order for the
            // scanned MMC covering the last seven days and opens the receiver with not_send true.
            // The end time is now, rounded to the minute, and the start is 7 × 86,400,000 =
            // 604,800,000 ms earlier. If no MMC id is present, the dialog is only dismissed.
            case R.id.correct_button:
                if (scanType == 2) {
                    if ("not_send".equals(loadingDialog.getDialogTag())) {
                        String mac = macFragment.getMmcId();
                        if (TextUtils.isEmpty(mac)) {
                            loadingDialog.dismiss();
                        } else {
                            ModuleOrder order = new ModuleOrder();
                            order.setEnd_time(DataParser.roundToMinute(System.currentTimeMillis()));
                            order.setStart_time(new Date(order.getEnd_time().getTime()-7*86400000L));

                            order.setMac(mac);
                            openReceiver(true,order);
                        }
                    }
                }

                // Dismissed on every confirm path, including after openReceiver has finished the
                // activity.
                if (loadingDialog != null) {
                    loadingDialog.dismiss();
                }

                break;
            case R.id.leftButton:
                // Settings opens on top; this screen stays underneath.
                startActivity(new Intent(this, SettingsActivity.class));
                break;
        }
    }
    /**
     * The user record must be loaded before loadLogo and initViewPager, because both read it. The
     * handler and fragment manager are set before any scan or network callback can use them.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_receiver_default);

        logoView = findViewById(R.id.logoImage);
        companyView = findViewById(R.id.leftView);


        TextView titleView = findViewById(R.id.rightView);
        ImageView leftButton = findViewById(R.id.leftButton);
        firstTabView = findViewById(R.id.firstTab);
        secondTabView = findViewById(R.id.secondTab);
        viewPager = findViewById(R.id.viewPager);

        user = IoTApplication.getUserInfo(this);
        companyView.setText(user.getCompany());

        titleView.setText(R.string.system_receiving);

        handler = new ReceiverActivityHandler(this);
        fragmentManager = getSupportFragmentManager();

        leftButton.setOnClickListener(this);
        firstTabView.setOnClickListener(this);
        secondTabView.setOnClickListener(this);

        // If the permission is already held, the logo loads now; otherwise it loads in
        // onRequestPermissionsResult under the same request code 1.
        if (requestPermissionIfNeeded(1, Manifest.permission.WRITE_EXTERNAL_STORAGE)){
            loadLogo();
        }

        initViewPager();
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * Loads the logo only when the first requested permission was granted. On denial there is no
     * logo, and the company name stays at the start edge.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == 1) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                loadLogo();
            }

        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }


}
