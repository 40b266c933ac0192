package com.umeng.commonsdk;

import android.content.Context;

/**
 * Stand-in for the analytics library's UMConfigure, written from this app's calls. It does
 * nothing: the real library sends usage data off the device, which this build must not do.
 */
public class UMConfigure {

    public static final int DEVICE_TYPE_PHONE = 1;

    private UMConfigure() {
    }

    /** Does nothing. */
    public static void init(Context context, int deviceType, String pushSecret) {
    }

    /** Does nothing. */
    public static void setLogEnabled(boolean enabled) {
    }

    /** Does nothing. */
    public static void setEncryptEnabled(boolean enabled) {
    }
}
