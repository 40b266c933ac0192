/*
 * Lets the user pick a date and time and returns it as a Calendar in the extra_value result extra,
 * or RESULT_CANCELED with no data on back. The caller's extra_type selects the title and the
 * check. Mode 44 refuses times before the extra_REAL timestamp and asks for confirmation in a
 * dialog. Every other mode refuses times later than now and returns at once. The picker opens at
 * the current time.
 */
package com.galnenor.iot.lilly.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.galnenor.iot.lilly.widget.DateTimePicker;
import com.galnenor.iot.lilly.R;
import com.galnenor.iot.lilly.widget.ConfirmDialog;

import java.util.Calendar;
import java.util.Date;

public class SetTimeActivity extends BaseActivity implements View.OnClickListener {

    private final String logTag = "SetTimeActivity";

    private ConfirmDialog confirmDialog;
    private DateTimePicker timePicker;
    /**
     * Read from extra_type with a default of 1. Only 422, 43 and 44 change the title.
     */
    private int pickerMode;
    /**
     * Epoch milliseconds from extra_REAL, read only in mode 44. The value 0 disables the lower
     * bound.
     */
    private long realTime = 0;

    /**
     * The system back key and the left button both end here.
     */
    @Override
    public void onBackPressed() {
        setResult(RESULT_CANCELED, null);
        finish();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btn_right:
                // Declared final so the confirm listener can return this selection after the
                // dialog closes.
                final Calendar selectedTime = timePicker.getValue();
                // start-time mode: the time may not precede the real start and must be confirmed
                if (pickerMode == 44) {
                    Date realStartTime = new Date(realTime);
                    // Example: if extra_REAL is time T, picking one minute before T shows the
                    // toast and stays on the screen. Picking exactly T or later opens the dialog,
                    // because before is strict.
                    if (realTime != 0 && selectedTime.getTime().before(realStartTime)) {
                        Toast.makeText(this, R.string.start_time_must_be_later, Toast.LENGTH_SHORT).show();
                    } else {
                        // The dialog is created once and reused. Its listeners are replaced on
                        // each press so they capture the latest selection.
                        if (confirmDialog == null) {
                            confirmDialog = new ConfirmDialog();
                        }
                        confirmDialog.setCancelable(false);
                        confirmDialog.setCanceledOnTouchOutside(false);
                        confirmDialog.setTitle(getResources().getString(R.string.confirm_start_time));
                        confirmDialog.setConfirmText(getResources().getString(R.string.save));
                        confirmDialog.setConfirmListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                confirmDialog.dismiss();
                                Intent intent = new Intent();
                                intent.putExtra("extra_value", selectedTime);
                                setResult(RESULT_OK, intent);
                                finish();
                            }
                        });
                        confirmDialog.setCancelListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                confirmDialog.dismiss();
                            }
                        });
                        // The dialog is shown by adding it as a fragment, so the result is set
                        // only when the user presses save.
                        getSupportFragmentManager()
                                .beginTransaction()
                                .add(confirmDialog, "dialog")
                                .commit();
                    }
                } else if (selectedTime.getTime().after(new Date())) {
                    // Outside mode 44, any time later than the moment of pressing is refused.
                    Toast.makeText(getApplicationContext(), R.string.date_is_later_than_now, Toast.LENGTH_SHORT).show();
                } else {
                    Intent intent = new Intent();
                    // Calendar is Serializable, so it travels through the serializable putExtra
                    // overload.
                    intent.putExtra("extra_value", selectedTime);
                    setResult(RESULT_OK, intent);
                    finish();
                }
                break;
            case R.id.btn_left:
                onBackPressed();
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_set_time);

        pickerMode = getIntent().getIntExtra("extra_type", 1);

        TextView leftButton = findViewById(R.id.btn_left);
        TextView titleText = findViewById(R.id.txt_title);

        leftButton.setText(R.string.back);
        if (pickerMode == 422) {
            titleText.setText(R.string.extra_title);
        } else if (pickerMode == 43) {
            titleText.setText(R.string.set_time_text);
        } else if (pickerMode == 44) {
            titleText.setText(R.string.set_start_time_text);
            realTime = getIntent().getLongExtra("extra_REAL", 0);
        }

        timePicker = findViewById(R.id.picker_time);
        Button positiveButton = findViewById(R.id.btn_right);

        // The picker is seeded with the current time in every mode.
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(new Date());
        timePicker.setDateTime(calendar);

        leftButton.setOnClickListener(this);
        positiveButton.setOnClickListener(this);
    }
}
