/*
 * Lists the orders passed in for one gateway and binds them all to a chosen contractor. Pressing
 * the bind button fetches the contractor list under tag "3016", and that reply fills contractors.
 * If no transport scene has been saved yet (orderScene is -1), the reply opens the scene dialog;
 * otherwise it goes straight to the contractor dialog. Confirming a scene saves it to the user
 * info and then opens the contractor dialog, and confirming a contractor calls bindAlarmGroup,
 * which posts every order id under tag 3014. A 200 reply to that post announces a list refresh on
 * EventBus and closes the screen.
 */
package com.galnenor.iot.lilly.gateway;

import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.galnenor.iot.lilly.IoTApplication;
import com.galnenor.iot.lilly.R;
import com.galnenor.iot.lilly.activity.BaseActivity;
import com.galnenor.iot.lilly.data_module.GatewayContractorModel;
import com.galnenor.iot.lilly.data_module.ModuleOrderByNumberResponse;
import com.galnenor.iot.lilly.data_module.ModuleUser;
import com.galnenor.iot.lilly.network.ErrorCallback;
import com.galnenor.iot.lilly.network.VolleyRequestUtil;
import com.galnenor.iot.lilly.permission.LogUtils;
import com.galnenor.iot.lilly.permission.ToastUtils;
import com.galnenor.iot.lilly.widget.ConfirmDialog;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;

