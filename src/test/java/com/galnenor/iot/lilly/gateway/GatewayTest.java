/*
 * Exercises the gateway role end to end under Robolectric. startHome prepares the phone
 * (permissions, device id, signal, battery), logs in the gateway account, confirms the role and
 * builds the home from the intent the role screen started. It then creates by hand each started
 * service in the ".gateway." package. Tests seed orders on the harness server, bind them with a
 * direct HTTPS post and switch on BLE tags near the phone. They fire the recorded alarm and move
 * the clock to run scan rounds, then check what the server received through `sent`. @Before clears
 * the shared singletons by reflection, and @After closes tags, stops scanning and destroys the
 * services and the home.
 */
package com.galnenor.iot.lilly.gateway;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.ColorDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.os.BatteryManager;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.galnenor.iot.lilly.AppHarness;
import com.galnenor.iot.lilly.IoTApplication;
import com.galnenor.iot.lilly.R;
import com.galnenor.iot.lilly.activity.SelectRoleActivity;
import com.galnenor.iot.lilly.database.GatewayDBManager;

import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.CellSignalStrengthGsmBuilder;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.SignalStrengthBuilder;

import java.io.IOException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.net.ssl.HttpsURLConnection;

import cn.com.heaton.blelibrary.ble.Ble;
import standin.BleTag;

/** Job 10: the gateway role, from the role choice through its screens and its four services. */
public class GatewayTest extends AppHarness {

    /**
     * One scan round lasts two minutes; later(SCAN_PERIOD) carries the clock to a round's end.
     */
    private static final long SCAN_PERIOD = 2 * 60 * 1000L;

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The services startHome created, kept so stopAll can destroy each one.
     */
    private final List<ServiceController<?>> services = new ArrayList<>();
    /**
     * Every tag a test switched on; they are closed after the test so their advertising can't
     * reach the next one.
     */
    private final List<BleTag> tags = new ArrayList<>();
    private ActivityController<GatewayMainActivity> homeController;
    private GatewayMainActivity home;
    /**
     * This phone's gateway id, read once the tag list has loaded; `sent` and the server lookups
     * filter by it.
     */
    private String gateway;

    /** The app's singletons outlive Robolectric's per-test application; each test gets new ones. */
    @Before
    public void freshSingletons() throws Exception {
        // EventBus keeps its default in "defaultInstance" and GatewayDBManager in "instance";
        // nulling both makes the next getInstance build new ones on this test's application.
        for (Class<?> c : new Class<?>[]{GatewayDBManager.class, EventBus.class}) {
            java.lang.reflect.Field f = c.getDeclaredField(c == EventBus.class ? "defaultInstance" : "instance");
            f.setAccessible(true);
            f.set(null, null);
        }
    }

    @After
    public void stopAll() {
        // Tags are closed and scanning is stopped before the services go, so no callback reaches a
        // destroyed service.
        tags.forEach(BleTag::close);
        Ble.getInstance().stopScan();
        services.forEach(ServiceController::destroy);
        // The home may already be destroyed by the test itself (the scanning test does so), and
        // destroying it twice would fail.
        if (homeController != null && !home.isDestroyed()) {
            homeController.destroy();
        }
    }

