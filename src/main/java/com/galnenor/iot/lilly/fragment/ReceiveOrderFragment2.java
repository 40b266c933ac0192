/*
 * Lets the user fill in and confirm a receiving order, then hands it to the host to start the
 * Bluetooth connection. The order comes from the fragment arguments in onCreate and is shown in
 * initViews. It is then changed through results from an info editor, a time picker and a QR
 * scanner, which onActivityResult routes by request code into either the shared order object or
 * the text views. The waybill text decides whether the connect button is enabled. The connect
 * click checks the goods and the times, locks the goods and time controls, copies the text fields
 * into the order, and sends it to the host callback with codes 12 and 22. Temperature-correction
 * results arrive through onReceiveResult with code 21.
 */
package com.galnenor.iot.lilly.fragment;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.galnenor.iot.lilly.IoTApplication;
import com.galnenor.iot.lilly.R;
import com.galnenor.iot.lilly.activity.ModifyInfoActivity;
import com.galnenor.iot.lilly.activity.QRScannerActivity;
import com.galnenor.iot.lilly.activity.SetTimeActivity;
import com.galnenor.iot.lilly.activity.SettingsActivity;
import com.galnenor.iot.lilly.data_module.ModuleOrder;
import com.galnenor.iot.lilly.data_module.ModuleProfile;
import com.galnenor.iot.lilly.data_module.ModuleUser;
import com.galnenor.iot.lilly.permission.DataParser;
import com.galnenor.iot.lilly.permission.StringUtils;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class ReceiveOrderFragment2 extends BaseFragment implements View.OnClickListener {
    private final String tag = "ReceiverFragmentNotSend";

    private TextView macText; // MAC
    private TextView tempValueText; // 温度值

    private EditText numberEdit; // 运单号
    private ImageView scanNumberIcon; // 运单号扫一扫

    // 物品信息
    private TextView goodsText; // 物品名
    private ImageView infoIcon; // 物品信息设置
    private TextView tempRangeText; // 温度设置

    private EditText trayNumberEdit; // 托盘号
    private ImageView editNumberIcon; // 运单号修改

    private TextView clientIdText; // 客户ID
    private TextView companyAddressText; // 企业地址
    private TextView contactIdText; // 联系人
    private TextView contactNumberText; // 联系人电话

    private Button connectButton;
    /**
     * Comes from the arguments in onCreate. Every picker result, applyProfile, the temperature
     * result and the connect click write into this one instance, which is then parcelled to the
     * host.
     */
    private ModuleOrder order;
    /**
     * Read only by applyProfile: 1 selects the Fahrenheit range text, and any other value selects
     * the one-decimal format, including the default 0 when the argument is missing.
     */
    private int unitType; // 温度单位

    /**
     * Created in onCreate only when arguments exist. It formats both the start and the end time
     * labels down to the minute.
     */
    private SimpleDateFormat dateFormat;
    /**
     * Latest waybill text, kept by numberWatcher. It is null until the first edit, which keeps the
     * connect button disabled, and it is the value copied into the order on connect.
     */
    private String numberText;

    private TextView startTimeText; // 开始时间
    private TextView endTimeText; // 结束时间

    private ImageView startTimeIcon;
    private ImageView endTimeIcon;

    /**
     * Binds the views, fills the MAC, start time and end-time placeholder from the order, and
     * registers this fragment as click listener. It reads order and dateFormat, so both must
     * already be set by onCreate.
     */
    private void initViews(View view) {
        TextView titleBackText = view.findViewById(R.id.tv_title_back);
        TextView titleContentText = view.findViewById(R.id.tv_title_content);
        titleBackText.setText(R.string.star_001);
        titleContentText.setText(R.string.star_015);

        macText = view.findViewById(R.id.tv_info_mac);
        tempValueText = view.findViewById(R.id.tv_temperature_value_right);
        numberEdit = view.findViewById(R.id.et_receiver_order_number);
        // The view with the clear id starts the waybill QR scan in onClick (request 3), and the
        // view with the scan id opens the text editor (request 51).
        scanNumberIcon = view.findViewById(R.id.iv_receiver_order_number_clear);
        editNumberIcon = view.findViewById(R.id.iv_receiver_order_number_scan);
        connectButton = view.findViewById(R.id.btn_ble);
        tempRangeText = view.findViewById(R.id.tv_goods_temp_limit);
        goodsText = view.findViewById(R.id.tv_goods_name);
        infoIcon = view.findViewById(R.id.iv_goods_info);
        trayNumberEdit = view.findViewById(R.id.et_receiver_tray_number);
        ImageView scanTrayIcon = view.findViewById(R.id.iv_receiver_tray_number_scan);
        startTimeText = view.findViewById(R.id.tv_receiver_order_start_time_setting);
        endTimeText = view.findViewById(R.id.tv_receiver_order_end_time_setting);
        startTimeIcon = view.findViewById(R.id.iv_receiver_order_start_time);
        endTimeIcon = view.findViewById(R.id.iv_receiver_order_end_time);

        clientIdText = view.findViewById(R.id.tv_client_id);
        companyAddressText = view.findViewById(R.id.tv_company_address);
        contactIdText = view.findViewById(R.id.tv_contact_id);
        contactNumberText = view.findViewById(R.id.tv_contact_number);

        // The MAC label is built from the order's MAC through StringUtils.groupWithSpaces with a
        // group size of 4.
        macText.setText(StringUtils.groupWithSpaces(order.getMac(), 4));
        Log.d("ttx", "直接收货 --> 开始时间: " + order.getStart_time());
        startTimeText.setText(dateFormat.format(order.getStart_time()));
        // The end label shows a placeholder string until a time is picked; the order's end time is
        // not read here.
        endTimeText.setText(R.string.order_end_not_start);

        numberEdit.addTextChangedListener(numberWatcher);
        // Done locks the waybill field only while the connect button is enabled, that is, while
        // the order MAC is valid and the number is non-empty. The scan icon is hidden and the edit
        // icon shown, so later changes go through the editor (request 51). Returning true consumes
        // every editor action, not just Done.
        numberEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    if (connectButton.isEnabled()) { // 蓝牙按钮可点击.表示各项数据正确输入
                        scanNumberIcon.setVisibility(View.GONE);
                        numberEdit.setEnabled(false);
                        editNumberIcon.setVisibility(View.VISIBLE);
                    }
                }
                return true;
            }
        });

        titleBackText.setOnClickListener(this);
        editNumberIcon.setOnClickListener(this);
        scanNumberIcon.setOnClickListener(this);
        connectButton.setOnClickListener(this);

        clientIdText.setOnClickListener(this);
        companyAddressText.setOnClickListener(this);
        contactIdText.setOnClickListener(this);
        contactNumberText.setOnClickListener(this);

        goodsText.setOnClickListener(this);
        tempRangeText.setOnClickListener(this);
        infoIcon.setOnClickListener(this);
        scanTrayIcon.setOnClickListener(this);
        view.findViewById(R.id.tv_goods_name_title).setOnClickListener(this);
        view.findViewById(R.id.iv_setting).setOnClickListener(this);

        startTimeText.setOnClickListener(this);
        endTimeText.setOnClickListener(this);
        startTimeIcon.setOnClickListener(this);
        endTimeIcon.setOnClickListener(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_receiver_order, container, false);
        initViews(view);
        return view;
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // When the fragment is hidden, the keyboard is closed for both text fields so it does not
        // stay over the next screen.
        if (hidden) {
            if (getActivity() != null) {
                final InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                if (imm != null) {
                    imm.hideSoftInputFromWindow(numberEdit.getWindowToken(), 0); // 关闭输入法
                    imm.hideSoftInputFromWindow(trayNumberEdit.getWindowToken(), 0); // 关闭输入法
                }
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only the first grant is checked, since each request here asks for the camera alone. Code
        // 0 chains into a second camera check under code 2 before the MAC scan. Any other granted
        // code goes straight to startQRScan.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            if (requestCode == 0) {
                if (ensurePermission(2, Manifest.permission.CAMERA)) {
                    startQRScan(2);
                }
            } else {
                startQRScan(requestCode);
            }
        }
    }

    /**
     * Status and progress events from the host are ignored by this screen.
     */
    @Override
    public void onStatus(int code, Bundle bundle) {

    }

    @Override
    public void onProgress(int code, Bundle bundle) {

    }

    @Override
    public void onReceiveResult(int code, Bundle bundle) {
        super.onReceiveResult(code, bundle);
        // Code 21 carries the temperature-correction outcome; other codes only reach the base
        // class.
        if (code == 21) {
            handleTempResult(bundle);
        }
    }

    /**
     * Copies the chosen profile's id, goods, temperature limits and version into the order, then
     * refreshes the goods and range labels. A null bundle or a missing currProfile leaves
     * everything unchanged.
     */
    public void applyProfile(Bundle bundle) { // 应用变更
        if (bundle == null) {
            return;
        }
        ModuleProfile profile = bundle.getParcelable("currProfile");
        if (profile != null) {
            order.setProfile_id(profile.getProfile_id());
            order.setGood_type(profile.getDelivery_of_goods());
            order.setLow_temp(profile.getLow_temperature());
            order.setHigh_temp(profile.getHigh_temperature());
            order.setVersion(profile.getVersion());
            // Content is copied only for version 1, so a profile of any other version leaves the
            // order's previous content in place.
            if (profile.getVersion() == 1) {
                order.setContent(profile.getContent());
            }
            goodsText.setText(profile.getDelivery_of_goods());
            // The limits are joined as low~high and put into the range string; unit 1 uses range
            // string 3 with formatFahrenheit, others use range string 2 with formatOneDecimal.
            if (unitType == 1) {
                tempRangeText.setText(getResources().getString(R.string.order_temp_range_3,
                        StringUtils.formatFahrenheit(profile.getLow_temperature()) + "~" +
                                StringUtils.formatFahrenheit(profile.getHigh_temperature())));
            } else {
                tempRangeText.setText(getResources().getString(R.string.order_temp_range_2,
                        StringUtils.formatOneDecimal(profile.getLow_temperature()) + "~" +
                                StringUtils.formatOneDecimal(profile.getHigh_temperature())));
            }
        }
    }

    @Override
    public void onClick(View view) {
        Bundle bundle;
        Intent intent;
        Calendar calendar;
        switch (view.getId()) {
            case R.id.tv_title_back:
                if (getActivity() != null) {
                    getActivity().onBackPressed();
                }
                break;
            case R.id.tv_goods_name: // 物品信息
            case R.id.iv_goods_info:
            case R.id.tv_goods_name_title:
            case R.id.tv_goods_temp_limit:
                // Any of the four goods views sends the current order to the host under progress
                // code 312.
                bundle = new Bundle();
                bundle.putParcelable("order", order);
                getCallback().onProgress(312, bundle);
                break;
            case R.id.iv_setting:
                intent = new Intent(getContext(), SettingsActivity.class);
                startActivity(intent);
                break;
            case R.id.iv_receiver_order_number_clear:
                // The permission request code equals the scan request code, so
                // onRequestPermissionsResult can resume the same scan after a grant.
                if (ensurePermission(3, Manifest.permission.CAMERA)) {
                    startQRScan(3);
                }
                break;
            case R.id.iv_receiver_tray_number_scan: // 托盘号 - 扫一扫
                if (ensurePermission(4, Manifest.permission.CAMERA)) {
                    startQRScan(4);
                }
                break;
            case R.id.iv_receiver_order_number_scan:
                // The editor receives the current waybill text and modify type 51, and its result
                // returns in onActivityResult case 51.
                intent = new Intent(getContext(), ModifyInfoActivity.class);
                intent.putExtra("content", numberText);
                intent.putExtra("modify_type", 51);
                startActivityForResult(intent, 51);
                break;
            // Each contact field opens the same editor with its own code: 52 for client id, 53 for
            // contact, 54 for address and 55 for phone. The code is used as both modify_type and
            // request code, so the result lands in the matching case.
            case R.id.tv_client_id:
                intent = new Intent(getContext(), ModifyInfoActivity.class);
                String clientId = clientIdText.getText().toString();
                intent.putExtra("content", clientId);
                intent.putExtra("modify_type", 52);
                startActivityForResult(intent, 52);
                break;
            case R.id.tv_company_address: // 公司地址
                intent = new Intent(getContext(), ModifyInfoActivity.class);
                String companyAddress = companyAddressText.getText().toString();
                intent.putExtra("content", companyAddress);
                intent.putExtra("modify_type", 54);
                startActivityForResult(intent, 54);
                break;
            case R.id.tv_contact_id: // 联系人
                intent = new Intent(getContext(), ModifyInfoActivity.class);
                String contactId = contactIdText.getText().toString();
                intent.putExtra("content", contactId);
                intent.putExtra("modify_type", 53);
                startActivityForResult(intent, 53);
                break;
            case R.id.tv_contact_number: // 联系人电话
                intent = new Intent(getContext(), ModifyInfoActivity.class);
                String contactNumber = contactNumberText.getText().toString();
                intent.putExtra("content", contactNumber);
                intent.putExtra("modify_type", 55);
                startActivityForResult(intent, 55);
                break;
            case R.id.iv_receiver_order_start_time:
            case R.id.tv_receiver_order_start_time_setting: // 开始时间设置
                // The picker opens at the order's start time, which is expected to be set, and
                // returns under request 422.
                intent = new Intent(getContext(), SetTimeActivity.class);
                calendar = Calendar.getInstance();
                calendar.setTime(order.getStart_time());
                intent.putExtra("extra_type", 422);
                intent.putExtra("extra_value", calendar);
                startActivityForResult(intent, 422);
                break;
            case R.id.iv_receiver_order_end_time:
            case R.id.tv_receiver_order_end_time_setting: // 结束时间设置
                intent = new Intent(getContext(), SetTimeActivity.class);
                intent.putExtra("extra_type", 43);
                calendar = Calendar.getInstance();
                // With no end time yet, the picker opens at the current moment.
                if (order != null && order.getEnd_time() != null) {
                    calendar.setTime(order.getEnd_time());
                } else {
                    calendar.setTime(new Date());
                }
                intent.putExtra("extra_value", calendar);
                startActivityForResult(intent, 43);
                break;
            case R.id.btn_ble: // 连接蓝牙
                // Connect is refused with a toast when the goods type is empty, or when an end
                // time exists and lies before the start. An unset end time skips the time check.
                // For example, a start of 10:00 and an end of 09:30 shows the time hint.
                if (TextUtils.isEmpty(order.getGood_type())) {
                    Toast.makeText(getContext(), R.string.order_goods_name_hint, Toast.LENGTH_SHORT).show();
                } else if (order.getEnd_time() != null && order.getStart_time().after(order.getEnd_time())) {
                    Toast.makeText(getContext(), R.string.order_time_hint, Toast.LENGTH_SHORT).show();
                } else {
                    // Nothing in this class restores the goods and time controls after this point.
                    // A later waybill edit can still re-enable the button through
                    // updateConnectButton.
                    connectButton.setEnabled(false);

                    infoIcon.setVisibility(View.GONE);
                    goodsText.setClickable(false);
                    tempRangeText.setClickable(false);
                    startTimeIcon.setVisibility(View.GONE);
                    endTimeIcon.setVisibility(View.GONE);
                    startTimeText.setClickable(false);
                    endTimeText.setClickable(false);

                    // The text fields are copied into the order only here, so edits made after
                    // connecting are not part of the order that is sent.
                    order.setNumber(numberText);
                    order.setClient_id(clientIdText.getText().toString());
                    order.setCompany_address(companyAddressText.getText().toString());
                    order.setContact_id(contactIdText.getText().toString());
                    order.setContact_number(contactNumberText.getText().toString());
                    String traynumber = trayNumberEdit.getText().toString();
                    order.setTraynumber(traynumber);

                    Log.d("ttx", "直接收货 --> 开始连接蓝牙 --> 结束时间: " + order.getEnd_time() + " 开始时间：" + order.getStart_time());
                    // The host first gets the order with not_send set to true under progress code
                    // 12, then result code 22 with no bundle.
                    bundle = new Bundle();
                    bundle.putParcelable("order", order);
                    bundle.putBoolean("not_send", true);
                    getCallback().onProgress(12, bundle);
                    getCallback().onReceiveResult(22, null);
                }
                break;
        }
    }

    /**
     * Every change to the waybill text, whether typed, scanned or set from the editor, refreshes
     * numberText and the connect button state.
     */
    private TextWatcher numberWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

        }

        @Override
        public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

        }

        @Override
        public void afterTextChanged(Editable editable) {
            numberText = editable.toString();
            updateConnectButton();
        }
    };

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results that are not OK are ignored. For OK results, each case reads its extra directly,
        // so data and the extra are expected to be present.
        if (resultCode == Activity.RESULT_OK) {
            String content;
            Calendar calendar;
            switch (requestCode) {
                case 51: // 订单编号
                    content = data.getStringExtra("content").trim();
                    numberEdit.setText(content);
                    // setText has already run numberWatcher, so the simulated Done sees the
                    // updated button state and locks the field only when the MAC and number are
                    // valid.
                    numberEdit.onEditorAction(EditorInfo.IME_ACTION_DONE);
                    break;
                case 52:
                    content = data.getStringExtra("content").trim();
                    clientIdText.setText(content);
                    break;
                case 54:
                    content = data.getStringExtra("content").trim();
                    companyAddressText.setText(content);
                    break;
                case 53:
                    content = data.getStringExtra("content").trim();
                    contactIdText.setText(content);
                    break;
                case 55:
                    content = data.getStringExtra("content").trim();
                    contactNumberText.setText(content);
                    break;
                case 422: // 开始时间
                    calendar = (Calendar) data.getSerializableExtra("extra_value");
                    Date date = calendar.getTime();
                    // The order stores DataParser.roundToMinute of the picked millis, while the
                    // label formats the picked date itself. Start is not compared with end here;
                    // that happens only on connect.
                    order.setStart_time(DataParser.roundToMinute(date.getTime()));
                    startTimeText.setText(dateFormat.format(date));
                    break;
                case 43: // 结束时间
                    calendar = (Calendar) data.getSerializableExtra("extra_value");
                    Date endDate = calendar.getTime();
                    // Same handling as the start time. An end earlier than the start is accepted
                    // here and rejected later by the connect click.
                    order.setEnd_time(DataParser.roundToMinute(endDate.getTime()));
                    endTimeText.setText(dateFormat.format(endDate));
                    break;
                case 4: // 托盘号
                    content = data.getStringExtra("extra_scan_result").trim();
                    // Only the field changes here; the tray number reaches the order when connect
                    // is pressed.
                    trayNumberEdit.setText(content);
                    break;
                case 3: // 运单号 - 扫一扫
                    content = data.getStringExtra("extra_scan_result").trim();
                    numberEdit.setText(content);
                    numberEdit.onEditorAction(EditorInfo.IME_ACTION_DONE);
                    break;
                case 2: // 设备MAC - 扫一扫
                    String mac = data.getStringExtra("extra_scan_result").trim();
                    // A scanned MAC is shown as scanned only if isValidMacAddress accepts it. The
                    // order's MAC is not updated, so updateConnectButton keeps checking the
                    // original order MAC.
                    if (StringUtils.isValidMacAddress(mac)) {
                        macText.setText(mac);
                    } else {
                        Toast.makeText(getContext(), R.string.mac_code_not_in_range, Toast.LENGTH_SHORT).show();
                    }
                    break;
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments, order and dateFormat stay null and unitType stays 0, so the fragment
        // expects arguments that carry an order.
        if (getArguments() != null) {
            order = getArguments().getParcelable("order");
            dateFormat = new SimpleDateFormat("yyyy - MM - dd HH:mm", Locale.getDefault());
            unitType = getArguments().getInt("unit_type", 0);
        }
    }

    private void updateConnectButton() { // 更新连接蓝牙按钮
        // For example, a valid MAC with an empty waybill number keeps the button disabled.
        if (StringUtils.isValidMacAddress(order.getMac()) && !TextUtils.isEmpty(numberText)) {
            connectButton.setEnabled(true);
        } else {
            connectButton.setEnabled(false);
        }
    }

    /**
     * On success, the reading is stored on the order as the connection temperature and shown in
     * the unit from the stored user info, not in unitType. On failure, only a toast appears and
     * the previous value stays.
     */
    private void handleTempResult(Bundle bundle) { // 处理温度校正结果
        boolean isTempCorrect = bundle.getBoolean("isTempCorrect");
        if (isTempCorrect) {
            float tempNow = bundle.getFloat("temp_now");
            if (order != null) {
                order.setConn_temp(tempNow);
            }
            ModuleUser user = IoTApplication.getUserInfo(getContext());
            tempValueText.setText(StringUtils.formatTemperature(getActivity(), user.getTemperature_unit(), tempNow));
        } else {
            Toast.makeText(getContext(), R.string.order_correct_temp_not_success, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Maps request code to scanner scan_type as 2→0, 3→1 and 4→2. The request code is reused for
     * the result so onActivityResult can route it. Other codes start the scanner without a
     * scan_type, and nothing starts while detached.
     */
    private void startQRScan(int requestCode) { // 开始扫一扫
        if (getContext() == null) {
            return;
        }
        Intent intent = new Intent(getContext(), QRScannerActivity.class);
        switch (requestCode) {
            case 2: // 设备MAC - 扫一扫
                intent.putExtra("scan_type", 0);
                break;
            case 3: // 运单号 - 扫一扫
                intent.putExtra("scan_type", 1);
                break;
            case 4: // 托盘号 - 扫一扫
                intent.putExtra("scan_type", 2);
                break;
        }
        startActivityForResult(intent, requestCode);
    }
}
