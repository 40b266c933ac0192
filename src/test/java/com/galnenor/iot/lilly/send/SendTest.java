package com.galnenor.iot.lilly.send;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.galnenor.iot.lilly.AppHarness;
import com.galnenor.iot.lilly.R;
import com.galnenor.iot.lilly.activity.MmcConfirmActivity;
import com.galnenor.iot.lilly.activity.SelectGoodsTypeActivity;
import com.galnenor.iot.lilly.activity.SendAddShipmentActivity;
import com.galnenor.iot.lilly.activity.SendMultipleActivity;
import com.galnenor.iot.lilly.activity.SenderResultActivity;
import com.galnenor.iot.lilly.service.BleService;
import com.galnenor.iot.lilly.widget.GoodsTypePicker;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.stream.Collectors;

import standin.BleTag;

/** Job 5: sending, from the sender's home, through BleService and a stand-in tag. */
public class SendTest extends AppHarness {

    private BleTag tag;

    @After
    public void switchOff() {
        if (tag != null) {
            tag.close();
        }
    }

    /** The sender's home after a saved login, with this tag switched on near the phone. */
    private SendMultipleActivity home(String username, String mac) {
        savedLogin(username);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.CAMERA, Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_BACKGROUND_LOCATION);
        tag = new BleTag(mac).logging(System.currentTimeMillis() - 3_600_000L, 300).course(t -> 4.5).on();
        BleTag.serve(BleService.class);
        return Robolectric.buildActivity(SendMultipleActivity.class).setup().get();
    }

    /** Waits for the next screen the given one starts, and shows it. */
    private static <T extends Activity> T await(Activity from, Class<T> screen) {
        idleUntil(screen.getSimpleName(), () -> shadowOf(from).peekNextStartedActivity() != null);
        return next(from, screen);
    }

    /** Hands a finished screen's result back to the one that started it for a result. */
    private static void back(Activity to, Activity finished) {
        assertTrue(finished.isFinishing());
        shadowOf(to).receiveResult(finished.getIntent(), shadowOf(finished).getResultCode(),
                shadowOf(finished).getResultIntent());
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    @Test
    public void pageOneConfiguresTheTagAndRegistersTheOrders() {
        SendMultipleActivity home = home("sender", "C1C4000000A1");
        type(home, R.id.code_input, "c1c4000000a1");

        MmcConfirmActivity check = await(home, MmcConfirmActivity.class);
        idleUntil("tag read", () -> check.findViewById(R.id.button_confirm).isEnabled()
                && text(check, R.id.text_days).contains("30"));
        assertTrue(text(check, R.id.text_temp_value).contains("4.5"));
        click(check, R.id.button_confirm);
        back(home, check);

        click(home, R.id.profile_layout);
        SelectGoodsTypeActivity goods = await(home, SelectGoodsTypeActivity.class);
        ((GoodsTypePicker) goods.findViewById(R.id.temp_unit_picker)).setValue(1);
        click(goods, R.id.btn_select_goods);
        back(home, goods);

        for (String number : new String[]{"SH-9001", "SH-9002"}) {
            click(home, R.id.add_shipment_layout);
            SendAddShipmentActivity shipment = await(home, SendAddShipmentActivity.class);
            type(shipment, R.id.numberInput, number);
            type(shipment, R.id.company_address, "1 Dock Road");
            click(shipment, R.id.submit);
            back(home, shipment);
        }
        click(home, R.id.submit_button);

        SenderResultActivity result = await(home, SenderResultActivity.class);
        assertEquals(home.getString(R.string.transfer_success), text(result, R.id.txt_status_title));
        assertEquals("Frozen plasma", text(result, R.id.txt_good));
        assertEquals(2, ((android.widget.ListView) result.findViewById(R.id.lv_containers)).getAdapter().getCount());
        // delay 10 min in 5 min steps, interval 10 min in 30 s steps, written and read back
        assertArrayEquals(new byte[]{2, 0, 20, 0}, tag.config());
        List<JSONObject> sent = server.list("orders").stream()
                .filter(o -> "C1C4000000A1".equals(o.getString("mac"))).collect(Collectors.toList());
        assertEquals(2, sent.size());
        assertEquals("1 Dock Road", sent.get(0).getString("company_address"));
        assertEquals("MOT-U501", sent.get(0).getString("model_num"));
    }
}
