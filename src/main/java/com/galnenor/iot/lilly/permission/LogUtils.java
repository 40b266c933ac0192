/*
 * Thin wrappers over Android Log with fixed tags. It also provides a clock string in Asia/Shanghai
 * time and a dump that appends text to a file in the app's external files directory.
 */
package com.galnenor.iot.lilly.permission;

import android.content.Context;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

public class LogUtils {

    /**
     * Always TRUE, so saveResponseToSdCard writes on every call.
     */
    public static final Boolean DEBUG = Boolean.TRUE;

    public static void logDebug(String info) {
        Log.d("LogUtils", info);
    }

    public static void logBleError(String content) {
        Log.e("AndroidBLE", content);
    }

    public static String getTimeString() {
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        // A fixed zone, so the string does not follow the device's time zone setting.
        simpleDateFormat.setTimeZone(TimeZone.getTimeZone("Asia/Shanghai"));
        return simpleDateFormat.format(new Date());
    }

    public static void logDeviceDebug(String content) {
        Log.d("ABC G-", content);
    }

    public static void logDeviceError(String content) {
        Log.e("ABC G-", content);
    }

    public static void saveResponseToSdCard(Context context,String response, String sdfileName) {
        if (!DEBUG) {
            return;
        }
        // Writes only while external storage reports mounted; otherwise it just logs an error.
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            File sdDir = context.getExternalFilesDir(null);
            File file = new File(sdDir, sdfileName);
            // Opened in append mode: each call adds the response and a newline. Try-with-resources
            // closes the stream even when a write fails.
            try (FileOutputStream fos = new FileOutputStream(file, true)) {
                fos.write(response.getBytes());
                fos.write("\n".getBytes());
                Log.i("LogUtils", "Response saved to SD card");
            } catch (IOException e) {
                Log.e("LogUtils", "Error saving response to SD card", e);
            }
        } else {
            Log.e("LogUtils", "SD card not available");
        }
    }
}
