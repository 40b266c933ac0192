/*
 * Drives the batch start-time reset and the gateway binding end to end under Robolectric, against
 * the harness's shared server. Each test seeds orders under a unique tag, reaches the reset screen
 * from the sender's home through Settings, and searches the list for that tag. It then picks rows
 * in edit mode and either sends them to the set-time screen or binds them to a scanned gateway.
 * The private helpers pass results between activities by hand: the finished screen is checked to
 * be finishing, its result code and intent go to the caller, and the main looper is idled so the
 * caller can react. The server is read back afterwards to check start_time, reset_start_times and
 * $gateway on each order.
 */
package com.galnenor.iot.lilly;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.alibaba.fastjson.JSONObject;
import com.galnenor.iot.lilly.activity.QRScannerActivity;
import com.galnenor.iot.lilly.activity.ResetBindSuccessActivity;
import com.galnenor.iot.lilly.activity.ResetStartTimeActivity;
import com.galnenor.iot.lilly.activity.SendMultipleActivity;
import com.galnenor.iot.lilly.activity.SetTimeActivity;
import com.galnenor.iot.lilly.activity.SettingsActivity;
import com.galnenor.iot.lilly.adapter.SelectableRecordAdapter;
import com.galnenor.iot.lilly.widget.DateTimePicker;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.TimeZone;

/** Job 9: the batch start-time reset and the gateway binding, reached from Settings. */
public class ResetStartTimeTest extends AppHarness {

    @Test
    public void resetTwoOrdersThenBindAThirdToAGateway() {
        savedLogin("sender");
        // The nanoTime suffix keeps the order numbers unique on the shared server, so the search
        // in openReset shows only this test's three orders.
        String tag = "RS" + System.nanoTime();
        for (String n : new String[]{"A", "B", "C"}) {
            addOrder(tag + n);
        }
        ResetStartTimeActivity rst = openReset(tag);
        ListView list = rst.findViewById(R.id.lv_data);
        assertEquals(3, list.getAdapter().getCount());
        // The bottom bar stays hidden until tv_right_button switches the list into edit mode.
        assertEquals(View.GONE, rst.findViewById(R.id.bottom_bar).getVisibility());

        click(rst, R.id.tv_right_button);
        assertEquals(View.VISIBLE, rst.findViewById(R.id.bottom_bar).getVisibility());
        // Set-time stays disabled until at least one row is selected.
        assertFalse(rst.findViewById(R.id.btn_set_time).isEnabled());
        // Rows 0 and 1 (A and B) are selected; C stays unselected so that it can be bound on its
        // own later.
        list.performItemClick(null, 0, 0);
        list.performItemClick(null, 1, 0);
        click(rst, R.id.btn_set_time);
        SetTimeActivity setTime = next(rst, SetTimeActivity.class);
        // extra_REAL is the bound the picked time is checked against: one hour before it is
        // refused with a toast, and one hour after it is accepted.
        long realStart = setTime.getIntent().getLongExtra("extra_REAL", 0);
        DateTimePicker picker = setTime.findViewById(R.id.picker_time);
        Calendar time = Calendar.getInstance();
        time.setTimeInMillis(realStart - 3600_000L);
        picker.setDateTime(time);
        click(setTime, R.id.btn_right);
        assertEquals(setTime.getString(R.string.start_time_must_be_later), lastToast());
        time.setTimeInMillis(realStart + 3600_000L);
        picker.setDateTime(time);
        click(setTime, R.id.btn_right);
        // Accepting a time opens a confirmation dialog tagged "dialog", and its correct_button
        // sends the reset.
        confirm(setTime, "dialog");
        returnResult(rst, setTime);

        // The success screen with extra_type 1 marks a reset; a bind gives 2, as checked further
        // down.
        ResetBindSuccessActivity done = await(rst, ResetBindSuccessActivity.class);
        assertEquals(1, done.getIntent().getIntExtra("extra_type", 0));
        done.onBackPressed();
        // Going back from the success screen returns the list to normal mode, so the bottom bar is
        // hidden again.
        returnResult(rst, done);
        assertEquals(View.GONE, rst.findViewById(R.id.bottom_bar).getVisibility());
        // The server keeps start_time as UTC text in this pattern, so the picked time is formatted
        // the same way before it is compared.
        SimpleDateFormat utc = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        utc.setTimeZone(TimeZone.getTimeZone("UTC"));
        String sent = utc.format(picker.getValue().getTime());
        for (String n : new String[]{"A", "B"}) {
            assertEquals(sent, order(tag + n).getString("start_time"));
            // reset_start_times counts the resets of an order, and one reset has happened.
            assertEquals(1, order(tag + n).getIntValue("reset_start_times"));
        }

        // the reset orders left the list; the one left is bound on its own
        assertEquals(1, list.getAdapter().getCount());
        // Edit mode is entered again, and row 0 is now C, since A and B have left the list.
        click(rst, R.id.tv_right_button);
        list.performItemClick(null, 0, 0);
        // The L2 prefix matches the gateway codes that bind in both tests, and the tag keeps this
        // gateway unique.
        String gateway = "L2" + tag;
        scan(rst, "{\"mac\":\"" + gateway + "\"}");
        confirm(rst, "bindGateway");
        assertEquals(2, await(rst, ResetBindSuccessActivity.class).getIntent().getIntExtra("extra_type", 0));
        assertEquals(gateway, order(tag + "C").getString("$gateway"));
        // A and B were not selected for this bind, so they stay without a gateway.
        assertNull(order(tag + "A").getString("$gateway"));
        assertNull(order(tag + "B").getString("$gateway"));
    }

