/*
 * Lists the locally stored order records and keeps them in step with the server. The host activity
 * supplies the list through showOrders, which builds the adapter, so the list, search and edit
 * button work only after that call. Pull-to-refresh requests the order list with tag 32; a
 * response with result 200 is parsed on the DelayedThreadPool by OrderParseTask, which stores each
 * order in the database and posts each one that was inserted to ResultHandler. The handler then
 * changes the adapter list and views on the main thread, and message 4 ends the refresh. Taps on
 * rows, the back text and the edit button are passed to the activity through getCallback() with
 * codes 12, 40 and 42.
 */
package com.galnenor.iot.lilly.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.alibaba.fastjson.JSON;
import com.galnenor.iot.lilly.IoTApplication;
import com.galnenor.iot.lilly.R;
import com.galnenor.iot.lilly.activity.LocalRecordActivity;
import com.galnenor.iot.lilly.adapter.ReceiveRecordAdapter;
import com.galnenor.iot.lilly.data_module.ModuleOrder;
import com.galnenor.iot.lilly.data_module.ModuleUser;
import com.galnenor.iot.lilly.database.OrderDatabase;
import com.galnenor.iot.lilly.network.ErrorCallback;
import com.galnenor.iot.lilly.network.VolleyRequestUtil;
import com.galnenor.iot.lilly.permission.DelayedThreadPool;

