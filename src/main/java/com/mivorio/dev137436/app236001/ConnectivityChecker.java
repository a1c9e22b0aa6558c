/*
 * Keeps a static flag that onReceive writes and anything can read through isConnected.
 */
package com.mivorio.dev137436.app236001;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Keeps whether the active network is connected, from the connectivity broadcasts that the
 * manifest registers it for; connected until told otherwise.
 */
public class ConnectivityChecker extends BroadcastReceiver {
    private static volatile boolean connected = true;

    public static boolean isConnected() {
        return connected;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager.getActiveNetworkInfo();
        // With no active network, getActiveNetworkInfo returns null and the flag becomes false;
        // before the first broadcast the flag stays true.
        connected = info != null && info.isConnected();
    }
}
