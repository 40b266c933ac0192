/*
 * Shows a full-screen splash for four seconds while two server replies may come in, then opens the
 * next screen and finishes itself. The version reply can replace the timed step with an upgrade
 * dialog. The account reply sets needLogin, which the timed navigateRunnable reads to choose
 * login, a role screen or role selection. Both replies share onResponse and are told apart by
 * their "tag" value. Failures of the account check pass through handler so that their text appears
 * as a toast.
 */
package com.galnenor.iot.lilly.activity;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;
import android.widget.Toast;

import androidx.fragment.app.FragmentTransaction;

import com.galnenor.iot.lilly.IoTApplication;
import com.galnenor.iot.lilly.R;
import com.galnenor.iot.lilly.data_module.ModuleUser;
import com.galnenor.iot.lilly.network.ErrorCallback;
import com.galnenor.iot.lilly.permission.StringUtils;
import com.galnenor.iot.lilly.widget.ConfirmDialog;

import com.android.volley.Response;
import com.android.volley.VolleyError;

import org.json.JSONObject;

/**
 * Splash screen. It starts a version check and, for a saved user whose isIs_show() is false, an
 * account check tagged "311". After splashDelay it routes on needLogin and the user's role and
 * right. Responses arrive in onResponse(JSONObject) and onError.
 */
public class LaunchActivity extends BaseActivity implements Response.Listener<JSONObject>, ErrorCallback {

