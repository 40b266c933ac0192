/*
 * Serves as the common parent of the app's screens. Every subclass is held in portrait, registered
 * in the shared ActivityStack from onCreate to onDestroy, and reported to MobclickAgent on each
 * pause and resume. It also gets empty ResultCallback handlers it can override. Helpers let
 * subclasses request a runtime permission, finish the registered activities, build a device
 * description string and open the app's store page. Subclasses must call through to super in
 * onCreate, onDestroy, onPause and onResume so the stack and analytics calls stay paired.
 */
package com.galnenor.iot.lilly.activity;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.umeng.analytics.MobclickAgent;
import com.galnenor.iot.lilly.ResultCallback;
import com.galnenor.iot.lilly.permission.ActivityStack;

import java.util.List;

public abstract class BaseActivity extends AppCompatActivity implements ResultCallback {

    private final String TAG = "BaseActivity";

    /**
     * Returns true when the permission is already held or the platform is below Android M, where
     * there is no runtime check. Otherwise it starts the request under request_code and returns
     * false, so the caller must wait for the permission result before going on.
     */
    protected boolean requestPermissionIfNeeded(int request_code, String permission) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                // Coarse location is asked for together with fine location in the same request.
                if (permission.equals(Manifest.permission.ACCESS_COARSE_LOCATION)) {
                    requestPermissions(new String[] {
                            permission, Manifest.permission.ACCESS_FINE_LOCATION
                    }, request_code);
                } else {
                    requestPermissions(new String[] { permission }, request_code);
                }
                return false;
            }
        }
        return true;
    }

    protected void exitApp() {
        ActivityStack.getInstance().finishAll();
    }

    /**
     * Builds a query-string style summary such as
     * PhoneModel=X&SDKVersion=30&AndroidVersion=11&AppVersion=1.0, then strips every space, so a
     * model named "A B" becomes AB. Returns an empty string if the package lookup throws.
     */
    protected String getDeviceInfo(Context context) {
        try {
            String phoneModel = Build.MODEL;// 手机型号
            int sdkVersion = Build.VERSION.SDK_INT;// SDK版本
            String androidVersion = Build.VERSION.RELEASE;// Android版本
            PackageManager packageManager = context.getPackageManager();
            PackageInfo packageInfo = packageManager.getPackageInfo(getPackageName(), 0);
            String appVersion = packageInfo.versionName;
            String telInfo = "PhoneModel=" + phoneModel
                    + "&SDKVersion=" + sdkVersion
                    + "&AndroidVersion=" + androidVersion
                    + "&AppVersion=" + appVersion;
            return telInfo.replaceAll(" ", "");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * Hands this activity to ActivityStack so the stack can finish the registered activities other
     * than the home one.
     */
    protected void finishOtherActivities() {
        ActivityStack.getInstance().finishAllExceptHome(this);
    }

    protected void openAppStore() {
        try {
            Uri uri;
            PackageManager pm = getPackageManager();
            PackageInfo info = pm.getPackageInfo(getPackageName(), 0);
            String url = String.format("market://woyou.market/appDetail?packageName=%s", info.packageName);
            uri = Uri.parse(url);
            Intent launchIntent = new Intent(Intent.ACTION_VIEW, uri);
            launchIntent.addCategory(Intent.CATEGORY_DEFAULT);
            // Launches only when at least one activity resolves the market URI, so a device with
            // no handler does nothing instead of throwing ActivityNotFoundException.
            List activities = pm.queryIntentActivities(launchIntent, PackageManager.MATCH_DEFAULT_ONLY);
            boolean isIntentSafe = activities.size() > 0;
            if (isIntentSafe) {
                startActivity(launchIntent);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        // Paired with remove in onDestroy, so ActivityStack holds exactly the live
        // activities that exitApp finishes.
        ActivityStack.getInstance().add(this);
    }

    @Override
    protected void onDestroy() {
        // Unregisters before the framework teardown so the stack drops this activity as soon as
        // destruction begins.
        ActivityStack.getInstance().remove(this);
        super.onDestroy();
    }

    /**
     * No-op ResultCallback defaults; subclasses override only the callbacks they use.
     */
    @Override
    public void onReceiveResult(int resultCode, Bundle resultData) {

    }

    @Override
    public void onProgress(int progress, Bundle resultData) {

    }

    @Override
    public void onStatus(int status, Bundle resultData) {

    }

    @Override
    protected void onPause() {
        super.onPause();
        // Paired with the onResume report below, so analytics sees each interval in which a screen
        // is in the foreground.
        MobclickAgent.onPause(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        MobclickAgent.onResume(this);
    }
}
