/*
 * Drives the app's start-up screens under Robolectric against the harness server. Each test builds
 * the splash and counts finished Volley requests through a listener that is registered before
 * every test. It idles until the expected number of requests have answered, then moves the clock
 * past the splash delay so the next started activity can be read. Helpers chain the splash to
 * login and then to the role choice, and `refused` types credentials and waits for a new toast to
 * check each login refusal. The reply counter is shared, so `splash` resets it before building.
 * The version test restores the installed version in a finally block so later tests are not
 * offered an upgrade.
 */
package com.galnenor.iot.lilly;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.widget.RadioButton;

import com.android.volley.RequestQueue;
import com.galnenor.iot.lilly.activity.LaunchActivity;
import com.galnenor.iot.lilly.activity.LoginActivity;
import com.galnenor.iot.lilly.activity.ReceiverActivityDefault;
import com.galnenor.iot.lilly.activity.SelectRoleActivity;
import com.galnenor.iot.lilly.activity.SendMultipleActivity;
import com.galnenor.iot.lilly.data_module.ModuleUser;
import com.galnenor.iot.lilly.gateway.GatewayMainActivity;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.atomic.AtomicInteger;

/** Job 1 and 2: the splash, the version check, login and the role choice. */
public class StartTest extends AppHarness {

    /** SelectRoleActivity's confirm button (its numeric id). */
    private static final int CONFIRM_ROLE = 2131296353;

    /**
     * Counts the requests on the app's queue that have finished. `splash` resets it and idleUntil
     * conditions read it, so tests wait for network answers rather than for a fixed time.
     */
    private final AtomicInteger replies = new AtomicInteger();

    @Before
    public void countReplies() {
        // The listener is registered before each test so it sees the splash's very first request;
        // only the finished event is counted, so each request adds one.
        IoTApplication.getRequestQueue().addRequestEventListener((request, event) -> {
            if (event == RequestQueue.RequestEvent.REQUEST_FINISHED) {
                replies.incrementAndGet();
            }
        });
    }

    @Test
    public void freshStartLogsInAndPicksRole() {
        // a splash left with back opens nothing once its delay is over
        ActivityController<LaunchActivity> left = Robolectric.buildActivity(LaunchActivity.class).setup();
        // Waits for the splash's request to be answered before backing out, so the check below
        // covers the delayed navigation and not a request still in flight.
        idleUntil("the splash's request", () -> replies.get() >= 1);
        left.get().onBackPressed();
        left.pause().stop().destroy();
        // 4100 ms runs the clock past the splash delay; the assertion then shows that the splash,
        // left and destroyed, started nothing.
        later(4100);
        assertNull(shadowOf(left.get()).getNextStartedActivity());

        // With no saved user the splash waits for one answered request; the saved-login test waits
        // for two.
        LaunchActivity splash = splash(1);
        LoginActivity login = next(splash, LoginActivity.class);
        // The login button stays disabled until both fields hold text.
        assertFalse(login.findViewById(R.id.button_login).isEnabled());
        type(login, R.id.input_username, "sender");
        type(login, R.id.input_password, "send-pass");
        assertTrue(login.findViewById(R.id.button_login).isEnabled());
        click(login, R.id.button_login);
        // The login screen finishing is the sign that the server accepted the account and the next
        // screen was started.
        idleUntil("login", login::isFinishing);
        SelectRoleActivity role = next(login, SelectRoleActivity.class);
        click(role, CONFIRM_ROLE);
        assertStarted(role, SendMultipleActivity.class);
        // Confirming without touching the choice gives the sender role 1 and a home of
        // SendMultipleActivity; the stored cookie is the server's "sid=" session.
        ModuleUser user = IoTApplication.getUserInfo(role);
        assertEquals(1, user.getUser_role());
        assertTrue(user.getUser_cookie().startsWith("sid="));
    }

    @Test
    public void savedUserStartsAtTheHomeOfItsRole() {
        // savedLogin stores a user as if it had logged in before, so the splash skips login and
        // goes to the home of that user's role.
        savedLogin("receiver");
        assertStarted(splash(2), ReceiverActivityDefault.class);
        savedLogin("sender");
        assertStarted(splash(2), SendMultipleActivity.class);

        // the gateway's right lets it choose; its saved role is chosen already
        savedLogin("gateway");
        // The gateway account lands on the role choice, and confirming it unchanged keeps its
        // saved role 3.
        SelectRoleActivity role = next(splash(2), SelectRoleActivity.class);
        click(role, CONFIRM_ROLE);
        assertStarted(role, GatewayMainActivity.class);
        assertEquals(3, IoTApplication.getUserInfo(role).getUser_role());

        // a session the server no longer knows
        ModuleUser user = savedLogin("sender");
        // The same saved user with a cookie the server rejects is sent back to login instead of
        // its home.
        user.setUser_cookie("sid=expired");
        IoTApplication.saveUserInfo(RuntimeEnvironment.getApplication(), user);
        assertStarted(splash(2), LoginActivity.class);
    }

