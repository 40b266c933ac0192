/*
 * Collects one courier number, the contact details for it and a list of container ids with their
 * orders, then hands them to the host as one submission. The courier number comes from typing,
 * from a scan or from the edit screen. Pressing Done, or firing Done in code, locks the field and
 * asks the host, through action 39, to look the number up; the reply fills blank contact fields in
 * onReceiveResult. Each result from the add-container screen, request 1003, adds one container id
 * and replaces the whole order list. Submit is enabled only while a courier number and at least
 * one container exist, and sends action 319; resetForm clears the form for the next entry.
 */
package com.galnenor.iot.lilly.fragment;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.galnenor.iot.lilly.R;
import com.galnenor.iot.lilly.activity.ModifyInfoActivity;
import com.galnenor.iot.lilly.activity.QRScannerActivity;
import com.galnenor.iot.lilly.activity.SendAddContainerActivity;
import com.galnenor.iot.lilly.adapter.ContainerListAdapter;
import com.galnenor.iot.lilly.data_module.ModuleOrder;
import com.galnenor.iot.lilly.widget.CustomListView4ScrollView;

import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Builds on BaseFragment, whose getCallback() carries requests to the host and whose
 * ensurePermission result decides whether the camera scanner starts; every clickable view is
 * routed to onClick.
 */
public class SendMultipleTagFragment extends BaseFragment implements View.OnClickListener {
    private final String TAG = SendMultipleTagFragment.class.getSimpleName();
    private ScrollView scrollView;
    private EditText searchInput;
    private ImageView scanIcon;
    private ImageView courierEditIcon;
    private TextView clientIdText;
    private TextView companyAddressText;
    private TextView contactIdText;
    private TextView contactNumberText;
    private CustomListView4ScrollView containerList;
    private Button submitButton;
    /**
     * Follows the text of searchInput, since textWatcher copies it on every change; it is null
     * before the first change and right after resetForm.
     */
    private String courierId;
    /**
     * Counts returned container ids that start with "auto_container_id_" and is passed to the
     * add-container screen; set to 0 in onCreate and not touched by resetForm.
     */
    private int autoIndex;
    /**
     * Created on the first container result and then only changed in place; the long-press
     * handler, resetForm and later results all work on this same list object.
     */
    private ArrayList<String> containerIds;
    /**
     * Created on the first add-container click, then replaced by the list each add-container
     * result returns; a long press removes the orders whose tray number matches the pressed
     * container.
     */
    private ArrayList<ModuleOrder> orderItems;
    private ContainerListAdapter containerAdapter;
    /**
     * Set by any lookup reply, whatever its result; with lastCourierId it keeps the same number
     * from being looked up twice.
     */
    private boolean courierLoaded;
    private String lastCourierId;

    /**
     * Sends a lookup when the number differs from the last one sent, or when the last lookup has
     * had no reply yet. Example: Done on A sends; the reply sets courierLoaded; Done on A again
     * sends nothing; changing to B sends. lastCourierId is updated right after sending, before any
     * reply.
     */
    private void submitCourier() {
        if (!courierLoaded || !courierId.equals(lastCourierId)) {
            // Marks the number as unloaded until the host replies to this request.
            courierLoaded = false;

            //搜索快递单
            Bundle args = new Bundle();
            args.putString("courier_id", courierId);
            getCallback().onReceiveResult(39, args);

            lastCourierId = courierId;
        }
    }

    /**
     * Checks only the courier number and the container count; blank contact fields do not disable
     * submit.
     */
    private void updateSubmitButton() {
        if (!TextUtils.isEmpty(courierId) &&
                containerIds != null &&
                containerIds.size() > 0) {
            submitButton.setEnabled(true);
        } else {
            submitButton.setEnabled(false);
        }
    }

