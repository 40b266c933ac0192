/*
 * Exercises the receiver's side against the harness's server and a BleTag that answers as the tag.
 * sent puts orders on the server, home builds the receiver's home screen, and receiving opens an
 * order by typed tag address and waits until the tag is connected. Robolectric delivers no
 * activity results, permission answers or service starts, so answer, receiveResult calls and
 * startCommits hand these over by hand. Every wait loops the main looper through idleUntil, and
 * any tag is closed after each test. TemperatureProcessor's evaluation is also checked directly on
 * fixed readings.
 */
package com.galnenor.iot.lilly;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Instrumentation;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.test.platform.app.InstrumentationRegistry;

import com.alibaba.fastjson.JSONObject;
import com.galnenor.iot.lilly.activity.QRScannerActivity;
import com.galnenor.iot.lilly.activity.ReceiverActivity;
import com.galnenor.iot.lilly.activity.ReceiverActivityDefault;
import com.galnenor.iot.lilly.activity.ReceiverMultipleSelectorActivity;
import com.galnenor.iot.lilly.activity.SendEmailActivity;
import com.galnenor.iot.lilly.activity.SendEmailSuccessActivity;
import com.galnenor.iot.lilly.data_module.ModuleOrder;
import com.galnenor.iot.lilly.data_module.ModuleProfileTrigger;
import com.galnenor.iot.lilly.data_module.ModuleTemperature;
import com.galnenor.iot.lilly.data_module.ModuleUser;
import com.galnenor.iot.lilly.data_module.TemperatureProcessor;
import com.galnenor.iot.lilly.database.OrderDatabase;
import com.galnenor.iot.lilly.fragment.ReceiveOrderFragment;
import com.galnenor.iot.lilly.fragment.ReceiveOrderFragment2;
import com.galnenor.iot.lilly.service.BleService;
import com.galnenor.iot.lilly.service.CommitService;
import com.galnenor.iot.lilly.widget.ConfirmDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.xclcharts.common.DensityUtil;

import standin.BleTag;

/**
 * Job 7, receiving, from the receiver's home: the order by tag or courier number, the tag's log
 * downloaded and evaluated, the receipt saved and committed, the chart, the report, its printout
 * and the e-mail.
 */
public class ReceiveTest extends AppHarness {

    /**
     * The tag a test switched on, if any; it is closed after the test.
     */
    private BleTag tag;
    /** held as Android holds a bound service (its handler holds it weakly) */
    private BleService service;
    /**
     * Created on the first CommitService intent and reused afterwards, so later starts reach the
     * same instance.
     */
    private CommitService commits;

    @After
    public void tagOff() {
        if (tag != null) {
            tag.close();
        }
    }

    /** A sender's order in transit on this tag under this courier number, as order/register/ keeps it. */
    private static String sent(String mac, String number) {
        // The order starts one hour back.
        return sent(mac, number, System.currentTimeMillis() - 3_600_000L);
    }

    /**
     * A sent order with the range 2 to 8 °C and content holding two triggers: a range trigger and
     * a trigger above 8 with duration 30. Returns the id the server gives the order.
     */
    private static String sent(String mac, String number, long startMs) {
        JSONObject o = new JSONObject();
        o.put("mac", mac);
        o.put("number", number);
        o.put("start_time", startMs);
        o.put("good_type", "Insulin");
        o.put("low_temp", 2);
        o.put("high_temp", 8);
        o.put("profile_id", 21);
        o.put("version", 1);
        o.put("content", "{\"triggers\":[{\"type\":0,\"symbol1\":0,\"symbol2\":1,\"temp1\":2,\"temp2\":8},"
                + "{\"type\":1,\"symbol\":1,\"temp\":8,\"duration\":30}]}");
        o.put("client_id", "Riverside Hospital");
        return server.addOrder("sender", o);
    }

    /**
     * The receiver's home, from a saved login, with the tag service there to bind; the user lets
     * the home have the storage it asks for.
     */
    private ReceiverActivityDefault home() {
        // BleService is served only once per test, so a test that builds home twice keeps one
        // instance.
        if (service == null) {
            service = BleTag.serve(BleService.class);
        }
        savedLogin("receiver");
        ReceiverActivityDefault home = Robolectric.buildActivity(ReceiverActivityDefault.class).setup().get();
        // A null code means the home may ask for permissions but must not start the scanner.
        answer(home, null);
        return home;
    }