import com.android.volley.VolleyError;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ReceiveRecordFragment extends BaseFragment implements View.OnClickListener, SwipeRefreshLayout.OnRefreshListener,
        SwipeRefreshLayout.OnChildScrollUpCallback, com.android.volley.Response.Listener<JSONObject>, ErrorCallback {

    private final String logTag = "ReceiveRecordFragment";

    private ReceiveRecordAdapter adapter;
    private OrderDatabase orderDatabase;
    private DelayedThreadPool executor;
    private ResultHandler handler;

    private TextView countText;
    private TextView editButton;
    private LinearLayout summaryLayout;
    private ListView listView;
    private SwipeRefreshLayout refreshLayout;
    private EditText searchInput;

    /**
     * The list last given to showOrders; search results are shown in place of it and clearing the
     * search brings it back.
     */
    private ArrayList<ModuleOrder> orders;

    /**
     * -1 until a row is opened. refreshSelectedOrder reads the shown list (the search result
     * while a search is shown) at this index, so a row must have been clicked first.
     */
    private int selectedPosition = -1;

    /**
     * The cast throws ClassCastException when the fragment is hosted by another activity, and
     * orderDatabase stays null when there is no activity yet.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        LocalRecordActivity activity = (LocalRecordActivity) getActivity();
        if (activity != null) {
            orderDatabase = activity.getOrderDatabase();
        }

        handler = new ResultHandler(this);
        executor = new DelayedThreadPool();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_order_list, container, false);
        TextView backText = root.findViewById(R.id.text_left);
        TextView titleText = root.findViewById(R.id.text_center);
        editButton = root.findViewById(R.id.text_right);
        countText = root.findViewById(R.id.text_confirm_order_text);
        summaryLayout = root.findViewById(R.id.summary_layout);
        searchInput = root.findViewById(R.id.et_search_query);
        listView = root.findViewById(R.id.listView);
        refreshLayout = root.findViewById(R.id.spinner_layout);

        // Pull-to-refresh starts disabled, until showOrders has set up the list.
        refreshLayout.setEnabled(false);
        refreshLayout.setOnRefreshListener(this);
        // This callback decides when the pull gesture may start a refresh.
        refreshLayout.setOnChildScrollUpCallback(this);

        backText.setText(R.string.back_title_string);
        titleText.setText(R.string.title_fragment_local_record);
        editButton.setText(R.string.action_edit);

        listView.setEmptyView(root.findViewById(R.id.tv_empty_list));

        backText.setOnClickListener(this);
        editButton.setOnClickListener(this);

        searchInput.addTextChangedListener(searchWatcher);

        // A long press enters selection mode with the pressed row already selected; it returns
        // true so the press is consumed and no click follows it.
        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> adapterView, View view, int i, long l) {
                if (!adapter.isSelectionMode()) {
                    adapter.setSelectionMode(true);
                    adapter.toggleSelection(i);
                    editButton.setText(R.string.action_cancel);
                }

                return true;
            }
        });

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {

                // Outside selection mode a tap opens the order through onProgress(12) and records
                // the row for refreshSelectedOrder; in selection mode it toggles that row.
                if (!adapter.isSelectionMode()) {
                    Bundle args = new Bundle();
                    args.putInt("operate", adapter.getOrders().get(i).getOperate());
                    args.putParcelable("order", adapter.getOrders().get(i));

                    getCallback().onProgress(12, args);

                    selectedPosition = i;
                } else {
                    adapter.toggleSelection(i);
                }
            }
        });

        return root;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    public void onProgress(int progress, Bundle args) {
    }

    /**
     * Reports scrolling up as possible whenever the first visible row is not row 0, so a pull
     * starts a refresh only when the list is at its top.
     */
    @Override
    public boolean canChildScrollUp(SwipeRefreshLayout parent, View child) {
        return listView.getFirstVisiblePosition() != 0;
    }

    /**
     * action must be a decimal number, or parseInt throws NumberFormatException.
     */
    @Override
    public void onError(String action, String reason) {
        // A failed request is told through message -1, with its tag (32 for the order list).
        handler.obtainMessage(-1, Integer.parseInt(action), 0, reason).sendToTarget();
    }

    /**
     * Leaves selection mode and shows the full list again; with an empty list the edit button and
     * summary are hidden, and this method does not show them again.
     */
    public void refreshList() {
        adapter.setSelectionMode(false);
        adapter.setOrders(orders);

        if (orders.size() > 0) {
            editButton.setText(R.string.action_edit);
        } else {
            editButton.setVisibility(View.GONE);
            summaryLayout.setVisibility(View.GONE);
        }
    }

    private TextWatcher searchWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

        }

        @Override
        public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

        }

        // A non-empty query shows the orders from searchOrders, and an empty one goes back to the
        // full list once showOrders has stored it.
        @Override
        public void afterTextChanged(Editable editable) {
            if (!TextUtils.isEmpty(editable)) {
                ArrayList<ModuleOrder> tempOrders = orderDatabase.searchOrders(editable.toString());
                adapter.setOrders(tempOrders);
            } else if (orders != null) {
                adapter.setOrders(orders);
            }
        }
    };

    /**
     * tag and result come as strings and are parsed; a missing key or a non-number is printed and
     * the response is dropped. Responses with a tag other than 32 are ignored.
     */
    @Override
    public void onResponse(JSONObject response) {
        if (response != null) {
            try {
                int tag = Integer.parseInt(response.getString("tag"));
                int result = Integer.parseInt(response.getString("result"));

                if (tag == 32) {
                    if (result == 200) {
                        // Result 200 parses the orders off the main thread; any other result goes
                        // straight to message 4, which ends the refresh.
                        executor.execute(new OrderParseTask(response));
                    } else {
                        handler.sendEmptyMessage(4);
                    }
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onErrorResponse(VolleyError error) {

    }

    public void refreshSelectedOrder() {
        // Replaces the entry at selectedPosition of the list the row was opened from with a
        // fresh copy read from the database by operate, mac and number.
        ArrayList<ModuleOrder> shown = adapter.getOrders();
        ModuleOrder order = shown.get(selectedPosition);
        order = orderDatabase.getOrder(order.getOperate(), order.getMac(), order.getNumber());

        shown.remove(selectedPosition);
        shown.add(selectedPosition, order);

        adapter.notifyDataSetChanged();
    }

    /**
     * Each call replaces the adapter with a new one over the given list and turns on
     * pull-to-refresh. The summary and edit button are shown only when the list has rows.
     */
    public void showOrders(int listType, int unusedCount, ArrayList<ModuleOrder> orders) {
        this.orders = orders;
        updateCountText(unusedCount, orders.size());

        adapter = new ReceiveRecordAdapter(getActivity(), listType, orders);
        listView.setAdapter(adapter);
        refreshLayout.setEnabled(true);

        if (adapter.getCount() > 0) {
            summaryLayout.setVisibility(View.VISIBLE);
            editButton.setVisibility(View.VISIBLE);
        } else {
            summaryLayout.setVisibility(View.GONE);
            editButton.setVisibility(View.GONE);
        }
    }

    /**
     * The count text is made INVISIBLE rather than GONE, so it keeps its space. An empty total
     * gives "100%", which also avoids dividing by zero.
     */
    private void updateCountText(int unusedCount, int totalCount) {
        if (unusedCount == 0 && totalCount == 0) {
            countText.setVisibility(View.INVISIBLE);
        } else {
            countText.setVisibility(View.VISIBLE);
        }

        String percent;
        if (totalCount == 0) {
            percent = "100%";
        } else {
            // Integer division truncates. 3 unused of 12 gives (12-3)*100/12 = 75, so "75%".
            // 1 unused of 3 gives 66.
            String temp = String.valueOf((totalCount - unusedCount) * 100 / totalCount);
            percent = temp + "%";
        }

        countText.setText(getResources().getString(R.string.available_orders, unusedCount, percent));
    }

    /**
     * Search is turned off only while the summary is visible, and messages 4 and -1 with tag 32
     * turn it back on.
     */
    private void requestOrderList() {
        if (summaryLayout.getVisibility() == View.VISIBLE) {
            searchInput.setEnabled(false);
        }

        ModuleUser user = IoTApplication.getUserInfo(getActivity());
        // The tag "32" matches the tag checked in onResponse.
        VolleyRequestUtil.getInstance().get(getActivity(), "order/get/orderinfo/", "32", user.getUser_cookie(),
                this, this);

    }

    /**
     * Runs on the executor thread, so it reaches the views only through handler messages.
     */
    private class OrderParseTask implements Runnable {
        private JSONObject json;

        OrderParseTask(JSONObject json) {
            this.json = json;
        }

        @Override
        public void run() {
            try {
                JSONArray orderJsonList = json.getJSONArray("data");
                if (orderJsonList != null && orderJsonList.length() > 0) {
                    for (int i = 0; i < orderJsonList.length(); i++) {
                        JSONObject orderJson = orderJsonList.getJSONObject(i);
                        // getString throws JSONException when start_time or battery_level is
                        // missing, which ends the task.
                        String startTime = orderJson.getString("start_time");
                        if (orderJson.has("end_time")) {
                            String endTime = orderJson.getString("end_time");
                            if (!TextUtils.isEmpty(endTime)) {
                                // Timestamps are reduced to a space-separated local form;
                                // "T08:30:00.000Z" becomes " 08:30:00.000".
                                endTime = endTime.replace("T", " ");
                                endTime = endTime.replace("Z", "");

                                orderJson.put("end_time", endTime);
                            }
                        }

                        String batteryLevel = orderJson.getString("battery_level");

                        if (!TextUtils.isEmpty(startTime)) {
                            String temp = startTime.replace("T", " ");
                            startTime = temp.replace("Z", "");
                            orderJson.put("start_time", startTime);
                        }

                        // An empty battery level is stored as 0, so the field always has a number
                        // when the JSON is converted.
                        if (TextUtils.isEmpty(batteryLevel)) {
                            orderJson.put("battery_level", 0);
                        }

                        // The normalised JSON is converted to a ModuleOrder with fastjson.
                        ModuleOrder order = JSON.toJavaObject((JSON) JSON.parse(orderJson.toString()),
                                ModuleOrder.class);
                        // The parsed start time is shifted by the app's time-zone offset. An empty
                        // one stays null, and insertOrder then skips the order. The real start time
                        // is shifted only when first_point is not -200 and the value is present.
                        if (order.getStart_time() != null) {
                            order.setStart_time(new Date(order.getStart_time().getTime() + IoTApplication.getTimeZoneOffset()));
                        }

                        if (order.getFirst_point() != -200 && order.getReal_start_time() != null) {
                            order.setReal_start_time(new Date(order.getReal_start_time().getTime() + IoTApplication.getTimeZoneOffset()));
                        }
                        // Orders from the server are marked with operate 1 and commit state 1
                        // before storing.
                        order.setOperate(1);
                        order.setCommit_state(1);

                        // Only orders that insertOrder reports as inserted reach the list through
                        // message 3.
                        if (orderDatabase.insertOrder(order) > 0) {
                            handler.obtainMessage(3, order).sendToTarget();
                        }
                    }
                }

                // Sent after the loop, even when data is empty, so the refresh spinner stops.
                handler.sendEmptyMessage(4);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Status 11 acts as back: it leaves selection mode first, and only outside selection mode does
     * it finish the activity.
     */
    @Override
    public void onStatus(int what, Bundle args) {
        if (what == 11) {
            if (adapter != null && adapter.isSelectionMode()) {
                adapter.setSelectionMode(false);
                editButton.setText(R.string.action_edit);
            } else if (getActivity() != null) {
                getActivity().finish();
            }
        }
    }

    /**
     * Holds the fragment weakly so queued messages do not keep it reachable; messages that arrive
     * after it is collected are dropped.
     */
    private static class ResultHandler extends Handler {
        private WeakReference<ReceiveRecordFragment> fragmentRef;

        ResultHandler(ReceiveRecordFragment fragment) {
            this.fragmentRef = new WeakReference<>(fragment);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            ReceiveRecordFragment fragment = fragmentRef.get();
            if (fragment != null) {
                // -1: request failed with a message, 3: an order to add to the list (the list
                // is only changed here, on the main thread), 4: loading of the order list finished
                switch (msg.what) {
                    case -1:
                        // A failure can come after the screen has closed, when getActivity() is
                        // null; the fragment's views still hold their context.
                        Toast.makeText(fragment.searchInput.getContext().getApplicationContext(), msg.obj.toString(), Toast.LENGTH_SHORT).show();
                        // arg1 32 marks a failed order-list request, and only that failure
                        // ends the refresh and re-enables search.
                        if (32 == msg.arg1) {
                            fragment.refreshLayout.setRefreshing(false);
                            fragment.searchInput.setEnabled(true);
                        }

                        break;
                    case 3:
                        fragment.adapter.getOrders().add((ModuleOrder) msg.obj);
                        fragment.adapter.notifyDataSetChanged();
                        break;
                    case 4:
                        fragment.refreshLayout.setRefreshing(false);
                        fragment.adapter.notifyDataSetChanged();
                        fragment.searchInput.setEnabled(true);
                        if (fragment.adapter.getCount() > 0) {
                            fragment.summaryLayout.setVisibility(View.VISIBLE);
                            fragment.editButton.setVisibility(View.VISIBLE);
                        }
                        break;
                }
            }
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.text_left:
                this.onStatus(11, null);
                break;

            // Does nothing with an empty list. With the Edit label and no selection mode it asks
            // the activity, with code 42, to start editing. Otherwise the selected positions go to
            // the activity with code 40, and nothing is sent when none are selected.
            case R.id.text_right:
                if (adapter.getCount() <= 0) {
                    return;
                }
                if (editButton.getText().equals(getResources().getString(R.string.action_edit))) {
                    if (!adapter.isSelectionMode()) {
                        getCallback().onReceiveResult(42, null);
                        return;
                    }
                }

                if (adapter.getSelectedPositions() == null || adapter.getSelectedPositions().size() <= 0) {
                    return;
                }

                Bundle args = new Bundle();
                args.putIntegerArrayList("deleteData", adapter.getSelectedPositions());
                getCallback().onReceiveResult(40, args);

                break;
        }
    }

    /**
     * Runs when the user pulls down, which onCreateView allows only after showOrders.
     */
    @Override
    public void onRefresh() {
        requestOrderList();
    }
}
