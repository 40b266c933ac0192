/*
 * Starts CommitService whenever a connectivity broadcast finds the active network connected. A
 * null manager or no active network starts nothing.
 */
package com.galnenor.iot.lilly.permission;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.galnenor.iot.lilly.service.CommitService;

/**
 * Before API 21, IoTApplication registers this for CONNECTIVITY_ACTION. When a network is
 * connected again, CommitService uploads what is still pending.
 */
public class ConnectivityReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // getActiveNetworkInfo is null when no network is active.
        NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
        // Each broadcast that finds a connection starts the service again.
        if (info != null && info.isConnected()) {
            context.startService(new Intent(context, CommitService.class));
        }
    }
}
