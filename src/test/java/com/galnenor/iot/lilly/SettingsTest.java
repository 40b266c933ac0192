/*
 * Checks the Settings screen and the screens it opens, each reached from the sender's home through
 * settings(). The language loop walks the four radio buttons and checks the applied locale, the
 * stored language code and the label that Settings shows. Logout clears the cookie and lands on
 * login. The about test seeds the local order database, runs the version check against the server
 * in both directions, and then opens the hidden log with five taps. There it exports the seeded
 * order as a CSV attachment and reads it back through the content resolver.
 */
package com.galnenor.iot.lilly;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.galnenor.iot.lilly.activity.AboutActivity;
import com.galnenor.iot.lilly.activity.LanguageActivity;
import com.galnenor.iot.lilly.activity.LogActivity;
import com.galnenor.iot.lilly.activity.LoginActivity;
import com.galnenor.iot.lilly.activity.SelectUnitActivity;
import com.galnenor.iot.lilly.activity.SendMultipleActivity;
import com.galnenor.iot.lilly.activity.SettingsActivity;
import com.galnenor.iot.lilly.activity.UserInfoActivity;
import com.galnenor.iot.lilly.data_module.ModuleOrder;
import com.galnenor.iot.lilly.data_module.ModuleTemperature;
import com.galnenor.iot.lilly.database.OrderDatabase;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

/** Job 3: settings with user info and logout, language, unit, about with its upgrade check, the log. */
public class SettingsTest extends AppHarness {

    @Test
    public void languageAndUnitChangeAndShowInSettings() {
        SettingsActivity settings = settings("sender");
        // These parallel arrays line up by index: radio button, stored language code, applied
        // locale and the Settings label, so auto gives code 4 and the system default locale.
        int[] radios = {R.id.auto, R.id.ch_cn, R.id.en, R.id.tw};
        int[] codes = {4, 1, 2, 3};
        Locale[] locales = {Locale.getDefault(), Locale.CHINA, Locale.ENGLISH, Locale.TAIWAN};
        // the label as each language shows it
        String[] shown = {"Follow system", "简体中文", "English", "繁體中文"};
        for (int i = 0; i < radios.length; i++) {
            click(settings, R.id.item_language);
            LanguageActivity language = next(settings, LanguageActivity.class);
            ((RadioButton) language.findViewById(radios[i])).setChecked(true);
            // Checking a radio button applies its locale at once, before any other action.
            assertEquals(locales[i], language.getResources().getConfiguration().locale);
            // The language screen then opens a fresh Settings, which replaces the old reference.
            settings = next(language, SettingsActivity.class);
            assertEquals(codes[i], IoTApplication.getUserInfo(settings).getLanguage());
            // Each label appears in its own language, not in the current one.
            assertEquals(shown[i], text(settings, R.id.txt_language));
        }

        click(settings, R.id.item_select_unit);
        SelectUnitActivity unit = next(settings, SelectUnitActivity.class);
        ((RadioButton) unit.findViewById(R.id.sfRadioButton)).setChecked(true);
        click(unit, 2131296356);
        settings = next(unit, SettingsActivity.class);
        // Picking the Fahrenheit radio and saving shows the Fahrenheit unit string in Settings.
        assertEquals(settings.getString(R.string.temperature_unit_fahrenheit), text(settings, R.id.txt_temp_unit));
    }

    @Test
    public void logoutReturnsToLogin() {
        SettingsActivity settings = settings("sender");
        assertEquals("sender", text(settings, R.id.txt_username));
        click(settings, R.id.item_user_info);
        UserInfoActivity info = next(settings, UserInfoActivity.class);
        assertEquals("Northwind Pharma", text(info, R.id.txt_company));
        click(info, R.id.btn_logout);
        // Logout completes with a delay, so the test waits until the screen is finishing before it
        // expects LoginActivity.
        idleUntil("logout", info::isFinishing);
        next(info, LoginActivity.class);
        // After logout the stored user info has no cookie.
        assertNull(IoTApplication.getUserInfo(info).getUser_cookie());
    }

