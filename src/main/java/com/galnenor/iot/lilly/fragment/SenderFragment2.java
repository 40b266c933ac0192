/*
 * Builds a shipment order on the sender's side from a device MAC (typed or scanned), a tracking
 * number, a profile chosen through the host, a tray barcode and four contact fields. Text
 * watchers, scanner and edit activities (returning through onActivityResult), and host pushes
 * (applyProfile, applyMmcTemp, fillContactInfo, setLogo) all feed the shared state mmcId,
 * courierId, profile, courierLoaded and lastCourierId. updateSubmitButton gates submission, and
 * submitOrder packs a new ModuleOrder for the host callback under code 22. With the "resetMode"
 * argument, the fields are prefilled from a passed order, and submit sends only the edited contact
 * fields back under code 45.
 */
package com.galnenor.iot.lilly.fragment;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.galnenor.iot.lilly.IoTApplication;
import com.galnenor.iot.lilly.R;
import com.galnenor.iot.lilly.activity.ModifyInfoActivity;
import com.galnenor.iot.lilly.activity.QRScannerActivity;
import com.galnenor.iot.lilly.activity.SettingsActivity;
import com.galnenor.iot.lilly.data_module.ModuleOrder;
import com.galnenor.iot.lilly.data_module.ModuleProfile;
import com.galnenor.iot.lilly.data_module.ModuleUser;
import com.galnenor.iot.lilly.permission.LocationUtils;
import com.galnenor.iot.lilly.permission.PermissionRequester;
import com.galnenor.iot.lilly.permission.StringUtils;
import com.galnenor.iot.lilly.widget.ConfirmDialog;

import java.util.Date;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 发货方UI
 */

public class SenderFragment2 extends BaseFragment implements View.OnClickListener {
    private final String tag = "SenderFragment";

    // 界面组件
    private ImageView logoView;
    private TextView companyName;
    private ImageView settingsButton;
    private ScrollView scrollView;
    /**
     * Holds the MAC as typed; macWatcher regroups it into space-separated blocks of four and
     * disables it once the text is a valid MAC.
     */
    private EditText macInput;
    private ImageView locationButton;
    private TextView tempText;
    private ImageView mmcModify;
    private EditText numberInput;
    private ImageView numberScan;
    private ImageView numberModify;
    private TextView goodsText;
    private TextView tempRangeText;
    private EditText trayInput;
    private TextView clientNameText;
    private TextView companyAddressText;
    private TextView contactNameText;
    private TextView contactPhoneText;
    private Button confirmButton;

    // 单据相关数据
    private String mmcId;
    /**
     * Connection temperature from applyMmcTemp or the reset-mode order; resetFields and a changed
     * MAC both set it to -10000.0F.
     */
    private float connTemp;
    /**
     * Battery level from applyMmcTemp, copied into the submitted order; resetFields sets it to -1.
     */
    private int batteryLevel;
    /**
     * Mirrors the number field on every edit, so it can be an empty string as well as null.
     */
    private String courierId;
    /**
     * Profile delivered through applyProfile; submit is refused with a toast while it is null, and
     * submitOrder reads it without a null check.
     */
    private ModuleProfile profile;

    // 运单版本属性
    private boolean resetMode;
    /**
     * Order passed in the arguments; only read in reset mode, by fillOrderFields and the submit
     * branch.
     */
    private ModuleOrder order;

    // 用以判断是否已经从服务器取到单据对应的联系方式
    private boolean courierLoaded;
    // 当快递单号改变时，重复抓取
    private String lastCourierId;

    /**
     * Loaded in onCreate and reloaded in applyMmcTemp; supplies the company name and the
     * temperature unit (1 selects Fahrenheit).
     */
    private ModuleUser user;

