/*
 * Lets the user choose a temperature unit and stores it only when it differs from the stored
 * value, using 1 for the button with id sfRadioButton and 0 for any other button. onCreate loads
 * the user once and copies the stored unit into selectedUnit before setupUnitGroup installs the
 * listener and checks the matching option. A confirm click that changes the unit saves it,
 * finishes the other activities and starts a new settings screen.
 */
package com.galnenor.iot.lilly.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.galnenor.iot.lilly.IoTApplication;
import com.galnenor.iot.lilly.R;
import com.galnenor.iot.lilly.data_module.ModuleUser;

public class SelectUnitActivity extends BaseActivity implements View.OnClickListener {

    private final String tag = "SelectUnitActivity";

    private ModuleUser user;

    /**
     * Pending choice; it starts as the stored unit, so confirming without a change skips saving.
     */
    private int selectedUnit;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(2131492917);
        TextView back = findViewById(2131296992);
        TextView title = findViewById(2131296991);
        Button btn = findViewById(2131296356);

        back.setText(2131755347);
        title.setText(2131755434);

        user = IoTApplication.getUserInfo(this);
        selectedUnit = user.getTemperature_unit();

        setupUnitGroup();

        back.setOnClickListener(this);
        btn.setOnClickListener(this);
    }

    private void setupUnitGroup() {
        RadioGroup unitGroup = findViewById(2131296509);
        // The listener is set before the initial check below, so that check also runs it; for
        // example, stored unit 1 checks child 1, and if that child is sfRadioButton, selectedUnit
        // stays 1.
        unitGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                if (checkedId == R.id.sfRadioButton) {
                    selectedUnit = 1;
                } else {
                    selectedUnit = 0;
                }
            }
        });
        // the child index matches the stored unit value
        View selectedRadio = unitGroup.getChildAt(user.getTemperature_unit());
        // A stored unit beyond the child count gives null, which leaves no option checked while
        // selectedUnit keeps the stored value.
        if (selectedRadio != null) {
            unitGroup.check(selectedRadio.getId());
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case 2131296356:
                // Only a changed unit is saved and leads to the settings screen; in both cases
                // this screen then finishes.
                if (user.getTemperature_unit() != selectedUnit) {
                    user.setTemperature_unit(selectedUnit);
                    IoTApplication.saveUserInfo(this, user);
                    goToSettings();
                }
                finish();
                break;
            case 2131296992:
                finish();
                break;
        }
    }

    /**
     * Other activities are finished first, then SettingsActivity starts with hasChangeConfig set
     * to true.
     */
    private void goToSettings() {
        finishOtherActivities();
        Intent intent = new Intent(this, SettingsActivity.class);
        intent.putExtra("hasChangeConfig", true);
        startActivity(intent);
    }
}
