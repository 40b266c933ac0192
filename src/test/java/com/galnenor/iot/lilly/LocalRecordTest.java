/*
 * Drives the local records screen end to end. Orders are written straight into OrderDatabase
 * through save, and openRecords reaches the screen from the sender's home through Settings. The
 * tests then check list rows, search, pull to refresh, the detail, the chart, reset editing and
 * deletion. Server orders and refusals go through the harness's server, and every wait runs the
 * main looper through idle or idleUntil. Each test tags its courier numbers with System.nanoTime,
 * so a search matches only that test's own orders.
 */
package com.galnenor.iot.lilly;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.alibaba.fastjson.JSONObject;
import com.galnenor.iot.lilly.activity.LocalRecordActivity;
import com.galnenor.iot.lilly.activity.ModifyInfoActivity;
import com.galnenor.iot.lilly.activity.SendMultipleActivity;
import com.galnenor.iot.lilly.activity.SenderActivity;
import com.galnenor.iot.lilly.activity.SettingsActivity;
import com.galnenor.iot.lilly.adapter.ReceiveRecordAdapter;
import com.galnenor.iot.lilly.data_module.ModuleOrder;
import com.galnenor.iot.lilly.data_module.ModuleTemperature;
import com.galnenor.iot.lilly.data_module.ModuleUser;
import com.galnenor.iot.lilly.database.OrderDatabase;
import com.galnenor.iot.lilly.fragment.ReceiveRecordFragment;
import com.galnenor.iot.lilly.fragment.RecordDetailFragment;
import com.galnenor.iot.lilly.fragment.TempChartFragment;
import com.galnenor.iot.lilly.permission.Prefs;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/** Job 8: local records, reached from Settings on the sender's home. */
public class LocalRecordTest extends AppHarness {

    /**
     * One hour in milliseconds, used for start, end and reading times.
     */
    private static final long HOUR = 3600_000L;
    /**
     * A single type 0 trigger between 2 and 8, the same limits the saved orders carry.
     */
    private static final String TRIGGERS = "{\"triggers\":[{\"type\":0,\"symbol1\":0,\"symbol2\":1,\"temp1\":2,\"temp2\":8,\"duration\":0}]}";

