/*
 * Stand-in for the statistics SDK's (xiaoaosdk) log helper: writes to android.util.Log.
 */
package com.calsario.xiaoaosdk.comm;

import android.util.Log;

public class XLog {
    public static void v(String msg) {
        Log.v("XoStatisticsSdk", msg);
    }
}
