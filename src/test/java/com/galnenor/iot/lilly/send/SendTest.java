/*
 * Drives the sender's screens end to end under Robolectric and checks what they leave behind. Each
 * test logs in through the harness, switches on a BleTag for its own MAC and opens
 * SendMultipleActivity, then clicks and types through the check, profile, shipment and container
 * screens. Screens started for a result are caught with await, and their results are handed back
 * with back, so each step must finish before the next click. The assertions read the result
 * screen, the bytes written to the tag, the orders the harness's server received and the local
 * OrderDatabase record. The tag field links home to the @After method, which closes whatever tag
 * the test switched on.
 */
package com.galnenor.iot.lilly.send;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.galnenor.iot.lilly.AppHarness;
import com.galnenor.iot.lilly.IoTApplication;
import com.galnenor.iot.lilly.R;
import com.galnenor.iot.lilly.activity.MmcConfirmActivity;
import com.galnenor.iot.lilly.activity.ModifyInfoActivity;
import com.galnenor.iot.lilly.activity.SelectGoodsTypeActivity;
import com.galnenor.iot.lilly.activity.SelectRoleActivity;
import com.galnenor.iot.lilly.activity.SendAddContainerActivity;
import com.galnenor.iot.lilly.activity.SendAddShipmentActivity;
import com.galnenor.iot.lilly.activity.SendMultipleActivity;
import com.galnenor.iot.lilly.activity.SenderActivity;
import com.galnenor.iot.lilly.activity.SenderResultActivity;
import com.galnenor.iot.lilly.data_module.ModuleOrder;
import com.galnenor.iot.lilly.data_module.ModuleUser;
import com.galnenor.iot.lilly.database.OrderDatabase;
import com.galnenor.iot.lilly.fragment.OrderDetailFragment;
import com.galnenor.iot.lilly.fragment.SendMultipleTagFragment;
import com.galnenor.iot.lilly.service.BleService;
import com.galnenor.iot.lilly.widget.GoodsTypePicker;

import androidx.fragment.app.Fragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import standin.BleTag;

/** Job 5: sending, from the sender's home, through BleService and a stand-in tag. */
public class SendTest extends AppHarness {

    /**
     * Set only by home. JUnit builds a new instance for each test, so tests that never call home
     * leave it null.
     */
    private BleTag tag;

    /** The user has granted what the send screens ask for. */
    @Before
    public void grant() {
        // Granted on the shadow application before every test, so the send screens see these
        // permissions as already held.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.CAMERA, Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_BACKGROUND_LOCATION);
    }

    @After
    public void switchOff() {
        // Guarded because theOnlyProfileIsAppliedWithoutAsking and
        // orderEditedAgainUpdatesItsContacts never call home and so never switch a tag on.
        if (tag != null) {
            tag.close();
        }
    }

    /** The sender's home after a saved login, with this tag switched on near the phone. */
    private SendMultipleActivity home(String username, String mac) {
        // The login is saved, and the tag is switched on and served to BleService, before setup()
        // creates the activity, so all three are in place when its lifecycle runs.
        savedLogin(username);
        // The log starts one hour back (3,600,000 ms). The course gives 4.5 at every time t, which
        // is the temperature readTag later expects on the check screen.
        tag = new BleTag(mac).logging(System.currentTimeMillis() - 3_600_000L, 60).course(t -> 4.5).on();
        BleTag.serve(BleService.class);
        return Robolectric.buildActivity(SendMultipleActivity.class).setup().get();
    }

    /** Hands a finished screen's result back to the one that started it for a result. */
    private static void back(Activity to, Activity finished) {
        // Asserts that the screen finished before its result is delivered, so a step that did not
        // complete fails here rather than at a later click.
        assertTrue(finished.isFinishing());
        // receiveResult matches the pending request by the intent the starter used, which is why
        // the finished screen's own getIntent() is passed with its result code and data.
        shadowOf(to).receiveResult(finished.getIntent(), shadowOf(finished).getResultCode(),
                shadowOf(finished).getResultIntent());
    }

    /** Waits until the tag check has the tag's temperature, days in use and battery. */
    private static void readTag(MmcConfirmActivity check) {
        // Polls until the days line shows "30", then checks that the temperature line holds the
        // 4.5 the course in home produces.
        idleUntil("tag read", () -> text(check, R.id.text_days).contains("30"));
        assertTrue(text(check, R.id.text_temp_value).contains("4.5"));
    }