    @Test
    public void listSyncDetailChartAndReset() throws ReflectiveOperationException {
        ModuleUser user = savedLogin("sender");
        // Unit 1 makes the list show Fahrenheit, which the row text asserted below depends on.
        user.setTemperature_unit(1);
        IoTApplication.saveUserInfo(RuntimeEnvironment.getApplication(), user);
        String tag = "LR" + System.nanoTime();
        // One sent order (operate 1) and one received order with readings (operate 2), both stored
        // only locally.
        save(1, tag + "S", 0);
        save(2, tag + "R", 1);
        // an order without a start time comes first, and is passed over
        String noStart = server.addOrder("sender", JSONObject.parseObject("{\"number\":\"" + tag + "E\",\"mac\":\"AA:00:00:00:00:08\",\"start_time\":\"\"}"));
        JSONObject remote = new JSONObject();
        remote.put("number", tag + "N");
        remote.put("mac", "AA:00:00:00:00:09");
        remote.put("start_time", "2024-05-01 08:00:00");
        server.addOrder("sender", remote);

        LocalRecordActivity records = openRecords();
        ListView list = records.findViewById(R.id.listView);
        // Only the two saved orders are listed here; the server's orders are not fetched until a
        // refresh.
        assertEquals(2, list.getAdapter().getCount());
        View row = list.getAdapter().getView(0, null, list);
        // Both saved orders have the same good type and limits, so row 0 reads the same whichever
        // order comes first. The limits convert as 2 × 9/5 + 32 = 35.6 and 8 × 9/5 + 32 = 46.4.
        assertEquals("Vaccine  35.6 ~ 46.4 °F", ((TextView) row.findViewById(R.id.type)).getText().toString());
        type(records, R.id.et_search_query, tag + "R");
        // The search box filters the list down to the matching courier number, and clearing the
        // box brings both rows back.
        assertEquals(List.of(tag + "R"), shown(list));
        type(records, R.id.et_search_query, "");

        // pull to refresh: the gesture ends in the listener that the layout holds (the view
        // animation that calls it does not end under Robolectric)
        SwipeRefreshLayout refresh = records.findViewById(R.id.spinner_layout);
        // mListener is SwipeRefreshLayout's private field that holds the refresh listener. It is
        // read by reflection so that onRefresh can be called directly.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        SwipeRefreshLayout.OnRefreshListener pull = (SwipeRefreshLayout.OnRefreshListener) listener.get(refresh);
        // the server down: said so, and search works again
        server.refuseNext("order/get/orderinfo/");
        pull.onRefresh();
        idleUntil("refused", () -> records.getString(R.string.server_error).equals(lastToast()));
        assertTrue(records.findViewById(R.id.et_search_query).isEnabled());
        // The order without a start time is removed from the server in finally, so it stays out of
        // later tests even when the wait fails.
        try {
            pull.onRefresh();
            // The second refresh succeeds and adds the server order that has a start time.
            idleUntil("server orders", () -> shown(list).contains(tag + "N"));
        } finally {
            server.removeOrder(noStart);
        }

        // a received order: its statistics, the chart, back to the detail, back to the list
        tap(list, shown(list).indexOf(tag + "R"));
        RecordDetailFragment detail = (RecordDetailFragment) current(records);
        // The statistics are filled in after the fragment shows, so the wait is for their mean
        // temperature view.
        idleUntil("statistics", () -> detail.getView().findViewById(R.id.detail_mean_term_text) != null);
        View submit = detail.getView().findViewById(R.id.detail_submit_button);
        // For this received order with readings, the submit button is enabled and opens the chart.
        assertTrue(submit.isEnabled());
        submit.performClick();
        idle();
        assertTrue(current(records) instanceof TempChartFragment);
        // Back pops the chart and leaves the same detail fragment visible.
        records.onBackPressed();
        idle();
        assertTrue(detail.isVisible());
        detail.getView().findViewById(R.id.record_detail_back).performClick();
        idle();
        assertTrue(current(records) instanceof ReceiveRecordFragment);

        // a sent order found by search: its detail opens the editor in reset mode on that order,
        // and the edit shows when the order is opened again
        type(records, R.id.et_search_query, tag + "N");
        // With the search set to the server order's number, that order is the only row, at
        // position 0.
        tap(list, 0);
        current(records).getView().findViewById(R.id.local_record_detail_reset).performClick();
        // The reset button starts SenderActivity with resetMode set and the order's courier number
        // filled in.
        SenderActivity editor = next(records, SenderActivity.class);
        assertTrue(editor.getIntent().getBooleanExtra("resetMode", false));
        assertEquals(tag + "N", ((TextView) editor.findViewById(R.id.editTextNumber)).getText().toString());
        // Tapping the name opens ModifyInfoActivity for a result. Robolectric does not pass
        // results between activities, so the result is handed to the editor with receiveResult.
        click(editor, R.id.textName);
        ModifyInfoActivity modify = await(editor, ModifyInfoActivity.class);
        type(modify, R.id.et_modify, "Carol");
        click(modify, R.id.btn_confirm);
        shadowOf(editor).receiveResult(modify.getIntent(), shadowOf(modify).getResultCode(), shadowOf(modify).getResultIntent());
        click(editor, R.id.btnSubmit);
        // The edit is saved to the stored sent order (operate 1) under the server order's tag and
        // number. The wait ends once that order's contact id reads Carol.
        idleUntil("edited", () -> "Carol".equals(OrderDatabase.getInstance(records).getOrder(1, "AA:00:00:00:00:09", tag + "N").getContact_id()));
        // Back on the list, the order is opened again, and its detail must show the edited
        // contact.
        records.onBackPressed();
        idle();
        tap(list, 0);
        assertEquals("Carol", ((TextView) current(records).getView().findViewById(R.id.detail_contact_id_text)).getText().toString());
    }

    /** Each delete asks first; a selection made while searching deletes the rows it shows. */
    @Test
    public void deleteSelectedWhileSearchingThenAll() {
        // Three local orders: A and B sent, C received. tagNo 1 to 3 sets each one's tag and its
        // start, one minute apart.
        savedLogin("sender");
        String tag = "LD" + System.nanoTime();
        save(1, tag + "A", 1);
        save(1, tag + "B", 2);
        save(2, tag + "C", 3);
        LocalRecordActivity records = openRecords();
        ListView list = records.findViewById(R.id.listView);
        OrderDatabase db = OrderDatabase.getInstance(records);

        type(records, R.id.et_search_query, tag + "A");
        // A long press on position 0 starts selection with the one row the search shows.
        list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
        // The delete button only opens the confirm dialog, so the count stays at 3 until the
        // delete is confirmed.
        click(records, R.id.text_right);
        idle();
        assertEquals(3, db.getRecordCount());
        confirm(records);
        // the list is read again from the database after the delete
        idleUntil("reloaded", () -> List.of(tag + "C", tag + "B").equals(shown(list)));
        assertEquals(2, db.getRecordCount());

        // With the search cleared, the next delete, once confirmed, removes both remaining orders
        // and leaves the database and the list empty.
        type(records, R.id.et_search_query, "");
        click(records, R.id.text_right);
        idle();
        assertEquals(2, db.getRecordCount());
        confirm(records);
        assertEquals(0, db.getRecordCount());
        assertEquals(0, list.getAdapter().getCount());
    }

