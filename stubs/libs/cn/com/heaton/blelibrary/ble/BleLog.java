package cn.com.heaton.blelibrary.ble;

import android.util.Log;

/**
 * Stand-in for the BLE library's BleLog, written from this app's calls: the library's log, on
 * when Ble.Options.setLogBleEnable(true) was passed to create.
 */
public class BleLog {

    static boolean isPrint = true;

    private BleLog() {
    }

    public static void e(String tag, String msg) {
        if (isPrint) {
            Log.e(tag, msg);
        }
    }
}