    /**
     * Select all after a single pick selects each order once; a code that is no gateway binds
     * nothing, also as the follow-on bind of a reset, and the next bind takes its own selection.
     */
    @Test
    public void selectAllAndAForeignCode() {
        // Uses the same sender login and seeding as the first test, under its own tag.
        savedLogin("sender");
        String tag = "RT" + System.nanoTime();
        addOrder(tag + "A");
        addOrder(tag + "B");
        // an order without a start time is passed over
        String noStart = server.addOrder("sender", JSONObject.parseObject("{\"number\":\"" + tag + "E\",\"mac\":\"BB:00:00:00:00:0E\",\"start_time\":\"\"}"));
        ResetStartTimeActivity rst;
        try {
            rst = openReset(tag);
        } finally {
            // It is removed in finally, so it cannot linger for other tests even when opening the
            // screen fails.
            server.removeOrder(noStart);
        }
        ListView list = rst.findViewById(R.id.lv_data);
        assertEquals(2, list.getAdapter().getCount());
        TextView selectAll = rst.findViewById(R.id.btn_select_all);

        click(rst, R.id.tv_right_button);
        // With row 1 already picked, select-all still selects each row once and flips its label to
        // deselect-all; the second tap clears everything, so set-time is disabled again.
        list.performItemClick(null, 1, 0);
        click(rst, R.id.btn_select_all);
        assertEquals(rst.getString(R.string.record_deselect_all), selectAll.getText().toString());
        click(rst, R.id.btn_select_all);
        assertFalse(rst.findViewById(R.id.btn_set_time).isEnabled());

        list.performItemClick(null, 0, 0);
        // A code whose mac does not match the gateway codes gives the unknown_result toast and
        // never opens the bindGateway dialog.
        scan(rst, "{\"mac\":\"AA:BB:CC:DD:EE:FF\"}");
        assertEquals(rst.getString(R.string.unknown_result), lastToast());
        assertNull(rst.getSupportFragmentManager().findFragmentByTag("bindGateway"));

        click(rst, R.id.btn_set_time);
        SetTimeActivity setTime = next(rst, SetTimeActivity.class);
        // The picker is left at its default time, which is accepted.
        click(setTime, R.id.btn_right);
        confirm(setTime, "dialog");
        returnResult(rst, setTime);
        ResetBindSuccessActivity done = await(rst, ResetBindSuccessActivity.class);
        // The success screen's action button offers a follow-on bind.
        assertEquals(View.VISIBLE, done.findViewById(R.id.actionButton).getVisibility());
        click(done, R.id.actionButton);
        // The success screen's scanner gets the foreign code, so nothing is bound.
        shadowOf(done).receiveResult(shadowOf(done).getNextStartedActivity(), Activity.RESULT_OK,
                new Intent().putExtra("extra_scan_result", "{\"mac\":\"AA:BB:CC:DD:EE:FF\"}"));
        returnResult(rst, done);
        click(rst, R.id.tv_right_button);
        // A left the list after its reset, so row 0 is now B, and this bind takes only that fresh
        // selection.
        list.performItemClick(null, 0, 0);
        scan(rst, "{\"mac\":\"L2" + tag + "\"}");
        confirm(rst, "bindGateway");
        await(rst, ResetBindSuccessActivity.class);
        assertEquals("L2" + tag, order(tag + "B").getString("$gateway"));
        assertNull(order(tag + "A").getString("$gateway"));
    }

