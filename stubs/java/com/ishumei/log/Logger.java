/*
 * Stand-in for the device-id SDK's (ishumei) logger: writes to android.util.Log.
 */
package com.ishumei.log;

import android.util.Log;

public class Logger {
    public static void log(String tag, String msg) {
        Log.d(tag, msg);
    }

    public static void logException(Exception e) {
        Log.e("ishumei", "exception", e);
    }
}
