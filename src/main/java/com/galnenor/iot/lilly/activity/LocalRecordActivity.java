/*
 * Shows the locally stored orders in a list fragment and lets the user open layered detail, chart
 * and report views or delete records. The orders and unusedCount are read in loadData's executor
 * Runnable and handed to the list through handler's MSG_LOAD_DONE message on the main thread. Each
 * further screen is stacked in activity_content by hiding the current fragment and adding the
 * next. onStatus and onBackPressed remove the top fragment and show the one beneath it, which
 * editFragment and chartFragment keep track of. Deletions go through a confirmation dialog and end
 * with a reload.
 */
package com.galnenor.iot.lilly.activity;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ListView;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.galnenor.iot.lilly.IoTApplication;
import com.galnenor.iot.lilly.R;
import com.galnenor.iot.lilly.adapter.ReceiveRecordAdapter;
import com.galnenor.iot.lilly.database.OrderDatabase;
import com.galnenor.iot.lilly.data_module.ModuleOrder;
import com.galnenor.iot.lilly.data_module.ModuleUser;
import com.galnenor.iot.lilly.fragment.BaseFragment;
import com.galnenor.iot.lilly.fragment.LocalRecordDetailFragment;
import com.galnenor.iot.lilly.fragment.RecordDetailFragment;
import com.galnenor.iot.lilly.fragment.ReceiveRecordFragment;
import com.galnenor.iot.lilly.fragment.ReportFragment;
import com.galnenor.iot.lilly.fragment.TempChartFragment;
import com.galnenor.iot.lilly.permission.DelayedThreadPool;
import com.galnenor.iot.lilly.widget.ConfirmDialog;

import java.util.ArrayList;
import java.util.Iterator;

public class LocalRecordActivity extends BaseActivity {

    private final String tag = LocalRecordActivity.class.getSimpleName();

    private final int MSG_LOAD_DONE = 100;

    private Handler handler;
    private DelayedThreadPool executor;
    private OrderDatabase orderDatabase;
    private ModuleUser user;

    /**
     * Written by the load Runnable and read on the main thread after MSG_LOAD_DONE. deleteOrders
     * also edits it in place.
     */
    private ArrayList<ModuleOrder> orders;

    private ConfirmDialog confirmDialog;
    private ReceiveRecordFragment recordListFragment;

    /**
     * Filled from getOutOfRangeCount() and passed to showOrders together with the orders.
     */
    private int unusedCount;

