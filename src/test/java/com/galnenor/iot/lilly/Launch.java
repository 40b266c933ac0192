/*
 * Runs the LaunchScreen walk through JUnit from a plain main method, prints each failure's stack
 * trace to standard error, and exits with status 0 when every check passed and 1 otherwise.
 */
package com.galnenor.iot.lilly;

import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.notification.Failure;

/** The start command (README): runs {@link LaunchScreen} under Robolectric and exits. */
public class Launch {
    public static void main(String[] args) {
        Result result = new JUnitCore().run(LaunchScreen.class);
        for (Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }
}
