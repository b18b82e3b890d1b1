/*
 * Reacts to connectivity broadcasts by reading the current status from NetworkUtil. For any status
 * other than DISCONNECTED, it creates a BackgroundServicesManager with the receiving context and
 * starts the services.
 */
package com.lanrinix.mail.service.background.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.lanrinix.mail.service.background.BackgroundServicesManager;
import com.lanrinix.mail.util.NetworkUtil;

import java.text.MessageFormat;

/**
 * Starts the background mail services when network connectivity is available after a change.
 */
public class NetworkChangeReceiver extends BroadcastReceiver {
    private final static String TAG = NetworkChangeReceiver.class.getSimpleName();

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.i(TAG, "Connectivity status change detected");
        // Status is queried fresh from the context, and the intent's extras are not read.
        final NetworkUtil.ConnectivityStatus currentStatus = NetworkUtil.getConnectivityStatus(context);
        Log.i(TAG, MessageFormat.format("Current status is {0}", currentStatus.name()));
        if (currentStatus != NetworkUtil.ConnectivityStatus.DISCONNECTED) {
            Log.i(TAG, "Starting mail update service...");
            // A new manager is built for every qualifying broadcast, so each connected status
            // change calls startServices again.
            BackgroundServicesManager backgroundServicesManager = new BackgroundServicesManager(context);
            backgroundServicesManager.startServices();
        }
    }
}