import org.greenrobot.eventbus.EventBus;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GatewayOrderListActivity extends BaseActivity implements ErrorCallback, Response.Listener<JSONObject>, View.OnClickListener {

    private final String tag = "GatewayMainActivity";
    private TextView backButton;
    private TextView secondaryButton;
    private TextView numberText;
    private RecyclerView orderRecycler;
    private TextView bindButton;
    private GatewayOrderListAdapter adapter;
    /**
     * Supplied through the intent extra "data" in initData. bindAlarmGroup sends the order id of
     * every entry.
     */
    private ArrayList<ModuleOrderByNumberResponse.DataDTO> orders;
    private String gatewayNumber;
    private ModuleUser userInfo;
    //默认陆运
    private int orderScene;
    //弹窗选择的条目标识
    private int selectedScene;

    /**
     * Refilled from each 3016 reply. The dialogs index into this list by the chosen position, so
     * it must not change while a dialog is open.
     */
    private List<GatewayContractorModel> contractors = new ArrayList<>();

    private ConfirmDialog loadingDialog;

    private void dismissLoading() {
        // Only an attached dialog is dismissed, so calling this when nothing is showing does
        // nothing.
        if (loadingDialog != null && (loadingDialog.isAdded())) {
            loadingDialog.dismiss();
        }
    }

    /**
     * One dialog instance is reused for every wait. Its cancel option is turned off, so it closes
     * only through dismissLoading or onDestroy.
     */
    private void showLoading(String message) {
        if (loadingDialog == null) {
            loadingDialog = new ConfirmDialog();
        }
        loadingDialog.setShowProgress(true);
        loadingDialog.setShowCancel(false);
        loadingDialog.setMessage(message);
        loadingDialog.show(getSupportFragmentManager(), "doing");
    }

    private void requestContractors() {
        showLoading(getString(R.string.waiting));
        String cookie = IoTApplication.getUserInfo(this).getUser_cookie();
        // onDestroy passes this same string tag "3016" to cancelAll, and onResponse expects the
        // same number in the reply's tag field.
        VolleyRequestUtil.getInstance().get(GatewayOrderListActivity.this,
                "current/get/alarmgroup/",
                "3016",
                cookie,
                this, this);
    }

    private String getGatewayMac() {

        // The gateway MAC comes from the stored monitor info, not from the intent.
        return IoTApplication.getMonitorInfo(this).getGeteWay_mac();
    }

    /**
     * Holds only the bind requests from bindAlarmGroup, for onDestroy, which cancels the
     * contractor request by its tag.
     */
    private ArrayList<Request<?>> requests;

    /**
     * Only closes the dialog here, with no toast, unlike onError.
     */
    @Override
    public void onErrorResponse(VolleyError error) {
        dismissLoading();
    }


    private void onContractorPicked(AtomicInteger selectIndex, DialogInterface dialog, int which) {
        // which is the tapped row. Storing it lets the positive button read the same choice later.
        selectIndex.set(which);
        GatewayContractorModel gatewayContractorModel = contractors.get(which);
        LogUtils.logDeviceDebug("选择了" + gatewayContractorModel.getName());
    }

    private void onContractorConfirmed(AtomicInteger selectIndex, DialogInterface dialog, int which) {
        // If the user never tapped a row, selectIndex is still 0 and the first contractor is
        // bound.
        GatewayContractorModel gatewayContractorModel = contractors.get(selectIndex.get());
        bindAlarmGroup(gatewayContractorModel.getId());
    }

    private void onScenePicked(AtomicInteger selectIndex, DialogInterface dialog, int which) {
        selectIndex.set(which);
        // selectedScene holds the pick until confirmation. orderScene changes only in
        // onSceneConfirmed, so a dismissed dialog leaves it as it was.
        selectedScene = which;
        LogUtils.logDeviceDebug("模式选择:" + which + "字段:" + orderScene);
    }

    private void onSceneConfirmed(DialogInterface dialog, int which) {
        // Persisted so that later visits, which read the scene back in onCreate, skip the scene
        // dialog; onResponse shows that dialog only while orderScene is -1.
        orderScene = selectedScene;
        userInfo.setOrderScene(orderScene);
        IoTApplication.saveUserInfo(GatewayOrderListActivity.this, userInfo);
        showContractorDialog();
    }

    private void showContractorDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(GatewayOrderListActivity.this);
        builder.setTitle("请选择承运商");

        List<String> items = new ArrayList<>();
        // Names are listed in the same order as contractors, so a dialog position maps directly to
        // an index in that list.
        for (int i = 0; i < contractors.size(); i++) {
            items.add(contractors.get(i).getName());
        }
        String[] contractorsNameArray = items.toArray(new String[0]);
        // The lambdas need a mutable holder that is effectively final. It starts at 0, which is
        // also the pre-checked row.
        AtomicInteger selectIndex = new AtomicInteger();
        builder.setSingleChoiceItems(contractorsNameArray, selectIndex.get(), (dialog, which) -> {
            onContractorPicked(selectIndex, dialog, which);
        });
        builder.setPositiveButton("确定", (dialog, which) -> {
            onContractorConfirmed(selectIndex, dialog, which);
        });
        builder.setNegativeButton("取消", null);
        builder.create().show();
    }

    private void showSceneDialog() {

        AlertDialog.Builder builder = new AlertDialog.Builder(GatewayOrderListActivity.this);
        builder.setTitle("请选运输模式");
        AtomicInteger selectIndex = new AtomicInteger();
        // Position 0 is pre-selected. The confirmed position becomes the scene value that
        // bindAlarmGroup sends.
        builder.setSingleChoiceItems(new String[]{"陆运", "空运"}, selectIndex.get(), (dialog, which) -> {
            onScenePicked(selectIndex, dialog, which);
        });
        builder.setPositiveButton("确定", (dialog, which) -> {
            onSceneConfirmed(dialog, which);
        });
        builder.create().show();
    }


    private void bindAlarmGroup(int groupId) {
        int orderSize = orders.size();
        // With no orders nothing is sent and the loading dialog is never shown.
        if (orderSize == 0) {
            ToastUtils.showShortToastText("Empty orders");
            return;
        }
        JSONArray orderIds = new JSONArray();
        for (int i = 0; i < orderSize; i++) {
            orderIds.put(orders.get(i).getOrderId());
        }

        JSONObject json = new JSONObject();
        try {
            json.put("order_ids", orderIds);
            json.put("version", 1);
            json.put("gate_way_id", getGatewayMac());
            json.put("alarmgroupId", groupId);
            // -1 means no scene has been saved, and 0, the first scene option, is sent instead. A
            // saved scene of 1 is sent as 1.
            json.put("scene", orderScene == -1 ? 0 : orderScene);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        showLoading(getString(R.string.waiting));
        String cookie = IoTApplication.getUserInfo(this).getUser_cookie();


        // Tag 3014 marks this reply for onResponse.
        JsonObjectRequest jsonObjectRequest = VolleyRequestUtil.getInstance().postWithTag(GatewayOrderListActivity.this,
                "current/set/currentinfo/",
                3014,
                cookie,
                json,
                this, this);
        // Kept so that onDestroy can call cancel() on it.
        requests.add(jsonObjectRequest);
    }

    @Override
    public void onResponse(JSONObject response) {
        if (response != null) {
            // The tag is read as a string first so that an empty or missing tag is logged and the
            // reply dropped.
            String tagString = response.optString("tag");

            if (TextUtils.isEmpty(tagString)) {
                LogUtils.logDeviceError("网络请求响应Tag为空");
                return;
            }
            // A non-empty tag must be numeric at this point. 3014 is the bind reply and 3016 is
            // the contractor list.
            int tag = Integer.parseInt(tagString);
            // An empty, missing or non-numeric result reads as 0, a failure.
            int resultCode = response.optInt("result");
            LogUtils.logDeviceDebug("确认绑定页resultCode: " + resultCode);
            LogUtils.logDeviceDebug("确认绑定页网络回调tag: " + tag);

            if (tag == 3014) {
                // The dialog is closed for both outcomes before the result code is checked.
                dismissLoading();
                if (resultCode == 200) {
                    ToastUtils.showShortToastText(getString(R.string.bind_success));
                    // Subscribers to this string event can reload their lists, and then this
                    // screen closes.
                    EventBus.getDefault().post("event_refresh_list_refresh");
                    finish();
                } else {
                    ToastUtils.showShortToastResId(R.string.request_error);
                    LogUtils.logBleError("确认绑定页网 net error ");
                }
            } else if (tag == 3016) {
                //请求报警组列表后去请求绑定
                dismissLoading();
                // Cleared before parsing so that a failed or empty reply leaves no stale
                // contractors behind.
                contractors.clear();
                if (resultCode == 200) {
                    JSONArray dataArray = response.optJSONArray("data");
                    // Dialogs open only when there is at least one contractor, which keeps the
                    // default pick at index 0 valid.
                    if (dataArray != null && dataArray.length() > 0) {
                        for (int i = 0; i < dataArray.length(); i++) {
                            JSONObject dataObj = (JSONObject) dataArray.opt(i);
                            String name = dataObj.optString("name");
                            int id = dataObj.optInt("id");
                            GatewayContractorModel contractorModel = new GatewayContractorModel(id, name);
                            contractors.add(contractorModel);
                        }
                        //弹窗选择承运商
                        if (orderScene == -1) {
                            // The scene must be chosen first, and onSceneConfirmed then opens the
                            // contractor dialog.
                            showSceneDialog();
                        } else {
                            showContractorDialog();
                        }
                    } else {
                        ToastUtils.showShortToastResId(R.string.request_error);
                        LogUtils.logBleError("确认绑定页网 net error, 获取绑定承运商数据异常 ");
                    }
                } else {
                    ToastUtils.showShortToastResId(R.string.request_error);
                    LogUtils.logBleError("确认绑定页网 net error, 获取绑定承运商失败 ");
                }
            }
        } else {
            LogUtils.logDeviceError("response is null");
            // A null reply cannot be routed by tag, so the dialog is closed whichever request it
            // belonged to.
            dismissLoading();
            ToastUtils.showShortToastText(getResources().getString(R.string.request_error));
        }
    }

    @Override
    public void onError(String requestTag, String message) {
        dismissLoading();
        ToastUtils.showShortToastResId(R.string.request_error);
        LogUtils.logDebug(" 绑定订单网络请求失败 onErrorResponse : " + requestTag + " message : " + message);
    }


    public void initData() {
        // Created here, before the bind button can lead to bindAlarmGroup, which appends to this
        // list.
        requests = new ArrayList<>();
        orders = getIntent().getParcelableArrayListExtra("data");
        gatewayNumber = getIntent().getStringExtra("number");
        adapter = new GatewayOrderListAdapter(orders, this);
        orderRecycler.setLayoutManager(new LinearLayoutManager(this));
        orderRecycler.setAdapter(adapter);
        // For example, number "G01" shows as the gateway_number label followed by ": G01".
        numberText.setText(getText(R.string.gateway_number) + ": " + gatewayNumber);
    }

    public void initViews() {

        backButton = findViewById(R.id.title_back);
        secondaryButton = findViewById(R.id.title_secondary);
        backButton.setText(R.string.back);
        secondaryButton.setText(R.string.gateway_order);

        backButton.setOnClickListener(GatewayOrderListActivity.this);

        numberText = findViewById(R.id.title_text);
        orderRecycler = findViewById(R.id.order_recycler);
        bindButton = findViewById(R.id.title_extra);
        bindButton.setText(R.string.bind);

        bindButton.setOnClickListener(GatewayOrderListActivity.this);
    }

    @Override
    public void onClick(View v) {

        switch (v.getId()) {
            case R.id.title_back:
                finish();
                break;
            case R.id.title_extra:
                requestContractors();
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_gateway_order_list);

        // Views are looked up first because initData sets the adapter and the title text on them.
        initViews();

        initData();

        userInfo = IoTApplication.getUserInfo(this);
        // A value of -1 read here means no scene has been chosen yet, and selectedScene starts at
        // the first option.
        orderScene = userInfo.getOrderScene();
        selectedScene = 0;
    }


    @Override
    protected void onDestroy() {

        // Each bind request kept by bindAlarmGroup is cancelled here. The contractor request is
        // cancelled by its tag on the next step.
        if (requests != null && !requests.isEmpty()) {
            for (int i = 0; i < requests.size(); i++) {
                Request<?> request = requests.get(i);
                if (request != null) {
                    request.cancel();
                }
            }
        }
        IoTApplication.getRequestQueue().cancelAll("3016");
        if (loadingDialog != null) {
            // dismissAllowingStateLoss does not fail when the activity state has already been
            // saved, which plain dismiss does.
            loadingDialog.dismissAllowingStateLoss();
            loadingDialog = null;
        }
        super.onDestroy();
    }
}
