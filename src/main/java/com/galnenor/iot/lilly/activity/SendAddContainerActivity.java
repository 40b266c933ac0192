/*
 * Builds one container of orders. The user picks a tray label from a popup, can type or scan a
 * container id, loads a delivery profile from the server, then scans device MAC codes. Each MAC
 * goes through a device-status check and a confirm screen before it adds an order. Orders from the
 * launching intent are kept in orderItems, and orders added here are kept in scannedOrders, which
 * the list shows and which gets the container id on save. orderItems, which by then holds the new
 * orders too, goes back to the caller. Server replies reach onResponse keyed by tag, 312 for
 * profiles and 317 for device status, and the same numbers serve as activity request codes;
 * stateSaved and pendingAction hold back dialog changes until the screen resumes.
 */
package com.galnenor.iot.lilly.activity;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.galnenor.iot.lilly.IoTApplication;
import com.galnenor.iot.lilly.adapter.ContainerListAdapter;
import com.galnenor.iot.lilly.data_module.ModuleOrder;
import com.galnenor.iot.lilly.data_module.ModuleProfile;
import com.galnenor.iot.lilly.data_module.ModuleProfileTrigger;
import com.galnenor.iot.lilly.data_module.ModuleUser;
import com.galnenor.iot.lilly.network.ErrorCallback;
import com.galnenor.iot.lilly.permission.LocationUtils;
import com.galnenor.iot.lilly.permission.StringUtils;
import com.galnenor.iot.lilly.widget.CustomListView4ScrollView;
import com.galnenor.iot.lilly.widget.ConfirmDialog;