    private static Fragment shown(FragmentActivity a) {
        return a.getSupportFragmentManager().findFragmentById(R.id.main_frame_layout);
    }

    /** ReceiverActivityDefault's one dialog, shown as "doing" and switched in place. */
    private static ConfirmDialog dialog(FragmentActivity a) {
        // When no dialog is tagged "doing", a fresh ConfirmDialog is returned, so code polling
        // getDialogTag needs no null check.
        ConfirmDialog dialog = (ConfirmDialog) a.getSupportFragmentManager().findFragmentByTag("doing");
        return dialog != null ? dialog : new ConfirmDialog();
    }

    @Test
    public void courierNumberWithSeveralOrdersGoesThroughPicker() {
        // Two orders under one courier number but on different tags, so the lookup has to offer a
        // choice.
        sent("A1B2C3D4E502", "CN-7002");
        sent("A1B2C3D4E503", "CN-7002");
        ReceiverActivityDefault home = home();
        click(home, R.id.secondTab);
        // The courier button stays disabled until a number is typed.
        assertFalse(home.findViewById(R.id.btn_courier).isEnabled());
        type(home, R.id.et_courier_id, "CN-7002");
        click(home, R.id.btn_courier);
        ReceiverMultipleSelectorActivity picker = await(home, ReceiverMultipleSelectorActivity.class);
        assertEquals("CN-7002", ((TextView) picker.findViewById(R.id.valueText)).getText().toString());
        ListView list = picker.findViewById(R.id.orderList);
        // Row 1 is the second order, on tag A1B2C3D4E503, as the address asserted below shows.
        View row = list.getAdapter().getView(1, null, list);
        row.findViewById(R.id.itemLayout).performClick();
        // Tapping a row finishes the picker. Its result is then passed to home by hand, because
        // Robolectric does not deliver it.
        assertTrue(picker.isFinishing());
        shadowOf(home).receiveResult(picker.getIntent(), shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        ReceiverActivity receiver = next(home, ReceiverActivity.class);
        // The address is shown in groups of four characters: A1B2C3D4E503 becomes "A1B2 C3D4
        // E503".
        assertEquals("A1B2 C3D4 E503", ((TextView) receiver.findViewById(R.id.mac)).getText().toString().trim());

        // a company logo whose URL has no file extension is shown
        ModuleUser user = IoTApplication.getUserInfo(home);
        user.setUrl("https://api.example/iot/logo/riverside");
        IoTApplication.saveUserInfo(home, user);
        // A newly built home reads the saved user again, so it sees the changed logo address.
        ReceiverActivityDefault again = Robolectric.buildActivity(ReceiverActivityDefault.class).setup().get();
        idleUntil("logo", () -> again.findViewById(R.id.logoImage).getVisibility() == View.VISIBLE);
    }

    /** The evaluation's rules: limits by the first trigger, trigger counts and stretches, MKT. */
    @Test
    public void evaluationAppliesLimitsTriggersAndMkt() {
        float[] values = {1f, 5f, 9f, 9f, 5f};
        ArrayList<ModuleTemperature> readings = new ArrayList<>();
        for (int i = 0; i < values.length; i++) {
            ModuleTemperature t = new ModuleTemperature();
            t.setSeq_no(i);
            // Readings 300 000 ms apart, starting at 1 000 000 ms: 1, 5, 9, 9 and 5 °C.
            t.setTime(1_000_000L + i * 300_000L);
            t.setTemperature(values[i]);
            readings.add(t);
        }
        List<Integer> done = new ArrayList<>();
        // The handler records the what of each message the processor posts, and the wait below
        // ends on what 41.
        TemperatureProcessor p = new TemperatureProcessor(0, new Handler(Looper.getMainLooper(), m -> done.add(m.what)));
        p.setTemperatures(readings);
        p.setSafe_temp_low(2);
        p.setSafe_temp_high(8);
        p.setLog_interval(5);
        p.setUpdateContent(true);
        p.setProfile_content("{\"triggers\":[{\"type\":1,\"symbol\":1,\"temp\":8,\"duration\":30},"
                + "{\"type\":0,\"symbol1\":0,\"symbol2\":1,\"temp1\":2,\"temp2\":8},"
                + "{\"type\":3,\"symbol1\":0,\"symbol2\":0,\"temp1\":4,\"temp2\":6,\"duration\":5}]}");
        // run() is called on the test thread, but its messages arrive only while the main looper
        // runs.
        p.run();
        idleUntil("evaluated", () -> done.contains(41));

        // The average is (1 + 5 + 9 + 9 + 5) / 5 = 29 / 5 = 5.8.
        assertEquals(5.8f, p.getAverage(), 1e-4);
        double sum = 0;
        for (float v : values) {
            sum += Math.exp(-10000 / (273.15 + v));
        }
        // The expected MKT is the mean of exp(-10000 / T) over the readings in kelvin, turned back
        // with 10000 / -ln(mean) and converted to °C.
        assertEquals(10000 / -Math.log(sum / values.length) - 273.15, p.getMkt(), 1e-3);
        assertEquals(9f, p.getTemp_highest(), 0);
        assertEquals(1f, p.getTemp_lowest(), 0);
        // Against the limits 2 to 8, the reading 1 is low, 5 is in range and 9 is high.
        assertEquals("[L, M, H, H, M]", p.getAll_data().stream().map(r -> r.getLevel().name()).collect(Collectors.toList()).toString());
        // the range trigger first, then by temperature
        ModuleProfileTrigger[] t = p.getOrganizedTriggers();
        // The range trigger (type 0) comes first, then type 3 at 4 to 6, then type 1 at 8.
        assertEquals("0 3 1", t[0].getType() + " " + t[1].getType() + " " + t[2].getType());
        // Each trigger matches two readings: the two 5s lie in both 2 to 8 and 4 to 6, and the two
        // 9s lie above 8.
        assertEquals("2 2 2", t[0].getCount() + " " + t[1].getCount() + " " + t[2].getCount());
        // The two 5s are readings 1 and 4, not next to each other, so type 3 counts two separate
        // stretches.
        assertEquals(2, t[1].getSectionEvents());
        assertTrue(t[1].isTriggerAbnormal() && t[2].isTriggerAbnormal() && !t[0].isTriggerAbnormal() && p.isAbnormal());
        // The alarm time is that of the first 9, reading 2: 1 000 000 + 2 × 300 000 = 1 600 000.
        assertEquals(1_600_000L, p.getAlarm_time());
        // With updateContent set, the profile content is written back with the abnormal flag on
        // its triggers.
        assertTrue(p.getProfile_content().contains("\"triggerAbnormal\":1"));
    }

    /**
     * The user grants each permission the screen asks for, in turn, and the scanner it opens, if
     * a code is given, reads that code.
     */
    private static void answer(Activity a, String code) {
        // Each started activity is taken once. A permission request carries
        // EXTRA_REQUEST_PERMISSIONS_NAMES; anything else must be QRScannerActivity.
        for (Intent i; (i = shadowOf(a).getNextStartedActivity()) != null; ) {
            String[] asked = i.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES);
            if (asked == null) {
                assertEquals(QRScannerActivity.class.getName(), i.getComponent().getClassName());
                // The scanner's result carries the given code under extra_scan_result. The loop
                // stops there, leaving any later starts untouched.
                shadowOf(a).receiveResult(i, Activity.RESULT_OK, new Intent().putExtra("extra_scan_result", code));
                return;
            }
            // The permissions are granted in the shadow application, then answered with an
            // all-zero results array; 0 is PERMISSION_GRANTED for each one.
            shadowOf(a.getApplication()).grantPermissions(asked);
            shadowOf(a).receiveResult(i, Activity.RESULT_OK, new Intent().putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, asked)
                    .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, new int[asked.length]));
        }
        // Running out of started activities without a scanner is allowed only when no code was to
        // be read.
        assertNull("no scanner", code);
    }

    @Test
    public void scanningAsksForLocationAndCameraThenLooksUp() {
        sent("A1B2C3D4E504", "CN-7004");
        ReceiverActivityDefault home = home();
        // Background location is granted up front; the other requests are answered further down.
        shadowOf(home.getApplication()).grantPermissions(Manifest.permission.ACCESS_BACKGROUND_LOCATION);
        // with location services off, the screen asks for them and neither asks nor scans
        LocationManager location = home.getSystemService(LocationManager.class);
        shadowOf(location).setLocationEnabled(false);
        click(home, R.id.scan_mmc_button);
        // Location is off, so the click must stop at the enable_location dialog and start no
        // activity.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(home.getSupportFragmentManager().findFragmentByTag("enable_location") instanceof ConfirmDialog);
        assertNull(shadowOf(home).peekNextStartedActivity());
        shadowOf(location).setLocationEnabled(true);
        click(home, R.id.scan_mmc_button);
        // Grants what the screen asks for and reads the tag address through the scanner. The home
        // then finishes and opens ReceiverActivity on the order.
        answer(home, "A1B2C3D4E504");
        idleUntil("order by tag", home::isFinishing);
        assertEquals("CN-7004", ((TextView) next(home, ReceiverActivity.class).findViewById(R.id.order_number_1)).getText().toString());

        // The first answer granted the camera; denying it again makes the second home ask for it
        // once more.
        shadowOf(home.getApplication()).denyPermissions(Manifest.permission.CAMERA);
        ReceiverActivityDefault home2 = home();
        click(home2, R.id.secondTab);
        click(home2, R.id.iv_courier_scan);
        // The spaces around the scanned courier number are dropped, since the order is still
        // found.
        answer(home2, " CN-7004 ");
        idleUntil("order by courier", home2::isFinishing);
        next(home2, ReceiverActivity.class);
    }

    /**
     * An order sent two hours ago, its tag logging every 5 min since: 4 °C, then 9 °C for the last
     * 20 min; opened by its tag typed on the home's tag page, up to the tag found and connected.
     */
    private ReceiverActivity receiving(String mac, String number) {
        return receiving(mac, number, "4.0.6");
    }

    /** As above, with this tag firmware: before 3.0 no MTU exchange, so 8 readings a log packet. */
    private ReceiverActivity receiving(String mac, String number, String firmware) {
        // The start is 160 whole minutes back: at minute 1000 it is minute 840. This is both the
        // order's start time and the tag's first log entry.
        long start = (System.currentTimeMillis() / 60_000 - 160) * 60_000;
        sent(mac, number, start);
        // The tag logs every 300 from the start: 4 °C for the first 100 minutes and 9 °C after
        // that, so the last hour is above the 8 °C limit. 400 days in use brings up the worn
        // dialog.
        tag = new BleTag(mac).firmware(firmware).logging(start, 300).course(t -> t < start + 100 * 60_000 ? 4.0 : 9.0)
                .daysInUse(400).on();
        ReceiverActivityDefault home = home();
        // Confirm stays disabled until an address is typed. The address is then typed in lower
        // case and must still find the order.
        assertFalse(home.findViewById(R.id.scan_mmc_confirm).isEnabled());
        type(home, R.id.scan_mmc_input, mac.toLowerCase());
        click(home, R.id.scan_mmc_confirm);
        idleUntil("order", home::isFinishing);
        ReceiverActivity receiver = next(home, ReceiverActivity.class);
        assertTrue(shown(receiver) instanceof ReceiveOrderFragment);
        assertEquals(number, text(receiver, R.id.order_number_1));
        TextView connTemp = receiver.findViewById(R.id.device_connection_temp);
        // The connection temperature is filled in once the tag has been found.
        idleUntil("tag found", () -> connTemp.getText().length() > 0);
        worn(receiver);
        return receiver;
    }

    /**
     * The tag, found and connected, tells its days in use: past its life (400 days), a dialog.
     * Until then the screen is still talking to it, so a user waits for it before going on.
     */
    private static void worn(FragmentActivity a) {
        // The wait ends when a fragment tagged "low_power" exists.
        idleUntil("worn tag", () -> a.getSupportFragmentManager().findFragmentByTag("low_power") != null);
    }

    /** Android starts the CommitService that the app asks for (Robolectric only notes the intent). */
    private void startCommits() {
        // Every started service intent is taken. Those for CommitService go to the one instance;
        // all others are dropped.
        for (Intent i; (i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; ) {
            if (i.getComponent().getClassName().equals(CommitService.class.getName())) {
                if (commits == null) {
                    commits = Robolectric.buildService(CommitService.class, i).create().get();
                }
                // onStartCommand is called by hand, with start id 1 each time.
                commits.onStartCommand(i, 0, 1);
            }
        }
    }

    private static String text(Activity a, int id) {
        View v = a.findViewById(id);
        // Returns null when the view is absent, and the waits treat null as "not yet".
        return v == null ? null : ((TextView) v).getText().toString();
    }

    @Test
    public void downloadsEvaluatesSavesAndCommits() {
        // Firmware 2.9.0 is below 3.0, so there is no MTU exchange and each log packet holds eight
        // readings.
        ReceiverActivity r = receiving("A1B2C3D4E510", "CN-7010", "2.9.0");
        // the 2nd and 3rd of its 5 packets are lost: that 16-reading stretch is fetched again and kept once
        tag.missLogPackets(2);
        click(r, R.id.submit_button);
        idleUntil("evaluated", () -> text(r, R.id.mkt_temp) != null);
        // saved as read, with the tag's log interval and model
        ModuleOrder saved = OrderDatabase.getInstance(r).getOrder(2, "A1B2C3D4E510", "CN-7010");
        List<ModuleTemperature> log = OrderDatabase.getInstance(r).getTemperatures("A1B2C3D4E510", "CN-7010", 0, Long.MAX_VALUE);
        // The refetched stretch is kept once, so the stored log holds at least every reading the
        // tag has.
        assertTrue(log.size() >= tag.count());
        // The tag's 300 logging interval is stored as a record interval of 5.
        assertEquals(5f, saved.getRecord_interval(), 0);
        assertEquals("MOT-U501", saved.getModel_num());
        double sum = 0, mkt = 0;
        for (ModuleTemperature t : log) {
            sum += t.getTemperature();
            mkt += Math.exp(-10000 / (273.15 + t.getTemperature()));
        }
        // The average and MKT are recomputed from the stored log and formatted to one decimal with
        // °C.
        assertEquals(String.format("%.1f°C", sum / log.size()), text(r, R.id.avg_temp));
        assertEquals(String.format("%.1f°C", 10000 / -Math.log(mkt / log.size()) - 273.15), text(r, R.id.mkt_temp));
        // The last hour's 9 °C readings exceed the 8 °C limit, so the status reads Abnormal.
        assertEquals("Abnormal", text(r, R.id.temp_status));
        assertTrue(r.findViewById(R.id.second_button).isEnabled());

        // startCommits runs on every poll, because the app may ask for the service again at any
        // point before the commit ends.
        idleUntil("committed", () -> {
            startCommits();
            // The upload status shows the count of stored readings as "<n> records".
            return text(r, R.id.upload_status).equals(log.size() + " records");
        });
        JSONObject receipt = server.list("receipts").stream().filter(o -> "CN-7010".equals(o.getString("number"))).findFirst().get();
        assertEquals(log.size(), receipt.getJSONArray("temperatures").size());
        // Commit state 1 marks the stored order as committed.
        assertEquals(1, OrderDatabase.getInstance(r).getOrder(2, "A1B2C3D4E510", "CN-7010").getCommit_state());

        // sent again (as when the first reply was lost) while the screen is in the background,
        // the server's answer that it has the receipt waits there for the user
        saved.setCommit_state(0);
        OrderDatabase.getInstance(r).updateOrder(saved);
        Instrumentation android = InstrumentationRegistry.getInstrumentation();
        // Pause, save state and stop are called in the order Android uses, so the activity is in
        // the background when the service runs.
        android.callActivityOnPause(r);
        android.callActivityOnSaveInstanceState(r, new Bundle());
        android.callActivityOnStop(r);
        r.startService(new Intent(r, CommitService.class));
        idleUntil("repeat", () -> {
            startCommits();
            return r.getSupportFragmentManager().findFragmentByTag("repeat_order") != null;
        });
    }

    /** The texts that the view draws. */
    private static List<String> drawn(View v) {
        List<String> texts = new ArrayList<>();
        // Only the drawText(String, float, float, Paint) overload is captured, so text drawn
        // through other overloads is missed. The bitmap takes the view's size, so the view must
        // already be laid out with nonzero width and height.
        v.draw(new Canvas(Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888)) {
            @Override
            public void drawText(String text, float x, float y, Paint paint) {
                texts.add(text);
            }
        });
        return texts;
    }

    /** Touches the chart at x, halfway down; its tool tip then shows this text. */
    private static void touch(View chart, float x, String shown) {
        // A single ACTION_UP with zero times serves as the tap. The wait then polls drawn until
        // the tool tip text appears.
        chart.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, chart.getHeight() / 2f, 0));
        idleUntil("tool tip " + shown, () -> drawn(chart).contains(shown));
    }

    @Test
    public void chartReportPrintoutAndEmail() {
        ReceiverActivity r = receiving("A1B2C3D4E511", "CN-7011");
        click(r, R.id.submit_button);
        idleUntil("committed", () -> {
            startCommits();
            return text(r, R.id.upload_status) != null && text(r, R.id.upload_status).endsWith(" records");
        });
        click(r, R.id.second_button);
        // The chart must be laid out with a width above zero before drawn can size its bitmap.
        idleUntil("chart", () -> r.findViewById(R.id.chart_view) != null && r.findViewById(R.id.chart_view).getWidth() > 0);
        View chart = r.findViewById(R.id.chart_view);
        drawn(chart);
        List<ModuleTemperature> log = OrderDatabase.getInstance(r).getTemperatures("A1B2C3D4E511", "CN-7011", 0, Long.MAX_VALUE);
        // A touch 30 dp from the left edge falls on the first reading, and one 35 dp from the
        // right edge falls on the last. Each tool tip shows that reading's temperature to one
        // decimal.
        touch(chart, DensityUtil.dip2px(r, 30), String.format("%.1f°C", log.get(0).getTemperature()));
        touch(chart, chart.getWidth() - DensityUtil.dip2px(r, 35), String.format("%.1f°C", log.get(log.size() - 1).getTemperature()));

        click(r, R.id.text_right);
        idleUntil("report", () -> r.findViewById(R.id.print) != null);
        assertTrue(text(r, R.id.print_mac).contains("A1B2C3D4E511"));
        click(r, R.id.print);
        // The print goes to printout.txt in the files directory and must hold the courier number
        // and a "[picture" entry.
        File printout = new File(r.getFilesDir(), "printout.txt");
        idleUntil("printed", () -> printout.exists() && read(printout).contains("CN-7011") && read(printout).contains("[picture"));
        System.out.println(read(printout));

        click(r, R.id.send);
        SendEmailActivity email = next(r, SendEmailActivity.class);
        type(email, R.id.emailInput, "qa@riverside");
        click(email, R.id.doneView);
        // An address whose domain has no dot is refused with the email_not_valid toast, which
        // names the address.
        assertEquals(email.getString(R.string.email_not_valid, "qa@riverside"), lastToast());
        type(email, R.id.emailInput, "qa@riverside.example");
        click(email, R.id.doneView);
        idleUntil("mailed", email::isFinishing);
        next(email, SendEmailSuccessActivity.class);
        // In the last reports request on the server, the one address is sent as a JSON array and
        // $result is 1.
        JSONObject asked = server.list("reports").get(server.list("reports").size() - 1);
        assertEquals("[\"qa@riverside.example\"]", asked.getJSONArray("email").toJSONString());
        assertEquals(1, asked.getIntValue("$result"));

        // the address is offered next time
        click(r, R.id.send);
        SendEmailActivity again = next(r, SendEmailActivity.class);
        // Tapping the field shows a popup of saved addresses, and its first row fills the field.
        click(again, R.id.emailInput);
        PopupWindow saved = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        ((ViewGroup) saved.getContentView().findViewById(R.id.group_list)).getChildAt(0).performClick();
        assertEquals("qa@riverside.example", text(again, R.id.emailInput));
    }

    private static String read(File f) {
        try {
            return new String(java.nio.file.Files.readAllBytes(f.toPath()), java.nio.charset.StandardCharsets.UTF_8);
        } catch (java.io.IOException e) {
            // A missing or unreadable file reads as empty, so the printout wait keeps polling.
            return "";
        }
    }

    @Test
    public void cancellingADownloadAsksFirstAndStopsTheTag() throws InterruptedException {
        ReceiverActivity r = receiving("A1B2C3D4E512", "CN-7012");
        click(r, R.id.submit_button);
        // the transfer's messages one by one, until readings are coming in
        ShadowLooper main = shadowOf(Looper.getMainLooper());
        long end = System.currentTimeMillis() + 60_000;
        while (r.findViewById(R.id.progress_bar) == null || ((ProgressBar) r.findViewById(R.id.progress_bar)).getProgress() == 0) {
            assertTrue("no readings", System.currentTimeMillis() < end);
            if (main.isIdle()) {
                Thread.sleep(5);
            } else {
                main.runOneTask();
            }
        }
        r.onBackPressed();
        // Pending transactions are run so the confirm dialog is attached before it is looked up.
        r.getSupportFragmentManager().executePendingTransactions();
        ConfirmDialog ask = (ConfirmDialog) r.getSupportFragmentManager().findFragmentByTag("cancel_receive_data");
        assertEquals(r.getString(R.string.data_transfer_hint), ((TextView) ask.requireView().findViewById(R.id.dialog_message)).getText().toString());
        ask.requireView().findViewById(R.id.correct_button).performClick();
        // Confirming ends the transfer and returns to home.
        idleUntil("back home", r::isFinishing);
        next(r, ReceiverActivityDefault.class);
        // BleService must have logged DISNOTIFY:true, the tag must be disconnected, and no
        // received order may be saved.
        assertTrue(ShadowLog.getLogsForTag("BleService").stream().anyMatch(l -> l.msg.startsWith("DISNOTIFY:true")));
        assertFalse(tag.isConnected());
        assertNull(OrderDatabase.getInstance(r).getOrder(2, "A1B2C3D4E512", "CN-7012"));
    }

    /** The tag is carried off just as the download is to start: the user can still go back home. */
    @Test
    public void tagLostBeforeTheDownloadLeavesTheScreenUsable() throws InterruptedException {
        ReceiverActivity r = receiving("A1B2C3D4E514", "CN-7014");
        click(r, R.id.submit_button);
        untilRequest(27);
        // The link drops before the download starts. After the looper handles the loss, back must
        // still reach home.
        tag.dropLink();
        shadowOf(Looper.getMainLooper()).idle();
        r.onBackPressed();
        next(r, ReceiverActivityDefault.class);
    }

    @Test
    public void unsentOrderIsReceivedDirectlyAndCommittedAsNew() {
        // a log shorter than the week the order covers: it fails the count check, and still goes up
        tag = new BleTag("A1B2C3D4E513").logging(System.currentTimeMillis() - 3_600_000, 300).course(t -> 5.0).daysInUse(400).on();
        ReceiverActivityDefault home = home();
        type(home, R.id.scan_mmc_input, "A1B2C3D4E513");
        click(home, R.id.scan_mmc_confirm);
        // The lookup finds no sent order, and the dialog tagged "doing" switches to not_send.
        // Confirming it opens the receiver on the new-order page.
        idleUntil("not found", () -> "not_send".equals(dialog(home).getDialogTag()));
        dialog(home).requireView().findViewById(R.id.correct_button).performClick();
        ReceiverActivity r = next(home, ReceiverActivity.class);
        assertTrue(shown(r) instanceof ReceiveOrderFragment2);
        // A live temperature of 5.0 °C shows that the tag was found.
        idleUntil("tag found", () -> text(r, R.id.tv_temperature_value_right).equals("5.0°C"));
        worn(r);
        // The receive button stays off until the order is filled in.
        assertFalse(r.findViewById(R.id.btn_ble).isEnabled());
        type(r, R.id.et_receiver_order_number, "CN-7013");
        // Tapping the goods title fills in the goods type, expected here to be Insulin.
        click(r, R.id.tv_goods_name_title);
        idleUntil("goods type", () -> text(r, R.id.tv_goods_name).equals("Insulin"));
        click(r, R.id.iv_receiver_tray_number_scan);
        // The tray scanner's result fills in the tray number.
        answer(r, "TRAY-9");
        assertEquals("TRAY-9", text(r, R.id.et_receiver_tray_number));
        click(r, R.id.btn_ble);
        idleUntil("committed", () -> {
            startCommits();
            return text(r, R.id.upload_status) != null && text(r, R.id.upload_status).endsWith(" records");
        });
        JSONObject order = server.list("orders").stream().filter(o -> "CN-7013".equals(o.getString("number"))).findFirst().get();
        // The committed order on the server has status 2, the scanned tray number and the goods
        // type.
        assertEquals("2 TRAY-9 Insulin", order.get("status") + " " + order.get("traynumber") + " " + order.get("good_type"));
    }
}