    /**
     * Presses the correct button of the dialog fragment tagged "delete", then lets the main looper
     * run the delete.
     */
    private static void confirm(LocalRecordActivity records) {
        DialogFragment dialog = (DialogFragment) records.getSupportFragmentManager().findFragmentByTag("delete");
        dialog.getView().findViewById(R.id.correct_button).performClick();
        idle();
    }

    /** Settings from the sender's home, then its local records row, with the list loaded. */
    static LocalRecordActivity openRecords() {
        SendMultipleActivity home = Robolectric.buildActivity(SendMultipleActivity.class).setup().get();
        click(home, R.id.iv_hand);
        SettingsActivity settings = next(home, SettingsActivity.class);
        idleUntil("record count", () -> settings.findViewById(R.id.item_record).hasOnClickListeners());
        click(settings, R.id.item_record);
        LocalRecordActivity records = next(settings, LocalRecordActivity.class);
        ListView list = records.findViewById(R.id.listView);
        // The list's adapter is set only once the records have loaded, so the returned screen is
        // ready to read.
        idleUntil("records", () -> list.getAdapter() != null);
        return records;
    }

    /** An order as the sending (1) or receiving (2) flow stores it; a received one with readings. */
    static ModuleOrder save(int operate, String number, int tagNo) {
        OrderDatabase db = OrderDatabase.getInstance(RuntimeEnvironment.getApplication());
        // Starts are five hours back plus tagNo minutes, so a higher tagNo starts later. tagNo
        // also ends the tag address, giving AA:00:00:00:00:03 for 3.
        long start = System.currentTimeMillis() - 5 * HOUR;
        ModuleOrder order = new ModuleOrder();
        order.setOperate(operate);
        order.setNumber(number);
        order.setMac("AA:00:00:00:00:0" + tagNo);
        // The order id equals the courier number, and Prefs keys the data-checked flag by that id.
        order.setOrder_id(number);
        order.setGood_type("Vaccine");
        order.setLow_temp(2);
        order.setHigh_temp(8);
        order.setConn_temp(5);
        order.setContent(TRIGGERS);
        order.setRecord_interval(60);
        order.setCommit_state(1);
        order.setStart_time(new Date(start + tagNo * 60_000L));
        // A received order gets an end four hours after its start and four hourly readings of 4,
        // 5, 6 and 7 °C. These are stored under the same tag and number, and dataSize is set to 4.
        if (operate == 2) {
            order.setEnd_time(new Date(start + 4 * HOUR));
            ArrayList<ModuleTemperature> readings = new ArrayList<>();
            for (int i = 0; i < 4; i++) {
                ModuleTemperature t = new ModuleTemperature();
                t.setSeq_no(i);
                t.setTime(start + i * HOUR);
                t.setTemperature(4 + i);
                readings.add(t);
            }
            db.insertTemperatures(readings, order.getMac(), number);
            order.setDataSize(readings.size());
            Prefs.setDataChecked(RuntimeEnvironment.getApplication(), order.getOrder_id(), true);
        }
        // insertOrder must return a positive row id.
        assertTrue(db.insertOrder(order) > 0);
        return order;
    }

    /**
     * The fragment currently in activity_content: the list, a detail or the chart.
     */
    static Fragment current(LocalRecordActivity records) {
        return records.getSupportFragmentManager().findFragmentById(R.id.activity_content);
    }

    /** The courier numbers the list shows, in order. */
    static ArrayList<String> shown(ListView list) {
        ArrayList<String> numbers = new ArrayList<>();
        // Reads the adapter's own orders, which follow the search filter, as the search assertion
        // in the first test shows.
        for (ModuleOrder o : ((ReceiveRecordAdapter) list.getAdapter()).getOrders()) {
            numbers.add(o.getNumber());
        }
        return numbers;
    }

    static void tap(ListView list, int position) {
        // The click goes through the list's item listener with no row view, and the idle then runs
        // what the click posted.
        list.performItemClick(null, position, 0);
        idle();
    }

    static void idle() {
        // Runs every task that is due on the main looper without moving the clock.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