import com.android.volley.Response;
import com.android.volley.VolleyError;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class SendAddContainerActivity extends BaseActivity implements View.OnClickListener, Response.Listener<JSONObject>, ErrorCallback {

    private final String tag = "SenderAddContainer";

    private TextView trayNumberText, temperatureText, deliveryGoodsText;
    private EditText containerIdInput;
    private CustomListView4ScrollView orderList;
    private Button saveButton;
    private LinearLayout profileLayout;

    private ModuleUser user;
    private Resources r;
    private PopupWindow popup;
    private ContainerListAdapter orderAdapter;

    /**
     * orderItems comes from the launching intent and is the list returned on save; scannedOrders
     * is created when the first confirmed order returns and holds only the orders added on this
     * screen.
     */
    private ArrayList<ModuleOrder> orderItems, scannedOrders;

    private ModuleProfile profile;
    /**
     * MAC of the latest scan sent for a status check; openMmcConfirm passes it on.
     */
    private String mmcId;
    /**
     * Used to build the fallback container id when the input is empty.
     */
    private int autoIndex;
    private ConfirmDialog progressDialog;
    /**
     * Created in the first showProgress call, on the main thread; onError posts to it so the
     * dialog and toast are handled there.
     */
    private Handler handler;
    private String[] trayTypes;

    /**
     * Set by onSaveInstanceState and onStop and cleared in onResume; while it is true, dialog
     * changes are recorded in pendingAction instead of being applied.
     */
    private boolean stateSaved;
    // 1: show the progress dialog on resume, -1: dismiss it on resume
    private int pendingAction;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        r = getResources();

        trayTypes = r.getStringArray(2130903040);

        user = IoTApplication.getUserInfo(this);

        Intent intent = getIntent();
        // Duplicate MACs are checked against this whole list, not only against orders scanned
        // here.
        orderItems = intent.getParcelableArrayListExtra("orderItems");
        // Defaults to 0 when the extra is absent.
        autoIndex = intent.getIntExtra("auto_index", 0);
        setContentView(2131492922);
        TextView back = findViewById(2131296992);
        TextView title = findViewById(2131296991);
        back.setText(2131755347);
        title.setText(r.getString(2131755343));

        TextView containerTips = findViewById(2131296973);
        profileLayout = findViewById(2131296669);
        trayNumberText = findViewById(2131296994);
        containerIdInput = findViewById(2131296467);
        ImageView scanContainerImage = findViewById(2131296532);
        deliveryGoodsText = findViewById(2131296873);
        temperatureText = findViewById(2131296984);
        orderList = findViewById(2131296570);
        LinearLayout mmcLayout = findViewById(2131296658);
        saveButton = findViewById(2131296361);

        containerTips.setText(r.getString(2131755390));
        // This is the same string the popup uses for its first entry, so the first tray label is
        // the default.
        trayNumberText.setText(2131755086);

        back.setOnClickListener(this);
        trayNumberText.setOnClickListener(this);
        scanContainerImage.setOnClickListener(this);
        profileLayout.setOnClickListener(this);
        mmcLayout.setOnClickListener(this);
        saveButton.setOnClickListener(this);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Results other than OK are ignored; any exception in the branches, such as one from a
        // null data intent, is caught and only printed.
        if (resultCode == RESULT_OK) {
            try {
                // Request 2 is the MAC scan: whitespace is removed, the value must pass
                // isValidMacAddress and be absent from orderItems, and then a device-status
                // request tagged 317 is posted.
                if (requestCode == 2) {
                    String mac = StringUtils.removeWhitespace(data.getStringExtra("extra_scan_result"));
                    if (StringUtils.isValidMacAddress(mac)) {
                        if (containsMac(mac)) {
                            Toast.makeText(this, 2131755206, Toast.LENGTH_SHORT).show();
                        } else {
                            showProgress();
                            // Stored before the request so the 317 reply can pass it to the
                            // confirm screen.
                            mmcId = mac;
                            JSONObject object = new JSONObject();
                            object.put("mac", mac);
                            IoTApplication.getDataManager().postJson(this, "order/get/devicestatus/", "317",
                                    user.getUser_cookie(), object, this, this);
                        }
                    } else {
                        Toast.makeText(this, 2131755472, Toast.LENGTH_SHORT).show();
                    }

                } else if (requestCode == 4) {
                    // Request 4 is the container-id scan; the trimmed text fills the input, which
                    // stays editable.
                    String containerId = data.getStringExtra("extra_scan_result").trim();
                    containerIdInput.setText(containerId);

                } else if (requestCode == 312) {
                    if (data != null && data.getExtras() != null) {
                        // Request 312 returns from SelectGoodsTypeActivity with the chosen
                        // profile.
                        applyProfile(data.getExtras());
                    }
                } else if (requestCode == 317) {
                    // Request 317 returns from MmcConfirmActivity; the order goes into both lists,
                    // so orderItems carries it back and the list shows it.
                    if(scannedOrders==null)
                    {
                        scannedOrders = new ArrayList<>();
                    }
                    ModuleOrder mdo = data.getParcelableExtra("baseOrder");
                    orderItems.add(mdo);
                    scannedOrders.add(mdo);
                    refreshOrderList();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Replaces the profile field with the bundle's currProfile and shows its goods text and its
     * low~high range, using the Fahrenheit formatter and its own template when the unit is 1 and
     * one-decimal values otherwise. A missing profile sets the field to null, which blocks MAC
     * scanning, but leaves the shown texts as they were.
     */
    private void applyProfile(Bundle extras) {
        profile = extras.getParcelable("currProfile");
        if (profile != null) {
            deliveryGoodsText.setText(profile.getDelivery_of_goods());
            if (user.getTemperature_unit() == 1) {
                temperatureText.setText(getResources().getString(2131755461,
                        StringUtils.formatFahrenheit(profile.getLow_temperature()) + "~" + StringUtils.formatFahrenheit(profile.getHigh_temperature())));
            } else {
                temperatureText.setText(getResources().getString(2131755459,
                        StringUtils.formatOneDecimal(profile.getLow_temperature()) + "~" + StringUtils.formatOneDecimal(profile.getHigh_temperature())));
            }
        }
    }

    /**
     * Linear scan with equals, so the comparison is case-sensitive and relies on the caller having
     * already removed whitespace.
     */
    private boolean containsMac(String mac) {
        for (ModuleOrder mdo : orderItems) {
            if (mdo.getMac().equals(mac)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case 2131296532:
                // onRequestPermissionsResult also opens the scanner with code 4 after the camera
                // permission is granted.
                if (requestPermissionIfNeeded(4, Manifest.permission.CAMERA))
                    openScanner(4);
                break;
            // MAC scanning needs a loaded profile; once it starts, the profile row stops being
            // clickable and the temperature text loses its drawables, so the profile can no longer
            // be changed.
            case 2131296658:
                if (profile != null) {
                    profileLayout.setClickable(false);
                    temperatureText.setCompoundDrawables(null, null, null, null);
                    // Location permission (code 0) is asked before the camera (code 2); with
                    // location services off, a dialog offers the app details settings page instead
                    // of scanning.
                    if (LocationUtils.isLocationEnabled(this)) {
                        if (requestPermissionIfNeeded(0, Manifest.permission.ACCESS_COARSE_LOCATION)
                                && requestPermissionIfNeeded(2, Manifest.permission.CAMERA)) {
                            openScanner(2);
                        }
                    } else {
                        final ConfirmDialog dialog = new ConfirmDialog();
                        dialog.setShowButtons(true);
                        dialog.setTitle(getResources().getString(2131755176));
                        dialog.setMessage(getResources().getString(2131755175));
                        dialog.setConfirmListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                Intent intent = new Intent("android.settings.APPLICATION_DETAILS_SETTINGS");
                                intent.setData(Uri.fromParts("package", getPackageName(), null));
                                try {
                                    startActivity(intent);
                                } catch (Exception ex) {
                                    ex.printStackTrace();
                                }
                                dialog.dismiss();
                            }
                        });
                        dialog.show(getSupportFragmentManager(), "");
                    }
                } else {
                    Toast.makeText(this, 2131755447, Toast.LENGTH_SHORT).show();
                }
                break;
            case 2131296361: {
                // An empty input falls back to auto_container_id_ plus autoIndex; for example,
                // index 2 gives auto_container_id_2.
                String containerId = containerIdInput.getText().toString();
                if (TextUtils.isEmpty(containerId)) {
                    containerId = "auto_container_id_" + autoIndex;
                }
                // Only orders in scannedOrders get this id as their tray number; orders passed in
                // keep theirs, and orderItems returns all of them.
                assignTrayNumber(containerId);

                Intent intent = new Intent();
                intent.putExtra("container_id", containerId);
                intent.putParcelableArrayListExtra("orderItems", orderItems);
                setResult(Activity.RESULT_OK, intent);
                finish();
                break;
            }
            case 2131296669:
                // The reply comes back to onResponse under tag 312, which either applies a single
                // profile at once or opens a chooser.
                showProgress();
                IoTApplication.getDataManager().get(this, "account/get/device/profiles/", "312", user.getUser_cookie(), this, this);
                break;
            case 2131296992:
                finish();
                break;
            case 2131296994:
                showTrayPopup();
                break;
        }
    }

    /**
     * Reuses one PopupWindow but inflates new content each time; the activity window is dimmed to
     * half alpha while the popup shows, and the dismiss listener restores it.
     */
    private void showTrayPopup() {
        if (popup == null) {
            popup = new PopupWindow();
        }
        View v = View.inflate(this, 2131492956, null);
        ListView listView = v.findViewById(2131296575);
        Button cancelBtn = v.findViewById(2131296363);

        ArrayAdapter<String> adapter = new ArrayAdapter<>(this, 2131492952, 2131296900, trayTypes);
        listView.setAdapter(adapter);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // Position 0 maps to one label string and every other position maps to a second
                // one, whatever the number of entries in trayTypes.
                String trayName = r.getString(i == 0 ? 2131755086 : 2131755087);
                trayNumberText.setText(trayName);
                popup.dismiss();
            }
        });
        cancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                popup.dismiss();
            }
        });
        popup.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                setWindowAlpha(1.0f);
            }
        });
        popup.setContentView(v);
        popup.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        popup.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        popup.setAnimationStyle(2131820807);
        setWindowAlpha(0.5f);
        popup.setOutsideTouchable(false);
        popup.showAtLocation(getWindow().getDecorView(), Gravity.BOTTOM, 0, 0);
    }

    private void assignTrayNumber(String containerId) {
        for (ModuleOrder mdo : scannedOrders) {
            mdo.setTraynumber(containerId);
        }
    }

    /**
     * Changes the alpha of the whole activity window, not of the popup.
     */
    private void setWindowAlpha(float alpha) {
        Window window = getWindow();
        WindowManager.LayoutParams attributes = window.getAttributes();
        attributes.alpha = alpha;
        window.setAttributes(attributes);
    }

    /**
     * Only the first grant result is checked, and a denial does nothing. Code 0 (location) goes on
     * to the camera request with code 2, while codes 2 and 4 open the scanner directly.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            if (requestCode == 0) {
                if (requestPermissionIfNeeded(2, Manifest.permission.CAMERA)) {
                    openScanner(2);
                }
            } else {
                openScanner(requestCode);
            }
        }
    }

    /**
     * Creates the dialog and the error handler on first use. If state has been saved, showing is
     * put off by setting pendingAction to 1 for onResume; otherwise the dialog is shown only if it
     * is not already added, and then the pending action is cleared.
     */
    private void showProgress() {
        if (progressDialog == null) {
            progressDialog = new ConfirmDialog();
        }
        if (handler == null) {
            handler = new Handler(new Handler.Callback() {
                @Override
                public boolean handleMessage(Message message) {
                    // Only what -1, posted by onError, is handled: the dialog is dismissed and the
                    // error text is shown as a toast.
                    if (message.what == -1) {
                        dismissProgress();
                        Toast.makeText(getApplicationContext(), message.obj.toString(), Toast.LENGTH_SHORT).show();
                    }
                    return true;
                }
            });
        }
        if (stateSaved) {
            pendingAction = 1;
        } else {
            if (!progressDialog.isAdded()) {
                progressDialog.setShowProgress(true);
                progressDialog.setShowButtons(false);
                progressDialog.setMessage(getResources().getString(2131755353));
                progressDialog.show(getSupportFragmentManager(), "doing");
                pendingAction = 0;
            }
        }
    }

    /**
     * Mirrors showProgress: while state is saved it records -1 for onResume; otherwise it
     * dismisses an existing dialog and clears the pending action.
     */
    private void dismissProgress() {
        if (stateSaved) {
            pendingAction = -1;
        } else {
            if (progressDialog != null) {
                progressDialog.dismiss();
                pendingAction = 0;
            }
        }
    }

    @Override
    public void onResponse(JSONObject response) {
        if (response != null) {
            try {
                int tag;
                // Tag and result arrive as strings; an empty tag stops handling before anything is
                // parsed.
                String sTag = response.getString("tag");
                if (TextUtils.isEmpty(sTag)) {
                    return;
                }
                tag = Integer.parseInt(sTag);
                int result = Integer.parseInt(response.getString("result"));
                if (tag == 312) {
                    dismissProgress();
                    if (result == 200) {
                        // fastjson turns the data array into profiles.
                        ArrayList<ModuleProfile> list = (ArrayList<ModuleProfile>) JSON.parseArray(response.getJSONArray("data").toString(), ModuleProfile.class);
                        // A single profile is applied at once; zero or several profiles open
                        // SelectGoodsTypeActivity with request code 312, and its result comes back
                        // through applyProfile.
                        if (list.size() == 1) {
                            Bundle bundle = new Bundle();
                            ModuleProfile profile = list.get(0);
                            // Version 1 profiles keep their range in content triggers: a type 0
                            // trigger supplies the low value from temp and the high value from
                            // temp_second, and a later type 0 trigger overwrites an earlier one.
                            if (profile.getVersion() == 1) {
                                List<ModuleProfileTrigger> triggers = StringUtils.parseTriggers(profile.getContent());
                                for (ModuleProfileTrigger trigger : triggers) {
                                    if (trigger.getType() == 0) {
                                        profile.setLow_temperature(trigger.getTemp());
                                        profile.setHigh_temperature(trigger.getTemp_second());
                                    }
                                }
                            }
                            bundle.putParcelable("currProfile", profile);
                            applyProfile(bundle);
                        } else {
                            Intent intent = new Intent(this, SelectGoodsTypeActivity.class);
                            intent.putParcelableArrayListExtra("profiles", list);
                            intent.putExtra("unit_type", user.getTemperature_unit());
                            startActivityForResult(intent, tag);
                        }
                    } else {
                        Toast.makeText(getApplicationContext(), 2131755447, Toast.LENGTH_SHORT).show();
                    }
                } else if (tag == 317) {
                    // Result 0 goes straight to the confirm screen; any other result carries a
                    // timestamp string in data.
                    if (result == 0) {
                        dismissProgress();
                        openMmcConfirm(tag);
                    } else {
                        // The timestamp is parsed in the device's default time zone and then
                        // shifted by IoTApplication.getTimeZoneOffset().
                        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                        Date d = format.parse(response.getString("data"));
                        long dateTime = d.getTime();
                        dateTime += IoTApplication.getTimeZoneOffset();

                        // A shifted time more than 1 ms in the past gives a dismiss-only notice; a
                        // time up to 1 ms ago or later offers the choice to go on. For example, a
                        // time 10 s ago takes this first branch, and no order is added.
                        if (System.currentTimeMillis() - dateTime > 1) {
                            if (progressDialog != null) {
                                // The open progress dialog switches to a confirm message showing
                                // the formatted time, and its button only dismisses it.
                                progressDialog.switchToConfirm(getResources().getString(2131755103,
                                        format.format(dateTime)), new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        progressDialog.dismiss();
                                    }
                                });
                                progressDialog.setDialogTag("in_transit");
                            }
                        } else {
                            if (progressDialog != null) {
                                // Choice mode: cancel dismisses the dialog, and confirm dismisses
                                // it and opens MmcConfirmActivity with request code 317.
                                progressDialog.switchToChoice(getResources().getString(2131755105), getResources().getString(2131755104,
                                        format.format(dateTime)));
                                progressDialog.setCancelListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        progressDialog.dismiss();
                                    }
                                });
                                final int finalTag = tag;
                                progressDialog.setConfirmListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        progressDialog.dismiss();
                                        openMmcConfirm(finalTag);
                                    }
                                });
                                progressDialog.setDialogTag("in_transit");
                            }
                        }
                    }
                }
            } catch (JSONException | ParseException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Code 4 asks the scanner for scan type 2 and every other code for type 0; the same code comes
     * back in onActivityResult to choose the handler.
     */
    private void openScanner(int requestCode) {
        Intent it = new Intent();
        it.setClass(this, QRScannerActivity.class);
        if (requestCode == 4) {
            it.putExtra("scan_type", 2);
        } else {
            it.putExtra("scan_type", 0);
        }
        startActivityForResult(it, requestCode);
    }

    /**
     * Passes the scanned MAC and the current profile; callers pass 317, so the new order arrives
     * through that branch of onActivityResult.
     */
    private void openMmcConfirm(int requestCode) {
        Intent intent = new Intent(this, MmcConfirmActivity.class);
        intent.putExtra("mmc_id", mmcId);
        intent.putExtra("profile", profile);
        startActivityForResult(intent, requestCode);
    }

    @Override
    public void onErrorResponse(VolleyError error) {
    }

    /**
     * stateSaved is cleared first so the replayed showProgress or dismissProgress acts at once
     * instead of putting itself off again.
     */
    @Override
    protected void onResume() {
        super.onResume();
        stateSaved = false;
        if (pendingAction == 1) {
            showProgress();
        } else if (pendingAction == -1) {
            dismissProgress();
        }

    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        stateSaved = true;
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Marking state as saved here too makes dialog changes requested while stopped wait for
        // onResume.
        stateSaved = true;
    }

    /**
     * Passed as the error callback for both requests; it posts a what -1 message with the text,
     * and the handler dismisses the dialog and shows the toast.
     */
    @Override
    public void onError(String tag, String msg) {
        Message message = new Message();
        message.what = -1;
        message.obj = msg;
        handler.sendMessage(message);
    }

    /**
     * Creates the adapter over scannedOrders on the first call and afterwards only notifies it. A
     * long press removes that order from both lists and refreshes, and the save button is enabled
     * only while the list holds at least one order.
     */
    public void refreshOrderList() {
        if (orderAdapter == null) {
            orderAdapter = new ContainerListAdapter(scannedOrders, null, 2);
            orderList.setAdapter(orderAdapter);
            orderList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
                @Override
                public boolean onItemLongClick(AdapterView<?> adapterView, View view, int i, long l) {
                    ModuleOrder mdo = scannedOrders.get(i);
                    orderItems.remove(mdo);
                    scannedOrders.remove(i);
                    refreshOrderList();
                    return true;
                }
            });
        }
        orderAdapter.notifyDataSetChanged();

        if (orderAdapter.getCount() > 0) {
            saveButton.setEnabled(true);
        } else {
            saveButton.setEnabled(false);
        }
    }
}