    @Test
    public void aboutChecksForUpgradesAndFiveTapsOpenTheLogThatMailsACsv() throws Exception {
        SettingsActivity settings = settings("sender");
        Application app = RuntimeEnvironment.getApplication();
        OrderDatabase db = OrderDatabase.getInstance(app);
        ModuleOrder order = new ModuleOrder();
        order.setOperate(2);
        order.setMac("C0:FF:EE:00:80:01");
        order.setNumber("LOG-8001");
        order.setStart_time(new Date(1_700_000_000_000L));
        // The order runs ten minutes, from 1_700_000_000_000 to 600_000 ms later.
        order.setEnd_time(new Date(1_700_000_600_000L));
        db.insertOrder(order);
        ArrayList<ModuleTemperature> readings = new ArrayList<>();
        for (int i = 1; i <= 3; i++) {
            ModuleTemperature t = new ModuleTemperature();
            t.setSeq_no(i);
            // Readings fall 2, 4 and 6 minutes after the start, at 5.5, 6.5 and 7.5 degrees; for i
            // = 3 that is 4.5 + 3 = 7.5, which the last CSV row checks.
            t.setTime(1_700_000_000_000L + i * 120_000L);
            t.setTemperature(4.5f + i);
            readings.add(t);
        }
        db.insertTemperatures(readings, order.getMac(), order.getNumber());

        click(settings, R.id.item_about);
        AboutActivity about = next(settings, AboutActivity.class);
        assertEquals("v1.3.8", text(about, R.id.product_name));
        click(about, R.id.upgrade);
        // With the server at the installed version, the check reports no upgrade.
        idleUntil("the version check", () -> text(about, R.id.upgrade_desc).equals(about.getString(R.string.no_upgrade)));
        try {
            // 1.10.0 is newer than 1.3.8 only when the parts compare as numbers, so this case
            // makes the check open the dialog tagged "upgrade"; finally restores the server's
            // version for other tests.
            server.setAppVersion("lilly-1.10.0", false);
            click(about, R.id.upgrade);
            idleUntil("the version check", () -> about.getSupportFragmentManager().findFragmentByTag("upgrade") != null);
            assertEquals(about.getString(R.string.can_upgrade, "lilly-1.10.0"), text(about, R.id.upgrade_desc));
        } finally {
            server.setAppVersion("lilly-1.3.8", false);
        }

        // Clearing earlier starts means getNextStartedActivity can only return what the taps
        // start.
        shadowOf(app).clearNextStartedActivities();
        // Four taps on the title open nothing; the fifth opens the log.
        for (int i = 0; i < 4; i++) {
            click(about, R.id.activity_name);
        }
        assertNull(shadowOf(about).getNextStartedActivity());
        click(about, R.id.activity_name);
        // a log closed while its list still loads
        Robolectric.buildActivity(LogActivity.class).create().destroy();
        later(0);
        LogActivity log = next(about, LogActivity.class);
        RecyclerView list = log.findViewById(R.id.rv_saved_logs_list);
        idleUntil("the saved orders", () -> list.getChildCount() == 1);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        list.getChildAt(0).performClick();
        // the export ends before the main thread shows its progress dialog, which goes all the same
        Intent[] chooser = new Intent[1];
        // Polls for up to 2000 × 10 ms = 20 s, since the export runs off the main thread and then
        // starts the chooser.
        for (int i = 0; i < 2000 && (chooser[0] = shadowOf(log).getNextStartedActivity()) == null; i++) {
            Thread.sleep(10);
        }
        later(0);
        // The progress dialog tagged "doing" is gone even though the export finished first.
        assertNull(log.getSupportFragmentManager().findFragmentByTag("doing"));
        Intent email = chooser[0].getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("message/rfc822", email.getType());
        Uri csv = email.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("com.galnenor.iot.lilly.fileProvider", csv.getAuthority());
        String[] rows;
        try (InputStream in = app.getContentResolver().openInputStream(csv)) {
            rows = new String(in.readAllBytes(), StandardCharsets.UTF_8).split("\n");
        }
        // Six lines: rows[1] is the order with its mac and number first, and rows[5] is reading 3,
        // ending in its 7.5.
        assertEquals(6, rows.length);
        assertTrue(rows[1], rows[1].startsWith("C0:FF:EE:00:80:01,LOG-8001,"));
        assertTrue(rows[5], rows[5].startsWith("3,") && rows[5].endsWith(",7.5,"));
    }

    /** Settings as the sender's home opens it, for a saved login. */
    private static SettingsActivity settings(String account) {
        savedLogin(account);
        SendMultipleActivity home = Robolectric.buildActivity(SendMultipleActivity.class).setup().get();
        click(home, R.id.iv_hand);
        return next(home, SettingsActivity.class);
    }

    private static String text(android.app.Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }
}
