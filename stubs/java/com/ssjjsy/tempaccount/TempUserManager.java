/*
 * Stand-in for the temp-account SDK: answers on the main thread with a temp user made on the device
 * (a suid kept per game key, no RID).
 */
package com.ssjjsy.tempaccount;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import java.util.UUID;

public class TempUserManager {
    private static String gameKey = "";
    private static boolean debug;

    public static void cY(String key) {
        gameKey = key;
    }

    /** Debug output on or off. */
    public static void Q(boolean on) {
        debug = on;
    }

    public static void a(Context context, int timeoutMs, final OnGetTempUserCallBack callback) {
        SharedPreferences prefs = context.getSharedPreferences("tempaccount", Context.MODE_PRIVATE);
        String suid = prefs.getString(gameKey, null);
        if (suid == null) {
            suid = String.valueOf(Math.abs(UUID.randomUUID().getMostSignificantBits() % 1000000000L));
            prefs.edit().putString(gameKey, suid).apply();
        }
        final TempUser user = new TempUser("", suid);
        if (debug) {
            System.out.println("TempUserManager: " + user + " for " + gameKey);
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.a(user);
            }
        });
    }
}
