/*
 * Shows a confirmation screen after a report email has been sent, whose cancel text and done
 * button both simply close it.
 */
package com.galnenor.iot.lilly.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.galnenor.iot.lilly.R;

public class SendEmailSuccessActivity extends BaseActivity implements View.OnClickListener {


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.airway_bill_success);
        //titlebar
        TextView cancelView = findViewById(R.id.cancelView);
        TextView titleView = findViewById(R.id.titleView);
        Button doneButton = findViewById(R.id.done_button);
        //set ui
        cancelView.setText(R.string.cancel);
        titleView.setText(R.string.email);
        //set listener
        cancelView.setOnClickListener(this);
        doneButton.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        switch(view.getId()){
            // Both ids share one finish(), returning to whatever is below on the stack, since the
            // sending form has already finished itself.
            case R.id.cancelView :
            case R.id.done_button :{
                finish();
                break;
            }
        }
    }
}
