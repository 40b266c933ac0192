/*
 * Builds a shipment from a device code, a chosen profile, a tray number and a list of orders, and
 * hands it to the host. textWatcher reformats the code field; once its text is a valid MAC address
 * the field locks, the code is stored without separators and the host is asked, through action
 * 317, to look it up. showOrder takes the base order from an Intent, and applyProfile takes a
 * profile from an action 312 payload. Orders come from the add-shipment screen under request 1003,
 * and orders whose number is already listed are refused. Submit needs at least one order, a valid
 * code and a profile; submitOrder then copies the profile into the base order and sends action 22.
 */
package com.galnenor.iot.lilly.fragment;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.galnenor.iot.lilly.IoTApplication;
import com.galnenor.iot.lilly.R;
import com.galnenor.iot.lilly.activity.ModifyInfoActivity;
import com.galnenor.iot.lilly.activity.QRScannerActivity;
import com.galnenor.iot.lilly.activity.SendAddShipmentActivity;
import com.galnenor.iot.lilly.adapter.ContainerListAdapter;
import com.galnenor.iot.lilly.data_module.ModuleOrder;
import com.galnenor.iot.lilly.data_module.ModuleProfile;
import com.galnenor.iot.lilly.data_module.ModuleUser;
import com.galnenor.iot.lilly.permission.LocationUtils;
import com.galnenor.iot.lilly.permission.PermissionRequester;
import com.galnenor.iot.lilly.permission.StringUtils;
import com.galnenor.iot.lilly.widget.ConfirmDialog;

import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Builds on BaseFragment for the host callback and permission checks; every clickable view is
 * routed to onClick.
 */
public class SenderFragment extends BaseFragment implements View.OnClickListener {
    private final String TAG = SenderFragment.class.getSimpleName();
    private ScrollView scrollView;
    private EditText codeInput;
    private ImageView scanIcon;
    private TextView temperatureText;
    private ImageView modifyIcon;
    private TextView goodsText;
    private TextView temperatureRangeText;
    private EditText trayNumberInput;
    private Button submitButton;

    private ModuleUser user;
    /**
     * The device code with separators removed, set only when the field holds a valid MAC address;
     * null before that and after resetForm.
     */
    private String mmcId;
    /**
     * Set only by showOrder; submitOrder writes into it, so showOrder must have run before submit
     * is pressed.
     */
    private ModuleOrder baseOrder;
    /**
     * Created in onCreateView and only changed in place afterwards; the adapter and the long-press
     * handler use this same object.
     */
    private ArrayList<ModuleOrder> orderItems;
    private ContainerListAdapter orderAdapter;
    /**
     * Set by applyProfile; while it is null, submit shows a toast instead of sending.
     */
    private ModuleProfile profile;

    /**
     * Matches on the order number alone. Example: if the list holds an order numbered X, any new
     * order numbered X returns true, whatever its other fields.
     */
    private boolean containsOrder(ModuleOrder order) {
        for (ModuleOrder item : orderItems) {
            if (item.getNumber().equals(order.getNumber())) {
                return true;
            }
        }

        return false;
    }