    /** Settings from the sender's home, then the reset row, with the list searched for tag. */
    private static ResetStartTimeActivity openReset(String tag) {
        SendMultipleActivity home = Robolectric.buildActivity(SendMultipleActivity.class).setup().get();
        // iv_hand on the home screen opens Settings.
        click(home, R.id.iv_hand);
        SettingsActivity settings = next(home, SettingsActivity.class);
        // The reset row gets its click listener only after some delay, so the test waits for it
        // before clicking.
        idleUntil("settings", () -> settings.findViewById(R.id.item_reset_start_time).hasOnClickListeners());
        click(settings, R.id.item_reset_start_time);
        ResetStartTimeActivity rst = next(settings, ResetStartTimeActivity.class);
        // The orders have loaded once the swipe-refresh spinner stops.
        idleUntil("orders", () -> !((SwipeRefreshLayout) rst.findViewById(R.id.swipe_refresh_layout)).isRefreshing());
        type(rst, R.id.et_search, tag);
        SelectableRecordAdapter shown = (SelectableRecordAdapter) ((ListView) rst.findViewById(R.id.lv_data)).getAdapter();
        // The search filters with a delay; the wait ends when every shown order carries the tag.
        // On an empty list allMatch is true at once.
        idleUntil("search", () -> shown.getOrders().stream().allMatch(o -> o.getNumber().startsWith(tag)));
        return rst;
    }

    /** A sender's order in transit, started two days ago. */
    private static void addOrder(String number) {
        SimpleDateFormat utc = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        utc.setTimeZone(TimeZone.getTimeZone("UTC"));
        JSONObject order = new JSONObject();
        order.put("number", number);
        // The mac ends in the last letter of the number, so A, B and C get distinct macs.
        order.put("mac", "BB:00:00:00:00:" + number.substring(number.length() - 1));
        // The start time lies two days before now, in UTC, in the server's text form.
        order.put("start_time", utc.format(System.currentTimeMillis() - 2 * 86_400_000L));
        server.addOrder("sender", order);
    }

    private static JSONObject order(String number) {
        // Reads the live server state on every call; get() throws if no order has that number.
        return server.list("orders").stream().filter(o -> number.equals(o.getString("number"))).findFirst().get();
    }

    private static void confirm(FragmentActivity a, String dialogTag) {
        // Idling first lets the dialog's fragment transaction commit so findFragmentByTag finds
        // it; idling after the click runs what the button posted.
        shadowOf(Looper.getMainLooper()).idle();
        DialogFragment dialog = (DialogFragment) a.getSupportFragmentManager().findFragmentByTag(dialogTag);
        dialog.getView().findViewById(R.id.correct_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The result that a finished screen gives back to the one that started it. */
    private static void returnResult(Activity to, Activity from) {
        // A result means anything only once the screen has finished.
        assertTrue(from.isFinishing());
        // The finished screen's own starting intent identifies the request that the caller
        // receives.
        shadowOf(to).receiveResult(from.getIntent(), shadowOf(from).getResultCode(), shadowOf(from).getResultIntent());
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The scan button, and the code the scanner reads (its camera is not here). */
    private static void scan(ResetStartTimeActivity rst, String code) {
        click(rst, R.id.tv_scan);
        Intent scanner = shadowOf(rst).getNextStartedActivity();
        // Checks that the scan button really opened QRScannerActivity before its result is faked.
        assertEquals(QRScannerActivity.class.getName(), scanner.getComponent().getClassName());
        shadowOf(rst).receiveResult(scanner, Activity.RESULT_OK, new Intent().putExtra("extra_scan_result", code));
        shadowOf(Looper.getMainLooper()).idle();
    }
}
