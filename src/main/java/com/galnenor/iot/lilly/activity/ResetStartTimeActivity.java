/*
 * Lists the user's orders from the server, lets the user select several, and then either resets
 * their start time or binds them to a scanned gateway. Orders load through a GET tagged 32, and
 * onResponse hands the JSON to LoadOrdersTask on taskExecutor, which posts messages 3 and 4 to
 * UiHandler so the list is replaced on the main thread. Each edit in the search box runs
 * FilterTask, whose message 1 makes UiHandler filter allOrders. A time reset sends the selected
 * orders one at a time: submitNextOrder sends the last selected order, and each 31 or 316 reply,
 * or an error, removes that order and calls submitNextOrder again until the selection is empty.
 * selectedOrderIds keeps the ids reset in a batch, so a later gateway bind can still use them
 * after the selection has been cleared.
 */
package com.galnenor.iot.lilly.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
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
import com.galnenor.iot.lilly.adapter.SelectableRecordAdapter;
import com.galnenor.iot.lilly.data_module.ModuleOrder;
import com.galnenor.iot.lilly.data_module.ModuleUser;
import com.galnenor.iot.lilly.database.OrderDatabase;
import com.galnenor.iot.lilly.network.ErrorCallback;
import com.galnenor.iot.lilly.network.VolleyRequestUtil;
import com.galnenor.iot.lilly.permission.DelayedThreadPool;
import com.galnenor.iot.lilly.permission.Prefs;
import com.galnenor.iot.lilly.permission.ToastUtils;
import com.galnenor.iot.lilly.widget.ConfirmDialog;
import com.galnenor.iot.lilly.widget.RefreshScrollListener;

import com.android.volley.Response;
import com.android.volley.VolleyError;

import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 重设启动时间
 */
