/*
 * Collects a courier staff number, typed or scanned from a QR code, and passes it to the host
 * through onReceiveResult with code 33 and scan_type 3. Typed text enables submit only when
 * something remains after StringUtils.removeMacSeparators. The sent id has whitespace stripped
 * first. A successful scan fills the field and, when non-empty, sends the id at once without
 * waiting for submit.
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
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.galnenor.iot.lilly.R;
import com.galnenor.iot.lilly.activity.QRScannerActivity;
import com.galnenor.iot.lilly.permission.StringUtils;

public class ScanCourierFragment extends BaseFragment implements View.OnClickListener {

    private final String tag = "ReceiverFragmentNotSend";

    private EditText courierIdEdit; // 快递员工号输入框
    /**
     * Keeps its layout default state until the first text change, after which courierIdWatcher
     * controls it.
     */
    private Button submitButton;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_scan_courier, container, false);
        TextView courierIdText = view.findViewById(R.id.tv_courier_id);
        courierIdEdit = view.findViewById(R.id.et_courier_id);
        ImageView scanIcon = view.findViewById(R.id.iv_courier_scan);
        TextView titleContent = view.findViewById(R.id.tv_title_center);
        submitButton = view.findViewById(R.id.btn_courier);

        // The label and the input hint use the same staff number string.
        courierIdText.setText(R.string.staff_card_no);
        titleContent.setText(R.string.star_022);
        courierIdEdit.setHint(R.string.staff_card_no);

        scanIcon.setOnClickListener(this);
        submitButton.setOnClickListener(this);
        courierIdEdit.addTextChangedListener(courierIdWatcher);
        return view;
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // When the fragment is hidden, the keyboard is closed so it does not stay over the next
        // screen.
        if (hidden) {
            if (getActivity() != null) {
                final InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                if (imm != null) {
                    imm.hideSoftInputFromWindow(courierIdEdit.getWindowToken(), 0); // 关闭输入法
                }
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            // A camera grant for the request in onClick (code 3) starts the scan.
            if (requestCode == 3) {
                startCourierScan();
            }
        }
    }

    @Override
    public void onReceiveResult(int code, Bundle bundle) {
        super.onReceiveResult(code, bundle);
    }

    private TextWatcher courierIdWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

        }

        @Override
        public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

        }

        @Override
        public void afterTextChanged(Editable editable) {
            // Separators are removed here and again inside updateSubmitButton. For example, input
            // that removeMacSeparators reduces to nothing disables submit.
            updateSubmitButton(StringUtils.removeMacSeparators(editable.toString()));
        }
    };

    private void updateSubmitButton(String courierId) { // 更新提交快递员工号按钮
        if (TextUtils.isEmpty(StringUtils.removeMacSeparators(courierId))) {
            submitButton.setEnabled(false);
        } else {
            submitButton.setEnabled(true);
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.iv_courier_scan:
                if (ensurePermission(3, Manifest.permission.CAMERA)) {
                    startCourierScan();
                }
                break;
            case R.id.btn_courier: // 提交快递员工号
                Bundle bundle = new Bundle();
                bundle.putInt("scan_type", 3);
                // The id sent is cleaned by removeWhitespace, not by the removeMacSeparators call
                // that gates the button.
                String courierId = StringUtils.removeWhitespace(courierIdEdit.getText().toString());
                bundle.putString("courier_id", courierId);
                getCallback().onReceiveResult(33, bundle);
                break;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Every OK result is handled as the courier scan, since the scanner started in this class
        // always uses request code 3.
        if (resultCode == Activity.RESULT_OK) { // 快递员工号的扫一扫
            String content = data.getStringExtra("extra_scan_result").trim();
            courierIdEdit.setText(content);
            if (!TextUtils.isEmpty(content)) { // 直接传回内容
                Bundle bundle = new Bundle();
                bundle.putInt("scan_type", 3);
                // The id is read back from the field after setText, which also ran the watcher,
                // then whitespace-stripped as in a manual submit.
                String courierId = StringUtils.removeWhitespace(courierIdEdit.getText().toString());
                bundle.putString("courier_id", courierId);
                getCallback().onReceiveResult(33, bundle);
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * Sends scan_type 1 and request code 3, the same code used for the camera permission. Nothing
     * starts while the fragment is detached.
     */
    private void startCourierScan() { // 开始快递员工号二维码扫描
        Intent courier = new Intent();
        courier.putExtra("scan_type", 1);
        if (getContext() != null) {
            courier.setClass(getContext(), QRScannerActivity.class);
            startActivityForResult(courier, 3);
        }
    }
}