    private final String tag = LaunchActivity.class.getSimpleName();
    /**
     * Milliseconds before navigateRunnable runs. Routing reads needLogin only at that moment, so
     * an account reply that comes after 4000 ms leaves the route at login.
     */
    private final int splashDelay = 4000;
    private Handler handler;
    /**
     * Stays true unless the account check answers with result 200 in time. With no saved user, or
     * one whose isIs_show() is true, no check is sent, so the timed route always picks
     * LoginActivity.
     */
    private boolean needLogin = true;
    private ModuleUser user;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before setContentView, because the window's features are fixed once content is
        // added.
        requestWindowFeature(android.view.Window.FEATURE_NO_TITLE);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_launch);

        // Created on the main thread, so messages sent from onError are handled there. Only what
        // 311 is acted on, and it shows msg.obj as a toast.
        handler = new Handler(new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                if (msg.what == 311) {
                    Toast.makeText(getApplicationContext(), msg.obj.toString(), Toast.LENGTH_SHORT).show();
                }
                return true;
            }
        });

        // The version check runs first. Its reply is told apart in onResponse() because its "tag"
        // is not "311".
        IoTApplication.getDataManager().checkVersion(this,getDeviceInfo(this),this,this);

        user = IoTApplication.getUserInfo(getApplication());
        if (user != null) {
            if (!user.isIs_show()) {
                IoTApplication.getDataManager().get(this, "account/check/", "311", user.getUser_cookie(), this, this);
            }
        }
        handler.postDelayed(navigateRunnable, splashDelay);
    }

    @Override
    public void onResponse(JSONObject response) {
        if (response == null) {
            return;
        }
        try {
            if (response.getString("tag").equals("311"))
            {
                // A missing or non-numeric result throws and is caught below, which leaves
                // needLogin as it was.
                int result = Integer.parseInt(response.getString("result"));
                if (result == 200)
                    needLogin = false;
                else
                    needLogin = true;
            } else {
                String isUpgradeMandatory = response.getString("is_upgrade_mandatory");
                // The value is not kept, but getString throws when a key is missing, so a reply
                // without app_name ends the version handling in the catch block.
                response.getString("app_name");
                String appVersion = response.getString("app_version");
                // Keeps the text after the first '-' if there is one, otherwise after the first
                // space. With neither, indexOf gives -1 and the whole string is kept; for example
                // "v 2.4.0" gives "2.4.0".
                String LatestVerName = appVersion.substring(appVersion.indexOf((appVersion.contains("-") ? "-" : " ")) + 1);
                PackageManager pm = getPackageManager();
                PackageInfo packageInfo = pm.getPackageInfo(getPackageName(), 0);
                String verName = packageInfo.versionName;
                String AppVerName = verName.substring(verName.indexOf(" ") + 1);
                // Compared part by part as numbers: "2.10.0" is newer than "2.9.0".
                if (!TextUtils.isEmpty(LatestVerName) && StringUtils.compareVersions(LatestVerName, AppVerName) > 0) {
                    // Cancels the pending navigateRunnable and any queued toast, so the splash
                    // waits for the user's choice in the dialog.
                    handler.removeCallbacksAndMessages(null);
                    final ConfirmDialog dialog = new ConfirmDialog();
                    // Only the exact value "NO" makes the dialog optional. An empty value or any
                    // other value makes it mandatory.
                    if (!TextUtils.isEmpty(isUpgradeMandatory) && isUpgradeMandatory.equals("NO")) {
                        dialog.setMandatory(false);
                        dialog.setShowProgress(false);
                    } else {
                        dialog.setMandatory(true);
                    }
                    dialog.setTitle(getResources().getString(R.string.update_title));
                    dialog.setMessage(getResources().getString(R.string.has_new_version));
                    dialog.setConfirmListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            openAppStore();
                            dialog.dismiss();
                            exitApp();
                        }
                    });
                    dialog.setCancelListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Declining resumes the normal route after 500 ms instead of the full
                            // delay.
                            handler.postDelayed(navigateRunnable, 500);
                            dialog.dismiss();
                        }
                    });

                    FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
                    ft.add(dialog, "upgrade");
                    ft.commit();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A splash left early (back) opens no screen once its delay is over.
        handler.removeCallbacksAndMessages(null);
    }

    @Override
    public void onErrorResponse(VolleyError error) {}

    @Override
    public void onError(String requestTag, String error) {
        // failures of the version check are not shown
        if (requestTag == null || requestTag.contains("http://update.example/download/app/android/iot/check_version_pro.php?")) {
            return;
        }
        Message errMsg = new Message();
        // The request tag becomes the message code, so the account check's "311" reaches the toast
        // branch of handler, with the error text as msg.obj.
        errMsg.what = Integer.parseInt(requestTag);
        errMsg.obj = error;
        handler.sendMessage(errMsg);
    }

    private Runnable navigateRunnable = new Runnable() {
            @Override
            public void run() {
                // The order of the tests matters. A user with right 2 reaches role selection
                // before the role 0 test. Role 2 with right 1, or role 1 with right 0, falls
                // through to the last branch. For example, role 2 with right 0 opens
                // ReceiverActivityDefault, and role 0 with right 1 opens LoginActivity.
                if (needLogin) {
                    startActivity(new Intent(getApplicationContext(), LoginActivity.class));
                } else if (user != null) {
                    if (user.getUser_role() == 2 && user.getUser_right() != 1) {
                        Intent intent = new Intent(getApplicationContext(), ReceiverActivityDefault.class);
                        startActivity(intent);
                    } else if (user.getUser_role() == 1 && user.getUser_right() != 0) {
                        Intent intent = new Intent(getApplicationContext(), SendMultipleActivity.class);
                        startActivity(intent);
                    } else if (user.getUser_right() == 2) {
                        Intent intent = new Intent(getApplicationContext(), SelectRoleActivity.class);
                        startActivity(intent);
                    } else if (user.getUser_role() == 0) {
                        startActivity(new Intent(getApplicationContext(), LoginActivity.class));
                    } else if (user.getUser_role() == 3) {
                        Intent intent = new Intent(getApplicationContext(), SelectRoleActivity.class);
                        startActivity(intent);
                    } else {
                        startActivity(new Intent(getApplicationContext(), SelectRoleActivity.class));

                    }
                } else {
                    startActivity(new Intent(getApplicationContext(), SelectRoleActivity.class));
                }
                // Finishing takes the splash off the back stack, so pressing back on the next
                // screen does not return here.
                finish();
            }
    };
}
