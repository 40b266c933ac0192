/*
 * Base broadcast receiver whose onReceive does nothing; both gateway services override it in
 * anonymous subclasses for the loop alarm.
 */
package com.galnenor.iot.lilly.gateway;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class BleBroadcastReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        // 由子类重写处理广播
    }
}