    /**
     * Maps the request code to a scan type: 2 gives 0, 3 gives 1 for the courier number, 4 gives
     * 2; other codes start the scanner with no scan_type. The request code is reused for the
     * result, and onActivityResult handles only 3 among these. Nothing starts when getContext()
     * returns null.
     */
    private void startScanner(int requestCode) {
        if (getContext() != null) {
            Intent intent = new Intent(getContext(), QRScannerActivity.class);
            switch (requestCode) {
                case 2: {
                    intent.putExtra("scan_type", 0);
                    break;
                }
                case 3: {
                    //扫描快递单码
                    intent.putExtra("scan_type", 1);
                    break;
                }
                case 4: {
                    intent.putExtra("scan_type", 2);
                    break;
                }
            }

            startActivityForResult(intent, requestCode);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.sender_multiple_tag_body, container, false);
        scrollView = rootView.findViewById(R.id.scroll_view);
        searchInput = rootView.findViewById(R.id.search_input);
        // The scan icon is looked up by a raw resource id; onClick compares against the same
        // value.
        scanIcon = rootView.findViewById(2131296545);
        courierEditIcon = rootView.findViewById(R.id.courier_edit_icon);
        clientIdText = rootView.findViewById(R.id.client_id_text);
        companyAddressText = rootView.findViewById(R.id.company_address_text);
        contactIdText = rootView.findViewById(R.id.contact_id_text);
        contactNumberText = rootView.findViewById(R.id.contact_number_text);
        submitButton = rootView.findViewById(R.id.submit_button);
        // Every change refreshes courierId and the submit button; the Done action locks the field
        // and starts the lookup.
        searchInput.addTextChangedListener(textWatcher);
        searchInput.setOnEditorActionListener(editorActionListener);
        // The adapter for this list is set only when the first container result arrives in onActivityResult.
        containerList = rootView.findViewById(R.id.container_list);

        // All clickable views share onClick, which branches on the view id.
        courierEditIcon.setOnClickListener(this);
        scanIcon.setOnClickListener(this);
        clientIdText.setOnClickListener(this);
        companyAddressText.setOnClickListener(this);
        contactIdText.setOnClickListener(this);
        contactNumberText.setOnClickListener(this);
        rootView.findViewById(R.id.add_container_layout).setOnClickListener(this);
        submitButton.setOnClickListener(this);

        return rootView;
    }

