package com.calsario.xiao.pay.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * The game's small helpers for its pay bridge.
 */
public class PubUtils {

    /**
     * False when the connectivity service or the active network is missing, or when the active
     * network isn't connected.
     */
    public static boolean IsHaveInternet(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /** The app's id: its package name. */
    public static String getAppID(Context context) {
        return context.getPackageName();
    }
}