    /**
     * Binds every view, then splits on resetMode. Normal mode wires the scan, modify, location,
     * settings and goods controls. Reset mode leaves them without listeners and fills the fields
     * from order. user must already be set by onCreate, because the company name is read from it
     * here.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState)
    {
        View rootView = inflater.inflate(
                R.layout.fragment_order_reset, container, false);
        logoView = (ImageView) rootView.findViewById(R.id.imgLogo);
        companyName = (TextView) rootView.findViewById(R.id.txtCompanyName);
        TextView title = (TextView) rootView.findViewById(R.id.txtTitle);
        settingsButton = (ImageView) rootView.findViewById(R.id.btnSettings);
        scrollView = (ScrollView) rootView.findViewById(R.id.scrollViewDel);
        macInput = (EditText) rootView.findViewById(R.id.editTextMac);
        locationButton = (ImageView) rootView.findViewById(R.id.btnLocation);
        tempText = (TextView) rootView.findViewById(R.id.txtTemp);
        mmcModify = (ImageView) rootView.findViewById(R.id.imgViewModifyMmcId);
        numberInput = (EditText) rootView.findViewById(R.id.editTextNumber);
        numberScan = (ImageView) rootView.findViewById(R.id.btnDeliveryNumber);
        numberModify = (ImageView)rootView.findViewById(R.id.imgViewModifyNumber);
        LinearLayout linearGoods = (LinearLayout) rootView.findViewById(R.id.linearGoodsType);
        goodsText = (TextView) rootView.findViewById(R.id.txtGoodsType);
        tempRangeText = (TextView) rootView.findViewById(R.id.txtTemrange);
        trayInput = (EditText) rootView.findViewById(R.id.editTextTrayNumber);
        ImageView barcodeScan = (ImageView) rootView.findViewById(R.id.btnBarcode);
        clientNameText = (TextView) rootView.findViewById(R.id.textClientName);
        companyAddressText = (TextView) rootView.findViewById(R.id.textCompanyAddress);
        contactNameText = (TextView) rootView.findViewById(R.id.textName);
        contactPhoneText = (TextView) rootView.findViewById(R.id.textPhone);
        confirmButton = (Button) rootView.findViewById(R.id.btnSubmit);

        companyName.setText(user.getCompany());
        title.setText(R.string.btnSend);
        macInput.addTextChangedListener(macWatcher);
        numberInput.addTextChangedListener(numberWatcher);
        numberInput.setOnEditorActionListener(numberEditorListener);
        // Leaving the number field with a non-empty id starts a contact lookup; requestCourierInfo
        // drops repeats for an id already answered.
        numberInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View focusView, boolean hasFocus) {
                if (!hasFocus && !TextUtils.isEmpty(courierId)) {
                    requestCourierInfo();
                }
            }
        });

        // 运单模式下，没有 扫描分拣单 的机会
        if (resetMode) {
            // The tray barcode scan is hidden in reset mode, and none of the edit or scan icons
            // get click listeners, so only the contact fields stay editable.
            barcodeScan.setVisibility(View.GONE);
            fillOrderFields();
        } else {
            // Sends code 315 with no data to the host; this happens only in normal mode.
            getCallback().onReceiveResult(315, null);
            settingsButton.setOnClickListener(this);
            locationButton.setOnClickListener(this);
            mmcModify.setOnClickListener(this);
            numberModify.setOnClickListener(this);
            numberScan.setOnClickListener(this);
            linearGoods.setOnClickListener(this);
            barcodeScan.setOnClickListener(this);
        }

        // The contact fields and submit are clickable in both modes; each contact field opens
        // ModifyInfoActivity from onClick.
        clientNameText.setOnClickListener(this);
        companyAddressText.setOnClickListener(this);
        contactNameText.setOnClickListener(this);
        contactPhoneText.setOnClickListener(this);
        confirmButton.setOnClickListener(this);
        return rootView;
    }

    /**
     * Normalises the MAC text. Because s.replace re-enters afterTextChanged, the changing flag
     * makes that nested call return at once. lastLength alternates the work between edits: while
     * it is 0, an edit regroups the text in fours and uppercases it, storing the trimmed length.
     * The next edit only trims and sets lastLength back to 0. An edit that formats to empty text
     * leaves lastLength at 0, so formatting runs again next time.
     */
    private TextWatcher macWatcher = new TextWatcher() {
        private boolean changing = false;
        private int lastLength = 0;

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count,
                                      int after) {}

        @Override
        public void onTextChanged(CharSequence s, int start, int before,
                                  int count) {}

