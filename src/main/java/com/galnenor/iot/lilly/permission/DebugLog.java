/*
 * Sends a message to Logcat, prefixed with the current thread id, only while enabled is true.
 */
package com.galnenor.iot.lilly.permission;

import android.util.Log;

public class DebugLog {

    private static boolean enabled;

    public static void log(String msg) {
        if (enabled) {
            Log.d("LogUtils", "[" + Thread.currentThread().getId() + "] -- " + msg);
        }
    }

}
