package com.galnenor.iot.lilly;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.galnenor.iot.lilly.activity.LaunchActivity;
import com.galnenor.iot.lilly.activity.LoginActivity;
import com.galnenor.iot.lilly.activity.SelectRoleActivity;

import org.junit.Test;
import org.robolectric.Robolectric;

/** Job 1 and 2: the splash, the version check, login and the role choice. */
public class StartTest extends AppHarness {

    @Test
    public void freshStartLogsInAndPicksRole() {
        LaunchActivity splash = Robolectric.buildActivity(LaunchActivity.class).setup().get();
        later(4100);
        LoginActivity login = next(splash, LoginActivity.class);
        assertFalse(login.findViewById(R.id.button_login).isEnabled());
        type(login, R.id.input_username, "sender");
        type(login, R.id.input_password, "send-pass");
        assertTrue(login.findViewById(R.id.button_login).isEnabled());
        click(login, R.id.button_login);
        idleUntil("login", login::isFinishing);
        next(login, SelectRoleActivity.class);
    }
}
