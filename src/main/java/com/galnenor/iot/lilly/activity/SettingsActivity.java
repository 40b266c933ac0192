/*
 * Shows the settings menu: user, role, language, temperature unit, local record count, a second
 * count and app version, with most rows opening their own screen. User fields are reread in
 * onResume, so changes made on the child screens appear on return. The two counts are queried from
 * OrderDatabase on a DelayedThreadPool worker and posted back through a Handler, which only then
 * attaches the click listeners for those rows. onResume also starts CommitService each time. When
 * the screen is launched with hasChangeConfig, back goes to the role's main screen instead of the
 * previous one.
 */
package com.galnenor.iot.lilly.activity;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.galnenor.iot.lilly.IoTApplication;
import com.galnenor.iot.lilly.R;
import com.galnenor.iot.lilly.database.OrderDatabase;
import com.galnenor.iot.lilly.data_module.ModuleUser;
import com.galnenor.iot.lilly.permission.DelayedThreadPool;
import com.galnenor.iot.lilly.permission.Prefs;
import com.galnenor.iot.lilly.service.CommitService;

public class SettingsActivity extends BaseActivity implements View.OnClickListener {

    private final String logTag = "SettingActivity";

    private OrderDatabase orderDatabase;
    private DelayedThreadPool executor;
    private Handler handler;
    private ModuleUser user;
    private FrameLayout localRecordLayout, resetStartTimeLayout;
    private TextView usernameText;
    private LinearLayout roleLayout;
    private TextView roleText;
    private TextView languageText;
    private TextView tempUnitText;
    private TextView recordCountText;
    private TextView cacheSizeText;
    private TextView versionText;
    /**
     * Set from the hasChangeConfig extra; it switches onBackPressed to launching the role's main
     * screen.
     */
    private boolean fromConfigChange;