    private TextWatcher textWatcher = new TextWatcher() {

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            // Also runs for changes made in code, such as setText after a scan or in resetForm, so
            // those update courierId and the button as well.
            courierId = s.toString();
            updateSubmitButton();
        }
    };

    private TextView.OnEditorActionListener editorActionListener = new TextView.OnEditorActionListener() {

        @Override
        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
            // Handles only Done, which scan and edit results also fire in code. It hides the scan
            // icon, disables the field and shows the edit icon, so the number can then be changed
            // only through the edit screen.
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                scanIcon.setVisibility(View.GONE);
                searchInput.setEnabled(false);
                // An empty number still locks the field but sends no lookup.
                if (!TextUtils.isEmpty(courierId)) {
                    submitCourier();
                }
                courierEditIcon.setVisibility(View.VISIBLE);
            }
            // Returns true for every action, so any other editor action is consumed without
            // effect.
            return true;
        }
    };

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // Dismisses the keyboard opened for the courier field when the page becomes hidden;
        // nothing happens when it is shown.
        if (hidden) {
            Activity mActivity = getActivity();
            if (mActivity != null) {
                InputMethodManager imm = (InputMethodManager) mActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
                if (imm != null) {
                    imm.hideSoftInputFromWindow(searchInput.getWindowToken(), 0);
                }
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only the first permission's result is checked. Request 0 goes on to a camera check with
        // code 2; any other granted code starts the scanner with that code as its request code.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            if (requestCode == 0) {
                if (ensurePermission(2, Manifest.permission.CAMERA)) {
                    startScanner(2);
                }
            } else {
                startScanner(requestCode);
            }
        }
    }

    @Override
    public void onReceiveResult(int action, Bundle payload) {
        super.onReceiveResult(action, payload);
        // Action 39 is the host's reply to the courier lookup. As in SenderFragment2, every reply
        // marks the courier as loaded, and a found number (result 200) fills only the empty
        // contact fields from "data".
        if (action == 39) {
            courierLoaded = true;
            if (payload.getInt("result") == 200) {
                try {
                    // getString throws JSONException for a missing key, which stops filling at
                    // that field; fields filled before it keep their new text.
                    JSONObject info = new JSONObject(payload.getString("data"));
                    if (TextUtils.isEmpty(clientIdText.getText())) {
                        clientIdText.setText(info.getString("client_name"));
                    }
                    if (TextUtils.isEmpty(contactIdText.getText())) {
                        contactIdText.setText(info.getString("name"));
                    }
                    if (TextUtils.isEmpty(companyAddressText.getText())) {
                        companyAddressText.setText(info.getString("company_address"));
                    }
                    if (TextUtils.isEmpty(contactNumberText.getText())) {
                        contactNumberText.setText(info.getString("phone"));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Returns the page to its starting state for a new courier number; autoIndex keeps its value.
     */
    public void resetForm() {
        //滚动到初始位置
        scrollView.scrollTo(0, 0);
        //清空快递单输入
        searchInput.setText(null);
        //显示扫描按钮
        scanIcon.setVisibility(View.VISIBLE);
        //隐藏修改按钮
        courierEditIcon.setVisibility(View.GONE);
        clientIdText.setText(null);
        companyAddressText.setText(null);
        contactIdText.setText(null);
        contactNumberText.setText(null);
        //启用输入框
        searchInput.setEnabled(true);
        // Set after setText(null), whose watcher call leaves courierId as an empty string and
        // disables submit; null then replaces that empty string.
        courierId = null;
        courierLoaded = false;
        //恢复默认
        lastCourierId = "";
        // The containers and their orders belong to the old courier number.
        if (containerIds != null) {
            // Both lists are cleared in place, because the long-press handler and later results
            // keep using these same objects.
            containerIds.clear();
        }
        if (orderItems != null) {
            orderItems.clear();
        }
        //刷新箱码列表
        if (containerAdapter != null) {
            containerAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // When ensurePermission returns false nothing starts here; a later grant for request
            // code 3 starts the scanner from onRequestPermissionsResult.
            case 2131296545: {
                //扫描快递单码
                if (ensurePermission(3, Manifest.permission.CAMERA)) {
                    startScanner(3);
                }
                break;
            }
            // Each detail field opens the edit screen with its own modify type, 51 to 55; onActivityResult trims
            // the returned text.
            case R.id.courier_edit_icon: {
                Intent intent = new Intent(getContext(), ModifyInfoActivity.class);
                // The current number is passed as-is, which is null right after resetForm.
                intent.putExtra("content", courierId);
                intent.putExtra("modify_type", 51);
                startActivityForResult(intent, 51);
                break;
            }
            case R.id.client_id_text: {
                Intent intent = new Intent(getContext(), ModifyInfoActivity.class);
                intent.putExtra("content", clientIdText.getText().toString());
                intent.putExtra("modify_type", 52);
                startActivityForResult(intent, 52);
                break;
            }
            case R.id.company_address_text: {
                Intent intent = new Intent(getContext(), ModifyInfoActivity.class);
                intent.putExtra("content", companyAddressText.getText().toString());
                intent.putExtra("modify_type", 54);
                startActivityForResult(intent, 54);
                break;
            }
            case R.id.contact_id_text: {
                Intent intent = new Intent(getContext(), ModifyInfoActivity.class);
                intent.putExtra("content", contactIdText.getText().toString());
                intent.putExtra("modify_type", 53);
                startActivityForResult(intent, 53);
                break;
            }
            case R.id.contact_number_text: {
                Intent intent = new Intent(getContext(), ModifyInfoActivity.class);
                intent.putExtra("content", contactNumberText.getText().toString());
                intent.putExtra("modify_type", 55);
                startActivityForResult(intent, 55);
                break;
            }
            case R.id.add_container_layout: {
                // Created here so the add-container screen gets a list even before the first
                // container exists.
                if (orderItems == null) {
                    orderItems = new ArrayList<>();
                }

                // The screen gets the current orders and autoIndex; its result replaces orderItems
                // in onActivityResult.
                Intent intent = new Intent(getContext(), SendAddContainerActivity.class);
                // The screen gets the current count of generated ids along with the orders.
                intent.putExtra("auto_index", autoIndex);
                intent.putParcelableArrayListExtra("orderItems", orderItems);
                startActivityForResult(intent, 1003);
                break;
            }
            case R.id.submit_button: {
                // The number is read from the field text rather than courierId, and contact fields
                // are sent exactly as shown, blank ones included.
                ModuleOrder baseOrder = new ModuleOrder();
                baseOrder.setNumber(searchInput.getText().toString());
                baseOrder.setClient_id(clientIdText.getText().toString());
                baseOrder.setCompany_address(companyAddressText.getText().toString());
                baseOrder.setContact_id(contactIdText.getText().toString());
                baseOrder.setContact_number(contactNumberText.getText().toString());

                Bundle args = new Bundle();
                args.putParcelable("baseOrder", baseOrder);
                args.putParcelableArrayList("orderItems", orderItems);
                args.putStringArrayList("containerIds", containerIds);
                getCallback().onReceiveResult(319, args);
                break;
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only RESULT_OK results are handled; a cancelled screen leaves the form unchanged.
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case 3: {
                    //扫描快递单号
                    String barcode = data.getStringExtra("extra_scan_result");
                    barcode = barcode.trim();
                    // After the trimmed scan is shown, Done is fired in code, which locks the
                    // field and starts the lookup as if the user had pressed Done.
                    searchInput.setText(barcode);
                    searchInput.onEditorAction(EditorInfo.IME_ACTION_DONE);
                    break;
                }
                case 51: {
                    //显示快递单号
                    String content = data.getStringExtra("content");
                    content = content.trim();
                    // An edited number goes through the same Done path, so a changed number is
                    // looked up again while an unchanged one that was already answered is not.
                    searchInput.setText(content);
                    searchInput.onEditorAction(EditorInfo.IME_ACTION_DONE);
                    break;
                }
                case 52: {
                    //显示客户编号
                    String clientId = data.getStringExtra("content");
                    clientIdText.setText(clientId.trim());
                    break;
                }
                case 54: {
                    //显示公司地址
                    String companyAddress = data.getStringExtra("content");
                    companyAddressText.setText(companyAddress.trim());
                    break;
                }
                case 53: {
                    //显示联系人
                    String contactId = data.getStringExtra("content");
                    contactIdText.setText(contactId.trim());
                    break;
                }
                case 55: {
                    //显示电话号码
                    String contactNumber = data.getStringExtra("content");
                    contactNumberText.setText(contactNumber.trim());
                    break;
                }
                case 1003: {
                    // The first container result builds the id list, the adapter and the
                    // long-press handler once; later results reuse them.
                    if (containerIds == null) {
                        containerIds = new ArrayList<>();
                        containerAdapter = new ContainerListAdapter(null, containerIds, 1);
                        containerList.setAdapter(containerAdapter);
                        containerList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

                            @Override
                            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                                // A long press removes the container at that position and every
                                // order whose tray number equals its id, then refreshes the list;
                                // submit is disabled once the last container is gone.
                                String containerId = containerIds.remove(position);

                                Iterator<ModuleOrder> iterator = orderItems.iterator();
                                while (iterator.hasNext()) {
                                    ModuleOrder order = iterator.next();
                                    String traynumber = order.getTraynumber();
                                    if (traynumber.equals(containerId)) {
                                        iterator.remove();
                                    }
                                }

                                containerAdapter.notifyDataSetChanged();
                                updateSubmitButton();

                                return true;
                            }
                        });
                    }

                    String containerId = data.getStringExtra("container_id");
                    // The returned list replaces orderItems rather than being merged into it.
                    orderItems = data.getParcelableArrayListExtra("orderItems");
                    // Each returned id with this prefix adds one to autoIndex; after two such
                    // containers it is 2 for the next add-container request.
                    if (containerId.startsWith("auto_container_id_")) {
                        autoIndex++;
                    }
                    // No duplicate check is made, so the same id can be added twice.
                    containerIds.add(containerId);
                    containerAdapter.notifyDataSetChanged();
                    updateSubmitButton();
                    break;
                }
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set here only, so the count survives resetForm and a new view, and starts again at 0
        // only for a new fragment instance.
        autoIndex = 0;
    }
}