        @Override
        public void afterTextChanged(Editable s) {
            if (changing) {
                return;
            }

            changing = true;

            if (lastLength <= 0) {
                String format = StringUtils.groupWithSpaces(s.toString(), 4);
                s.replace(0, s.length(), format.toUpperCase());
                lastLength = format.trim().length();
                // Puts the cursor after the last non-space character of the regrouped text.
                macInput.setSelection(lastLength);
            } else {
                s.replace(0, s.length(), s.toString().trim());
                lastLength = 0;
            }

            // A valid MAC locks the field; later changes come only through the modify icon, which
            // goes via ModifyInfoActivity and request code 50.
            if (StringUtils.isValidMacAddress(s.toString())) {
                macInput.setEnabled(false);
                mmcId = StringUtils.removeMacSeparators(s.toString());
                // 非重置运单模式下，亮出修改 MMC ID 的按钮并发送 MMC ID
                if (!resetMode) {
                    mmcModify.setVisibility(View.VISIBLE);
                    Bundle data = new Bundle();
                    // Passes the separator-free MAC to the host under "mmc_id" with code 33; reset
                    // mode skips this because the order already carries its MAC.
                    data.putString("mmc_id", mmcId);
                    getCallback().onReceiveResult(33,
                            data);
                }
            }

            // Runs after mmcId may have changed, so the submit state reflects the MAC from this
            // edit.
            updateSubmitButton();
            changing = false;
        }
    };

    private TextWatcher numberWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count,
                                      int after) {}

        @Override
        public void onTextChanged(CharSequence s, int start, int before,
                                  int count) {}

        @Override
        public void afterTextChanged(Editable editable) {
            // Also runs on setText(null) from resetFields, which leaves "" here until resetFields
            // sets courierId to null.
            courierId = editable.toString();
            updateSubmitButton();
        }
    };

    /**
     * The DONE action locks the number field, hides its scan icon, and starts a contact lookup for
     * a non-empty id. In normal mode it also shows the modify icon. Other code fires
     * IME_ACTION_DONE on purpose (submit, fillOrderFields, results 3 and 51) to reuse this path.
     * It returns true for every action id, not only DONE.
     */
    private TextView.OnEditorActionListener numberEditorListener = new TextView
            .OnEditorActionListener() {
        @Override
        public boolean onEditorAction(TextView textView, int actionId,
                                      KeyEvent keyEvent) {
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                numberScan.setVisibility(View.GONE);
                numberInput.setEnabled(false);
                if (!TextUtils.isEmpty(courierId)) {
                    requestCourierInfo();
                }

                if (!resetMode) {
                    numberModify.setVisibility(View.VISIBLE);
                }
            }
            return true;
        }
    };


    @Override
    public void onClick(View view)
    {
        // Each view id maps to one action; ids not listed fall to default and do nothing.
        switch (view.getId())
        {
            case R.id.btnSubmit:
                // 运单模式下，只更新运单的联系方式
                if (resetMode) {
                    // In reset mode only the four contact fields are copied onto the existing
                    // order; its MAC, number and temperatures are sent back as they came.
                    order.setClient_id(clientNameText.getText().toString());
                    order.setCompany_address(companyAddressText.getText().toString());
                    order.setContact_id(contactNameText.getText().toString());
                    order.setContact_number(contactPhoneText.getText().toString());
                    Bundle data = new Bundle();
                    data.putParcelable("order", order);
                    getCallback().onReceiveResult(45, data);
                } else {
                    // Forces the DONE path first, locking the number and asking for contacts if
                    // this id has no reply yet. requestCourierInfo clears courierLoaded for a new
                    // id, so the check below takes the dialog branch unless fillContactInfo has
                    // run in between.
                    numberInput.onEditorAction(EditorInfo.IME_ACTION_DONE);
                    if (profile == null) {
                        Toast.makeText(getContext(), R.string.toast_del_no_profile,
                                Toast.LENGTH_SHORT).show();
                    } else if (courierLoaded) {
                        submitOrder();
                    // 根据单号没有取到联系方式
                    } else {
                        // No contact reply for this number: the dialog lets the user submit
                        // anyway, and cancelling only dismisses it.
                        final ConfirmDialog dialog = new ConfirmDialog();
                        dialog.setMessage(getResources().getString(R.string.dialog_send_unknown_number));
                        dialog.setConfirmText(getResources()
                                .getString(R.string.dialog_btn_ok));
                        dialog.setCancelListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                dialog.dismiss();
                            }
                        });
                        dialog.setConfirmListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                dialog.dismiss();
                                submitOrder();
                            }
                        });
                        dialog.show(getFragmentManager(), "not_check_number");
                    }
                }

                break;

            case R.id.txtCompanyName:
                // Works as a back button only in reset mode, where fillOrderFields registers this
                // listener.
                if (resetMode && getActivity() != null) {
                    getActivity().onBackPressed();
                }
                break;

            case R.id.btnSettings:
                Intent intent = new Intent(getContext(), SettingsActivity
                        .class);
                startActivity(intent);
                break;

            case R.id.btnDeliveryNumber:
                // The permission request code is reused as the scanner request code, so onRequestPermissionsResult and onActivityResult
                // route on the same values.
                if (ensurePermission(3,
                        Manifest.permission.CAMERA))
                {
                    startScanner(3);
                }
                break;

            case R.id.linearGoodsType:
                // Code 312 is the same code onReceiveResult later routes to applyProfile.
                getCallback().onProgress(312, null);
                break;

            case R.id.btnBarcode:
                // Request code 4 is the tray barcode scan; its result fills trayInput.
                if (ensurePermission(4, Manifest.permission
                        .CAMERA))
                {
                    startScanner(4);
                }
                break;

            case R.id.btnLocation:
                // The camera permission is requested only once location is granted. If location is
                // granted asynchronously, onRequestPermissionsResult chains the camera request.
                if (LocationUtils.isLocationEnabled(getActivity())) {
                    if (ensurePermission(0,
                            Manifest.permission.ACCESS_COARSE_LOCATION)
                            && ensurePermission(2,
                            Manifest.permission.CAMERA))
                    {
                        startScanner(2);
                    }
                } else {
                    // With location services off, shows a dialog without a cancel button. Its
                    // confirm opens this app's details settings page; a failure to start that page
                    // is caught and printed, and the dialog is dismissed either way.
                    final ConfirmDialog dialog = new ConfirmDialog();
                    dialog.setShowCancel(false);
                    dialog.setMessage(getResources().getString(
                            R.string.dialog_open_location_service
                    ));
                    dialog.setConfirmText(getResources().getString(R.string.dialog_btn_got_it));
                    dialog.setConfirmListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            Intent intent = new Intent(Settings
                                    .ACTION_APPLICATION_DETAILS_SETTINGS);
                            intent.setData(Uri.fromParts("package", getContext()
                                    .getPackageName(), null));
                            try {
                                startActivity(intent);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                            dialog.dismiss();
                        }
                    });
                    // The dialog is shown only while a fragment manager is available; otherwise
                    // the tap does nothing.
                    if (getFragmentManager() != null) {
                        dialog.show(getFragmentManager(), "enable_location");
                    }
                }
                break;

            case R.id.imgViewModifyNumber:
                // Each modify_type is also the request code, which is how onActivityResult tells the edited
                // field apart.
                intent = new Intent(getContext(), ModifyInfoActivity.class);
                intent.putExtra("content", courierId);
                intent.putExtra("modify_type", 51);
                startActivityForResult(intent, 51);
                break;

            case R.id.imgViewModifyMmcId:
                // Code 50 is the MAC edit; its result in onActivityResult clears the temperature
                // when the MAC actually changes.
                intent = new Intent(getContext(), ModifyInfoActivity.class);
                intent.putExtra("content", mmcId);
                intent.putExtra("modify_type", 50);
                startActivityForResult(intent, 50);
                break;

            case R.id.textClientName:
                // Codes 52, 54, 53 and 55 edit the client name, address, contact name and phone,
                // each pre-filled with the field's current text.
                intent = new Intent(getContext(), ModifyInfoActivity.class);
                intent.putExtra("content", clientNameText.getText().toString());
                intent.putExtra("modify_type", 52);
                startActivityForResult(intent, 52);
                break;

            case R.id.textCompanyAddress:
                intent = new Intent(getContext(), ModifyInfoActivity.class);
                intent.putExtra("content", companyAddressText.getText().toString());
                intent.putExtra("modify_type", 54);
                startActivityForResult(intent, 54);
                break;

            case R.id.textName:
                intent = new Intent(getContext(), ModifyInfoActivity.class);
                intent.putExtra("content", contactNameText.getText().toString());
                intent.putExtra("modify_type", 53);
                startActivityForResult(intent, 53);
                break;

            case R.id.textPhone:
                intent = new Intent(getContext(), ModifyInfoActivity.class);
                intent.putExtra("content", contactPhoneText.getText().toString());
                intent.putExtra("modify_type", 55);
                startActivityForResult(intent, 55);
                break;

            default:
                break;
        }
    }

    /**
     * When hidden is true, the soft keyboard is hidden from all three text inputs.
     */
    @Override
    public void onHiddenChanged(boolean hidden)
    {
        super.onHiddenChanged(hidden);
        // 参数为 true 时，将输入法关闭
        if (hidden && getActivity() != null)
        {
            InputMethodManager inputMethodManager = (InputMethodManager)
                    getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            // getSystemService may return null, in which case the keyboard is left as it is.
            if (inputMethodManager != null)
            {
                inputMethodManager.hideSoftInputFromWindow(macInput
                        .getWindowToken(), 0);
                inputMethodManager.hideSoftInputFromWindow(numberInput
                        .getWindowToken(), 0);
                inputMethodManager.hideSoftInputFromWindow(trayInput
                        .getWindowToken(), 0);
            }
        }
    }

    /**
     * Only the first grant result is checked, matching requests for a single permission. A denial
     * takes no action here. A location grant (code 0) chains the camera request under code 2. Any
     * other granted code is passed straight on as the scanner request code.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults)
    {
        super.onRequestPermissionsResult(requestCode, permissions,
                grantResults);
        if (grantResults.length > 0 && grantResults[0] == PackageManager
                .PERMISSION_GRANTED)
        {
            // 定位权限通过后，再申请相机权限
            if (requestCode == 0) {
                if (ensurePermission(2,
                        Manifest.permission.CAMERA))
                {
                    startScanner(2);
                }
            } else {
                startScanner(requestCode);
            }
        }
    }

    @Override
    public void onReceiveResult(int code, Bundle resultData) {
        // Only code 312 is handled here; every code still reaches the base class first.
        super.onReceiveResult(code, resultData);
        if (code == 312) {
            applyProfile(resultData);
        }
    }

    // 填充运单信息
    private void fillOrderFields() {
        companyName.setText(R.string.txtResetOrder);
        companyName.setOnClickListener(this);
        settingsButton.setVisibility(View.GONE);
        macInput.setText(order.getMac());
        connTemp = order.getConn_temp();
        tempText.setText(StringUtils.formatTemperature(getContext(),
                user.getTemperature_unit(), connTemp));
        locationButton.setVisibility(View.GONE);
        tempText.setVisibility(View.VISIBLE);
        numberInput.setText(order.getNumber());
        numberInput.onEditorAction(EditorInfo.IME_ACTION_DONE);
        goodsText.setText(order.getGood_type());
        // Removes all four compound drawables from the range text, so it reads as plain text in
        // reset mode.
        tempRangeText.setCompoundDrawablesWithIntrinsicBounds(null,
                null, null, null);
        String lowTemp = StringUtils.formatOneDecimal(order.getLow_temp());
        String highTemp = (StringUtils.formatOneDecimal(order
                .getHigh_temp()));
        int strRes = R.string.text_profile_temp_range_c;
        // 温度单位为 1 时按华氏度显示
        if (user.getTemperature_unit() == 1)
        {
            strRes = R.string.text_profile_temp_range_f;
            lowTemp = StringUtils.formatFahrenheit(order.getLow_temp());
            highTemp = StringUtils.formatFahrenheit(order
                    .getHigh_temp());
        }
        // The low and high values, formatted for the chosen unit, are joined with "~" into the
        // unit's range string.
        tempRangeText.setText(getResources().getString(strRes, lowTemp +
                "~" + highTemp));
        trayInput.setText(order.getTraynumber());
        clientNameText.setText(order.getClient_id());
        companyAddressText.setText(order.getCompany_address());
        contactNameText.setText(order.getContact_id());
        contactPhoneText.setText(order.getContact_number());
    }

    // 处理开始扫描的请求
    private void startScanner(int requestCode)
    {
        if (getContext() == null)
        {
            return;
        }
        Intent intent = new Intent(getContext(), QRScannerActivity.class);
        switch (requestCode)
        {
            case 2:
                intent.putExtra("scan_type", 0);
                break;
            case 3:
                intent.putExtra("scan_type", 1);
                break;
            case 4:
                intent.putExtra("scan_type", 2);
                break;
            default:
                break;
        }

        startActivityForResult(intent, requestCode);
    }

    // 获取联系人联系方式
    private void requestCourierInfo()
    {
        // 避免重复抓取
        if (courierLoaded && courierId.equals(lastCourierId)) {
            return;
        }
        // Cleared before sending, so submit treats the number as unchecked until fillContactInfo
        // answers.
        courierLoaded = false;
        Bundle data = new Bundle();
        data.putString("courier_id", courierId);
        // Asks the host for contacts with code 39 and "courier_id"; the reply is expected through
        // fillContactInfo.
        getCallback().onReceiveResult(39,
                data);
        lastCourierId = courierId;
    }

    /*
     * 接收设置运单字段返回的数据并填充
     */
    public void applyProfile(Bundle data)
    {
        if (data == null)
        {
            return;
        }
        ModuleProfile profile = data.getParcelable("currProfile");
        if (profile != null)
        {
            this.profile = profile;
            goodsText.setText(profile.getDelivery_of_goods());
            if (user.getTemperature_unit() == 1)
            {
                tempRangeText.setText(getResources().getString(R.string.text_profile_temp_range_f,
                        StringUtils.formatFahrenheit(profile.getLow_temperature()) +
                                "~" + StringUtils.formatFahrenheit(profile
                                .getHigh_temperature())));
            } else {
                tempRangeText.setText(getResources().getString(R.string.text_profile_temp_range_c,
                        StringUtils.formatOneDecimal(profile.getLow_temperature()) +
                                "~" + StringUtils.formatOneDecimal(profile
                                .getHigh_temperature())));
            }
        }
    }

    /*
     * 接收处理好的 Logo 并显示
     */
    public void setLogo(Bitmap logo)
    {
        if (logo != null)
        {
            logoView.setImageBitmap(logo);
            logoView.setVisibility(View.VISIBLE);
            RelativeLayout.LayoutParams params = (RelativeLayout
                    .LayoutParams) companyName.getLayoutParams();
            params.removeRule(RelativeLayout.ALIGN_PARENT_START);
            params.addRule(RelativeLayout.END_OF, R.id.imgLogo);
            companyName.setLayoutParams(params);
        }
    }

    /**
     * 根据快递单号，填充联系方式
     */
    public void fillContactInfo(int status, JSONObject info) {
        courierLoaded = true;
        if (status == 200) {
            try {
                if (TextUtils.isEmpty(clientNameText.getText())) {
                    clientNameText.setText(info.getString("client_name"));
                }
                if (TextUtils.isEmpty(contactNameText.getText())) {
                    contactNameText.setText(info.getString("name"));
                }
                if (TextUtils.isEmpty(companyAddressText.getText())) {
                    companyAddressText.setText(info.getString("company_address"));
                }
                if (TextUtils.isEmpty(contactPhoneText.getText())) {
                    contactPhoneText.setText(info.getString("phone"));
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent)
    {
        super.onActivityResult(requestCode, resultCode, intent);
        // Cancelled or failed results are ignored; each case trims or validates the returned text
        // before using it.
        if (resultCode == Activity.RESULT_OK)
        {
            String result;
            switch (requestCode)
            {
                // 扫码结果
                case 2:
                    result = intent.getStringExtra("extra_scan_result").trim();
                    if (StringUtils.isValidMacAddress(result)) {
                        // Setting the text runs macWatcher, which sets mmcId, locks the field and
                        // notifies the host with code 33.
                        macInput.setText(result);
                    } else {
                        Toast.makeText(getContext(), R
                                .string.toast_invalid_mac, Toast.LENGTH_SHORT)
                                .show();
                    }
                    break;

                // 修改快递单号结果
                case 51:
                    result = intent.getStringExtra("content").trim();
                    numberInput.setText(result);
                    // Fires the DONE path again so the edited number is locked and looked up;
                    // lastCourierId makes an unchanged number a no-op.
                    numberInput.onEditorAction(EditorInfo.IME_ACTION_DONE);
                    break;

                // 修改发货方 MAC 结果
                case 50:
                    result = intent.getStringExtra("content");
                    // Separators are removed before validating, so the comparison below is against
                    // the field text with whitespace removed.
                    result = StringUtils.removeMacSeparators(result);
                    if (StringUtils.isValidMacAddress(result)) {
                        if (!result.equals(StringUtils.removeWhitespace(
                                    macInput.getText().toString())))
                        {
                            // A different MAC invalidates the old reading: the shown temperature
                            // is cleared, connTemp gets the reset value, and the host is told with
                            // code -22.
                            tempText.setText(null);
                            connTemp = -10000.0F;
                            getCallback().onReceiveResult(-22,
                                null);
                        }
                        // setText still works on the disabled field and runs macWatcher, which
                        // regroups the new value and recomputes mmcId.
                        macInput.setText(result);
                    } else {
                        Toast.makeText(getContext(), R.string.toast_invalid_mac,
                                Toast.LENGTH_SHORT).show();
                    }
                    break;

                // 修改甲方结果
                case 52:
                    if (resetMode) {
                        // Reset mode keeps submit disabled through updateSubmitButton; a contact
                        // edit is what turns it on.
                        confirmButton.setEnabled(true);
                    }
                    result = intent.getStringExtra("content");
                    clientNameText.setText(result.trim());
                    break;

                // 修改乙方地址结果
                case 54:
                    if (resetMode) {
                        confirmButton.setEnabled(true);
                    }
                    result = intent.getStringExtra("content");
                    companyAddressText.setText(result.trim());
                    break;

                // 修改收货人姓名结果
                case 53:
                    if (resetMode) {
                        confirmButton.setEnabled(true);
                    }
                    result = intent.getStringExtra("content");
                    contactNameText.setText(result.trim());
                    break;

                // 修改收货人电话结果
                case 55:
                    if (resetMode) {
                        confirmButton.setEnabled(true);
                    }
                    result = intent.getStringExtra("content");
                    contactPhoneText.setText(result.trim());
                    break;

                // 扫条码结果
                case 4:
                    result = intent.getStringExtra("extra_scan_result").trim();
                    // The tray number is taken as scanned, with no format check.
                    trayInput.setText(result);
                    break;

                // 扫描快递单号结果
                case 3:
                    result = intent.getStringExtra("extra_scan_result").trim();
                    numberInput.setText(result);
                    // A scanned number takes the same DONE path as a typed one.
                    numberInput.onEditorAction(EditorInfo.IME_ACTION_DONE);
                    break;

                default:
                    break;
            }
        }
    }

    /**
     * Takes the reading from "EXTRA_MMC_TEMP" and "SEND_BATTERY_LEVEL". It reloads user so the
     * temperature unit is current before formatting. The reading then replaces the location button
     * on screen.
     */
    public void applyMmcTemp(Bundle data)
    {
        connTemp = data.getFloat("EXTRA_MMC_TEMP");
        batteryLevel = data.getInt("SEND_BATTERY_LEVEL");

        user = IoTApplication.getUserInfo(getContext());
        tempText.setText(StringUtils.formatTemperature(getContext(),
            user.getTemperature_unit(), connTemp));

        // 发货页面特有
        locationButton.setVisibility(View.GONE);
        tempText.setVisibility(View.VISIBLE);
    }

    // 重置所有输入框、温度、MMC ID
    public void resetFields()
    {
        // Clears every field for the next order. Each setText on an input runs its watcher and
        // updateSubmitButton, which leaves submit disabled because courierId ends up empty.
        scrollView.scrollTo(0, 0);
        macInput.setText(null);
        tempText.setText(null);
        trayInput.setText(null);

        // Send 专有字段
        locationButton.setVisibility(View.VISIBLE);
        mmcModify.setVisibility(View.GONE);
        numberInput.setText(null);
        numberScan.setVisibility(View.VISIBLE);
        numberModify.setVisibility(View.GONE);
        goodsText.setText(null);
        tempRangeText.setText(null);
        clientNameText.setText(null);
        companyAddressText.setText(null);
        contactNameText.setText(null);
        contactPhoneText.setText(null);


        // Re-enables the inputs that the MAC watcher and the DONE action locked.
        macInput.setEnabled(true);
        numberInput.setEnabled(true);

        // 重置数据成员
        mmcId = null;
        // Same cleared value that a changed MAC sets in onActivityResult.
        connTemp = -10000.0F;
        batteryLevel = -1;
        courierId = null;
        profile = null;
        courierLoaded = false;
        // Set to "" rather than null; together with courierLoaded false, it makes the next lookup
        // go ahead.
        lastCourierId = "";
    }

    // 填写 应用内单据
    private void submitOrder() {
        // An id over 99 characters is cut to its first 99 before the order is built, e.g. 120
        // characters become 99.
        if (courierId.length() > 99) {
            courierId = courierId.substring(0, 99);
            Toast.makeText(getContext().getApplicationContext(), getResources().
                    getString(R.string.toast_too_long, 99),
                    Toast.LENGTH_SHORT).show();
        }

        // Assumes profile and courierId are non-null, which onClick and the enabled submit button
        // ensure. Besides the inputs, the order takes the current time as start time, the
        // application's stored location, and the profile's goods, range, version, interval and
        // delay.
        ModuleOrder order = new ModuleOrder();
        order.setOperate(1);
        order.setCommit_state(0);
        order.setMac(mmcId);
        order.setProfile_id(profile.getProfile_id());
        order.setConn_temp(connTemp);
        order.setNumber(courierId);
        order.setTraynumber(trayInput.getText().toString());
        order.setStart_time(new Date());
        order.setGood_type(profile.getDelivery_of_goods());
        order.setLow_temp(profile.getLow_temperature());
        order.setHigh_temp(profile.getHigh_temperature());
        order.setVersion(profile.getVersion());
        order.setSend_coordinate(IoTApplication.getLocation());
        // 版本为 1 时，需要填写 Content 数据
        if (profile.getVersion() == 1) {
            order.setContent(profile.getContent());
        }
        order.setRecord_interval(profile.getRecord_interval());
        order.setDelayed(profile.getDelayed());
        order.setBattery_level(batteryLevel);
        order.setClient_id(clientNameText.getText().toString());
        order.setCompany_address(companyAddressText.getText().toString());
        order.setContact_id(contactNameText.getText().toString());
        order.setContact_number(contactPhoneText.getText().toString());

        Bundle data = new Bundle();
        data.putParcelable("order", order);
        // The new order goes to the host under code 22.
        getCallback().onReceiveResult(22, data);
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // Reads user only when a context exists; onCreateView and fillOrderFields rely on it being
        // set.
        super.onCreate(savedInstanceState);
        if (getContext() != null) {
            user = IoTApplication.getUserInfo(getContext());
        }

        Bundle bundle = getArguments();
        if (bundle != null)
        {
            resetMode = bundle.getBoolean("resetMode", false);
            order = bundle.getParcelable("order");
        }

        // PermissionRequester is given this fragment and a handler that passes denied permissions
        // to showError.
        new PermissionRequester(this, sDeniedList -> showError(sDeniedList));
    }

    private void showError(List<String> sDeniedList)
    {
        // An empty list shows nothing; otherwise only the first denied permission is named in the
        // toast.
        if (!sDeniedList.isEmpty())
            Toast.makeText(getContext(), getResources().getString(R.string
                .toast_error_permission) + sDeniedList.get(0), Toast.LENGTH_SHORT)
                .show();
    }

    // 根据条件，启用或禁用提交按钮
    private void updateSubmitButton() {
        // Enabled only in normal mode with a valid mmcId and a non-empty courierId. Profile and
        // contact checks happen later, on click. Reset mode turns the button on directly from
        // onActivityResult.
        if (!resetMode && StringUtils.isValidMacAddress(mmcId)
                && !TextUtils.isEmpty(courierId)) {
            confirmButton.setEnabled(true);
        } else {
            confirmButton.setEnabled(false);
        }
    }
}
