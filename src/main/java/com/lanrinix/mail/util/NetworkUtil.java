/*
 * Classifies the active network as Wi-Fi, mobile, another connected type or disconnected, and
 * reduces that to a yes/no availability check.
 */
package com.lanrinix.mail.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Network state checks through ConnectivityManager.
 */
public class NetworkUtil {

    public static enum ConnectivityStatus {
        WIFI, MOBILE, OTHER, DISCONNECTED
    }

    private NetworkUtil() {
    }

    public static ConnectivityStatus getConnectivityStatus(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Each of these counts as DISCONNECTED: no ConnectivityManager, no active network, or a
        // network that exists but is not yet connected. Any connected type other than Wi-Fi and
        // mobile gives OTHER.
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        if (info == null || !info.isConnected()) {
            return ConnectivityStatus.DISCONNECTED;
        } else if (info.getType() == ConnectivityManager.TYPE_WIFI) {
            return ConnectivityStatus.WIFI;
        } else if (info.getType() == ConnectivityManager.TYPE_MOBILE) {
            return ConnectivityStatus.MOBILE;
        }
        return ConnectivityStatus.OTHER;
    }

    public static boolean isNetworkAvailable(Context context) {
        return getConnectivityStatus(context) != ConnectivityStatus.DISCONNECTED;
    }
}
