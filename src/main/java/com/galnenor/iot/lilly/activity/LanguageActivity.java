/*
 * Lets the user pick the app language from four radio buttons. onCreate checks the button that
 * matches the saved code. A new selection writes the code into the user record and saves it, then
 * applies the matching locale to the resources. It then calls finishOtherActivities, starts a
 * fresh SettingsActivity flagged hasChangeConfig and finishes itself.
 */
package com.galnenor.iot.lilly.activity;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.galnenor.iot.lilly.IoTApplication;
import com.galnenor.iot.lilly.R;
import com.galnenor.iot.lilly.data_module.ModuleUser;

import java.util.Locale;

public class LanguageActivity extends BaseActivity {
    private final String tag = "LanguageActivity";
    private ModuleUser user;

    /**
     * Uses the same code mapping as IoTApplication.setLocale; any other code keeps the current
     * locale, which the log line then reports.
     */
    private void changeLanguage(int tag_code) {
        Configuration configuration = getResources().getConfiguration();
        if (tag_code == 4) {
            configuration.locale = Locale.getDefault();
        } else if (tag_code == 1) {
            configuration.locale = Locale.CHINA;
        } else if (tag_code == 2) {
            configuration.locale = Locale.ENGLISH;
        } else if(tag_code == 3){
            configuration.locale = Locale.TAIWAN;
        }

        Log.i(tag, "changeLanguage: " + configuration.locale.getDisplayLanguage());
        getResources().updateConfiguration(configuration, getResources().getDisplayMetrics());

        IoTApplication.setLocale(this, tag_code);
        returnToSettings();
    }

    /**
     * The new SettingsActivity is created after the locale change, so it inflates its layout under
     * the new configuration, and it receives the hasChangeConfig extra set to true.
     */
    private void returnToSettings() {
        finishOtherActivities();
        Intent intent = new Intent(this, SettingsActivity.class);
        intent.putExtra("hasChangeConfig", true);
        startActivity(intent);
        finish();
    }

    @Override
    public void onBackPressed() {
        finish();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        Log.i(tag, "onConfigurationChanged: " + newConfig.locale.getDisplayLanguage());
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_language);

        TextView titleText = findViewById(R.id.activity_title);
        titleText.setText(R.string.language_config);

        TextView backButton = findViewById(R.id.back);
        backButton.setText(R.string.button_back);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        RadioButton autoButton = findViewById(R.id.auto);
        RadioButton chButton = findViewById(R.id.ch_cn);
        RadioButton enButton = findViewById(R.id.en);
        RadioButton twButton = findViewById(R.id.tw);

        RadioGroup group = findViewById(R.id.radio_group);
        user = IoTApplication.getUserInfo(this);
                // The saved button is checked before the listener is attached, so opening the
                // screen neither saves nor reapplies the language; a code outside 1 to 4 leaves no
                // button checked.
                if (4 == user.getLanguage()) {
                   autoButton.setChecked(true);
        } else if (1 == user.getLanguage()) {
            chButton.setChecked(true);
        } else if (2 == user.getLanguage()) {
            enButton.setChecked(true);
        } else if(3 == user.getLanguage()){
            twButton.setChecked(true);
        }

        group.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup radioGroup, int checkedId) {
                // Maps the chosen button back to its code; an unknown id keeps the previous code,
                // which is then saved and applied again.
                if(checkedId == R.id.auto) {
                    user.setLanguage(4);
                } else if(checkedId == R.id.ch_cn) {
                    user.setLanguage(1);
                } else if(checkedId == R.id.en) {
                    user.setLanguage(2);
                } else if(checkedId == R.id.tw) {
                    user.setLanguage(3);
                }

                // Saved first, since changeLanguage ends by finishing this activity and opening
                // SettingsActivity.
                IoTApplication.saveUserInfo(getApplicationContext(), user);
                changeLanguage(user.getLanguage());
            }
        });
    }
}