    /**
     * The operate 2 detail, kept so that a chart can be layered over it and shown again by
     * onStatus(12). The operate 1 detail is not kept.
     */
    private RecordDetailFragment editFragment;
    /**
     * Kept so that onStatus(13) can show the chart again when leaving the report.
     */
    private TempChartFragment chartFragment;
    private FragmentManager fragmentManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_frame);

        user = IoTApplication.getUserInfo(this);
        handler = new Handler(new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                if (msg.what == MSG_LOAD_DONE) {
                    // Drops any other queued load-done message, so loads that finished together
                    // show the list only once.
                    handler.removeCallbacksAndMessages(null);
                    recordListFragment.showOrders(user.getTemperature_unit(),unusedCount,orders);
                }
                return true;
            }
        });

        orderDatabase = OrderDatabase.getInstance(getApplicationContext());
        executor = new DelayedThreadPool();
        // The main looper handles the load's message only after onCreate returns, and by then
        // showRecordList has set recordListFragment.
        loadData();
        fragmentManager = getSupportFragmentManager();
        showRecordList();
    }

    public OrderDatabase getOrderDatabase() {
        return orderDatabase;
    }

    @Override
    protected void onDestroy() {
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onReceiveResult(int resultCode, Bundle result) {
        super.onReceiveResult(resultCode, result);
        // Results that arrive while the list fragment is missing or not attached are ignored.
        if (recordListFragment == null || !recordListFragment.isAdded()) return;
        if (resultCode == 42) {
            // delete all local records
            showDeleteDialog(null);
        } else if (resultCode == 40) {
            // delete the selected local records
            ArrayList<Integer> positions = result.getIntegerArrayList("deleteData");
            // Each value in "deleteData" is a position in the list the fragment shows, which is
            // the search result while a search is shown.
            ListView listView = recordListFragment.getView().findViewById(R.id.listView);
            ArrayList<ModuleOrder> shown = ((ReceiveRecordAdapter) listView.getAdapter()).getOrders();
            ArrayList<ModuleOrder> selected = new ArrayList<>();
            // For example, positions [0, 2] over a shown list [A, B, C] select A and C.
            for (int i = 0; i < positions.size(); i++) {
                selected.add(shown.get(positions.get(i)));
            }
            showDeleteDialog(selected);
        }
    }

    @Override
    public void onBackPressed() {
        BaseFragment fragment = (BaseFragment) fragmentManager.findFragmentById(R.id.activity_content);
        // The list fragment handles its own back step through onStatus(11). Any other fragment
        // type, or no fragment, makes back do nothing here.
        if (fragment instanceof ReceiveRecordFragment) {
            fragment.onStatus(11, null);
        } else if (fragment instanceof RecordDetailFragment || fragment instanceof LocalRecordDetailFragment) {
            if (recordListFragment != null) {
                FragmentTransaction ft = fragmentManager.beginTransaction();
                ft.remove(fragment);
                ft.show(recordListFragment);
                recordListFragment.refreshSelectedOrder();
                ft.commit();
            } else {
                super.onBackPressed();
            }
        } else if (fragment instanceof ReportFragment) {
            // From the report, back returns to the chart, and from the chart it returns to the
            // detail, one layer per press.
            onStatus(13,null);
        } else if (fragment instanceof TempChartFragment) {
            onStatus(12,null);
        }

    }

    @Override
    public void onProgress(int action, Bundle extra) {
        FragmentTransaction ft = fragmentManager.beginTransaction();
        // extra must not be null. Every screen opened here receives the user's unit_type in it.
        extra.putInt("unit_type", user.getTemperature_unit());
        switch (action) {
            case 12:
                // show the record detail
                ft.hide(recordListFragment);
                // operate 2 opens a RecordDetailFragment and operate 1 opens a
                // LocalRecordDetailFragment. Only the first is stored, so only it can later be
                // covered by the chart.
                if(extra.getInt("operate",-1) == 2) {
                    editFragment = new RecordDetailFragment();
                    editFragment.setArguments(extra);
                    ft.add(R.id.activity_content, editFragment);
                }else if(extra.getInt("operate",-1) == 1){
                    LocalRecordDetailFragment fragment = new LocalRecordDetailFragment();
                    fragment.setArguments(extra);
                    ft.add(R.id.activity_content, fragment);
                }
                break;
            case 13:
                // show the temperature chart
                chartFragment = new TempChartFragment();
                chartFragment.setArguments(extra);
                // The chart is layered over editFragment, so it is opened from the operate 2
                // detail.
                ft.hide(editFragment);
                ft.add(R.id.activity_content,chartFragment);
                break;
            case 14:
                // show the report
                ReportFragment fragment = new ReportFragment();
                fragment.setArguments(extra);
                // The report is layered over chartFragment, which hides the chart until
                // onStatus(13) shows it again.
                ft.hide(chartFragment);
                ft.add(R.id.activity_content, fragment);
                break;
            default:
                break;
        }
        // An unknown action commits an empty transaction, which changes nothing.
        ft.commit();
    }

    @Override
    public void onStatus(int code, Bundle data) {
        FragmentTransaction ft = fragmentManager.beginTransaction();
        switch (code) {
            case 11:
                // back to the order list
                if (recordListFragment != null) {
                    // Only the top fragment is removed, and the layers below stay hidden in the
                    // manager. For example, with a report over a chart over a detail, back calls
                    // onStatus(13) to remove the report, then onStatus(12) to remove the chart,
                    // and then onBackPressed's detail branch shows the list.
                    ft.remove(fragmentManager.findFragmentById(R.id.activity_content));
                    ft.show(recordListFragment);
                    recordListFragment.refreshSelectedOrder();
                } else {
                    // With no list to return to, the screen is closed instead.
                    finish();
                }
                chartFragment = null;
                break;
            case 12:
                // back to the order detail
                if (editFragment != null) {
                    ft.remove(fragmentManager.findFragmentById(R.id.activity_content));
                    ft.show(editFragment);
                } else {
                    finish();
                }
                break;
            case 13:
                // back to the temperature chart
                if (chartFragment != null) {
                    ft.remove(fragmentManager.findFragmentById(R.id.activity_content));
                    ft.show(chartFragment);
                } else {
                    finish();
                }
                break;
        }
        ft.commit();
    }

    private void showRecordList() {
        recordListFragment = new ReceiveRecordFragment();
        FragmentTransaction ft = fragmentManager.beginTransaction();
        ft.add(R.id.activity_content, recordListFragment);
        ft.commit();
    }

    private void loadData() {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                // Runs in the executor's Runnable. The results reach the main thread only through
                // the message sent below.
                orders = orderDatabase.getOrders();
                unusedCount = orderDatabase.getOutOfRangeCount();
                handler.sendEmptyMessage(MSG_LOAD_DONE);
            }
        });
    }

    private void deleteOrders(ArrayList<ModuleOrder> selected) {
        Iterator<ModuleOrder> iterator;
        if (selected == null) {
            // With no selection, every loaded order is deleted, and iterator.remove empties orders
            // as it goes.
            iterator = orders.iterator();
        } else {
            iterator = selected.iterator();
        }
        while (iterator.hasNext()) {
            ModuleOrder order = iterator.next();
            // The database deletes run on the calling thread, which is the confirm click here.
            orderDatabase.deleteOrder(order.getNumber(),order.getMac(), order.getOperate());
            // With a selection, each deleted order is also removed from orders by equals, while
            // iterator.remove empties the list that was passed in. For example, orders [A, B, C]
            // and selection [A, C] leave orders as [B].
            if (selected != null) {
                orders.remove(order);
            }
            iterator.remove();
        }
        recordListFragment.refreshList();
        // Reload so the list and unusedCount match the database after deletion.
        loadData();
    }

    private void showDeleteDialog(final ArrayList<ModuleOrder> selected) {
        // One dialog is reused. Its listeners are replaced on each call, so confirm acts on the
        // latest selection.
        if (confirmDialog == null) {
            confirmDialog = new ConfirmDialog();
        }
        String title, content;
        if (selected == null) {
            title = getResources().getString(R.string.delete_all_local_data);
            content = getResources().getString(R.string.delete_all_local_data_content);
        } else {
            title = getResources().getString(R.string.delete_selected_local_data);
            // The number of selected records is formatted into the message text.
            content = getResources().getString(R.string.delete_selected_local_data_content, selected.size());
        }
        confirmDialog.setShowProgress(false);
        confirmDialog.setMandatory(false);
        confirmDialog.setTitle(title);
        confirmDialog.setMessage(content);
        confirmDialog.setCancelListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismissDialog();
            }
        });

        confirmDialog.setConfirmListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog is dismissed before the deletion starts.
                dismissDialog();
                deleteOrders(selected);
            }
        });

        FragmentTransaction ft = fragmentManager.beginTransaction();
        ft.add(confirmDialog, "delete");
        ft.commit();
    }

    private void dismissDialog() {
        if (confirmDialog != null) {
            confirmDialog.dismiss();
        }
    }
}
