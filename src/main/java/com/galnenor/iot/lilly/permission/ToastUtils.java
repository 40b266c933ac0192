/*
 * Shows toasts from any thread by posting to the main looper. One shared Toast is reused, so a new
 * message replaces the one showing instead of waiting behind it. The toast is created with the
 * application instance from IoTApplication.
 */
package com.galnenor.iot.lilly.permission;

import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import com.galnenor.iot.lilly.IoTApplication;

public class ToastUtils {
    private static Handler MAIN_HANDLER = new Handler(Looper.getMainLooper());

    private static Toast toast = null;

    /**
     * Both show methods synchronize on this around reading, updating and showing the shared toast.
     */
    private static Object lock = new Object();

    public static void showShortToastResId(int resId) {
        showToastResId(resId, Toast.LENGTH_SHORT);
    }

    public static void showToastResId(final int resId, final int duration) {
        ToastUtils.MAIN_HANDLER.post(
                new Runnable() {
                    @Override
                    public void run() {

                        synchronized (lock) {
                            if (null != ToastUtils.toast) {
                                // Reuses the existing toast, updating its text and duration before
                                // show.
                                ToastUtils.toast.setText(resId);
                                ToastUtils.toast.setDuration(duration);
                            } else {
                                ToastUtils.toast =
                                        Toast.makeText(IoTApplication.getInstance(), resId, duration);
                            }
                            ToastUtils.toast.show();
                        }
                    }
                });
    }

    public static void showToastText(final CharSequence text, final int duration) {
        // Checked before posting. Only a String equal to "" counts as empty here, so an empty
        // StringBuilder still posts.
        if (null == text || text.equals("")) return;
        ToastUtils.MAIN_HANDLER.post(
                new Runnable() {
                    @Override
                    public void run() {

                        synchronized (lock) {
                            if (null != ToastUtils.toast) {
                                ToastUtils.toast.setText(text);
                                ToastUtils.toast.setDuration(duration);
                            } else {
                                ToastUtils.toast =
                                        Toast.makeText(IoTApplication.getInstance(), text, duration);
                            }
                            ToastUtils.toast.show();
                        }
                    }
                });
    }

    public static void showShortToastText(String text) {
        showToastText(text, Toast.LENGTH_SHORT);
    }
}
