/*
 * Shows the installed app version, checks for an update on request and offers a hidden way into
 * the log screen. Tapping the upgrade row asks the data manager for the latest version. This
 * activity is both the success listener, where onResponse compares versions and may show an
 * upgrade dialog, and the error callback, where onError posts the message to a Handler that shows
 * it as a toast. Tapping the title five times in quick succession opens LogActivity.
 */
package com.galnenor.iot.lilly.activity;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.FragmentTransaction;

import com.galnenor.iot.lilly.IoTApplication;
import com.galnenor.iot.lilly.R;
import com.galnenor.iot.lilly.network.ErrorCallback;
import com.galnenor.iot.lilly.permission.StringUtils;
import com.galnenor.iot.lilly.widget.ConfirmDialog;

import com.android.volley.Response;
import com.android.volley.VolleyError;

import org.json.JSONObject;

public class AboutActivity extends BaseActivity implements View.OnClickListener,
        Response.Listener<JSONObject>, ErrorCallback {
    private final String tag = "AboutActivity";

    /**
     * Time of the previous tap on the title; zero means the tap sequence was just reset.
     */
    private long lastClickTime;
    private int  clickCount;
    /**
     * Largest gap allowed between two consecutive title taps before the count restarts.
     */
    private final int clickWindowMs = 3000;

    private Handler handler;
    private TextView backButton;
    private TextView logTrigger;
    private TextView titleText;
    private TextView upgradeText;
    private TextView versionText;
    private RelativeLayout upgradeLayout;

    /**
     * Shows the installed versionName prefixed with "v"; a failed lookup is only logged and leaves
     * the text unchanged.
     */
    private void showVersion() {
        try {
            PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(), PackageManager.GET_CONFIGURATIONS);
            versionText.setText("v" + packageInfo.versionName);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public void onResponse(JSONObject response) {
        try {
            Log.i(tag , "onResponse: " + response.toString());
            // getString throws when a key is missing; that lands in the catch below and leaves the
            // upgrade text unchanged.
            String isUpgradeMandatory = response.getString("is_upgrade_mandatory");
            String app_name = response.getString("app_name");
            String app_version = response.getString("app_version");

            String remoteVersion;
            int index;
            // The remote version is whatever follows the first "-", or the first space when there
            // is no dash, so "app-1.2.3" gives "1.2.3". With neither, indexOf returns -1 and the
            // whole string is kept.
            if(app_version.contains("-")) {
                index = app_version.indexOf("-");
            } else {
                index = app_version.indexOf(" ");
            }
            remoteVersion = app_version.substring(index+ 1);

            PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            String versionName = packageInfo.versionName;
            String localVersion;
            // The local name is cut after its first space in the same way, so "release 1.2.0"
            // gives "1.2.0"; without a space the whole name is used.
            index = versionName.indexOf(" ");
            localVersion = versionName.substring(index + 1);

            // The versions are compared part by part as numbers, so "1.10.0" is newer than "1.9.0".
            boolean hasNewVersion = !TextUtils.isEmpty(remoteVersion) && StringUtils.compareVersions(remoteVersion, localVersion) > 0;
            if (hasNewVersion) {//远程版本比本地版本新
                upgradeText.setText(getResources().getString(R.string.can_upgrade, app_version));

                final ConfirmDialog dialog = new ConfirmDialog();
                // Only the exact value "NO" makes the upgrade optional; any other value, including
                // an empty one, makes the dialog mandatory.
                if (!TextUtils.isEmpty(isUpgradeMandatory) && isUpgradeMandatory.equals("NO")) {
                    dialog.setMandatory(false);
                    dialog.setAutoDismiss(false);
                } else {
                    dialog.setMandatory(true);
                }
                dialog.setMessage(getResources().getString(R.string.go_on_upgrade));
                dialog.setConfirmText(getResources().getString(R.string.update_now));
                dialog.setConfirmListener(new View.OnClickListener() {//确定
                    @Override
                    public void onClick(View v) {
                        // Confirming opens the store, closes the dialog and then exits the app.
                        openAppStore();
                        dialog.dismiss();
                        exitApp();
                    }
                });
                dialog.setCancelListener(new View.OnClickListener() {//取消
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                    }
                });
                FragmentTransaction beginTransaction = getSupportFragmentManager().beginTransaction();
                beginTransaction.add(dialog, "upgrade");
                beginTransaction.commit();

            } else {
                upgradeText.setText(R.string.no_upgrade);
            }

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
        case R.id.back:
        {
            finish();
        }
        break;

        case R.id.upgrade:
            {
                // This activity serves as context, response listener and error callback, so the
                // result arrives in onResponse or onError.
                IoTApplication.getDataManager().checkVersion(this, getDeviceInfo(this), this, this);
            }
            break;

        case R.id.activity_name:
            {
                long nowTime = System.currentTimeMillis();

                // A tap that comes clickWindowMs or more after the previous one restarts the count
                // at zero; otherwise the count rises, and the very first tap counts as 1. Five
                // taps, each within 3 seconds of the last, reach 5; after a pause, the tap that
                // ended it counts as zero and five further taps are needed.
                if ((lastClickTime != 0) && ((nowTime - lastClickTime) >= clickWindowMs)) {
                    clickCount = 0;
                } else {
                    clickCount ++;
                }

                lastClickTime = nowTime;

                if(clickCount == 5) {
                    // The counter and timestamp are cleared before the log screen opens, so the
                    // next tap starts a new sequence counted from 1.
                    logTrigger.setEnabled(false);
                    lastClickTime = 0;
                    clickCount = 0;

                    Intent intent = new Intent(this, LogActivity.class);
                    startActivity(intent);
                    logTrigger.setEnabled(true);
                }
            }
            break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);

        backButton = findViewById(R.id.back);
        titleText = findViewById(R.id.activity_title);
        logTrigger = findViewById(R.id.activity_name);
        versionText = findViewById(R.id.product_name);

        upgradeText = findViewById(R.id.upgrade_desc);
        upgradeLayout = findViewById(R.id.upgrade);

        backButton.setText(R.string.button_back);
        titleText.setText(R.string.title_activity_about);
        backButton.setOnClickListener(this);
        logTrigger.setOnClickListener(this);
        upgradeLayout.setOnClickListener(this);

        showVersion();

        // Created on the main thread here; only what -1 is acted on, showing message.obj as a
        // toast, and other codes are ignored.
        handler = new Handler(new Handler.Callback() {
            @Override
            public boolean handleMessage(Message message) {
                switch (message.what) {
                    case -1:
                        Toast.makeText(getApplicationContext(), message.obj.toString(), Toast.LENGTH_SHORT).show();
                        break;
                    case 0:
                    case 1:
                    default:
                        break;
                }
                return true;
            }
        });
    }

    @Override
    public void onError(String marker, String message) {
        Log.e(tag, "onErrorResponse: tag= " + marker);
        Log.e(tag, "onErrorResponse: toastMsg= " + message);

        Message msg = new Message();
        msg.what = -1;
        msg.obj = message;
        handler.sendMessage(msg);
    }

    @Override
    public void onErrorResponse(VolleyError error) {

    }
}
