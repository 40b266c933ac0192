/*
 * Lets the user rename the gateway. Confirm sends the typed name and the gateway MAC to
 * current/update/gateway/ under tag 3015 and shows a progress dialog. onResponse hides it and, on
 * result 200, stores the name in the cached ModuleMonitor, saves it through IoTApplication and
 * closes the screen. An empty name only shows a toast, and back closes the screen without saving.
 */
package com.galnenor.iot.lilly.gateway;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.galnenor.iot.lilly.IoTApplication;
import com.galnenor.iot.lilly.R;
import com.galnenor.iot.lilly.activity.BaseActivity;
import com.galnenor.iot.lilly.data_module.ModuleMonitor;
import com.galnenor.iot.lilly.network.ErrorCallback;
import com.galnenor.iot.lilly.network.VolleyRequestUtil;
import com.galnenor.iot.lilly.permission.LogUtils;
import com.galnenor.iot.lilly.permission.ToastUtils;
import com.galnenor.iot.lilly.widget.ConfirmDialog;

import com.android.volley.Response;
import com.android.volley.VolleyError;

import org.json.JSONException;
import org.json.JSONObject;

public class GatewayNameSettingActivity extends BaseActivity implements View.OnClickListener, ErrorCallback, Response.Listener<JSONObject> {
    private final String TAG ="GatewayNameSettingActivity";
    private TextView backView;
    private TextView subtitleView;
    private EditText nameInput;
    private Button confirmButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(2131492897);
        backView = findViewById(R.id.tv_back);
        backView.setText(2131755347);
        backView.setOnClickListener(this);
        subtitleView = findViewById(R.id.tv_subtitle);
        subtitleView.setText(2131755144);
        confirmButton = findViewById(R.id.btn_confirm);
        confirmButton.setOnClickListener(this);
        // onResponse reads this field again on success, so the saved name is the text present when
        // the response arrives.
        nameInput = findViewById(R.id.gateway_name);
    }
    /**
     * Created on first use and reused for every later request.
     */
    private ConfirmDialog loadingDialog;
    private void hideLoadingDialog() {
        // Dismissal is posted to the UI thread, and the isAdded check skips a dialog that is not
        // currently shown.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (loadingDialog != null) {
                    if (loadingDialog.isAdded()) loadingDialog.dismiss();
                }
            }
        });
    }
    private void showLoadingDialog(String msg) {
        if (loadingDialog == null) {
            loadingDialog = new ConfirmDialog();
        }
        // Reconfigured on every call as a spinner with no buttons, shown under the fragment tag
        // "doing".
        loadingDialog.setShowProgress(true);
        loadingDialog.setShowButtons(false);
        loadingDialog.setMessage(msg);
        loadingDialog.show(getSupportFragmentManager(), "doing");
    }

    @Override
    public void onErrorResponse(VolleyError error) {

    }

    @Override
    public void onError(String tag, String message) {

    }

    @Override
    public void onClick(View view) {
        // Views are told apart by id; any other id does nothing.
        int id = view.getId();
        if (id == R.id.btn_confirm) {
            submitGatewayName();
        } else if (id == R.id.tv_back) {
            finish();
        }
    }

    private void submitGatewayName() {
        try {
            // Only an empty string is rejected; a name of spaces passes and is sent as typed.
            String newName = String.valueOf(nameInput.getText());
            if (!TextUtils.isEmpty(newName)) {
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("name", newName);
                jsonObject.put("mac", IoTApplication.getMonitorInfo(GatewayNameSettingActivity.this).getGeteWay_mac());
                // The dialog is shown before the request goes out. onResponse hides it for every
                // response, null included.
                showLoadingDialog("");
                String userCookie = IoTApplication.getUserInfo(this).getUser_cookie();
                VolleyRequestUtil.getInstance().postWithTag(this, "current/update/gateway/", 3015,userCookie,jsonObject, GatewayNameSettingActivity.this, this);
            } else {
                // Nothing is sent and no dialog is shown for an empty name.
                ToastUtils.showShortToastText(getResources().getString(2131755128));
            }
        } catch (JSONException e) {
            // Every put runs before showLoadingDialog, so a failure here leaves no dialog open and
            // no request sent.
            LogUtils.logDeviceDebug("设置网关名失败" + e.getLocalizedMessage());
        }
    }

    @Override
    public void onResponse(JSONObject response) {
        if (response != null) {
            // The dialog is hidden before the tag check, so even a tagless response closes it.
            hideLoadingDialog();
            String tag = response.optString("tag");
            if (TextUtils.isEmpty(tag)) {
                LogUtils.logDeviceError("网络请求响应Tag为空");
                return;
            }
            int tagResponse = Integer.parseInt(tag);
            // A missing or non-numeric result reads as 0, a failure. For an empty tag only the
            // dialog is hidden and the response is logged.
            int resultCode = response.optInt("result");
            LogUtils.logDeviceDebug("Name页网络回调resultCode: "+resultCode);
            LogUtils.logDeviceDebug("Name页网络回调tag: "+tagResponse);
            // Only tag 3015 is handled; other tags are logged and ignored.
            if (tagResponse == 3015) {
                if (resultCode == 200) {
                    // On success a toast is shown, the cached monitor gets the new name and is
                    // saved, then the screen closes.
                    ToastUtils.showShortToastResId(2131755076);
                    ModuleMonitor monitor = IoTApplication.getMonitorInfo(this);
                    monitor.setGateway_name(String.valueOf(nameInput.getText()));
                    IoTApplication.saveMonitorInfo(this,monitor);
                    finish();
                } else {
                    // Any other result, including 0 for a missing field, shows a failure toast and
                    // keeps the screen open for another try.
                    ToastUtils.showShortToastResId(2131755442);
                    LogUtils.logDeviceError("改名失败");
                }
            }
        } else {
            // A null response only hides the dialog and is logged.
            hideLoadingDialog();
            LogUtils.logDeviceError("修改网关名字响应 is null");
        }
    }

}