public class ResetStartTimeActivity extends BaseActivity
		implements View.OnClickListener, SwipeRefreshLayout.OnRefreshListener,
		SwipeRefreshLayout.OnChildScrollUpCallback, Response.Listener<JSONObject>, ErrorCallback {

	private final String logTag = "ResetStartTimeActivity";

	/** 已选 */
	private ArrayList<String> selectedOrderIds;
	/**
	 * Progress dialog shared by the reset batch and the gateway bind. It is created on first use
	 * and then reused, so every path that dismisses it first checks it for null.
	 */
	private ConfirmDialog loadingDialog;

	/** 列表数据 */
	private ArrayList<ModuleOrder> allOrders;

	private UiHandler uiHandler;
	/**
	 * Runs FilterTask, SubmitOrderTask and LoadOrdersTask through execute. FilterTask and
	 * LoadOrdersTask reach the views only by posting to uiHandler.
	 */
	private DelayedThreadPool taskExecutor;

	/**
	 * A single FilterTask is reused for every keystroke, and its keyword and mode are overwritten
	 * before each execute.
	 */
	private FilterTask filterTask;

	/**
	 * Start time chosen for the current batch. SubmitOrderTask reads it for every request, and it
	 * is written into each order the server accepts.
	 */
	private Date resetStartTime;

	private OrderDatabase orderDao;

	private SwipeRefreshLayout refreshLayout;

	private LinearLayout searchLayout, bottomBar;
	private EditText searchEdit;
	private TextView editButton, selectAllButton, setTimeButton, scanButton;

	private ListView orderList;

	private SelectableRecordAdapter orderAdapter;
	// 提交订单任务
	private SubmitOrderTask submitTask;

	// 绑定网关
	private ConfirmDialog gatewayDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// initViews must run first, because initData sets the adapter and listeners on orderList
		// and refreshLayout, which initViews looks up.
		initViews();
		initData();
	}

	private void initData() {
		orderDao = OrderDatabase.getInstance(getApplicationContext());

		uiHandler = new UiHandler(this);
		taskExecutor = new DelayedThreadPool();

		filterTask = new FilterTask();
		// Mode 1 makes message 1 filter only; with arg2 at 0 the handler would also reload from
		// the server.
		filterTask.setMode(1);

		orderAdapter = new SelectableRecordAdapter(this, uiHandler);
		orderList.setAdapter(orderAdapter);
		// 监听listview的item长按事件
		orderList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
				if (!orderAdapter.isSelectionMode()) {
					// 长按item则进入可选模式
					setEditMode(true, position);
				}
				// Returning true consumes the long press, so it is not also handled as a normal
				// item click.
				return true;
			}
		});
		orderList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Outside selection mode a tap on a row does nothing.
				if (orderAdapter.isSelectionMode()) {
					// 在可选模式下，直接切换选择
					orderAdapter.toggleSelection(position);
					// 更新按钮状态
					updateButtonStates();
				}
			}
		});
		// The spinner is switched on before the first load, and message 4 or a tag-32 error
		// switches it off.
		refreshLayout.setRefreshing(true);
		loadOrders();

	}

	/**
	 * Holds the activity through a weak reference, so a queued message cannot keep a finished
	 * activity alive. Messages that arrive after the activity is collected are dropped.
	 */
	private static class UiHandler extends Handler {
		private WeakReference<ResetStartTimeActivity> activityRef;

		UiHandler(ResetStartTimeActivity actvity) {
			this.activityRef = new WeakReference<>(actvity);
		}

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			ResetStartTimeActivity activity = activityRef.get();
			if (activity != null) {
				// Codes: 1 filter result, 2 button states, 3 a loaded list, 4 load finished, -1
				// request error with the request tag in arg1.
				switch (msg.what) {
					case 1:
						// 搜索的关键字
						String keyword = (String) msg.obj;
						// Matching is a case-sensitive substring test on the MAC or the number;
						// for example, keyword "A1" keeps an order numbered "XA12". An empty
						// keyword keeps every order, because contains("") is true.
						ArrayList<ModuleOrder> matches = new ArrayList<>();

						ModuleOrder order;

						for (int i = 0; i < activity.allOrders.size(); i++) {
							order = activity.allOrders.get(i);
							String mac = order.getMac();
							String number = order.getNumber();
							if (mac.contains(keyword) || number.contains(keyword)) {
								matches.add(order);
							}
						}
						activity.orderAdapter.setOrders(matches);
						// 更新适配器
						activity.orderAdapter.notifyDataSetChanged();
						// No match for an empty keyword means the list itself is empty, so the
						// search bar is hidden. No match for a typed keyword leaves the bar in
						// place so the text can be edited.
						if (matches.size() == 0) {
							activity.editButton.setVisibility(View.GONE);
							if (msg.arg1 == 1) {
								activity.searchLayout.setVisibility(View.GONE);
							}
						} else {
							activity.editButton.setVisibility(View.VISIBLE);
						}
						if (msg.arg2 == 0) {
							activity.refreshLayout.setRefreshing(true);
							activity.loadOrders();
						}
						break;

					case 2:
						activity.updateButtonStates();
						break;

					case 3:
						// A parsed order list replaces the shown one here, on the main thread.
						activity.allOrders = (ArrayList<ModuleOrder>) msg.obj;
						activity.orderAdapter.setOrders(activity.allOrders);
						activity.orderAdapter.notifyDataSetChanged();
						break;
					case 4:
						// Ends a load: it stops the spinner, re-enables the search box that
						// loadOrders disabled, and shows the search bar only when the list has
						// rows.
						activity.refreshLayout.setRefreshing(false);
						activity.searchEdit.setEnabled(true);
						if (activity.orderAdapter.getCount() > 0) {
							activity.searchLayout.setVisibility(View.VISIBLE);
						}
						activity.orderAdapter.notifyDataSetChanged();
						break;

					case -1:
						Toast.makeText(activity.getApplicationContext(), msg.obj.toString(),
								Toast.LENGTH_SHORT).show();

						// Tag 32 is the order list load and tag 320 the gateway binding; any other
						// tag is taken as a failed submission.
						if (32 == msg.arg1) {
							activity.refreshLayout.setRefreshing(false);
							activity.searchEdit.setEnabled(true);
						} else if (320 == msg.arg1) {
							if (activity.loadingDialog != null) {
								activity.loadingDialog.dismiss();
							}
						} else {
							// A failed submission drops the order that was being sent, which is
							// the last selected one, and moves on so the rest of the batch still
							// runs.
							ModuleOrder lastOrder = activity.orderAdapter.getSelected()
									.get(activity.orderAdapter.getSelected().size() - 1);
							activity.orderAdapter.getSelected().remove(lastOrder);
							activity.submitNextOrder();
						}
						break;
				}
			}
		}
	}

	private void initViews() {
		setContentView(R.layout.activity_select_multi_orders);

		TextView tvBack = findViewById(R.id.tv_back);
		TextView tvTitle = findViewById(R.id.tv_title);
		editButton = findViewById(R.id.tv_right_button);
		searchLayout = findViewById(R.id.ll_search);
		searchEdit = findViewById(R.id.et_search);
		refreshLayout = findViewById(R.id.swipe_refresh_layout);
		orderList = findViewById(R.id.lv_data);
		bottomBar = findViewById(R.id.bottom_bar);
		selectAllButton = findViewById(R.id.btn_select_all);
		setTimeButton = findViewById(R.id.btn_set_time);
		scanButton = findViewById(R.id.tv_scan);

		tvBack.setText(R.string.back);
		tvTitle.setText(R.string.toolbox_again_start);

		editButton.setText(R.string.select);
		// The tag holds the current edit mode as a Boolean, and onClick reads it back to toggle
		// the mode.
		editButton.setTag(false);

		refreshLayout.setColorSchemeResources(R.color.colorPrimary);
		orderList.setEmptyView(findViewById(R.id.empty_list_view));

		tvBack.setOnClickListener(this);
		editButton.setOnClickListener(this);
		// 搜索文本监听器 - 实时过滤
		searchEdit.addTextChangedListener(searchWatcher);

		selectAllButton.setOnClickListener(this);
		setTimeButton.setOnClickListener(this);
		scanButton.setOnClickListener(this);

		refreshLayout.setOnRefreshListener(this);
		// canChildScrollUp reports the list as scrollable whenever row 0 is not the first visible
		// row, so a pull starts a refresh only at the top of the list.
		refreshLayout.setOnChildScrollUpCallback(this);
		orderList.setOnScrollListener(new RefreshScrollListener(refreshLayout));
	}

	private void loadOrders() {
		// The search box is locked only while it is visible, and it is unlocked again by message 4
		// or by a tag-32 error.
		if (searchLayout.getVisibility() == View.VISIBLE) {
			searchEdit.setEnabled(false);
		}

		ModuleUser user = IoTApplication.getUserInfo(this);
		// The tag "32" comes back in the response and selects the branch in onResponse().
		VolleyRequestUtil.getInstance().get(this, "order/get/orderinfo/", "32",
				user.getUser_cookie(), this, this);
	}

	/** 搜索条件更改监听器 */
	private TextWatcher searchWatcher = new TextWatcher() {
		@Override
		public void afterTextChanged(Editable s) {
			// Each edit filters allOrders, which holds the last full load, so deleting characters
			// widens the results again.
			filterTask.setKeyword(s.toString());
			filterTask.setMode(1);
			taskExecutor.execute(filterTask);
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
		}
	};

	/**
	 * 设置编辑模式
	 *
	 * @param editMode     是否进入编辑模式
	 * @param longPosition 长按的位置
	 */
	private void setEditMode(boolean editMode, int longPosition) {
		// Mode changes are ignored while refreshLayout.isRefreshing() returns true.
		if (refreshLayout.isRefreshing()) {
			return;
		}
		// Search and pull-to-refresh are disabled during selection, so a filter or a reload cannot
		// replace the rows being selected.
		searchLayout.setEnabled(!editMode);
		searchEdit.setEnabled(!editMode);
		refreshLayout.setEnabled(!editMode);

		// longPosition is -1 when the change comes from a button, the back key or a finished batch
		// rather than from a long press.
		orderAdapter.setSelectionMode(editMode, longPosition);

		editButton.setTag(editMode);
		editButton.setText(editMode ? R.string.cancel : R.string.select);
		bottomBar.setVisibility(editMode ? View.VISIBLE : View.GONE);

		// 更新按钮状态
		updateButtonStates();
	}

	/** 更新按钮状态 */
	private void updateButtonStates() {
		// With no rows the method returns early and leaves the buttons as they were.
		if (orderAdapter.getSelected() == null || orderAdapter.getCount() <= 0) {
			return;
		}
		// 更新全选按钮文本
		if (orderAdapter.getSelected().size() == orderAdapter.getCount()) {
			selectAllButton.setText(R.string.record_deselect_all);
		} else {
			selectAllButton.setText(R.string.select_all);
		}

		// 设置时间/扫描按钮状态
		if (orderAdapter.getSelected().size() > 0) {
			setTimeButton.setEnabled(true);
			setTimeButton.setCompoundDrawablesRelativeWithIntrinsicBounds(0, R.mipmap.ic_set_time,
					0, 0);
			scanButton.setEnabled(true);
			scanButton
					.setCompoundDrawablesRelativeWithIntrinsicBounds(0, R.mipmap.ic_red_scan, 0, 0);
		} else {
			setTimeButton.setEnabled(false);
			setTimeButton.setCompoundDrawablesRelativeWithIntrinsicBounds(0,
					R.mipmap.ic_set_time_disable, 0, 0);
			scanButton.setEnabled(false);
			scanButton.setCompoundDrawablesRelativeWithIntrinsicBounds(0,
					R.mipmap.ic_gray_scan, 0, 0);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Request 44 is the time picker started from btn_set_time. Request 2 is used for both
		// QRScannerActivity and ResetBindSuccessActivity, so the result code picks the branch:
		// RESULT_OK is read as a scan, 45 as a new start time and 55 as leaving.
		if (requestCode == 44 && resultCode == RESULT_OK) {
			onResetTimeSelected(data);
		} else if (requestCode == 2 && resultCode == RESULT_OK) {
			// 来自扫描页面的结果
			handleScanResult(data);
		} else if (requestCode == 2 && resultCode == 45) {
			onResetTimeSelected(data);
		} else if (requestCode == 2 && resultCode == 55) {
			// Left without a follow-on bind, so a later bind takes the new selection, not the
			// orders just reset.
			selectedOrderIds = null;
			setEditMode(false, -1);
		}
	}

	/** 重设启动时间 */
	private void onResetTimeSelected(Intent data) {
		// The chosen time arrives as a Calendar in the extra_value extra.
		Calendar time = (Calendar) data.getSerializableExtra("extra_value");

		resetStartTime = time.getTime();
		ArrayList<ModuleOrder> selectedOrders = orderAdapter.getSelected();
		// No selected order may start after the new time; for example, an order starting at 09:30
		// blocks a reset to 09:00. In that case the whole batch is refused with a toast and
		// nothing is sent.
		for (int i = 0; i < selectedOrders.size(); i++) {
			if (selectedOrders.get(i).getStart_time().after(resetStartTime)) {
				Toast.makeText(getApplicationContext(), R.string.reset_real_time_msg,
						Toast.LENGTH_SHORT).show();
				return;
			}
		}
		if (loadingDialog == null) {
			loadingDialog = new ConfirmDialog();
		}
		loadingDialog.setShowProgress(true);
		loadingDialog.setMessage(getResources().getString(R.string.handling));
		loadingDialog.show(getSupportFragmentManager(), "doing_other");

		Calendar chosenTime = (Calendar) data.getSerializableExtra("extra_value");
		resetStartTime = chosenTime.getTime();
		// This batch's reset orders, for the success screen's follow-on bind.
		selectedOrderIds = new ArrayList<>();

		// 提交所有订单
		submitNextOrder();
	}

	/** 提交下一个订单 */
	private void submitNextOrder() {
		// The selection is used up from its end. Each reply or error removes that order before
		// this method runs again.
		if (orderAdapter.getSelected().size() > 0) {
			ModuleOrder currOrder = orderAdapter.getSelected()
					.get(orderAdapter.getSelected().size() - 1);

			if (submitTask == null) {
				submitTask = new SubmitOrderTask(this, this);
			}
			submitTask.setOrder(currOrder);

			taskExecutor.execute(submitTask);
		} else if (loadingDialog != null) {
			setEditMode(false, -1);
			loadingDialog.dismiss();
		}
	}

	/** 提交订单任务 */
	private class SubmitOrderTask implements Runnable {

		private Response.Listener<JSONObject> listener;
		private ErrorCallback callback;
		private SimpleDateFormat dateFormat;
		private ModuleUser user;
		private ModuleOrder order;

		SubmitOrderTask(Response.Listener<JSONObject> listener, ErrorCallback callback) {
			this.listener = listener;
			this.callback = callback;
			// One formatter per task instance, and the task is reused for the whole batch.
			this.dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			this.user = IoTApplication.getUserInfo(getApplicationContext());
		}

		void setOrder(ModuleOrder order) {
			this.order = order;
		}

		@Override
		public void run() {
			try {
				order.setStatus(1);

				// Commit state 0 marks an order known only locally, so it is registered under tag
				// 31 with the new start time. Any other state resets the existing order_id under
				// tag 316.
				if (order.getCommit_state() == 0) {
					// 没有把订单注册到服务器，需要将订单提交到服务器
					JSONObject body = new JSONObject(JSON.toJSONString(order));
					body.put("goodType", order.getGood_type());
					body.put("record_interval", order.getRecord_interval());
					// The start time is moved back by the time-zone offset, which reverses the
					// shift LoadOrdersTask applies. With an offset of 3,600,000 ms, a chosen 10:00
					// is sent as 09:00.
					body.put("start_time", dateFormat.format(
							resetStartTime.getTime() - IoTApplication.getTimeZoneOffset()));
					body.put("OS", 2);
					IoTApplication.getDataManager().postJson(ResetStartTimeActivity.this, "order/register/", "31",
						user.getUser_cookie(), body, listener, callback);
				} else {
					// 已注册的订单，重设启动时间
					JSONObject body = new JSONObject();
					body.put("order_id", order.getOrder_id());
					body.put("start_time", dateFormat.format(
							resetStartTime.getTime() - IoTApplication.getTimeZoneOffset()));
					IoTApplication.getDataManager().postJson(ResetStartTimeActivity.this, "order/reset/", "316",
						user.getUser_cookie(), body, listener, callback);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/** 过滤任务 */
	private class FilterTask implements Runnable {

		private String keyword;
		private int mode;

		void setMode(int mode) {
			this.mode = mode;
		}

		void setKeyword(String keyword) {
			this.keyword = keyword;
		}

		@Override
		public void run() {
			// obtainMessage returns a fresh message, so arg1 stays 0 unless the keyword is empty.
			Message msg = uiHandler.obtainMessage();
			msg.what = 1;
			msg.arg2 = mode;
			msg.obj = keyword;
			if (TextUtils.isEmpty(keyword)) {
				msg.arg1 = 1;
			}
			uiHandler.sendMessage(msg);
		}
	}

	/** 处理扫描结果 */
	private void handleScanResult(Intent data) {
		// The scan result is JSON, and its mac field identifies the gateway.
		String result = data.getStringExtra("extra_scan_result");
		final String mac;
		try {
			JSONObject object = new JSONObject(result);
			mac = object.getString("mac");
		} catch (JSONException e) {
			ToastUtils.showShortToastResId(R.string.unknown_result);
			e.printStackTrace();
			return;
		}
		// 匹配结果
		if (mac.startsWith("L2") || mac.startsWith("V")
				|| mac.startsWith("P")) {
			// 匹配到了
		} else {
			ToastUtils.showShortToastResId(R.string.unknown_result);
			return;
		}
		if (gatewayDialog == null) {
			gatewayDialog = new ConfirmDialog();
		}
		gatewayDialog.setShowProgress(false);
		gatewayDialog.setShowCancel(true);
		gatewayDialog.setTitle(getResources().getString(R.string.change_gateway));

		String msg = getResources().getString(R.string.bind_gateway_prefix) + mac;
		gatewayDialog.setMessage(msg);
		// The bind runs only on confirm, and cancel just closes the dialog.
		gatewayDialog.setConfirmListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				gatewayDialog.dismiss();
				bindGateway(mac);
			}
		});
		gatewayDialog.setCancelListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				gatewayDialog.dismiss();
			}
		});
		gatewayDialog.show(getSupportFragmentManager(), "bindGateway");
	}

	/** 绑定网关 */
	private void bindGateway(String mac) {
		if (loadingDialog == null) {
			loadingDialog = new ConfirmDialog();
		}
		loadingDialog.setShowProgress(true);
		loadingDialog.setMessage(getResources().getString(R.string.handling));
		loadingDialog.show(getSupportFragmentManager(), "doing");

		JSONArray orderIds = new JSONArray();
		// The selected orders; with none selected, as after a reset, the orders just reset
		if (selectedOrderIds == null || selectedOrderIds.size() == 0 || orderAdapter.getSelected().size() > 0) {
			for (int i = 0; i < orderAdapter.getSelected().size(); i++) {
				orderIds.put(Integer
						.parseInt(orderAdapter.getSelected().get(i).getOrder_id()));
			}
		} else {
			for (int i = 0; i < selectedOrderIds.size(); i++) {
				orderIds.put(Integer.parseInt(selectedOrderIds.get(i)));
			}
		}
		try {
			JSONObject body = new JSONObject();
			body.put("order_ids", orderIds);
			body.put("gate_way_id", mac);
			ModuleUser user = IoTApplication.getUserInfo(this);
			// Tag 320 routes the reply to the bind branch of onResponse and the failure to the
			// bind branch of message -1.
			VolleyRequestUtil.getInstance().postJson(this, "current/set/currentinfo/",
					"320", user.getUser_cookie(), body, this, this);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onErrorResponse(VolleyError error) {
		// Only closes the loading dialog, if one has been created.
		if (loadingDialog != null) {
			loadingDialog.dismiss();
		}
	}

	/** 判断列表是否可以向上滚动 */
	@Override
	public boolean canChildScrollUp(SwipeRefreshLayout swipeRefreshLayout, View child) {
		return orderList.getFirstVisiblePosition() != 0;
	}

	@Override
	public void onBackPressed() {
		// Back leaves selection mode first and closes the screen only on a second press.
		if (orderAdapter.isSelectionMode()) {
			setEditMode(false, -1);
		} else {
			super.onBackPressed();
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.tv_back:
				if (orderAdapter.isSelectionMode()) {
					setEditMode(false, -1);
				} else {
					finish();
				}
				break;
			case R.id.tv_right_button:
				boolean editMode = (Boolean) editButton.getTag();
				setEditMode(!editMode, -1);
				break;
			case R.id.btn_select_all:
				// 全选/取消全选
				boolean selectAll = selectAllButton.getText()
						.equals(getResources().getString(R.string.select_all));
				orderAdapter.selectAll(selectAll);
				updateButtonStates();
				break;
			case R.id.btn_set_time:
				// 重设启动时间
				Intent realTimeIntent = new Intent(this, SetTimeActivity.class);
				realTimeIntent.putExtra("extra_type", 44);
				// 必须大于已选择的所有时间
				long lastRealTime = 0L;
				ArrayList<ModuleOrder> selectedOrders = orderAdapter.getSelected();
				for (int i = 0; i < selectedOrders.size(); i++) {
					Date realTime = selectedOrders.get(i).getStart_time();
					if (realTime.after(new Date(lastRealTime))) {
						lastRealTime = realTime.getTime();
					}
				}
				realTimeIntent.putExtra("extra_REAL", lastRealTime);
				startActivityForResult(realTimeIntent, 44);
				break;
			case R.id.tv_scan:
				Intent intent = new Intent(this, QRScannerActivity.class);
				intent.putExtra("scan_type", 3);
				startActivityForResult(intent, 2);
				break;
		}
	}

	@Override
	public void onRefresh() {
		// SwipeRefreshLayout has already shown its spinner, so only the request is needed here.
		loadOrders();
	}

	@Override
	public void onError(String tag, String msg) {
		// Errors without a tag are dropped. The numeric tag goes into arg1 so that message -1 can
		// tell load, bind and submission failures apart.
		if (!TextUtils.isEmpty(tag)) {
			Message message = new Message();
			message.what = -1;
			message.arg1 = Integer.parseInt(tag);
			message.obj = msg;
			uiHandler.sendMessage(message);
		}
	}

	@Override
	public void onResponse(JSONObject response) {
		if (response != null) {
			try {
				final String tag = response.getString("tag");
				// Load and bind replies succeed with result 200, while register and reset replies
				// succeed with result 0.
				final int result = Integer.parseInt(response.getString("result"));
				switch (Integer.parseInt(tag)) {
					case 32:
						if (result == 200) {
							// Parsing runs on taskExecutor, and the list reaches the views through
							// messages 3 and 4.
							taskExecutor.execute(new LoadOrdersTask(response));
						} else {
							// A failed load just ends the refresh and keeps the current list.
							uiHandler.sendEmptyMessage(4);
						}
						break;
					case 316:
						// The response belongs to the last selected order, the one
						// submitNextOrder sent.
						ModuleOrder resetOrder = orderAdapter.getSelected()
								.get(orderAdapter.getSelected().size() - 1);

						// On success the order is marked committed, given the new start time and a
						// higher reset count, saved, recorded for a later bind and removed from
						// the list. Either way it leaves the selection, so the batch moves on.
						if (result == 0) {
							resetOrder.setCommit_state(1);
							resetOrder.setStart_time(resetStartTime);
							resetOrder.setReset_start_times(resetOrder.getReset_start_times() + 1);
							orderDao.updateOrder(resetOrder);
							// The reset orders' ids are what a follow-on bind binds.
							selectedOrderIds.add(resetOrder.getOrder_id());
							orderAdapter.getOrders().remove(resetOrder);
						}

						// 移除
						orderAdapter.getSelected().remove(resetOrder);

						// The restart count is lowered on every 316 reply, whether or not the
						// reset succeeded.
						Prefs.saveRestartCount(this,Prefs.getRestartCount(this) - 1);

						orderAdapter.notifyDataSetChanged();

						submitNextOrder();
						// An empty selection after submitNextOrder means this was the last reply.
						// The success screen then opens under request 2, and is_set_gateway sets
						// its need_other flag.
						if (orderAdapter.getSelected().size() == 0) {
							boolean needOther = response.getBoolean("is_set_gateway");
							Intent successIntent = new Intent(this, ResetBindSuccessActivity.class);
							successIntent.putExtra("extra_type", 1);
							successIntent.putExtra("need_other", needOther);
							startActivityForResult(successIntent, 2);
						}
						break;
					case 320:
						if (result == 200) {
							if (loadingDialog != null) {
								loadingDialog.dismiss();
							}
							// The success screen comes back to onActivityResult under request 2,
							// and is_set_time sets its need_other flag.
							boolean needOther = response.getBoolean("is_set_time");
							Intent successIntent = new Intent(this, ResetBindSuccessActivity.class);
							successIntent.putExtra("extra_type", 2);
							successIntent.putExtra("need_other", needOther);
							startActivityForResult(successIntent, 2);
						} else {
							// A rejected bind shows the server's message text.
							ToastUtils.showShortToastText(response.getString("message"));
						}
						break;
					case 31:
						ModuleOrder currOrder = orderAdapter.getSelected()
								.get(orderAdapter.getSelected().size() - 1);
						// On result 0 the server's order_id replaces the local one before the
						// order is saved and recorded. As with tag 316, the order leaves the
						// selection either way.
						if (result == 0) {
							// 更新订单号，并把 start_time 改为重设的时间
							currOrder.setOrder_id(response.getString("order_id"));
							currOrder.setCommit_state(1);
							currOrder.setStart_time(resetStartTime);
							currOrder.setReset_start_times(currOrder.getReset_start_times() + 1);
							orderDao.updateOrder(currOrder);
							selectedOrderIds.add(currOrder.getOrder_id());
							orderAdapter.getOrders().remove(currOrder);
						}

						// 移除
						orderAdapter.getSelected().remove(currOrder);

						orderAdapter.notifyDataSetChanged();

						submitNextOrder();
						break;
				}
			} catch (Exception e) {
				// Any parse or lookup failure in a reply closes the loading dialog.
				e.printStackTrace();
				if (loadingDialog != null) {
					loadingDialog.dismiss();
				}
			}
		}
	}

	/** 加载订单任务 */
	private class LoadOrdersTask implements Runnable {
		private JSONObject response;

		LoadOrdersTask(JSONObject response) {
			this.response = response;
		}

		@Override
		public void run() {
			try {
				JSONArray orderArray = response.getJSONArray("data");
				if (orderArray != null) {

					if (orderArray.length() > 0) {
						ArrayList<ModuleOrder> orders = new ArrayList<>();
						JSONObject json;

						String startTime, endTime, batteryLevel;

						for (int i = 0; i < orderArray.length(); i++) {
							json = orderArray.getJSONObject(i);
							startTime = json.getString("start_time");
							// Time strings such as yyyy-MM-ddTHH:mm:ssZ are rewritten as
							// yyyy-MM-dd HH:mm:ss before mapping.
							if (json.has("end_time")) {// 有的订单没有结束时间
								endTime = json.getString("end_time");
								if (!TextUtils.isEmpty(endTime)) {
									json.put("end_time", endTime.replace("T", " ").replace("Z", ""));
								}
							}
							batteryLevel = json.getString("battery_level");

							// 将其中的"T"转为空格，将"Z"去除
							if (!TextUtils.isEmpty(startTime)) {
								json.put("start_time", startTime.replace("T", " ").replace("Z", ""));
							}
							if (TextUtils.isEmpty(batteryLevel)) {
								// An empty battery level is stored as 0 before the JSON is mapped
								// to ModuleOrder.
								json.put("battery_level", 0);
							}
							ModuleOrder order = JSON.toJavaObject(
									(JSON) JSON.parse(json.toString()), ModuleOrder.class);
							// An order with an empty start time is passed over, as the list shows
							// and compares start times.
							if (order.getStart_time() == null) {
								continue;
							}
							// The time-zone offset is added here, and SubmitOrderTask subtracts it
							// when sending.
							order.setStart_time(new Date(order.getStart_time().getTime()
									+ IoTApplication.getTimeZoneOffset()));
							// 下载到本地的服务器数据，所以commit_state设置为1
							order.setOperate(1);
							order.setCommit_state(1);
							orders.add(order);
						}

						// 设置开机次数
						int restartCount = orderArray.length();
						Prefs.saveRestartCount(ResetStartTimeActivity.this,restartCount);

						// 加入新的请求数据
						// Message 3 shows the new list; message 4 then ends the refresh, and it is
						// skipped if parsing throws.
						uiHandler.obtainMessage(3, orders).sendToTarget();
					}
				}

				// 请求结束，恢复为普通模式
				uiHandler.sendEmptyMessage(4);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}
}