    /**
     * Counts records off the main thread, then sets the text and the row's click listener on the
     * main thread through handler. The row cannot be clicked until the first count arrives.
     */
    private void loadRecordCount() {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                final long count = orderDatabase.getRecordCount();
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        recordCountText.setText(
                                getResources().getString(R.string.record_count_text, count));

                        localRecordLayout.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                Intent recordIntent = new Intent(getApplicationContext(), LocalRecordActivity.class);
                                startActivity(recordIntent);
                            }
                        });
                    }
                });
            }
        });
    }

    /**
     * Shows the stored restart count and falls back to the database cache size when Prefs returns
     * -1. Example: a cache size of 12 with a stored value of -1 shows 12, while a stored value of
     * 3 shows 3 whatever the size. The long size is narrowed to int by the cast.
     */
    private void loadCacheSize() {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                long size = orderDatabase.getCacheSize();
                int restartCount = Prefs.getRestartCount(SettingsActivity.this);
                if (restartCount == -1) restartCount = (int)size;
                final int finalRestartCount = restartCount;
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Uses the same record_count_text format string as the record row.
                        cacheSizeText.setText(
                                getResources().getString(R.string.record_count_text, finalRestartCount));
                        resetStartTimeLayout.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                Intent resetStartTimeIntent = new Intent(getApplicationContext(), ResetStartTimeActivity.class);
                                startActivity(resetStartTimeIntent);
                            }
                        });
                    }
                });
            }
        });
    }

    private void showAppVersion() {
        try {
            // Shows versionName prefixed with V, for example V1.0 for versionName 1.0. If the
            // lookup fails, the text stays as the layout set it.
            PackageInfo info = getPackageManager().getPackageInfo(getPackageName(), PackageManager.GET_CONFIGURATIONS);
            versionText.setText("V" + info.versionName);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }

    private void startCommitService() {
        Intent intent = new Intent(this.getApplicationContext(), CommitService.class);
        startService(intent);
    }

    @Override
    public void onBackPressed() {
        // Launches the role's main screen and finishes this one, instead of returning to whatever
        // opened settings.
        if (fromConfigChange) {
            // role 1 is the sender
            if (user.getUser_role() == 1) {
                startActivity(new Intent(this, SendMultipleActivity.class));
            } else {
                startActivity(new Intent(this, ReceiverActivityDefault.class));
            }
            finish();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btn_left:
                onBackPressed();
                break;
            case R.id.item_user_info:
                startActivity(new Intent(this, UserInfoActivity.class));
                break;
            case R.id.item_select_role:
                Intent roleIntent = new Intent(this, SelectRoleActivity.class);
                roleIntent.putExtra("com.galnenor.iot.pro.EXTRA_SET_USER_ROLE", true);
                startActivity(roleIntent);
                break;
            case R.id.item_language:
                startActivity(new Intent(this, LanguageActivity.class));
                break;
            case R.id.item_select_unit:
                startActivity(new Intent(this, SelectUnitActivity.class));
                break;
            case R.id.item_print_qrcode:
                startActivity(new Intent(this, PrintQRActivity.class));
                break;
            case R.id.item_about:
                startActivity(new Intent(this, AboutActivity.class));
                break;
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        fromConfigChange = getIntent().getBooleanExtra("hasChangeConfig", false);
        setContentView(R.layout.activity_settings);

        TextView leftButton = findViewById(R.id.btn_left);
        TextView titleText = findViewById(R.id.txt_title);
        FrameLayout layoutUserInfo = findViewById(R.id.item_user_info);
        usernameText = findViewById(R.id.txt_username);
        roleLayout = findViewById(R.id.item_select_role);
        roleText = findViewById(R.id.txt_role);
        FrameLayout printQrLayout = findViewById(R.id.item_print_qrcode);
        FrameLayout languageLayout = findViewById(R.id.item_language);
        languageText = findViewById(R.id.txt_language);
        recordCountText = findViewById(R.id.txt_record_count);
        versionText = findViewById(R.id.txt_version);
        localRecordLayout = findViewById(R.id.item_record);
        FrameLayout unitLayout = findViewById(R.id.item_select_unit);
        tempUnitText = findViewById(R.id.txt_temp_unit);
        resetStartTimeLayout = findViewById(R.id.item_reset_start_time);
        cacheSizeText = findViewById(R.id.txt_cache_size);
        FrameLayout layoutAbout = findViewById(R.id.item_about);

        leftButton.setText(R.string.back);
        titleText.setText(R.string.settings);

        leftButton.setOnClickListener(this);
        layoutUserInfo.setOnClickListener(this);
        unitLayout.setOnClickListener(this);
        printQrLayout.setOnClickListener(this);
        languageLayout.setOnClickListener(this);
        roleLayout.setOnClickListener(this);

        showAppVersion();

        layoutAbout.setOnClickListener(this);

        // Created on the main thread, so runnables posted from the worker run on the UI thread.
        // The handler, executor and database must exist before onResume calls the loaders, and
        // onCreate always runs first.
        handler = new Handler();
        executor = new DelayedThreadPool();
        orderDatabase = OrderDatabase.getInstance(this.getApplicationContext());
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reread on every resume so changes from the role, unit and language screens show when the
        // user returns.
        user = IoTApplication.getUserInfo(this);
        // Role 2 shows the receive label, and any other value shows the deliver label. Unit 1
        // shows Fahrenheit, and any other value shows Celsius.
        roleText.setText(user.getUser_role() == 2 ? R.string.user_role_receive : R.string.user_role_deliver);
        tempUnitText.setText(user.getTemperature_unit() == 1 ? R.string.temperature_unit_fahrenheit : R.string.temperature_unit_celsius);
        roleLayout.setVisibility(View.VISIBLE);
        usernameText.setText(user.getUsername());
        // Language codes 1 to 4 map to labels. Any other value leaves the text unchanged.
        if (user.getLanguage() == 4) {
            languageText.setText(R.string.language_auto);
        } else if (user.getLanguage() == 1) {
            languageText.setText(R.string.language_zh_cn);
        } else if (user.getLanguage() == 2) {
            languageText.setText(R.string.language_en_us);
        } else if (user.getLanguage() == 3) {
            languageText.setText(R.string.language_zh_tw);
        }
        loadRecordCount();
        loadCacheSize();
        // Runs on every resume; while the service is already running, each further startService
        // call is delivered to that same instance.
        startCommitService();
    }
}
