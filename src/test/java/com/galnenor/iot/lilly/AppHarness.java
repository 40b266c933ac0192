/*
 * Base for Robolectric tests that drive the app's screens against an API server running in the
 * same JVM. Each test starts the server in @Before, seeds a logged-in user with savedLogin, and
 * acts on views with click and type. idleUntil, untilRequest and await pump the main looper
 * against real-time deadlines, because network replies come from other threads. next and await
 * take the started intent off the shadow stack and build that screen from it.
 */
package com.galnenor.iot.lilly;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.galnenor.iot.lilly.data_module.ModuleUser;
import com.galnenor.iot.lilly.database.OrderDatabase;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import standin.ApiServer;

/**
 * What the job tests share: the API stand-in running in this JVM, the main looper driven while
 * the app's requests go over the network, and the screens the app starts followed one by one.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppHarness {

    /**
     * Static so that the static helpers can reach it; each test's startServer replaces it.
     */
    protected static ApiServer server;

    /** Started once the test's Android environment (and its security provider) is set up. */
    @Before
    public void startServer() throws Exception {
        server = ApiServer.start();
        // Running with -Dapp.log=true sends the app's log output to the console.
        if (Boolean.getBoolean("app.log")) {
            org.robolectric.shadows.ShadowLog.stream = System.out;
        }
    }

    /** Runs the main looper until the condition holds (network replies arrive on it). */
    public static void idleUntil(String what, BooleanSupplier condition) {
        // A 20 s wall-clock deadline, since replies come from real threads and not from the
        // looper's clock.
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            // Runs everything due now; the short sleep then gives other threads time to post a
            // reply.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                // Restores the interrupt flag and keeps waiting until the deadline.
                Thread.currentThread().interrupt();
            }
        }
        fail("timed out waiting for " + what);
    }

    /** Moves the main looper's clock on, running what was posted for that time. */
    public static void later(long ms) {
        // Unlike idleUntil, this moves the looper's own clock for delayed posts and does not wait
        // in real time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /**
     * Runs the main looper a task at a time until the next is this request of a screen to the tag
     * service (a message with a reply address), and leaves it there.
     */
    public static void untilRequest(int what) throws InterruptedException {
        ShadowLooper main = shadowOf(Looper.getMainLooper());
        long end = System.currentTimeMillis() + 20000;
        // Reads the queue's head message by reflection to inspect it without running it; the loop
        // exits with the request still queued, so the test can act before it is handled.
        for (Message next; (next = ReflectionHelpers.getField(Looper.getMainLooper().getQueue(), "mMessages")) == null
                || next.what != what || next.replyTo == null; ) {
            assertTrue("no request " + what, System.currentTimeMillis() < end);
            // An idle looper has nothing due yet, so the loop waits in real time for a background
            // thread to post; otherwise it runs one task and checks the head again.
            if (main.isIdle()) {
                Thread.sleep(5);
            } else {
                main.runOneTask();
            }
        }
    }

    /** The next screen that the given one started, created and shown. */
    public static <T extends Activity> T next(Activity from, Class<T> expected) {
        // Taking the intent removes it from the stack, so each started screen is returned only
        // once.
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertNotNull("no screen started from " + from.getClass().getSimpleName(), intent);
        assertNotNull("started " + intent, intent.getComponent());
        assertEquals(expected.getName(), intent.getComponent().getClassName());
        // setup takes the screen through create, start and resume, so its views are ready for
        // click and type.
        return Robolectric.buildActivity(expected, intent).setup().get();
    }

    /**
     * Waits until the given screen is the last one started, then shows it. Robolectric keeps the
     * started intents as a stack, and a home screen's permission request stays in it unanswered,
     * so only the expected screen on top means it has come.
     */
    public static <T extends Activity> T await(Activity from, Class<T> screen) {
        idleUntil(screen.getSimpleName(), () -> {
            // Peeking leaves the intent on the stack for next to take once the condition holds.
            Intent top = shadowOf(from).peekNextStartedActivity();
            return top != null && top.getComponent() != null && screen.getName().equals(top.getComponent().getClassName());
        });
        return next(from, screen);
    }

    /** A user that logged in before this run, as LoginActivity saves it. */
    public static ModuleUser savedLogin(String username) {
        com.alibaba.fastjson.JSONObject login = server.login(username);
        ModuleUser user = JSON.toJavaObject(login.getJSONObject("data"), ModuleUser.class);
        // The cookie is taken from the login reply's Set-Cookie field and stored on the user with
        // its other data.
        user.setUser_cookie(login.getString("Set-Cookie"));
        IoTApplication.saveUserInfo(RuntimeEnvironment.getApplication(), user);
        // Opens the order database for this user, which the screens expect after a login.
        OrderDatabase.getInstance(RuntimeEnvironment.getApplication()).initForUser(RuntimeEnvironment.getApplication());
        return user;
    }

    public static void type(Activity a, int id, String text) {
        ((TextView) a.findViewById(id)).setText(text);
    }

    /** A tap, which a user can give only to a control that is enabled. */
    public static void click(Activity a, int id) {
        View v = a.findViewById(id);
        assertNotNull("no view " + id, v);
        // Fails on a disabled control, naming its resource, because performClick would run the
        // listener anyway.
        assertTrue("disabled " + a.getResources().getResourceEntryName(id), v.isEnabled());
        v.performClick();
    }

    public static String lastToast() {
        // The text of the latest toast shown during the test.
        return ShadowToast.getTextOfLatestToast();
    }
}
