/*
 * Shows one gateway device's details and the orders tied to it. onCreate binds the views first.
 * Then loadOrderInfo reads the GatewayModuleDevice passed in the intent, posts its MAC as tag_id
 * under request tag 3011, shows a loading dialog, fills the header fields and sets up an empty
 * order list. onResponse later appends each returned order to that list and refreshes the adapter.
 * onError and onErrorResponse only close the dialog and show a toast, and the loading dialog they
 * share is released in onDestroy.
 */
package com.galnenor.iot.lilly.gateway;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.galnenor.iot.lilly.IoTApplication;
import com.galnenor.iot.lilly.R;
import com.galnenor.iot.lilly.activity.BaseActivity;
import com.galnenor.iot.lilly.data_module.DeviceOrderBean;
import com.galnenor.iot.lilly.data_module.GatewayModuleDevice;
import com.galnenor.iot.lilly.network.ErrorCallback;
import com.galnenor.iot.lilly.network.VolleyRequestUtil;
import com.galnenor.iot.lilly.permission.DataParser;
import com.galnenor.iot.lilly.permission.LogUtils;
import com.galnenor.iot.lilly.permission.ToastUtils;
import com.galnenor.iot.lilly.widget.ConfirmDialog;

import com.android.volley.Response;
import com.android.volley.VolleyError;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GatewayOrderInfoActivity extends BaseActivity implements Response.Listener<JSONObject>, ErrorCallback,View.OnClickListener {

    private final String tag = GatewayOrderInfoActivity.class.getSimpleName();
    private TextView backButton;
    private TextView secondaryButton;
    private TextView extraButton;
    private TextView deviceIdText;
    private RecyclerView orderRecycler;
    /**
     * Backing list shared with the adapter. It starts empty in loadOrderInfo and is only added to
     * in onResponse, so each successful reply appends rows rather than replacing them.
     */
    private ArrayList<DeviceOrderBean.DataBean> orders;
    private DeviceOrderAdapter adapter;
    private GatewayModuleDevice gatewayDevice;
    private TextView macText;
    private TextView lastAlarmText;
    private TextView tempText;
    private TextView statusText;
    private TextView statusDetailText;
    private TextView alarmCountText;
    /**
     * Created lazily in loadOrderInfo and reused for later loads. It is null before the first
     * request and again after onDestroy.
     */
    private ConfirmDialog loadingDialog;
    private SimpleDateFormat dateFormat;

    /**
     * Does nothing when no dialog has been created.
     */
    private void dismissLoading() {
        if (loadingDialog != null) {
            loadingDialog.dismiss();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Clearing the reference turns any later dismissLoading call into a no-op.
        if (loadingDialog != null) {
            loadingDialog.dismiss();
            loadingDialog = null;
        }
    }

    @Override
    public void onError(String requestTag, String message) {
        dismissLoading();
        showNetworkError();
    }

    private void loadOrderInfo() {

        dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        // The intent extra must be present, because every later line in this method reads from
        // gatewayDevice.
        gatewayDevice = getIntent().getParcelableExtra("GatewayModuleDevice");
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("tag_id", gatewayDevice.getDevice_mac());
            // onResponse matches request tag 3011 to recognise this reply. This activity serves as
            // both the success listener and the error callback.
            VolleyRequestUtil.getInstance().postWithTag(GatewayOrderInfoActivity.this,
                    "order/get/app/orderinfo/",
                    3011,
                    IoTApplication.getUserInfo(GatewayOrderInfoActivity.this).getUser_cookie(),
                    jsonObject,
                    GatewayOrderInfoActivity.this,
                    GatewayOrderInfoActivity.this);
            // One dialog instance is reused rather than built for each load.
            if (loadingDialog == null) {
                loadingDialog = new ConfirmDialog();
            }
            loadingDialog.setShowProgress(true);
            loadingDialog.setMessage(getResources().getString(R.string.loading));
            loadingDialog.show(getSupportFragmentManager(), "doing");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        macText.setText(gatewayDevice.getDevice_mac());
        deviceIdText.setText("ID: " + gatewayDevice.getDevice_mac());

        // Expects two numbers joined by '=', for example "2=8", as the two ends of the temperature
        // range.
        String[] temps = gatewayDevice.getTemp_content().split("=");// 区间以等号分割
        String temp1 = temps[0];
        String temp2 = temps[1];
        float t1 = Float.parseFloat(temp1);
        float t2 = Float.parseFloat(temp2);
        // The pattern .0 keeps one decimal, so "2=8" becomes "2.0-8.0°C". Because the pattern asks
        // for no integer digit, 0.5 prints as ".5".
        DecimalFormat df = new DecimalFormat(".0");
        tempText.setText(String.format("%s-%s°C", df.format(t1), df.format(t2)));
        long lastAlarmTime = gatewayDevice.getLast_alarm_time();
        int alarmCount = gatewayDevice.getAlarm_times();
        // With zero alarms the stored time is not shown and the field is left blank.
        if (alarmCount != 0) {
            lastAlarmText.setText(DataParser.formatMillis(lastAlarmTime));
        } else {
            lastAlarmText.setText("");
        }
        alarmCountText.setText(String.valueOf(alarmCount));

        // The request was already sent above, and onResponse adds to this list, so the list must
        // exist before that reply is handled.
        orders = new ArrayList<>();

        adapter = new DeviceOrderAdapter(orders, this);
        orderRecycler.setLayoutManager(new LinearLayoutManager(this));
        orderRecycler.setAdapter(adapter);

        adapter.setOnOrderClickListener(new DeviceOrderAdapter.OnOrderClickListener() {});
    }

 

    private void bindViews() {

        backButton = findViewById(R.id.title_back);
        secondaryButton = findViewById(R.id.title_secondary);
        backButton.setText(R.string.back);
        secondaryButton.setText(R.string.orderInfo);

        backButton.setOnClickListener(GatewayOrderInfoActivity.this);


        extraButton = findViewById(R.id.title_extra);
        extraButton.setText(R.string.bind);
        extraButton.setOnClickListener(GatewayOrderInfoActivity.this);
        extraButton.setVisibility(View.GONE);

        deviceIdText = findViewById(R.id.title_text);

        orderRecycler = findViewById(R.id.order_recycler);

        macText = findViewById(R.id.mac_text);
        tempText = findViewById(R.id.temp_text);
        statusText = findViewById(R.id.status_text);
        statusDetailText = findViewById(R.id.status_detail_text);
        lastAlarmText = findViewById(R.id.last_alarm_text);
        alarmCountText = findViewById(R.id.alarm_count_text);
    }

    private void showNetworkError() {
        ToastUtils.showShortToastText(getString(R.string.request_error));
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        dismissLoading();
        showNetworkError();
    }

    @Override
    public void onResponse(JSONObject response) {
        if (response != null) {
            dismissLoading();
            // Only replies carrying tag 3011 are processed. Replies with any other tag just close
            // the dialog.
            int tag = response.optInt("tag");

            if (tag == 3011) {
                int result = response.optInt("result");
                // Result 4000 ends handling with no message. Only 200 fills the list, and other
                // codes are dropped without feedback.
                if (result == 4000) {
                    return;
                }
                if (result == 200) {
                    JSONArray data = response.optJSONArray("data");
                    for (int i = 0; i < data.length(); i++) {
                        // Each entry becomes a DataBean built from number, tag_id and iotprofile.
                        // A missing field reads as an empty string or 0 through the opt methods.
                        JSONObject o = (JSONObject) data.opt(i);
                        String number = o.optString("number");
                        String tag_id = o.optString("tag_id");
                        int iotprofile = o.optInt("iotprofile");
                        DeviceOrderBean.DataBean dataBean = new DeviceOrderBean.DataBean(number, tag_id, iotprofile);
                        orders.add(dataBean);
                    }
                    // The whole list is refreshed once, after the loop, rather than once per item.
                    adapter.notifyDataSetChanged();
                }
            }
        } else {
            LogUtils.logDeviceError("GatewayOrderInfo response is null");
            showNetworkError();
            dismissLoading();
        }
    }

    @Override
    public void onClick(View v) {
        // Only the back button is handled. extraButton also uses this listener but is hidden.
        switch (v.getId()) {
            case R.id.title_back:
                finish();
                break;
        }
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_gateway_order_info);

        // Views must be bound first, because loadOrderInfo writes into them straight away.
        bindViews();

        loadOrderInfo();
    }
}
