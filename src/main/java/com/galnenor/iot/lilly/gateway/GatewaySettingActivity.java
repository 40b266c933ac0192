/*
 * Runs two flows. Scanning: the scan button opens the QR scanner for a result, and the trimmed
 * text is posted as an order number. A response with result 200 and a non-empty data list then
 * opens GatewayOrderListActivity and closes this screen. Power-off: confirming posts the gateway
 * MAC to the power-off endpoint, and shutdownDevice runs when that response arrives and also,
 * separately, three seconds after confirming. One loading dialog covers each request and is hidden
 * when an order-query response or any error arrives.
 */
package com.galnenor.iot.lilly.gateway;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.alibaba.fastjson.JSON;
import com.galnenor.iot.lilly.IoTApplication;
import com.galnenor.iot.lilly.R;
import com.galnenor.iot.lilly.activity.BaseActivity;
import com.galnenor.iot.lilly.activity.QRScannerActivity;
import com.galnenor.iot.lilly.data_module.ModuleMonitor;
import com.galnenor.iot.lilly.data_module.ModuleOrderByNumberResponse;
import com.galnenor.iot.lilly.network.ErrorCallback;
import com.galnenor.iot.lilly.network.VolleyRequestUtil;
import com.galnenor.iot.lilly.permission.LogUtils;
import com.galnenor.iot.lilly.permission.ToastUtils;
import com.galnenor.iot.lilly.widget.ConfirmDialog;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Screen for the gateway: shows its name, scans QR codes to look up orders by number, and offers
 * power-off. Network results come back through onResponse, onError and onErrorResponse. Responses are told
 * apart by their "tag" field, which matches the 3013 and 3017 passed to postWithTag.
 */
public class GatewaySettingActivity extends BaseActivity implements View.OnClickListener, Response.Listener<JSONObject>, ErrorCallback {


    private final String TAG = "GatewaySettingActivity";
    private TextView backView;
    private TextView hintView;
    private ConfirmDialog loadingDialog;
    private String gatewayMac;
    /**
     * Filled by queryOrderByNumber and sendShutdownRequest. It is created in onCreate, which must
     * run before either of them.
     */
    private ArrayList<Request<?>> pendingRequests;
    /**
     * Stored at query time so openOrderList can pass it along with the results; each new query
     * overwrites it.
     */
    private String orderNumber;

    /**
     * dismiss is called only when the dialog exists and isAdded reports true.
     */
    private void hideLoadingDialog(){
        if (loadingDialog!=null&&loadingDialog.isAdded()){
            loadingDialog.dismiss();
        }
    }
    /**
     * One dialog instance is reused. Because it can't be cancelled, it stays up until
     * hideLoadingDialog dismisses it.
     */
    private void showLoadingDialog(String msg){
        if (loadingDialog==null){
            loadingDialog = new ConfirmDialog();
        }
        loadingDialog.setShowProgress(true);
        loadingDialog.setCancelable(false);
        loadingDialog.setMessage(msg);
        loadingDialog.show(getSupportFragmentManager(),"doing");
    }

    private void queryOrderByNumber(String number){
        orderNumber = number;
        LogUtils.logDeviceDebug("获取运单标签");
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("number", number);
            // The loading dialog is shown only after the request is queued. If building the body
            // throws JSONException, neither the request nor the dialog appears.
            JsonObjectRequest request = VolleyRequestUtil.getInstance().postWithTag(this, "order/get/orders_by_number/",
                3013, null, jsonObject, this,this);
            pendingRequests.add(request);
            showLoadingDialog(getString(R.string.waitting));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }


