/*
 * Confirms a successful bind: "extra_type" 1 shows the MMC text, and 2 shows the monitor text. The
 * action button starts the next step and forwards that step's success to the caller: a QR scan
 * with scan_type 3 for type 1, or SetTimeActivity for type 2. The set-time result returns as 45
 * and the scanner result as RESULT_OK. Back and the primary button return 55.
 */
package com.galnenor.iot.lilly.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.galnenor.iot.lilly.R;

public class ResetBindSuccessActivity extends BaseActivity implements View.OnClickListener{

    private TextView titleView;
    private TextView descriptionView;
    private Button primaryButton, actionButton;

    /**
     * Defaults to 1. Any value other than 1 or 2 leaves the layout's texts in place and makes the
     * action button do nothing.
     */
    private int resultType;
    private boolean needOther;
    private TextView backView;

    /**
     * Must run after initViews, because it writes to the views found there.
     */
    private void configureContent() {
        resultType = getIntent().getIntExtra("extra_type",1);
        needOther = getIntent().getBooleanExtra("need_other",false);
        if (resultType == 1) {
            titleView.setText(R.string.mmc_bind_sucess);
            actionButton.setText(R.string.continue_bind_button);
            descriptionView.setText(R.string.set_mmc_time_description);
        } else if (resultType == 2) {
            titleView.setText(R.string.monitor_bind_sucess);
            actionButton.setText(R.string.continue_bind_button_other);
            descriptionView.setText(R.string.set_monitor_time_description);
        }
        // When "need_other" is true, the action button is hidden and only the primary and back
        // buttons remain.
        if (needOther) {
            //continue button
            actionButton.setVisibility(View.GONE);
        } else {
            //continue button
            actionButton.setVisibility(View.VISIBLE);
        }
    }

    private void initViews() {
        backView = findViewById(R.id.leftView);
        backView.setOnClickListener(this);
        descriptionView = findViewById(R.id.rightView);
        titleView = findViewById(R.id.titleView);
        primaryButton = findViewById(R.id.primaryButton);
        primaryButton.setOnClickListener(this);
        actionButton = findViewById(R.id.actionButton);
        actionButton.setOnClickListener(this);
        backView.setVisibility(View.VISIBLE);
        backView.setText(R.string.back);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_reset_bind_success);

        initViews();
        configureContent();

    }

    /**
     * Only successful results are forwarded, along with their data. A cancelled set-time or scan
     * leaves this screen open.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 44 && resultCode == RESULT_OK) { //finish
            setResult(45, data);
            finish();
        } else if (requestCode == 2 && resultCode == RESULT_OK) { //CONTINUE BIND
            setResult(RESULT_OK, data);
            finish();
        }
    }

    @Override
    public void onBackPressed() {
        // The result is set before super.onBackPressed so the caller receives 55.
        setResult(55);
        super.onBackPressed();
        finish();
    }

    /**
     * Back and the primary button both return 55. The action button opens the next step under
     * request code 44 or 2, which onActivityResult matches.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.leftView:
                setResult(55);
                finish();
                break;
            case R.id.primaryButton:
                setResult(55);
                finish();
                break;
            case R.id.actionButton:
                if (resultType == 2) {
                    Intent intent = new Intent(this, SetTimeActivity.class);
                    intent.putExtra("extra_type",44);
                    intent.putExtra("extra_REAL",123456);
                    //set time
                    startActivityForResult(intent, 44);
                } else if (resultType == 1) {
                    Intent intent = new Intent(this, QRScannerActivity.class);
                    // Requests a scan with scan_type 3, and the outcome returns under request code
                    // 2.
                    intent.putExtra("scan_type",3);
                    //start bind monitor
                    startActivityForResult(intent, 2);
                }
                break;
        }
    }

}
