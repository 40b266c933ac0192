/*
 * Lets the user edit one text value, picked by the integer extra modify_type (50 to 55), and
 * returns it to the caller as the content extra with RESULT_OK. Every type uses the same layout;
 * applyModifyType only changes the title, the hint and whether the scan icon shows. The scan icon
 * starts a chain: a location-services check for type 50, then location and camera permissions for
 * every type, then QRScannerActivity, whose trimmed result goes into the field. The confirm button
 * is enabled only while the field is non-empty.
 */
package com.galnenor.iot.lilly.activity;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.galnenor.iot.lilly.R;
import com.galnenor.iot.lilly.permission.LocationUtils;
import com.galnenor.iot.lilly.widget.ConfirmDialog;

public class ModifyInfoActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Enables confirmButton only while the field holds text, so an empty value is never returned.
     * It runs for typing, for the initial text set in onCreate and for scan results.
     */
    private TextWatcher textWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) { }

        @Override
        public void afterTextChanged(Editable s) {
            if (TextUtils.isEmpty(s)) {
                confirmButton.setEnabled(false);
            } else {
                confirmButton.setEnabled(true);
            }
        }
    };

    private TextView titleText;
    private TextView hintText;
    private EditText inputField;
    private ImageView scanButton;
    private Button confirmButton;

    /**
     * One of 50 to 55 from the launch intent, or -1 when the extra is missing. It picks the labels
     * and, in onClick, the scan request code.
     */
    private int modifyType;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        modifyType = getIntent().getIntExtra("modify_type", -1);
        setContentView(R.layout.activity_modify_information);

        TextView backButton = findViewById(R.id.tv_nav_back);
        titleText = findViewById(R.id.tv_title);
        hintText = findViewById(R.id.tv_input_hint);
        inputField = findViewById(R.id.et_modify);
        scanButton = findViewById(R.id.iv_scan);
        confirmButton = findViewById(R.id.btn_confirm);

        backButton.setText(R.string.title_my);
        applyModifyType();
        inputField.addTextChangedListener(textWatcher);
        backButton.setOnClickListener(this);
        scanButton.setOnClickListener(this);
        confirmButton.setOnClickListener(this);
        // Set after the watcher is attached, so the watcher sets the confirm button from the
        // passed content; a missing or empty content extra leaves it disabled.
        inputField.setText(getIntent().getStringExtra("content"));
    }

    /**
     * Each case builds the title by formatting ydy_m_nt with that field's label. For example, type
     * 52 formats it with ydy_m_email and hides both the hint and the scan icon. Only types 50 and
     * 51 keep the scan icon, and any other value, including -1, leaves the layout's defaults.
     */
    private void applyModifyType() {
        Resources res = getResources();
        switch (modifyType) {
            case 50:
                titleText.setText(res.getString(R.string.ydy_m_nt, res.getString(R.string.ydy_nick)));
                hintText.setVisibility(View.VISIBLE);
                scanButton.setVisibility(View.VISIBLE);
                break;
            case 51:
                titleText.setText(res.getString(R.string.ydy_m_nt, res.getString(R.string.ydy_m_telephone)));
                hintText.setText(R.string.ydy_m_telephone);
                hintText.setVisibility(View.VISIBLE);
                scanButton.setVisibility(View.VISIBLE);
                break;
            case 52:
                titleText.setText(res.getString(R.string.ydy_m_nt, res.getString(R.string.ydy_m_email)));
                hintText.setVisibility(View.GONE);
                scanButton.setVisibility(View.GONE);
                break;
            case 53:
                titleText.setText(res.getString(R.string.ydy_m_nt, res.getString(R.string.ydy_m_position2)));
                hintText.setVisibility(View.GONE);
                scanButton.setVisibility(View.GONE);
                break;
            case 54:
                titleText.setText(res.getString(R.string.ydy_m_nt, res.getString(R.string.ydy_m_organization)));
                hintText.setVisibility(View.GONE);
                scanButton.setVisibility(View.GONE);
                break;
            case 55:
                titleText.setText(res.getString(R.string.ydy_m_nt, res.getString(R.string.ydy_m_id)));
                hintText.setVisibility(View.GONE);
                scanButton.setVisibility(View.GONE);
                break;
            default:
                break;
        }
    }

    /**
     * Request code 3 adds scan_type 1, which gives QRScannerActivity its vertical layout and
     * title. Code 2 sends no scan_type, so the scanner uses type 0, which also cuts a scanned text
     * down to what follows html?t=.
     */
    private void launchScanner(int requestCode) {
        Intent scanIntent = new Intent(this, QRScannerActivity.class);
        if (requestCode == 3) {
            scanIntent.putExtra("scan_type", 1);
        }
        startActivityForResult(scanIntent, requestCode);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only the two scan codes are handled. Setting the trimmed text re-runs the watcher, which
        // enables confirm when the text is non-empty.
        if (resultCode == Activity.RESULT_OK && (requestCode == 2 ||
                requestCode == 3)) {
            inputField.setText(data.getStringExtra("extra_scan_result").trim());
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.iv_scan: {
                // request code 0 asks for location; 2 and 3 open the scanner
                int requestCode;
                // Type 50 needs location services on before scanning. When they are off, a dialog
                // offers this app's system settings page, and the scan is dropped for this tap.
                if (modifyType == 50) {
                    if (!LocationUtils.isLocationEnabled(ModifyInfoActivity.this)) {
                        final ConfirmDialog dialog = new ConfirmDialog();
                        dialog.setCancelable(true);
                        dialog.setTitle(getResources().getString(R.string.ydy_get_location_permission));
                        dialog.setMessage(getResources().getString(R.string.ydy_get_location_permission_msg));
                        dialog.setConfirmListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                Intent intent = new Intent();
                                intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                intent.setData(Uri.fromParts("package", getPackageName(), null));
                                // A failure to open settings is only logged; the dialog still
                                // closes.
                                try {
                                    startActivity(intent);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                dialog.dismiss();
                            }
                        });
                        dialog.show(getSupportFragmentManager(), "enable_location");
                        return;
                    }
                    requestCode = 2;
                } else {
                    requestCode = 3;
                }
                // The && short-circuits, so the camera is only asked about once the location call
                // returns true, and the scanner opens only when both return true. Otherwise
                // onRequestPermissionsResult carries the chain on.
                if (requestPermissionIfNeeded(0, Manifest.permission.ACCESS_COARSE_LOCATION) &&
                        requestPermissionIfNeeded(requestCode, Manifest.permission.CAMERA)){
                    launchScanner(requestCode);
                }
                break;
            }
            case R.id.tv_nav_back:
                onBackPressed();
                break;
            // Returns the field text as it stands, including any edits made after a scan.
            case R.id.btn_confirm:
                Intent intent = new Intent();
                intent.putExtra("content", inputField.getText().toString());
                setResult(Activity.RESULT_OK, intent);
                finish();
                break;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only the first grant result is checked. A denial ends the chain, and the user has to tap
        // scan again.
        if(grantResults.length>0 && grantResults[0] == PackageManager.PERMISSION_GRANTED){
            if(requestCode == 0) {
                // After location is granted, the chain continues with the camera under the code
                // the scan button chose: 2 for type 50, 3 for the others.
                int scanCode = modifyType == 50 ? 2 : 3;
                if (requestPermissionIfNeeded(scanCode, Manifest.permission.CAMERA)) {
                    launchScanner(scanCode);
                }
            } else {
                // The code here is 2 or 3, the camera request from onClick or from the branch
                // above. It is passed on as the scanner's request code so that onActivityResult
                // recognises it.
                launchScanner(requestCode);
            }
        }
    }
}