    /**
     * Shows only the first message, appended to the permission-denied text; an empty list shows
     * nothing.
     */
    private void showFirstError(List errorMessages) {
        if (!errorMessages.isEmpty()) {
            String errorMsg = (String) errorMessages.get(0);
            Toast.makeText(getContext(), getResources().getString(R.string.permissions_denied) + errorMsg, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * The profile is not checked here; a missing profile is caught when submit is clicked.
     */
    private void updateSubmitButton() {
        if (orderItems.size() > 0 && StringUtils.isValidMacAddress(mmcId)) {
            submitButton.setEnabled(true);
        } else {
            submitButton.setEnabled(false);
        }
    }

    /**
     * Fills baseOrder with the profile's settings, the tray number and a start time, then sends it
     * with the order list as action 22.
     */
    private void submitOrder() {
        baseOrder.setProfile_id(profile.getProfile_id());
        baseOrder.setTraynumber(trayNumberInput.getText().toString());
        // The start time is the current local time cut to the whole minute, so 10:15:42.7 becomes
        // 10:15:00, and is then turned into a Date through the system time zone.
        Instant instant = LocalDateTime.now().withSecond(0).withNano(0).atZone(ZoneId.systemDefault()).toInstant();
        Date now = Date.from(instant);
        baseOrder.setStart_time(now);
        baseOrder.setGood_type(profile.getDelivery_of_goods());
        baseOrder.setLow_temp(profile.getLow_temperature());
        baseOrder.setHigh_temp(profile.getHigh_temperature());
        baseOrder.setVersion(profile.getVersion());
        baseOrder.setContent(profile.getContent());
        baseOrder.setRecord_interval(profile.getRecord_interval());
        baseOrder.setDelayed(profile.getDelayed());
        //执行发货
        Bundle args = new Bundle();
        args.putParcelable("baseOrder", baseOrder);
        args.putParcelableArrayList("orderItems", orderItems);
        getCallback().onReceiveResult(22, args);
    }

    /**
     * Request code picks the scan type: 2 gives 0 for the device code, 4 gives 2 for the tray
     * code; other codes start the scanner with no scan_type. Nothing starts when getContext() returns null.
     */
    private void startScanner(int requestCode) {
        if (getContext() != null) {
            Intent intent = new Intent(getContext(), QRScannerActivity.class);
            switch (requestCode) {
                case 2: {
                    //扫描设备码
                    intent.putExtra("scan_type", 0);
                    break;
                }
                case 4: {
                    //扫描托盘码
                    intent.putExtra("scan_type", 2);
                    break;
                }
            }

            startActivityForResult(intent, requestCode);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.sender_base_body, container, false);
        scrollView = rootView.findViewById(R.id.scroll_view);
        codeInput = rootView.findViewById(R.id.code_input);
        scanIcon = rootView.findViewById(R.id.scan_icon);
        temperatureText = rootView.findViewById(R.id.temperature_text);
        modifyIcon = rootView.findViewById(R.id.modify_icon);
        LinearLayout profileLayout = rootView.findViewById(R.id.profile_layout);
        goodsText = rootView.findViewById(R.id.goods_text);
        temperatureRangeText = rootView.findViewById(R.id.temperature_range_text);
        trayNumberInput = rootView.findViewById(R.id.tray_number_input);
        ImageView rescanIcon = rootView.findViewById(R.id.rescan_icon);
        submitButton = rootView.findViewById(R.id.submit_button);
        LinearLayout addShipmentLayout = rootView.findViewById(R.id.add_shipment_layout);
        ListView shipmentList = rootView.findViewById(R.id.shipment_list);
        // A long press removes the order at that position and checks submit again.
        shipmentList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                orderItems.remove(position);
                updateSubmitButton();
                orderAdapter.notifyDataSetChanged();

                return true;
            }
        });

        // A new view starts with a new empty list, so orders do not carry over when the view is
        // recreated.
        orderItems = new ArrayList<>();
        orderAdapter = new ContainerListAdapter(orderItems, null, 0);
        shipmentList.setAdapter(orderAdapter);

        codeInput.addTextChangedListener(textWatcher);
        scanIcon.setOnClickListener(this);
        modifyIcon.setOnClickListener(this);
        profileLayout.setOnClickListener(this);
        rescanIcon.setOnClickListener(this);
        addShipmentLayout.setOnClickListener(this);
        submitButton.setOnClickListener(this);

        return rootView;
    }

