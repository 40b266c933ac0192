/*
 * Prints a labeled barcode from an ID that is typed in or scanned, through the shared printer
 * manager. It reuses ModifyInfoActivity's edit layout, with a fixed print title and the scan icon
 * shown. A scan with request code 2 and no scan_type fills the field with the scanner's trimmed
 * result and keeps the full text in rawResult. Printing encodes rawResult when present, otherwise
 * the field text, and always labels it "ID:" plus the field. The printer is connected in onCreate
 * and disconnected in onDestroy.
 */
package com.galnenor.iot.lilly.activity;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.galnenor.iot.lilly.R;
import com.galnenor.iot.lilly.sunmi.SunmiPrinterManager;

public class PrintQRActivity extends BaseActivity implements View.OnClickListener{

    private final String logTag = "PrintQRActivity";

    /**
     * Any non-empty edit, including the scan result being written, clears rawResult, so a
     * hand-typed ID prints as typed. Emptying the field only disables printing.
     */
    private TextWatcher textWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) { }

        @Override
        public void afterTextChanged(Editable s) {
            if (TextUtils.isEmpty(s)) {
                printButton.setEnabled(false);
            } else {
                rawResult = null;
                printButton.setEnabled(true);
            }
        }
    };

    private EditText inputField;
    private Button printButton;
    /**
     * Full scanned text, kept apart from the trimmed field value. It is null after any later
     * non-empty edit.
     */
    private String rawResult;
    private SunmiPrinterManager printer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_modify_information);

        TextView backButton = findViewById(R.id.tv_nav_back);
        TextView titleText = findViewById(R.id.tv_title);
        TextView hintText = findViewById(R.id.tv_input_hint);
        inputField = findViewById(R.id.et_modify);
        ImageView scanButton = findViewById(R.id.iv_scan);
        printButton = findViewById(R.id.btn_confirm);

        hintText.setText(R.string.ydy_nick);
        backButton.setText(R.string.title_my);
        titleText.setText(R.string.ydy_print_qr);
        scanButton.setVisibility(View.VISIBLE);
        inputField.addTextChangedListener(textWatcher);
        backButton.setOnClickListener(this);
        scanButton.setOnClickListener(this);
        printButton.setOnClickListener(this);

        // Connected here and disconnected in onDestroy. Print taps check isConnected rather than
        // waiting for the connection.
        printer = SunmiPrinterManager.getInstance();
        printer.connect(PrintQRActivity.this);
    }

    private void launchScanner(int requestCode) {
        Intent scanIntent = new Intent(this, QRScannerActivity.class);
        startActivityForResult(scanIntent, requestCode);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == Activity.RESULT_OK && requestCode == 2) {
            inputField.setText(data.getStringExtra("extra_scan_result").trim());
            // Must follow the setText above: setText fires the watcher, which nulls rawResult, so
            // swapping these lines would lose the raw value. For example, scanned text P plus
            // "html?t=A1" leaves A1 in the field and the whole text in rawResult, so the barcode
            // encodes the whole text under the label ID:A1.
            rawResult = data.getStringExtra("raw_result");
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.iv_scan:
                if (requestPermissionIfNeeded(2, Manifest.permission.CAMERA)){
                    launchScanner(2);
                }
                break;
            case R.id.tv_nav_back:
                onBackPressed();
                break;
            case R.id.btn_confirm:
                if (printer.isConnected()) {
                    // A self-test print runs before every barcode. With an empty field and no
                    // rawResult, only the self-test prints.
                    printer.printSelfTest();
                    String id = inputField.getText().toString();
                    if (!TextUtils.isEmpty(rawResult)) {
                        printer.printLabeledBarcode(rawResult, "ID:" + id, 7, 3);
                    } else if (!TextUtils.isEmpty(inputField.getText())) {
                        printer.printLabeledBarcode(id, "ID:" + id, 7, 3);
                    }
                } else {
                    Toast.makeText(getApplicationContext(), R.string.ydy_print_pos_not_connect, Toast.LENGTH_SHORT).show();
                }
                break;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if(grantResults.length>0 && grantResults[0] == PackageManager.PERMISSION_GRANTED){
            // Code 2 is the only code requested here, so a granted camera goes straight to the
            // scanner; a denial does nothing.
            launchScanner(requestCode);
        }
    }

    @Override
    protected void onDestroy() {
        // Disconnects before the superclass teardown, matching the connect in onCreate.
        printer.disconnect(PrintQRActivity.this);
        super.onDestroy();
    }
}