    private static String text(Activity a, int id) {
        // The id must name a TextView on the activity: another view type gives ClassCastException,
        // and a missing view gives NullPointerException.
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    @Test
    public void pageOneConfiguresTheTagAndRegistersTheOrders() {
        SendMultipleActivity home = home("sender", "C1C4000000A1");
        // page two holds a container for a courier number not yet sent
        click(home, R.id.tv_build_ble);
        // The scanned text is the same MAC with spaces. The container it makes has no courier
        // number, so it is not among the orders counted below.
        addContainer(home, "C1C4 0000 00A1", "CT-1");
        click(home, R.id.tv_build_information);
        // With no tag checked yet, page one's submit starts disabled.
        assertFalse(home.findViewById(R.id.submit_button).isEnabled());
        // Typed in lower case, yet the orders and the local record below are looked up under the
        // upper-case form.
        type(home, R.id.code_input, "c1c4000000a1");

        MmcConfirmActivity check = await(home, MmcConfirmActivity.class);
        readTag(check);
        click(check, R.id.button_confirm);
        back(home, check);

        click(home, R.id.profile_layout);
        SelectGoodsTypeActivity goods = await(home, SelectGoodsTypeActivity.class);
        ((GoodsTypePicker) goods.findViewById(R.id.temp_unit_picker)).setValue(1);
        click(goods, R.id.btn_select_goods);
        back(home, goods);

        // "SH-" plus 120 nines is 123 characters, over the 99 the sent number is expected to be
        // cut to.
        String longNumber = "SH-" + "9".repeat(120);
        // Two shipment numbers on the same tag, so the one submit sends two orders and the result
        // lists two containers.
        for (String number : new String[]{"SH-9001", longNumber}) {
            click(home, R.id.add_shipment_layout);
            SendAddShipmentActivity shipment = await(home, SendAddShipmentActivity.class);
            // The shipment's submit stays disabled until its fields are typed.
            assertFalse(shipment.findViewById(R.id.submit).isEnabled());
            type(shipment, R.id.numberInput, number);
            type(shipment, R.id.company_address, "1 Dock Road");
            click(shipment, R.id.submit);
            back(home, shipment);
        }
        click(home, R.id.submit_button);

        SenderResultActivity result = await(home, SenderResultActivity.class);
        assertEquals(home.getString(R.string.transfer_success), text(result, R.id.txt_status_title));
        assertEquals("Frozen plasma", text(result, R.id.txt_good));
        assertEquals(2, ((ListView) result.findViewById(R.id.lv_containers)).getAdapter().getCount());
        // delay 10 min in 5 min steps, interval 10 min in 30 s steps, written and read back
        assertArrayEquals(new byte[]{2, 0, 20, 0}, tag.config());
        // Each test uses its own MAC, so filtering on it leaves out orders that other tests may
        // have left on the server.
        List<JSONObject> sent = server.list("orders").stream()
                .filter(o -> "C1C4000000A1".equals(o.getString("mac"))).collect(Collectors.toList());
        assertEquals(2, sent.size());
        // Assumes the server lists orders in the order they were registered, so index 0 is SH-9001
        // and index 1 the long number.
        assertEquals("1 Dock Road", sent.get(0).getString("company_address"));
        assertEquals("MOT-U501", sent.get(0).getString("model_num"));
        // a number over the limit is cut to the 99 characters the toast names
        assertEquals(longNumber.substring(0, 99), sent.get(1).getString("number"));
        // the local record keeps its contacts and takes the server's order id
        ModuleOrder saved = OrderDatabase.getInstance(home).getOrder(1, "C1C4000000A1", sent.get(0).getString("number"));
        assertEquals("1 Dock Road", saved.getCompany_address());
        assertEquals(sent.get(0).getString("order_id"), saved.getOrder_id());
        // both pages start anew: page two's container went with its courier number
        assertEquals(0, ((ListView) page(home, SendMultipleTagFragment.class).findViewById(R.id.container_list)).getAdapter().getCount());
    }

    @Test
    public void pageTwoRegistersContainersUnderOneCourierNumber() {
        // Seeds an order under CN-5001 on another tag, so the courier-number lookup below has
        // contacts to fill in.
        server.addOrder("sender", JSONObject.parseObject("{\"number\":\"CN-5001\",\"mac\":\"C1C40000FFFF\","
                + "\"client_id\":\"Riverside\",\"company_address\":\"2 Mill Lane\",\"contact_id\":\"Ann\",\"contact_number\":\"555\"}"));
        SendMultipleActivity home = home("sender", "C1C4000000B2");
        // BleService writes the configuration again until the tag reads it back; an older tag,
        // its battery below empty (130 < 138)
        tag.missConfigWrites(2).voltage(130);
        click(home, R.id.tv_build_ble);
        View page = page(home, SendMultipleTagFragment.class);
        // Page two's submit starts disabled and is enabled only once a container is added, as
        // asserted after addContainer.
        assertFalse(page.findViewById(R.id.submit_button).isEnabled());
        TextView courier = page.findViewById(R.id.search_input);
        courier.setText("CN-5001");
        // Sends the keyboard's done action to start the lookup. The wait then polls until the
        // address from the seeded order appears.
        courier.onEditorAction(EditorInfo.IME_ACTION_DONE);
        idleUntil("contacts", () -> "2 Mill Lane".equals(((TextView) page.findViewById(R.id.company_address_text)).getText().toString()));

        addContainer(home, "C1C4 0000 00B2", "CT-77");
        assertTrue(page.findViewById(R.id.submit_button).isEnabled());
        page.findViewById(R.id.submit_button).performClick();

        SenderResultActivity result = await(home, SenderResultActivity.class);
        assertEquals(home.getString(R.string.transfer_success), text(result, R.id.txt_status_title));
        assertEquals("CN-5001", text(result, R.id.txt_order_number));
        assertEquals("Ann", text(result, R.id.txt_contact));
        assertEquals(1, ((ListView) result.findViewById(R.id.lv_containers)).getAdapter().getCount());
        // Vaccines: no delay, 5 min interval
        assertArrayEquals(new byte[]{0, 0, 10, 0}, tag.config());
        JSONObject sent = server.list("orders").stream()
                .filter(o -> "C1C4000000B2".equals(o.getString("mac"))).findFirst().get();
        assertEquals("CN-5001", sent.getString("number"));
        assertEquals("CT-77", sent.getString("traynumber"));
        assertEquals("2 Mill Lane", sent.getString("company_address"));
        // A battery level of 0 follows from the voltage of 130 set on the tag above.
        assertEquals(0, sent.getIntValue("battery_level"));
        // the container's record keeps its own profile and takes the server's order id
        ModuleOrder saved = OrderDatabase.getInstance(home).getOrder(1, "C1C4000000B2", "CN-5001");
        assertEquals(sent.getString("order_id"), saved.getOrder_id());
        assertEquals("Vaccines", saved.getGood_type());
        // 2, 8 and 5 are the Vaccines profile's values, taken by leaving the picker as it starts
        // in addContainer. 4.5 comes from the course in home and is compared within 0.01.
        assertEquals(2f, saved.getLow_temp(), 0);
        assertEquals(8f, saved.getHigh_temp(), 0);
        assertEquals(5f, saved.getRecord_interval(), 0);
        assertEquals(4.5f, saved.getConn_temp(), 0.01);
    }

    /** The tag is carried off just as the check asks for its status: the check says it cannot read it. */
    @Test
    public void tagLostDuringTheCheckIsReported() throws InterruptedException {
        SendMultipleActivity home = home("sender", "C1C4000000E5");
        type(home, R.id.code_input, "C1C4000000E5");
        MmcConfirmActivity check = await(home, MmcConfirmActivity.class);
        // The link is dropped right after untilRequest(29) returns, so the loss lands at that
        // point in the check's exchange with the tag.
        untilRequest(29);
        tag.dropLink();
        // Lets 30,000 ms pass before the dialog is read, so the message is asserted only after
        // that time.
        later(30_000);
        // requireView throws if the "doing" fragment has no view, so a missing dialog fails here;
        // a missing fragment fails with a NullPointerException.
        View dialog = check.getSupportFragmentManager().findFragmentByTag("doing").requireView();
        assertEquals(check.getString(R.string.exception_connect_device_unable),
                ((TextView) dialog.findViewById(R.id.dialog_message)).getText().toString());
    }

    @Test
    public void aRefusedTransferIsClosedWithDone() {
        SendMultipleActivity home = home("sender", "C1C4000000E7");
        type(home, R.id.code_input, "C1C4000000E7");
        MmcConfirmActivity check = await(home, MmcConfirmActivity.class);
        readTag(check);
        click(check, R.id.button_confirm);
        back(home, check);
        click(home, R.id.profile_layout);
        SelectGoodsTypeActivity goods = await(home, SelectGoodsTypeActivity.class);
        // Confirms without touching the picker, so the default profile is taken.
        click(goods, R.id.btn_select_goods);
        back(home, goods);
        click(home, R.id.add_shipment_layout);
        SendAddShipmentActivity shipment = await(home, SendAddShipmentActivity.class);
        type(shipment, R.id.numberInput, "SH-9005");
        click(shipment, R.id.submit);
        back(home, shipment);
        // meanwhile another phone has sent the tag under that number
        server.addOrder("sender", JSONObject.parseObject("{\"number\":\"SH-9005\",\"mac\":\"C1C4000000E7\"}"));
        // The server now holds an order in transit under SH-9005 on this tag, so this submit is
        // refused and the result screen reports failure.
        click(home, R.id.submit_button);

        SenderResultActivity result = await(home, SenderResultActivity.class);
        assertEquals(home.getString(R.string.transfer_failure), text(result, R.id.txt_status_title));
        // Done closes the failed transfer by finishing the result screen.
        click(result, R.id.btn_done);
        assertTrue(result.isFinishing());
    }

    /** Page two's new container: the first profile, the scanned tag checked and configured. */
    private static void addContainer(SendMultipleActivity home, String scanned, String containerId) {
        page(home, SendMultipleTagFragment.class).findViewById(R.id.add_container_layout).performClick();
        SendAddContainerActivity container = await(home, SendAddContainerActivity.class);
        click(container, R.id.ll_container_profile);
        SelectGoodsTypeActivity goods = await(container, SelectGoodsTypeActivity.class);
        click(goods, R.id.btn_select_goods);
        back(container, goods);
        click(container, R.id.ll_scan_mmc);
        // The scan click starts a scanner. Its intent is answered RESULT_OK with the scanned text
        // under extra_scan_result, as a scanner would return it.
        Intent scanner = shadowOf(container).getNextStartedActivity();
        shadowOf(container).receiveResult(scanner, Activity.RESULT_OK, new Intent().putExtra("extra_scan_result", scanned));
        MmcConfirmActivity check = await(container, MmcConfirmActivity.class);
        readTag(check);
        // confirmed 20 s after the check began, and still configuring 10 s later: no failure shows
        later(20_000);
        click(check, R.id.button_confirm);
        // Together with the 20 s above, the clock now stands 30 s after the check began. later(0)
        // runs what that move made due before the dialog is read.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(10));
        later(0);
        // The dialog's cancel button is the view checked: it stays GONE while configuring goes on
        // without a failure.
        assertEquals(View.GONE, check.getSupportFragmentManager().findFragmentByTag("doing").getView()
                .findViewById(R.id.dialog_cancel).getVisibility());
        // The check finishes only once the configuration is written, so this wait covers the
        // write.
        idleUntil("tag configured", check::isFinishing);
        back(container, check);
        type(container, R.id.et_container_id, containerId);
        click(container, R.id.btn_save_container);
        back(home, container);
    }

    @Test
    public void orderEditedAgainUpdatesItsContacts() {
        savedLogin("sender");
        // Builds the record a send would leave: operate 1, started an hour ago, with contacts and
        // commit_state 1.
        ModuleOrder order = new ModuleOrder();
        order.setOperate(1);
        order.setMac("C1C4000000C3");
        order.setNumber("ED-3001");
        order.setStart_time(new Date(System.currentTimeMillis() - 3_600_000L));
        order.setClient_id("Quay Clinic");
        order.setCompany_address("3 Quay");
        order.setContact_id("Bob");
        order.setContact_number("111");
        order.setCommit_state(1);
        // JSON.toJSON turns the bean into a JSONObject for the server. The returned id is set on
        // the record before it is stored locally, so the server and the local record share it.
        order.setOrder_id(server.addOrder("sender", (JSONObject) JSON.toJSON(order)));
        OrderDatabase.getInstance(RuntimeEnvironment.getApplication()).insertOrder(order);

        // as the local record's reset button opens it
        SenderActivity edit = Robolectric.buildActivity(SenderActivity.class, new Intent(RuntimeEnvironment.getApplication(),
                SenderActivity.class).putExtra("resetMode", true).putExtra("mac", "C1C4000000C3")
                .putExtra("courier_id", "ED-3001")).setup().get();
        // "Bob" showing proves that the extras loaded the stored record.
        assertEquals("Bob", text(edit, R.id.textName));
        click(edit, R.id.textName);
        ModifyInfoActivity modify = await(edit, ModifyInfoActivity.class);
        type(modify, R.id.et_modify, "Carol");
        click(modify, R.id.btn_confirm);
        back(edit, modify);
        click(edit, R.id.btnSubmit);

        // The update counts as done once an OrderDetailFragment is among the activity's fragments.
        idleUntil("update", () -> edit.getSupportFragmentManager().getFragments().stream()
                .anyMatch(f -> f instanceof OrderDetailFragment));
        // Both the server's copy and the local record must carry the new contact.
        assertEquals("Carol", server.list("orders").stream().filter(o -> "ED-3001".equals(o.getString("number")))
                .findFirst().get().getString("contact_id"));
        assertEquals("Carol", OrderDatabase.getInstance(edit).getOrder(1, "C1C4000000C3", "ED-3001").getContact_id());
    }

    @Test
    public void theOnlyProfileIsAppliedWithoutAsking() {
        // The test expects the nurse account's company to offer only Insulin, so the profile click
        // applies it without opening the picker.
        savedLogin("nurse");
        SelectRoleActivity role = Robolectric.buildActivity(SelectRoleActivity.class).setup().get();
        ((RadioButton) role.findViewById(R.id.rb_sender)).setChecked(true);
        click(role, R.id.btn_role_confirm);
        SendMultipleActivity home = next(role, SendMultipleActivity.class);
        click(home, R.id.profile_layout);
        idleUntil("profile", () -> "Insulin".equals(text(home, R.id.goods_text)));
        // No activity was started by the profile click, which shows that the picker never opened.
        assertNull(shadowOf(home).getNextStartedActivity());
    }

    @Test
    public void refusedStepsShowTheirMessage() {
        // The seeded order on this tag started two hours ago (7,200,000 ms), so typing the MAC
        // meets a tag already in transit.
        server.addOrder("sender", JSONObject.parseObject("{\"number\":\"TR-1\",\"mac\":\"C1C4000000D4\","
                + "\"start_time\":" + (System.currentTimeMillis() - 7_200_000L) + "}"));
        SendMultipleActivity home = home("sender", "C1C4000000D4");
        type(home, R.id.code_input, "C1C4000000D4");
        // The dialog is looked up anew on each call, so this condition checks that it exists
        // before reading its message.
        idleUntil("in transit", () -> dialog(home) != null && ((TextView) dialog(home).findViewById(R.id.dialog_message))
                .getText().toString().startsWith("This tag is in transit since"));
        // The correct button dismisses the warning and empties the typed code, as the next
        // assertion shows.
        dialog(home).findViewById(R.id.correct_button).performClick();
        assertEquals("", text(home, R.id.code_input));

        click(home, R.id.scan_icon);
        Intent scanner = shadowOf(home).getNextStartedActivity();
        // A scan result that is not a tag code gives the invalid-code toast.
        shadowOf(home).receiveResult(scanner, Activity.RESULT_OK, new Intent().putExtra("extra_scan_result", "not a tag"));
        assertEquals(home.getString(R.string.qrcode_invalid_info), lastToast());

        // a session the server no longer knows
        ModuleUser user = IoTApplication.getUserInfo(home);
        // The cookie names a session the server does not hold, so every call that needs a login is
        // answered as not logged in.
        user.setUser_cookie("sid=expired");
        IoTApplication.saveUserInfo(home, user);
        // A new home is built so that it reads the changed user info.
        SendMultipleActivity again = Robolectric.buildActivity(SendMultipleActivity.class).setup().get();
        click(again, R.id.profile_layout);
        idleUntil("profiles refused", () -> again.getString(R.string.get_profiles_fail).equals(lastToast()));
    }

    /** The view of the home's loading and confirm dialog, while it shows. */
    private static View dialog(SendMultipleActivity home) {
        Fragment dialog = home.getSupportFragmentManager().findFragmentByTag("doing");
        // Null while no "doing" fragment is attached, or while the attached one has no view yet.
        return dialog == null ? null : dialog.getView();
    }

    /** The view of the home's page with this fragment. */
    private static View page(SendMultipleActivity home, Class<? extends Fragment> page) {
        // Returns the first matching fragment's view, which may still be null. With no match the
        // test fails with the page's name.
        for (Fragment f : home.getSupportFragmentManager().getFragments()) {
            if (page.isInstance(f)) {
                return f.getView();
            }
        }
        throw new AssertionError("no page " + page.getSimpleName());
    }
}
