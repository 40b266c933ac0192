/*
 * Collects a shipment number and four contact fields, then returns the filled-in order to the
 * activity that started this one. The number can be typed, scanned through QRScannerActivity, or
 * edited in ModifyInfoActivity. The contact fields are changed here only by ModifyInfoActivity
 * results. onClick launches each sub-screen with a request code, and onActivityResult uses the
 * same code to pick the view that receives the returned text. Every change to the number input
 * passes through the text watcher, which enables the submit button only while the input is
 * non-empty.
 */
package com.galnenor.iot.lilly.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.galnenor.iot.lilly.R;
import com.galnenor.iot.lilly.data_module.ModuleOrder;

public class SendAddShipmentActivity extends BaseActivity implements View.OnClickListener {

    private final String tag = "SenderFragment";
    private EditText numberInput;
    private TextView clientIdView;
    private TextView companyAddressView;
    private TextView contactIdView;
    private TextView contactNumberView;
    private Button submitButton;

    /**
     * Fires on every edit of the number input, including text set in code from scan or editor
     * results, because setText also notifies the watcher.
     */
    private TextWatcher textWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

        }

        @Override
        public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

        }

        @Override
        public void afterTextChanged(Editable editable) {
            // Receives the full current text after each edit, so clearing the field disables
            // submit again.
            updateSubmitButton(editable.toString());
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.add_order);

        //setup views
        TextView cancelView = findViewById(R.id.cancelView);
        TextView titleView = findViewById(R.id.titleView);
        numberInput = findViewById(R.id.numberInput);
        ImageView qrcodeView = findViewById(R.id.qrcodeView);
        ImageView editNumberView = findViewById(R.id.editorView);
        clientIdView = findViewById(R.id.client_id);
        companyAddressView = findViewById(R.id.company_address);
        contactIdView = findViewById(R.id.contact_id);
        contactNumberView = findViewById(R.id.contact_number);
        submitButton = findViewById(R.id.submit);
        //setup UI
        cancelView.setText(R.string.cancel);
        titleView.setText(R.string.add_shipment);
        // Registered before any result can arrive, so numbers filled in by onActivityResult also
        // toggle the submit button.
        numberInput.addTextChangedListener(textWatcher);
        //add events
        cancelView.setOnClickListener(this);
        editNumberView.setOnClickListener(this);
        qrcodeView.setOnClickListener(this);
        clientIdView.setOnClickListener(this);
        companyAddressView.setOnClickListener(this);
        contactIdView.setOnClickListener(this);
        contactNumberView.setOnClickListener(this);
        submitButton.setOnClickListener(this);
    }

    /**
     * Enables submit for any non-empty string, including whitespace-only text, because
     * TextUtils.isEmpty checks only for null or zero length.
     */
    private void updateSubmitButton(String number){
        if(!TextUtils.isEmpty(number)){
            submitButton.setEnabled(true);
        }else{
            submitButton.setEnabled(false);
        }
    }

    /**
     * Caps the number at 99 characters and builds the order from the input and the four text
     * views. It returns the order to the caller as the "order" extra with RESULT_OK and then
     * closes.
     */
    private void submitOrder(String number){
        // Example: a 120-character number keeps characters 0 to 98 and shows the limit message
        // with 99 filled in. A number of exactly 99 characters passes unchanged and shows no
        // message.
        if(number.length() > 99){
            number = number.substring(0, 99);
            Toast.makeText(getApplicationContext(), getResources().getString(R.string.err_reach_limit, 99), Toast.LENGTH_SHORT).show();
        }
        ModuleOrder order = new ModuleOrder();
        // Operate and commit state are fixed to 1 and 0 for every order created here.
        order.setOperate(1);
        order.setCommit_state(0);
        order.setNumber(number);
        order.setClient_id(clientIdView.getText().toString());
        order.setCompany_address(companyAddressView.getText().toString());
        order.setContact_id(contactIdView.getText().toString());
        order.setContact_number(contactNumberView.getText().toString());

        // The caller reads this intent in its own onActivityResult; finish() right after setResult
        // makes RESULT_OK the value delivered.
        Intent returnIntent = new Intent();
        returnIntent.putExtra("order", order);
        setResult(RESULT_OK, returnIntent);
        finish();
    }

    // only request code 3 opens the scanner
    private void openScanner(int requestCode){
        Intent intent = null;
        switch(requestCode){
            case 3: {
                intent = new Intent(SendAddShipmentActivity.this, QRScannerActivity.class);
                // The scanner gets scan_type 1, and its result comes back under the same request
                // code, 3.
                intent.putExtra("scan_type", 1);
                startActivityForResult(intent, requestCode);
                break;
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled or failed sub-screen leaves every field unchanged.
        if(resultCode != RESULT_OK){
            return;
        }
        switch(requestCode){
            // QR scan result
            case 3: {
                // Scanned text is trimmed, so leading or trailing whitespace in the code never
                // reaches the number.
                String result = data.getStringExtra("extra_scan_result").trim();
                numberInput.setText(result);
                // Simulates the keyboard Done action on the input, as if the user had confirmed
                // the value by hand.
                numberInput.onEditorAction(EditorInfo.IME_ACTION_DONE);
                break;
            }
            // Codes 51 to 55 come from the ModifyInfoActivity launches in onClick, and each
            // returns its text under "content". Code 51 goes to the number input and each other
            // code to one text view.
            case 51:{
                String result = data.getStringExtra("content").trim();
                numberInput.setText(result);
                numberInput.onEditorAction(EditorInfo.IME_ACTION_DONE);
                break;
            }
            case 52:{
                String result = data.getStringExtra("content").trim();
                clientIdView.setText(result);
                break;
            }
            case 53:{
                String result = data.getStringExtra("content").trim();
                contactIdView.setText(result);
                break;
            }
            // Code 54 belongs to the company address, not to the next field in order. It must stay
            // paired with the code launched for that view in onClick, as must 52 client id, 53
            // contact id and 55 contact number.
            case 54:{
                String result = data.getStringExtra("content").trim();
                companyAddressView.setText(result);
                break;
            }
            case 55:{
                String result = data.getStringExtra("content").trim();
                contactNumberView.setText(result);
                break;
            }
        }
    }

    @Override
    public void onClick(View view) {
        switch(view.getId()){
            case R.id.cancelView: finish(); break;
            case R.id.qrcodeView:
                // The scanner opens from this click only when requestPermissionIfNeeded returns
                // true.
                if(requestPermissionIfNeeded(3, "android.permission.CAMERA")) {
                    openScanner(3);
                }
                break;
            case R.id.editorView: {
                //open editor pane
                Intent intent = new Intent(SendAddShipmentActivity.this, ModifyInfoActivity.class);
                // The current text goes in as "content" so the editor starts from it. modify_type
                // equals the request code, 51, which routes the edited value back into
                // numberInput.
                intent.putExtra("content", numberInput.getText().toString());
                intent.putExtra("modify_type", 51);
                startActivityForResult(intent, 51);
                break;
            }
            case R.id.client_id: {
                Intent intent = new Intent(SendAddShipmentActivity.this, ModifyInfoActivity.class);
                intent.putExtra("content", clientIdView.getText().toString());
                intent.putExtra("modify_type", 52);
                startActivityForResult(intent, 52);
                break;
            }
            // Request code 54 here must match the case that writes companyAddressView in
            // onActivityResult.
            case R.id.company_address: {
                Intent intent = new Intent(SendAddShipmentActivity.this, ModifyInfoActivity.class);
                intent.putExtra("content", companyAddressView.getText().toString());
                intent.putExtra("modify_type", 54);
                startActivityForResult(intent, 54);
                break;
            }
            case R.id.contact_id: {
                Intent intent = new Intent(SendAddShipmentActivity.this, ModifyInfoActivity.class);
                intent.putExtra("content", contactIdView.getText().toString());
                intent.putExtra("modify_type", 53);
                startActivityForResult(intent, 53);
                break;
            }
            case R.id.contact_number: {
                Intent intent = new Intent(SendAddShipmentActivity.this, ModifyInfoActivity.class);
                intent.putExtra("content", contactNumberView.getText().toString());
                intent.putExtra("modify_type", 55);
                startActivityForResult(intent, 55);
                break;
            }
            case R.id.submit:{
                // Takes the number as currently shown. submitOrder does no emptiness check of its
                // own.
                submitOrder(numberInput.getText().toString());
                break;
            }
            case R.id.scannerView:{
                //open qrcode recognize pane
                if(requestPermissionIfNeeded(4, "android.permission.CAMERA")) {
                    openScanner(4);
                }
                break;
            }
        }
    }
}