    /**
     * The confirmation dialog stays open with its confirm text set to the title, and the loading
     * dialog is shown over it.
     */
    private void sendShutdownRequest(ConfirmDialog confirmDialog, String title, View view){
        confirmDialog.setConfirmText(title);
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("gw", gatewayMac);
            JsonObjectRequest request = VolleyRequestUtil.getInstance().postWithTag(this, "current/off/",
                3017, null, jsonObject, this,this);
            pendingRequests.add(request);
            showLoadingDialog(getString(R.string.waitting));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // The delayed shutdown runs three seconds after confirming, whatever becomes of the
        // request. If the 3017 response arrives, onResponse calls shutdownDevice as well.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                Log.d("gateway","shutdown");
                shutdownDevice();
            }
        }, 3000);
    }
    private void shutdownDevice(){
        LogUtils.logDeviceError("确认关机: 进入关机方法");
        // Above API 29 the svc power command is run, and the call waits for it. On API 29 and
        // lower, a shutdown(boolean, String, boolean) method is looked up on the PowerManager's
        // runtime class by reflection, made accessible and invoked. Failures on either path are
        // logged and caught, and the device keeps running.
        if (Build.VERSION.SDK_INT>Build.VERSION_CODES.Q){
            try {
                Runtime.getRuntime().exec(new String[]{"/system/bin/svc","power","shutdown"}).waitFor();
            } catch (Exception e) {
                Log.e(TAG, e.toString(), e);
            }
        }else {
            PowerManager pManager = (PowerManager)getSystemService(Context.POWER_SERVICE);
            try {
                Class<?> c = Class.forName(pManager.getClass().getName());
                Method shutdown = c.getDeclaredMethod("shutdown",new Class[] {boolean.class, String.class, boolean.class} );
                shutdown.setAccessible(true);
                shutdown.invoke(pManager, new Object[]{false, "shutdown", false});
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
    private void openOrderList(ArrayList<ModuleOrderByNumberResponse.DataDTO> list){
        Intent intent = new Intent(this, GatewayOrderListActivity.class);
        // The results travel as a Parcelable list under "data", with the scanned number under
        // "number". finish() takes this screen off the back stack.
        intent.putParcelableArrayListExtra("data", list);
        intent.putExtra("number", orderNumber);
        startActivity(intent);
        finish();
    }
    private void openScanner(int requestCode){
        Intent intent = new Intent(this, QRScannerActivity.class);
        // 请求码为 3 时指定扫码类型
        if (requestCode == 3){
            intent.putExtra("scan_type", 1);
        }
        // Only request code 3 carries scan_type 1, and onActivityResult accepts results for codes
        // 2 and 3.
        this.startActivityForResult(intent, requestCode);
    }
    private void showShutdownConfirm(){
        String title = this.getResources().getString(R.string.gateway_sure_to_power_off);
        String msg = this.getResources().getString(R.string.gateway_setting_hint);
        ConfirmDialog confirmDialog = new ConfirmDialog();
        confirmDialog.setCancelable(false);
        confirmDialog.setShowProgress(false);
        confirmDialog.setTitle(title);
        confirmDialog.setMessage(msg);
        // Only cancel dismisses this dialog; confirming leaves it showing.
        confirmDialog.setCancelListener(view -> confirmDialog.dismiss());
        confirmDialog.setConfirmListener(view -> sendShutdownRequest(confirmDialog, title, view));
        confirmDialog.show(getSupportFragmentManager(),"shutdown");
    }
    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        //接收数据 using onActivityResult and extract the String from the extras. ;
        if (resultCode == RESULT_OK){
            if (requestCode == 2 ||
                requestCode == 3) {
                String resultData = data.getStringExtra("extra_scan_result");
                resultData = resultData.trim();
                queryOrderByNumber(resultData);
            }
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()){
            case R.id.btn_title_back:
                this.finish();
                break;
            case R.id.qr_btn:
                LogUtils.logDeviceDebug("扫码绑定点击");
                openScanner(3);
                break;
            case R.id.btn_edit:
                Intent intent = new Intent(this, GatewayNameSettingActivity.class);
                startActivity(intent);
                break;
            case R.id.id_shutdown:
                showShutdownConfirm();
                break;
        }
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_gateway_setting);
        pendingRequests = new ArrayList<>();

        Button scanButton  = this.findViewById(R.id.qr_btn);
        scanButton.setOnClickListener(this);


        this.backView = this.findViewById(R.id.btn_title_back);
        this.backView.setText(R.string.device_list);
        this.backView.setOnClickListener(this);

        this.hintView = this.findViewById(R.id.tv_gateway_setting_hint);
        this.hintView.setText(R.string.gateway_scan_way_tip);
        Button btnEdit = this.findViewById(R.id.btn_edit);
        btnEdit.setOnClickListener(this);
        Button btnShutdown = this.findViewById(R.id.id_shutdown);
        btnShutdown.setOnClickListener(this);


        TextView nameView = this.findViewById(R.id.name);
        ModuleMonitor monitorInfo = IoTApplication.getMonitorInfo(this);
        String name = monitorInfo.getGateway_name();
        gatewayMac = monitorInfo.getGeteWay_mac();

        // An empty or null name falls back to the MAC, so the title reads as the gateway_name text
        // followed by the MAC in brackets.
        if (!TextUtils.isEmpty(name)) {
            nameView.setText(this.getResources().getString(R.string.gateway_name) + "(" + name + ")");
        }else {
            nameView.setText(this.getResources().getString(R.string.gateway_name) + "(" + gatewayMac + ")");
        }
    }

    @Override
    public void onResponse(JSONObject response) {
        if (response!=null){
            String tagStr = response.optString("tag");
            if (TextUtils.isEmpty(tagStr)){
                LogUtils.logDeviceError("网络请求响应Tag为空");
                return;
            }
            // tag must be a numeric string; a missing or non-numeric result reads as 0.
            int tag = Integer.parseInt(tagStr);
            int resultCode = response.optInt("result");
            LogUtils.logDeviceDebug("设置页网络回调resultCode: "+resultCode);
            LogUtils.logDeviceDebug("设置页网络回调tag: "+tag);
            switch (tag){
                // No hideLoadingDialog call here: shutdown proceeds whatever the result code is.
                case 3017:
                    shutdownDevice();
                    break;
                // 按编号查询运单
                case 3013:
                    hideLoadingDialog();
                    if (resultCode == 200){
                        // The JSON is parsed again with fastjson into the response bean. Its data
                        // is copied into an ArrayList because putParcelableArrayListExtra takes
                        // only that type.
                        ModuleOrderByNumberResponse orderByNumberResponse = JSON.toJavaObject((JSON)JSON.parse(response.toString()),ModuleOrderByNumberResponse.class);
                        List<ModuleOrderByNumberResponse.DataDTO> dataList = orderByNumberResponse.getData();
                        // A null or empty data list counts as no order found, and the screen stays
                        // open.
                        if (dataList!=null&& dataList.size()!=0){
                            ArrayList<ModuleOrderByNumberResponse.DataDTO> list = new ArrayList<>();
                            for (int i=0;i<dataList.size();i++){
                                list.add(dataList.get(i));
                            }
                            openOrderList(list);
                        }else {
                            ToastUtils.showShortToastResId(R.string.error_order_not_found);
                        }
                    }else {
                        ToastUtils.showShortToastResId(R.string.error_order_query_failed);
                        LogUtils.logBleError("login error ");

                    }
                    break;
            }
        }else {
            // A null response hides the dialog and reports a network failure, just as onError
            // does.
            LogUtils.logDeviceError("response is null");
            hideLoadingDialog();
            ToastUtils.showShortToastText(this.getResources().getString(R.string.error_network_failed));
        }

    }

    @Override
    public void onError(String requestTag, String error) {
        this.hideLoadingDialog();
        // Hides the dialog and shows the same network-failure toast for either request tag.
        ToastUtils.showShortToastResId(R.string.error_network_failed);
        LogUtils.logDeviceDebug(" 网关设置页网络请求失败 onErrorResponse : "+requestTag+" message : "+error);
    }

    @Override
    public void onErrorResponse(VolleyError volleyError) {
        // Only hides the dialog, with no toast or log.
        this.hideLoadingDialog();
    }
}
