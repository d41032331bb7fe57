/* Stand-in for the SMS-billing SDK (com.arcsoft.hpay100): its debug log, on after HPaySdkAPI.setLogDebug(true). */
package com.arcsoft.hpay100.utils;

import android.util.Log;

public class DebugLog {
    public static boolean enabled;

    public static void debug(String tag, String msg) {
        if (enabled) {
            Log.d(tag, msg);
        }
    }
}
