package com.tencent.bugly.crashreport;

import android.content.Context;

/**
 * Stand-in for the crash-reporting library's CrashReport, written from this app's calls. It does
 * nothing: the real library sends crash data off the device, which this build must not do.
 */
public class CrashReport {

    private CrashReport() {
    }

    /** Does nothing; no crash handler is installed and nothing is sent. */
    public static void initCrashReport(Context context, String appId, boolean debug) {
    }
}