    @Test
    public void versionCheckOffersOrForcesTheUpgradeOrIsPassedOver() {
        // The finally block puts back the installed version so that every later test sees no newer
        // version.
        try {
            // a two-digit part: 1.3.10 is newer than the installed 1.3.8
            server.setAppVersion("lilly-1.3.10", false);
            LaunchActivity splash = splash(1);
            View dialog = upgradeDialog(splash);
            // While the dialog is open the splash starts nothing.
            assertNull(shadowOf(splash).getNextStartedActivity());
            dialog.findViewById(R.id.dialog_cancel).performClick();
            // After cancel, 600 ms is enough for the splash to go on to login.
            later(600);
            assertStarted(splash, LoginActivity.class);

            // A forced upgrade hides cancel, and confirming it finishes the splash without
            // starting any screen here.
            server.setAppVersion("lilly-9.0.0", true);
            splash = splash(1);
            dialog = upgradeDialog(splash);
            assertEquals(View.GONE, dialog.findViewById(R.id.dialog_cancel).getVisibility());
            dialog.findViewById(R.id.correct_button).performClick();
            assertTrue(splash.isFinishing());
            assertNull(shadowOf(splash).getNextStartedActivity());

            // the update host fails: the splash goes on as without a newer version
            server.setAppVersion(null, false);
            assertStarted(splash(1), LoginActivity.class);
        } finally {
            server.setAppVersion("lilly-1.3.8", false);
        }
    }

    @Test
    public void loginShowsEachRefusalAndKeepsTheSettings() {
        // The saved user gets language 2 and temperature unit 1, so the test can show that a later
        // successful login keeps them.
        ModuleUser before = savedLogin("nurse");
        before.setLanguage(2);
        before.setTemperature_unit(1);
        IoTApplication.saveUserInfo(RuntimeEnvironment.getApplication(), before);
        // Built directly rather than through the splash, so the saved user stays in place during
        // the refusals.
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();

        // a refused account leaves the saved user's settings to keep
        refused(login, "webonly", "web-pass", login.getString(R.string.setting_login_no_logging_prohibit));
        refused(login, "nobody@riverside.example", "x", login.getString(R.string.setting_login_email_not_exist));
        refused(login, "nobody", "x", login.getString(R.string.setting_login_not_match));
        refused(login, "dormant", "dormant-pass", login.getString(R.string.setting_login_account_not_active));
        refused(login, "nurse", "wrong", login.getString(R.string.exception_login_incorrect));
        // Attempts two to four with the wrong password give the same message as the first; only
        // the fifth shows the warning, formatted with 5.
        for (int i = 0; i < 3; i++) {
            refused(login, "nurse", "wrong", login.getString(R.string.exception_login_incorrect));
        }
        refused(login, "nurse", "wrong", login.getString(R.string.exception_login_warning, 5));

        // The username field still holds "nurse" from the last refusal, so only the password is
        // retyped.
        type(login, R.id.input_password, "nurse-pass");
        click(login, R.id.button_login);
        idleUntil("login", login::isFinishing);
        ModuleUser user = IoTApplication.getUserInfo(login);
        assertEquals(2, user.getLanguage());
        assertEquals(1, user.getTemperature_unit());
        // A successful login replaces the saved session cookie with a new one.
        assertFalse(before.getUser_cookie().equals(user.getUser_cookie()));

        SelectRoleActivity role = next(login, SelectRoleActivity.class);
        ((RadioButton) role.findViewById(2131296700)).setChecked(true);
        // With the other radio button checked, confirming gives role 2 and the receiver's home.
        click(role, CONFIRM_ROLE);
        assertStarted(role, ReceiverActivityDefault.class);
        assertEquals(2, IoTApplication.getUserInfo(role).getUser_role());
    }

    /** The splash, once the given number of its requests were answered and its delay ran out. */
    private LaunchActivity splash(int requests) {
        // Reset before building so that replies from earlier splashes in the same test don't count
        // toward this one.
        replies.set(0);
        LaunchActivity splash = Robolectric.buildActivity(LaunchActivity.class).setup().get();
        idleUntil("the splash's requests", () -> replies.get() >= requests);
        later(4100);
        return splash;
    }

    private static View upgradeDialog(LaunchActivity splash) {
        // Looks up the dialog fragment tagged "upgrade"; if none is shown the cast result is null
        // and the test fails with an exception.
        return ((androidx.fragment.app.DialogFragment) splash.getSupportFragmentManager()
                .findFragmentByTag("upgrade")).getView();
    }

    private static void assertStarted(Activity from, Class<? extends Activity> expected) {
        // getNextStartedActivity consumes the recorded start, so each started screen can be
        // asserted only once; a null value means nothing was started, and the test fails.
        assertEquals(expected.getName(), shadowOf(from).getNextStartedActivity().getComponent().getClassName());
    }

    private static void refused(LoginActivity login, String account, String password, String message) {
        // The toast count is taken first, and the wait is for it to grow, so an earlier attempt's
        // toast can't satisfy the wait.
        int shown = ShadowToast.shownToastCount();
        type(login, R.id.input_username, account);
        type(login, R.id.input_password, password);
        click(login, R.id.button_login);
        idleUntil("the answer for " + account, () -> ShadowToast.shownToastCount() > shown);
        assertEquals(message, lastToast());
        // A refused login keeps the screen open for the next attempt.
        assertFalse(login.isFinishing());
    }
}