    private TextWatcher textWatcher = new TextWatcher() {
        // While true, the nested afterTextChanged calls that s.replace triggers skip the
        // formatting step.
        private boolean mIsModifying = false;
        // Switches between 0 and a length. At 0 the change is grouped and its trimmed length
        // stored; the next change is only trimmed and sets it back to 0. Example: typing "a"
        // formats it and stores 1, typing "b" next only trims.
        private int mLastLength = 0;

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            if (!mIsModifying) {
                mIsModifying = true;

                // Regroups the whole text with groupWithSpaces in fours, upper-cases it and puts
                // the cursor at the trimmed length.
                if (mLastLength <= 0) {
                    //新增
                    String targetSubmit = StringUtils.groupWithSpaces(s.toString(), 4);
                    s.replace(0, s.length(), targetSubmit.toUpperCase());

                    String target = targetSubmit.trim();
                    mLastLength = target.length();

                    //光标移到最后
                    codeInput.setSelection(mLastLength);
                } else {
                    //删除
                    s.replace(0, s.length(), s.toString().trim());
                    mLastLength = 0;
                }

                // Checked on every change, formatted or not: a valid code locks the field, shows
                // the edit icon and sends lookup 317 with separators removed.
                if (StringUtils.isValidMacAddress(s.toString())) {
                    codeInput.setEnabled(false);
                    mmcId = StringUtils.removeMacSeparators(s.toString());
                    modifyIcon.setVisibility(View.VISIBLE);
                    //搜索
                    Bundle payload = new Bundle();
                    payload.putString("mmc_id", mmcId);
                    getCallback().onReceiveResult(317, payload);
                }

                updateSubmitButton();
            }
            // Cleared at the end of every call, the nested ones included.
            mIsModifying = false;
        }
    };

    /**
     * Hides the keyboard for both inputs whenever the page becomes hidden.
     */
    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        if (hidden) {
            Activity mActivity = getActivity();
            if (mActivity != null) {
                InputMethodManager imm = (InputMethodManager) mActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
                if (imm != null) {
                    imm.hideSoftInputFromWindow(codeInput.getWindowToken(), 0);
                    imm.hideSoftInputFromWindow(trayNumberInput.getWindowToken(), 0);
                }
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Request code 0 is the one the scan icon passes with the location permission; on a grant
        // it goes on to the camera check with code 2. Any other granted code starts the scanner
        // with that code.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            if (requestCode == 0) {
                //扫描设备码
                if (ensurePermission(2, Manifest.permission.CAMERA)) {
                    startScanner(2);
                }
            } else {
                startScanner(requestCode);
            }
        }
    }

    @Override
    public void onReceiveResult(int action, Bundle payload) {
        super.onReceiveResult(action, payload);
        // Only action 312 is handled here, by passing the payload to applyProfile.
        if (action == 312) {
            applyProfile(payload);
        }
    }

    public void resetForm(boolean isSearch) {
        // Clearing the text runs textWatcher while mmcId still holds the old code, so submit is
        // then disabled explicitly. With isSearch true, only the device code part is reset; the
        // profile, tray number, texts and orders stay. With false, all of them are cleared and
        // submit asks for a profile again.
        codeInput.setText(null);
        //显示扫描按钮
        scanIcon.setVisibility(View.VISIBLE);
        //隐藏修改按钮
        modifyIcon.setVisibility(View.GONE);
        //启用输入框
        codeInput.setEnabled(true);
        //禁用提交按钮
        submitButton.setEnabled(false);
        //重置设备码
        mmcId = null;

        if (!isSearch) {
            //滚动滚动条
            scrollView.scrollTo(0, 0);
            //恢复默认
            temperatureText.setText(null);
            //恢复默认
            trayNumberInput.setText(null);
            //恢复为空
            goodsText.setText(null);
            temperatureRangeText.setText(null);
            //恢复默认
            orderItems.clear();
            orderAdapter.notifyDataSetChanged();
            //清空配置记录
            profile = null;
        }
    }

    /**
     * Reads baseOrder from the Intent, shows its connection temperature in the user's unit and
     * hides the scan icon. user is loaded again here, which applyProfile then uses.
     */
    public void showOrder(Intent intent) {
        baseOrder = intent.getParcelableExtra("baseOrder");
        user = IoTApplication.getUserInfo(getContext());
        String temp = StringUtils.formatTemperature(getContext(), user.getTemperature_unit(),
                baseOrder.getConn_temp());
        temperatureText.setText(temp);
        //隐藏扫描按钮
        scanIcon.setVisibility(View.GONE);
        temperatureText.setVisibility(View.VISIBLE);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.scan_icon: {
                // Scanning needs location services to be on; otherwise a dialog offers to open the
                // app's settings page.
                if (LocationUtils.isLocationEnabled(getActivity())) {
                    //有位置信息和拍照权限直接启动
                    if (ensurePermission(0, Manifest.permission.ACCESS_COARSE_LOCATION)) {
                        if (ensurePermission(2, Manifest.permission.CAMERA)) {
                            //扫描设备码
                            startScanner(2);
                        }
                    }
                } else {
                    //未开启位置信息服务，显示提示框
                    ConfirmDialog dialog = new ConfirmDialog();
                    dialog.setShowCancel(true);
                    dialog.setMessage(getResources().getString(R.string.location_services_disabled_info));
                    dialog.setConfirmText(getResources().getString(R.string.location_services_disabled_go_to_launch_location));
                    //打开设置中心，选权限
                    dialog.setConfirmListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                            // Opens this app's details page in system settings; a failure to start
                            // it is printed, and the dialog still closes.
                            intent.setData(Uri.fromParts("package", getContext().getPackageName(), null));
                            try {
                                startActivity(intent);
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }
                            dialog.dismiss();
                        }
                    });

                    // The dialog is shown only when a fragment manager is available.
                    if (getFragmentManager() != null) {
                        dialog.show(getFragmentManager(), "enable_location");
                    }
                }
                break;
            }
            case R.id.modify_icon: {
                Intent intent = new Intent(getContext(), ModifyInfoActivity.class);
                intent.putExtra("content", mmcId);
                intent.putExtra("modify_type", 50);
                // Result comes back in onActivityResult under request code 50.
                startActivityForResult(intent, 50);
                break;
            }
            case R.id.profile_layout: {
                // Reports progress 312 to the host; a matching action 312 reply is handled in
                // onReceiveResult.
                getCallback().onProgress(312, null);
                break;
            }
            case R.id.rescan_icon: {
                //扫描托盘码
                if (ensurePermission(4, Manifest.permission.CAMERA)) {
                    startScanner(4);
                }
                break;
            }
            case R.id.add_shipment_layout: {
                // No extras are passed; the returned order is handled under request code 1003.
                startActivityForResult(new Intent(getContext(), SendAddShipmentActivity.class), 1003);
                break;
            }
            case R.id.submit_button: {
                if (profile == null) {
                    //提示选配置文件
                    Toast.makeText(getContext(), R.string.please_setting, Toast.LENGTH_SHORT).show();
                    return;
                }
                submitOrder();
                break;
            }
        }
    }

    /**
     * A null payload or a missing "currProfile" keeps the previous profile and texts. Needs user
     * to be set, which onCreate and showOrder do.
     */
    public void applyProfile(Bundle payload) {
        if (payload != null) {
            ModuleProfile currProfile = payload.getParcelable("currProfile");
            if (currProfile != null) {
                profile = currProfile;
                //更新配置
                goodsText.setText(currProfile.getDelivery_of_goods());
                // Unit 1 shows both bounds through formatFahrenheit in a string looked up by raw
                // id; any other unit shows them through formatOneDecimal. Either way the bounds
                // are joined as low~high.
                if (user.getTemperature_unit() == 1) {
                    temperatureRangeText.setText(getResources().getString(
                            2131755461, StringUtils.formatFahrenheit(currProfile.getLow_temperature())
                                    + "~" + StringUtils.formatFahrenheit(currProfile.getHigh_temperature())));
                } else {
                    temperatureRangeText.setText(getResources().getString(
                            R.string.sender_base_body_standard_inside, StringUtils.formatOneDecimal(currProfile.getLow_temperature())
                                    + "~" + StringUtils.formatOneDecimal(currProfile.getHigh_temperature())));
                }
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case 2: {
                    //扫描设备码
                    String qrcode = data.getStringExtra("extra_scan_result");
                    qrcode = qrcode.trim();
                    // Only a valid MAC address goes into the field, where textWatcher locks it and
                    // starts the lookup; anything else shows a toast and leaves the field as it
                    // was.
                    if (StringUtils.isValidMacAddress(qrcode)) {
                        codeInput.setText(qrcode);
                    } else {
                        Toast.makeText(getContext(), R.string.qrcode_invalid_info, Toast.LENGTH_SHORT).show();
                    }
                    break;
                }
                case 4: {
                    //扫描托盘码
                    String barcode = data.getStringExtra("extra_scan_result");
                    trayNumberInput.setText(barcode.trim());
                    break;
                }
                case 50: {
                    //显示MMC
                    String qrcode = data.getStringExtra("content");
                    // Separators are removed before validating. When the code differs from the
                    // field text with its spaces removed, the shown connection temperature is
                    // cleared because it belongs to the previous device.
                    qrcode = StringUtils.removeMacSeparators(qrcode);
                    if (StringUtils.isValidMacAddress(qrcode)) {
                        if (!qrcode.equals(StringUtils.removeWhitespace(codeInput.getText().toString()))) {
                            //清空温度
                            temperatureText.setText(null);
                        }
                        codeInput.setText(qrcode);
                    } else {
                        Toast.makeText(getContext(), R.string.qrcode_invalid_info, Toast.LENGTH_SHORT).show();
                    }
                    break;
                }
                case 1003: {
                    // Refused with a toast when an order with the same number is already listed;
                    // otherwise added, shown and submit checked again.
                    ModuleOrder order = data.getParcelableExtra("order");
                    if (containsOrder(order)) {
                        Toast.makeText(getActivity().getApplicationContext(), R.string.sender_scanned_repeated_qrcode, Toast.LENGTH_SHORT).show();
                    } else {
                        orderItems.add(order);
                        orderAdapter.notifyDataSetChanged();
                        updateSubmitButton();
                    }

                    break;
                }
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // user stays null when there is no context at this point; showOrder loads it again.
        if (getContext() != null) {
            user = IoTApplication.getUserInfo(getContext());
        }

        // Creates a PermissionRequester for this fragment that reports denials through
        // showFirstError.
        new PermissionRequester(this, errorMessages -> showFirstError(errorMessages));
    }
}