    /**
     * A gateway phone in service (GSM, -85 dBm; battery 57 %) whose user picks the gateway role:
     * its home registers it and loads its tag list; the four services it starts are created, as
     * Android would (Robolectric only records the start). Each test's phone has its own device id,
     * which the app takes as the gateway id: without one the app makes "VS" + epoch seconds, the
     * same for two tests in one second, and the API stand-in keeps its gateways for the whole run.
     */
    private void startHome() {
        // Both location permissions are granted so the app can read the phone's location.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_BACKGROUND_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION);
        // nanoTime makes each test's device id, and so its gateway id, distinct.
        shadowOf(app.getSystemService(TelephonyManager.class)).setDeviceId("GW" + System.nanoTime());
        shadowOf(app.getSystemService(TelephonyManager.class)).setSignalStrength(SignalStrengthBuilder.newBuilder()
                .setCellSignalStrengths(List.of(CellSignalStrengthGsmBuilder.newBuilder().setRssi(-85).build())).build());
        // A sticky broadcast is delivered at once to any later receiver for battery changes, which
        // reads level 57 of scale 100.
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, 57).putExtra(BatteryManager.EXTRA_SCALE, 100));
        savedLogin("gateway");
        SelectRoleActivity role = Robolectric.buildActivity(SelectRoleActivity.class).setup().get();
        click(role, R.id.btn_role_confirm);
        // The home is built from the exact intent the role screen started, so it gets the same
        // extras.
        homeController = Robolectric.buildActivity(GatewayMainActivity.class, shadowOf(role).getNextStartedActivity()).setup();
        home = homeController.get();
        // Drains every recorded service start; only classes in the ".gateway." package are built,
        // then created and given a start command as Android would call them.
        for (Intent started; (started = shadowOf(app).getNextStartedService()) != null; ) {
            if (started.getComponent().getClassName().contains(".gateway.")) {
                services.add(Robolectric.buildService(serviceClass(started), started).create().startCommand(0, 1));
            }
        }
        // An upload interval of 10 marks that the tag list reply has been applied to the saved
        // monitor info.
        idleUntil("the tag list", () -> IoTApplication.getMonitorInfo(app).getUpload_interval() == 10);
        gateway = IoTApplication.getMonitorInfo(app).getGeteWay_mac();
    }

    @SuppressWarnings("unchecked")
    private static Class<? extends Service> serviceClass(Intent intent) {
        try {
            // The class comes from the intent's component name; an unknown class fails the test as
            // an AssertionError.
            return (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * An order on each tag (number "N-" + tag) with this range, bound to this gateway elsewhere (as
     * the binding screen does), then a tap on refresh; gives the order ids.
     */
    private List<Integer> boundTags(int low, int high, String... macs) throws IOException {
        List<Integer> orderIds = new ArrayList<>();
        for (String mac : macs) {
            // The server returns each order id as a string; each order's number is "N-" plus the
            // tag's mac.
            orderIds.add(Integer.parseInt(server.addOrder("sender", new JSONObject(Map.of("mac", mac, "number", "N-" + mac, "low_temp", low, "high_temp", high)))));
        }
        // Binding goes through the API rather than the UI, and refresh makes the home reload; the
        // wait ends when the grid has one row per mac.
        bind(orderIds, gateway);
        click(home, R.id.button_refresh);
        idleUntil("the tags in the grid", () -> grid().getChildCount() == macs.length);
        return orderIds;
    }

    private static void bind(List<Integer> orderIds, String gateway) throws IOException {
        post("current/set/currentinfo/", new JSONObject(Map.of("order_ids", orderIds, "gate_way_id", gateway, "version", 1)));
    }

    /** A call to the API stand-in as another of the company's clients (the gateway account). */
    private static void post(String path, JSONObject body) throws IOException {
        // Each call logs the gateway account in again and sends its cookie; a result other than
        // 200 fails with the whole reply as the message.
        HttpsURLConnection c = (HttpsURLConnection) new URL("https://api.example/iot/" + path).openConnection();
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        c.setRequestProperty("Cookie", server.login("gateway").getString("Set-Cookie"));
        c.getOutputStream().write(body.toJSONString().getBytes(StandardCharsets.UTF_8));
        // The whole body is read before disconnecting.
        JSONObject reply = JSON.parseObject(new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8));
        c.disconnect();
        assertEquals(reply.toJSONString(), 200, reply.getIntValue("result"));
    }

    /** A gateway tag at this temperature (battery 80 %), switched on near the phone. */
    private BleTag tag(String mac, double celsius) {
        // The course gives the same temperature at every time.
        BleTag tag = new BleTag(mac).gateway().course(time -> celsius).battery(80).on();
        tags.add(tag);
        return tag;
    }

    private RecyclerView grid() {
        return home.findViewById(R.id.rv_devices);
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    private static String text(Activity screen, int id) {
        // Reads from the activity's content root.
        return text(screen.findViewById(android.R.id.content), id);
    }

    private List<JSONObject> sent(String kind) {
        // Server lists hold every test's entries, so only those carrying this gateway's gw_mac are
        // kept.
        return server.list(kind).stream().filter(o -> gateway.equals(o.getString("gw_mac"))).collect(Collectors.toList());
    }

    private ShadowAlarmManager alarms() {
        return shadowOf(app.getSystemService(AlarmManager.class));
    }

    @Test
    public void registersFindsOrdersByNumberAndBindsThem() {
        startHome();
        // Starting the home registered exactly one gateway with this id.
        assertEquals(1, server.list("gateways").stream().filter(g -> gateway.equals(g.getString("mac"))).count());
        // Two orders share number GW-B1, so looking it up finds both.
        server.addOrder("sender", new JSONObject(Map.of("mac", "C1C4000011A0", "number", "GW-B1", "low_temp", 2, "high_temp", 8)));
        server.addOrder("sender", new JSONObject(Map.of("mac", "C1C4000011A1", "number", "GW-B1", "low_temp", 2, "high_temp", 8)));

        click(home, R.id.button_settings);
        GatewaySettingActivity settings = next(home, GatewaySettingActivity.class);
        click(settings, R.id.qr_btn);
        // The scan result comes back padded with spaces, yet both orders are still found.
        shadowOf(settings).receiveResult(shadowOf(settings).getNextStartedActivity(), Activity.RESULT_OK,
                new Intent().putExtra("extra_scan_result", " GW-B1 "));
        idleUntil("the orders found", settings::isFinishing);
        ActivityController<GatewayOrderListActivity> listController = Robolectric.buildActivity(GatewayOrderListActivity.class,
                shadowOf(settings).getNextStartedActivity()).setup();

        // bind, and the phone turned while the alarm groups load: the old screen closes and their
        // reply opens no dialog on it, and its wait is not shown blank on the new one
        click(listController.get(), R.id.title_extra);
        // The screen is recreated while the alarm group request is in flight.
        listController.recreate();
        // No "doing" wait fragment is carried over onto the new screen.
        assertNull(listController.get().getSupportFragmentManager().findFragmentByTag("doing"));
        // Waits until the clock is two seconds on, long enough for the earlier reply to arrive.
        long replied = System.currentTimeMillis() + 2000;
        idleUntil("the alarm groups' reply", () -> System.currentTimeMillis() > replied);
        // That reply opened no choice dialog.
        assertFalse(ShadowDialog.getLatestDialog() instanceof AlertDialog);

        // the first order taken off with a double tap, whose second tap finds its row gone
        GatewayOrderListActivity list = listController.get();
        RecyclerView orders = list.findViewById(R.id.order_recycler);
        assertEquals(2, orders.getAdapter().getItemCount());
        View delete = orders.getChildAt(0).findViewById(R.id.btn_start_measure);
        // The second tap comes after its row is gone and must remove nothing more.
        delete.performClick();
        delete.performClick();
        assertEquals(1, orders.getAdapter().getItemCount());

        // bind: the transport (asked once: none saved yet), then the alarm group
        click(list, R.id.title_extra);
        idleUntil("the transport choice", () -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        // Two dialogs in turn, the transport and then the alarm group; each takes item 1 and is
        // confirmed, and later(10) lets the next one appear.
        for (int choice = 0; choice < 2; choice++) {
            AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
            shadowOf(dialog.getListView()).performItemClick(1);
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            later(10);
        }
        idleUntil("the binding", list::isFinishing);
        // The order left after the delete is the one bound.
        JSONObject order = server.list("orders").stream().filter(o -> "C1C4000011A1".equals(o.getString("mac"))).findFirst().get();
        assertEquals(gateway, order.getString("$gateway"));
        assertEquals(102, order.getIntValue("$alarmgroupId"));
        assertEquals(1, order.getIntValue("$scene"));
        // The chosen transport is saved on the user as its order scene, so a later binding need
        // not ask again.
        assertEquals(1, IoTApplication.getUserInfo(app).getOrderScene());

        // the home reloads its tags and shows the list again
        idleUntil("the bound tag", () -> grid().getChildCount() == 1);
        assertEquals(View.GONE, home.findViewById(R.id.loading_layout).getVisibility());
        assertEquals(View.VISIBLE, home.findViewById(R.id.rl_content).getVisibility());
        View row = grid().getChildAt(0);
        // Before any scan the row shows RSSI 0.
        assertEquals("C1C4000011A1 RSSI:0", text(row, R.id.tv_mac));
        assertTrue(text(row, R.id.tv_temp_range).endsWith("2.0-8.0°C"));

        // a number with no order in transit
        click(home, R.id.button_settings);
        settings = next(home, GatewaySettingActivity.class);
        click(settings, R.id.qr_btn);
        shadowOf(settings).receiveResult(shadowOf(settings).getNextStartedActivity(), Activity.RESULT_OK,
                new Intent().putExtra("extra_scan_result", "GW-NONE"));
        idleUntil("not found", () -> app.getString(R.string.error_order_not_found).equals(lastToast()));
    }

    @Test
    public void scanningStoresAndUploadsReadingsWithHeartbeatAndLocation() throws Exception {
        startHome();
        boundTags(-25, -15, "C1C4000022B2");
        click(home, R.id.button_toggle_scan);
        // Starting the scan schedules exactly one alarm.
        assertEquals(1, alarms().getScheduledAlarms().size());
        idleUntil("the online heartbeat", () -> sent("heartbeats").size() == 1);
        JSONObject heartbeat = sent("heartbeats").get(0);
        assertEquals(1, heartbeat.getIntValue("is_online"));
        assertEquals(-2085, heartbeat.getIntValue("rssi"));
        assertEquals(57, heartbeat.getIntValue("battery"));
        // No location is sent before the phone has one.
        assertNull(heartbeat.get("location"));

        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLongitude(113.9);
        fix.setLatitude(22.5);
        shadowOf(app.getSystemService(LocationManager.class)).simulateLocation(fix);
        // later(10) lets the simulated location be delivered before the tag appears.
        later(10);
        tag("C1C4000022B2", -18.4);
        idleUntil("the reading shown", () -> "-18.4".equals(text(grid().getChildAt(0), R.id.tv_temp)));
        // -18.4 lies inside -25..-15, so the row is gray; the next test shows red for a reading
        // out of range.
        assertEquals(app.getColor(R.color.gray), ((ColorDrawable) grid().getChildAt(0).getBackground()).getColor());

        // the only tag seen: the round ends and its reading goes up, then leaves the phone
        idleUntil("the upload", () -> sent("readings").size() == 1);
        JSONObject reading = sent("readings").get(0);
        assertEquals("C1C4000022B2", reading.getString("tag_id"));
        assertEquals(-18.4f, reading.getFloatValue("temperature"), 0.001);
        assertEquals(80, reading.getIntValue("battery"));
        assertEquals(-60, reading.getIntValue("rssi"));
        assertEquals("113.9,22.5", reading.getString("location"));
        // Once uploaded, the reading is removed from the local store.
        idleUntil("the reading deleted", () -> GatewayDBManager.getInstance(app).getUnuploadedTemperatures(gateway, 20).length() == 0);

        // the alarm loop: re-armed, a heartbeat with the fix; the phone has lost its service (no
        // cell reported), so the last signal stays
        shadowOf(app.getSystemService(TelephonyManager.class)).setSignalStrength(SignalStrengthBuilder.newBuilder().setCellSignalStrengths(List.of()).build());
        // Firing the alarm runs one turn of the loop.
        alarms().fireAlarm(alarms().peekNextScheduledAlarm());
        idleUntil("the loop heartbeat", () -> sent("heartbeats").size() == 2);
        assertEquals("113.9,22.5", sent("heartbeats").get(1).getString("location"));
        assertEquals(-2085, sent("heartbeats").get(1).getIntValue("rssi"));
        // The loop re-armed itself, so one alarm is still scheduled.
        assertEquals(1, alarms().getScheduledAlarms().size());

        // The second toggle stops scanning, which sends an offline heartbeat and cancels the
        // alarm.
        click(home, R.id.button_toggle_scan);
        idleUntil("the offline heartbeat", () -> sent("heartbeats").size() == 3);
        assertEquals(0, sent("heartbeats").get(2).getIntValue("is_online"));
        assertTrue(alarms().getScheduledAlarms().isEmpty());
        assertTrue(shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner()).getScanCallbacks().isEmpty());

        // Destroying the home stops all four services; the loop drains the recorded stops and
        // counts them.
        homeController.destroy();
        int stopped = 0;
        while (shadowOf(app).getNextStoppedService() != null) {
            stopped++;
        }
        assertEquals(4, stopped);
    }

    @Test
    public void threeMissedRoundsRaiseOneOfflineEvent() throws Exception {
        startHome();
        boundTags(2, 8, "C1C4000033C3");
        // 9.5 is above the range 2..8, so the row turns red.
        BleTag tag = tag("C1C4000033C3", 9.5);
        click(home, R.id.button_toggle_scan);
        idleUntil("the reading shown", () -> "9.5".equals(text(grid().getChildAt(0), R.id.tv_temp)));
        assertEquals(app.getColor(R.color.md_red_500), ((ColorDrawable) grid().getChildAt(0).getBackground()).getColor());
        // switched off, then three rounds unseen: the third miss stores the event, the next round's
        // end uploads it
        tag.close();
        // Each pass fires the alarm and ends a round; three misses store the event, and the fourth
        // round's end uploads it.
        for (int round = 1; round <= 4; round++) {
            alarms().fireAlarm(alarms().peekNextScheduledAlarm());
            later(SCAN_PERIOD);
        }
        idleUntil("the offline event", () -> sent("events").size() == 1);
        assertEquals("C1C4000033C3", sent("events").get(0).getString("device_mac"));
        View row = grid().getChildAt(0);
        // The avatar shows on a row with an alarm.
        assertEquals(View.VISIBLE, row.findViewById(R.id.list_avatar).getVisibility());

        // the tag's detail: its range, one alarm, its order
        row.performClick();
        GatewayOrderInfoActivity info = next(home, GatewayOrderInfoActivity.class);
        assertEquals("2.0-8.0°C", text(info, R.id.temp_text));
        assertEquals("1", text(info, R.id.alarm_count_text));
        idleUntil("its orders", () -> ((RecyclerView) info.findViewById(R.id.order_recycler)).getChildCount() == 1);
        assertEquals("N-C1C4000033C3", text(((RecyclerView) info.findViewById(R.id.order_recycler)).getChildAt(0), R.id.tv_mac));
    }

    @Test
    public void tagsTakenByAnotherGatewayAreDropped() throws Exception {
        startHome();
        List<Integer> orders = boundTags(2, 8, "C1C4000044A4", "C1C4000044B4", "C1C4000044C4");
        // B moves away unseen: the upload's answer names it removed, the reloaded list drops it
        bind(orders.subList(1, 2), gateway + "-2");
        tag("C1C4000044A4", 5.0);
        click(home, R.id.button_toggle_scan);
        // Waits until A's reading is stored, then ends the round so it is uploaded.
        idleUntil("A seen", () -> GatewayDBManager.getInstance(app).getUnuploadedTemperatures(gateway, 20).length() == 1);
        later(SCAN_PERIOD);
        // B's readings table is gone, and the device list is down to two.
        idleUntil("B dropped", () -> !hasTable("C1C4000044B4") && GatewayDBManager.getInstance(app).getDevices().size() == 2);
        // C moves away and is seen: the upload is refused (4006) and C goes at once
        bind(orders.subList(2, 3), gateway + "-2");
        // The alarm starts a new round, and C is then switched on so that its reading is taken.
        alarms().fireAlarm(alarms().peekNextScheduledAlarm());
        tag("C1C4000044C4", 5.2);
        idleUntil("C dropped", () -> !hasTable("C1C4000044C4") && GatewayDBManager.getInstance(app).getDevices().size() == 1);
        // Among this test's tags only C's mac ends in "C4", so none of its readings reached the
        // server.
        assertTrue(sent("readings").stream().noneMatch(r -> r.getString("tag_id").endsWith("C4")));
    }

    /** Whether the tag's table of readings is in the app's database. */
    private boolean hasTable(String mac) {
        // Opened read-only by file path, separately from the app's helper, and closed again in
        // finally.
        SQLiteDatabase db = SQLiteDatabase.openDatabase(app.getDatabasePath("com.galnenor.iot.lilly.db").getPath(), null, SQLiteDatabase.OPEN_READONLY);
        // Each tag's readings live in a table named "table_tmpt_" plus its mac.
        try (Cursor c = db.rawQuery("select name from sqlite_master where name = ?", new String[]{"table_tmpt_" + mac})) {
            return c.getCount() > 0;
        } finally {
            db.close();
        }
    }

    @Test
    public void roundBeforeAnyTagListDoesNotCrash() {
        // No tags are bound, so the round ends before any tag list exists.
        startHome();
        click(home, R.id.button_toggle_scan);
        later(SCAN_PERIOD);
        assertEquals(0, grid().getAdapter().getItemCount());
    }

    @Test
    public void settingsRenameAndPowerOff() {
        startHome();
        click(home, R.id.button_settings);
        GatewaySettingActivity settings = next(home, GatewaySettingActivity.class);
        // Before a rename, the settings screen shows the gateway id in parentheses.
        assertTrue(text(settings, R.id.name).endsWith("(" + gateway + ")"));

        click(settings, R.id.btn_edit);
        GatewayNameSettingActivity rename = next(settings, GatewayNameSettingActivity.class);
        // Confirming with an empty name is refused with a toast.
        click(rename, R.id.btn_confirm);
        later(10);
        assertEquals(app.getString(R.string.gateway_name_empty), lastToast());
        type(rename, R.id.gateway_name, "Cold room 2");
        click(rename, R.id.btn_confirm);
        idleUntil("the new name", rename::isFinishing);
        // The new name reached the server's entry for this gateway.
        assertEquals("Cold room 2", server.list("gateways").stream().filter(g -> gateway.equals(g.getString("mac"))).findFirst().get().getString("name"));
        click(home, R.id.button_settings);
        settings = next(home, GatewaySettingActivity.class);
        assertTrue(text(settings, R.id.name).endsWith("(Cold room 2)"));

        click(settings, R.id.id_shutdown);
        later(10);
        // The confirm dialog is the fragment tagged "shutdown".
        DialogFragment confirm = (DialogFragment) settings.getSupportFragmentManager().findFragmentByTag("shutdown");
        confirm.requireDialog().findViewById(R.id.correct_button).performClick();
        // Powering off marks this gateway closed on the server.
        idleUntil("power off", () -> server.list("gateways").stream().anyMatch(g -> gateway.equals(g.getString("mac")) && g.getBooleanValue("closed")));
    }
}
